/*
 * Runs the program end to end in child java processes and checks its exit code, its output, the
 * files it writes and the rows it leaves in local MariaDB and PostgreSQL databases. Before each
 * test, startStub starts stubs/FormsApiStub.java on a free port and waits until that port accepts
 * connections. Each test then builds its settings from stubs/settings.json with settings() and
 * form(), saves them with write(), and launches App through run() or start(). The shared fields
 * dir, stub and port are set before each test. After each test, cleanUp stops the server and drops
 * the two test tables in both databases.
 */
package com.drataro.kizeoforms_db_connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the program as a user does, in a process of its own, with the example settings pointed at
 * the forms API stand-in of stubs/ (started as the README starts it), at this test's folders and
 * at test tables in the machine's MariaDB and PostgreSQL.
 */
class AppTest {

	/**
	 * The child processes reuse this JVM's classpath, so App, the server script and the JDBC
	 * drivers all resolve the same way.
	 */
	static final String CLASSPATH = System.getProperty("java.class.path");
	/**
	 * The scheme part "mysql" is what savesRecordsAndTheirSubFormLines passes as the driver, taken
	 * from url.split(":")[1].
	 */
	static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";
	/**
	 * stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so the
	 * server fits them to the column's type; the driver split from this URL is "postgresql".
	 */
	static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres&stringtype=unspecified";
	static final String TABLE = "test_inspection";
	/**
	 * form() sets this as the table of the example's last field, so sub-form lines land here.
	 */
	static final String LINES = "test_inspection_part";

	/**
	 * JUnit gives each test a new folder, which holds its settings, logs, output folders and the
	 * server log.
	 */
	@TempDir
	Path dir;
	Process stub;
	int port;

	/**
	 * The output is stdout and stderr together, decoded as UTF-8.
	 */
	record Run(int code, String output) {
	}

	@BeforeEach
	void startStub() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the server as a single source file, with the port and its data file as arguments;
		// the relative stubs/ paths require the project root as the working directory.
		stub = new ProcessBuilder("java", "-cp", CLASSPATH, "stubs/FormsApiStub.java", String.valueOf(port), "stubs/forms.json")
				.redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
		// Polls up to 150 times at 200 ms, about 30 s in all, until a connection is accepted.
		for (int i = 0; i < 150; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("The stand-in did not start: " + Files.readString(dir.resolve("stub.log")));
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Waiting for the exit frees the port and the log file before the next test.
		stub.destroy();
		stub.waitFor();
		// Both tables are dropped in both databases after every test, so each test starts without
		// them whichever database it used.
		for (String url : new String[] {MARIADB, POSTGRESQL}) {
			try (Connection db = DriverManager.getConnection(url)) {
				db.createStatement().execute("DROP TABLE IF EXISTS " + TABLE + ", " + LINES);
			}
		}
	}

	/** The example settings, pointed at this test's stand-in, with the given forms. */
	JSONObject settings(JSONObject... forms) throws IOException {
		// The example is reread on every call, so changes one test makes never reach another call.
		JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/settings.json")));
		settings.put("server", "localhost:" + port);
		// With no arguments the list is empty, so the program logs in and fetches nothing.
		return settings.put("forms", new JSONArray(forms));
	}

	/** The example form as form formId, saving only to the given places, in this test's folders and tables. */
	JSONObject form(String formId, String... places) throws IOException {
		// The first form of the example serves as the template for every form.
		JSONObject form = new JSONObject(Files.readString(Path.of("stubs/settings.json"))).getJSONArray("forms").getJSONObject(0);
		// All four outputs are removed first, so form("101") saves nowhere and only the places
		// passed in get written.
		for (String place : new String[] {"database", "medias_path", "standard_pdf_path", "custom_pdf_path"}) {
			form.remove(place);
		}
		for (String place : places) {
			// "database" gets the MariaDB URL, and any other place gets a created folder of its
			// own name; forms given the same place share one folder, for example dir/medias_path.
			form.put(place, place.equals("database") ? MARIADB : Files.createDirectories(dir.resolve(place)).toString());
		}
		JSONArray fields = form.getJSONArray("fields");
		fields.getJSONObject(fields.length() - 1).put("table", LINES);
		return form.put("form_id", formId).put("table", TABLE);
	}

	String write(JSONObject settings) throws IOException {
		// Returns the path as a string, the argument the program takes; each call overwrites the
		// same file.
		return Files.writeString(dir.resolve("settings.json"), settings.toString()).toString();
	}

	/** Starts the program in the plain POSIX locale, whose default charset is ASCII. */
	Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("java", "-cp", CLASSPATH, App.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The example's non-ASCII password and "Café du Port" then come through only if the
		// program sets the charset it uses rather than taking the default.
		builder.environment().put("LC_ALL", "C");
		return builder.start();
	}

	Run run(String... args) throws Exception {
		Process app = start(args);
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String output = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(app.waitFor(), output);
	}

	/** Each row as its columns joined by "|", one row a line. */
	static String rows(String url, String sql, Object... values) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection db = DriverManager.getConnection(url)) {
			PreparedStatement query = db.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				query.setObject(i + 1, values[i]);
			}
			ResultSet result = query.executeQuery();
			while (result.next()) {
				// getString gives null for SQL NULL, which the StringBuilder appends as "null",
				// while an empty value appends nothing; this is how "3|null|doc1" differs from
				// "2||Warehouse 4".
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					rows.append(i > 1 ? "|" : "").append(result.getString(i));
				}
				rows.append("\n");
			}
		}
		return rows.toString();
	}

	@Test
	void logsInWithTheUrlOfTheSettingsAndEndsOnAMissingFileOrARefusedLogin() throws Exception {
		// The example password has a non-ASCII character.
		JSONObject settings = settings();
		// The URL must now be built from "server" alone.
		settings.remove("restRoot");
		Run run = run(write(settings));
		assertEquals(0, run.code(), run.output());
		assertTrue(run.output().contains("API URL : http://localhost:" + port + "/rest/v3\n"), run.output());
		assertTrue(run.output().contains("Logged successfully"), run.output());

		// The server answers status "ko" with this message, and the program must exit with code 1.
		settings.getJSONObject("auth").put("password", "wrong");
		run = run(write(settings));
		assertEquals(1, run.code());
		assertTrue(run.output().contains("Could not login to Drataro [Wrong user, password or company]"), run.output());

		run = run(dir.resolve("missing.json").toString());
		assertEquals(1, run.code());
		assertTrue(run.output().contains("Settings file [" + dir.resolve("missing.json") + "] not exists."), run.output());
	}

	@Test
	void writesItsOutputToTheLogFile() throws Exception {
		Path log = dir.resolve("connector.log");
		// With -l, everything goes to the log file: the console stays empty and the log ends with
		// "End of exec".
		Run run = run("-l", log.toString(), write(settings()));
		assertEquals(0, run.code());
		assertEquals("", run.output());
		String logged = Files.readString(log);
		assertTrue(logged.contains("Logged successfully") && logged.endsWith("End of exec\n"), logged);
	}

	@Test
	void fetchesTheNewRecordsOfEachForm() throws Exception {
		Run run = run(write(settings(form("101"), form("102"))));
		assertEquals(0, run.code());
		for (String received : new String[] {"form [101] and id [1]", "form [101] and id [2]", "form [102] and id [3]"}) {
			assertTrue(run.output().contains("Data for " + received + " was received"), run.output());
		}
	}

	@Test
	void savesTheMediaOfEachRecordNamedFromTheReply() throws Exception {
		// Both forms share one media folder, so names from different records can collide.
		run(write(settings(form("101", "medias_path"), form("102", "medias_path"))));
		Path medias = dir.resolve("medias_path");
		// Each saved file must be byte for byte the file the server sent, named as the reply named
		// it.
		for (String name : new String[] {"ph1.jpg", "ph2.jpg", "sig1.jpg", "ph3.jpg", "pt1.jpg", "sig2.jpg", "doc1.txt"}) {
			assertArrayEquals(Files.readAllBytes(Path.of("stubs/medias", name)), Files.readAllBytes(medias.resolve(name)), name);
		}
		// Record 3 of form 102 has a photo of the same name as record 1's.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/medias/ph1.jpg")), Files.readAllBytes(medias.resolve("ph1 (3).jpg")));
	}

	@Test
	void savesCustomAndStandardPdfsAndPassesARecordWithoutCustomTemplate() throws Exception {
		// A PDF that cannot be written to its folder leaves its record unread.
		String missing = write(settings(form("102").put("standard_pdf_path", dir.resolve("missing").toString())));
		run(missing);
		// The first run's output is discarded; the second run must fetch record 3 again, because
		// it was never marked as read.
		assertTrue(run(missing).output().contains("Data for form [102] and id [3] was received"));

		run(write(settings(form("101", "custom_pdf_path", "standard_pdf_path"), form("102", "custom_pdf_path", "standard_pdf_path"))));
		// Custom PDF names come from the server's reply, template plus "_" plus record id, and
		// only form 101 has a template.
		assertEquals(List.of("inspection_report_1.pdf", "inspection_report_2.pdf"), list(dir.resolve("custom_pdf_path")));
		// Form 102 has no custom template (501): its record still gets its standard PDF.
		assertEquals(List.of("form_101_1.pdf", "form_101_2.pdf", "form_102_3.pdf"), list(dir.resolve("standard_pdf_path")));
		assertTrue(Files.readString(dir.resolve("standard_pdf_path/form_102_3.pdf")).startsWith("%PDF-"));
	}

	static List<String> list(Path folder) throws IOException {
		try (var files = Files.list(folder)) {
			// Sorting makes the comparison independent of the order in which the folder is listed.
			return files.map(file -> file.getFileName().toString()).sorted().toList();
		}
	}

	/**
	 * Record 1 has a value with an accent and an empty sub-form line; record 2 lacks record 1's
	 * remarks.
	 */
	@ParameterizedTest
	@ValueSource(strings = {MARIADB, POSTGRESQL})
	void savesRecordsAndTheirSubFormLines(String url) throws Exception {
		// The driver is taken from the URL: "mysql" or "postgresql".
		JSONObject form = form("101").put("database", url).put("driver", url.split(":")[1]);
		Run run = run(write(settings(form)));
		assertTrue(run.output().contains("2 records were inserted to DB for form [101]"), run.output());
		// Several media of one field are joined with ", ", and record 2's missing remarks are
		// stored as an empty string, not NULL.
		assertEquals("1|1|7|2026-12-01 09:30:00|Martin|Café du Port|Door to fix|ph1.jpg, ph2.jpg||sig1.jpg\n"
				+ "2|2|8|2026-12-02 14:05:00|Bernard|Warehouse 4||ph3.jpg|pt1.jpg|sig2.jpg\n",
				rows(url, "SELECT id, record_number, user_id, answer_time, last_name, site, remarks, photos, sketch, signature FROM "
						+ TABLE + " ORDER BY id"));
		// Record 1's empty sub-form line leaves no row, so only bolt, nut and washer appear.
		assertEquals("1|1|bolt|3\n1|2|nut|5\n2|1|washer|12\n",
				rows(url, "SELECT inspection_id, line, item, quantity FROM " + LINES + " ORDER BY inspection_id, line"));
	}

	@Test
	void autoCreateMakesTheTablesWithTheirKeyAndAddsNewColumns() throws Exception {
		JSONObject form = form("101", "database");
		// Removes the remarks field, index 6 of the example, and keeps it so the second run can
		// add it back.
		JSONObject remarks = (JSONObject) form.getJSONArray("fields").remove(6);
		run(write(settings(form)));
		// COLUMN_KEY is "PRI" for primary-key columns; rows are sorted by column name.
		String columns = "SELECT COLUMN_NAME, COLUMN_KEY FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'test' AND TABLE_NAME = ? ORDER BY 1";
		// Only id becomes the main table's key, and the lines table gets no key.
		assertEquals("answer_time|\nid|PRI\nlast_name|\nphotos|\nrecord_number|\nsignature|\nsite|\nsketch|\nuser_id|\n", rows(MARIADB, columns, TABLE));
		assertEquals("inspection_id|\nitem|\nline|\nquantity|\n", rows(MARIADB, columns, LINES));

		// The second run must add the missing column to the table that already exists.
		form.getJSONArray("fields").put(remarks);
		run(write(settings(form)));
		assertTrue(rows(MARIADB, columns, TABLE).contains("\nremarks|\n"));

		// A form whose database is down is told so, and the next form is still saved.
		JSONObject down = form("101", "database").put("database", "jdbc:mysql://127.0.0.1:1/test");
		Run run = run(write(settings(down, form("102", "database"))));
		assertTrue(run.output().contains("Connection refused") && run.output().contains("1 records were inserted to DB for form [102]"), run.output());

		// On PostgreSQL, where a key's name can be taken once in a schema, each table gets its key.
		JSONArray key = new JSONArray().put(form.getJSONArray("fields").get(0));
		// Two tables in one PostgreSQL schema; each must end up with its own PRIMARY KEY
		// constraint.
		run(write(settings(form("101").put("database", POSTGRESQL).put("driver", "postgresql").put("fields", key),
				form("102").put("database", POSTGRESQL).put("driver", "postgresql").put("table", LINES).put("fields", key))));
		assertEquals(TABLE + "\n" + LINES + "\n", rows(POSTGRESQL, "SELECT table_name FROM information_schema.table_constraints"
				+ " WHERE constraint_type = 'PRIMARY KEY' AND table_name IN (?, ?) ORDER BY 1", TABLE, LINES));
	}

	@Test
	void keysColumnsByTheirNameWhenTargetsAndSourcesCross() throws Exception {
		// Form 101 swaps two names; form 102 fills one of the same columns from another source.
		JSONObject swapped = form("101", "database").put("fields", new JSONArray("[{source: '@@id@@', target: id, type: int},"
				+ " {source: site, target: remarks, type: text}, {source: remarks, target: site, type: text}]"));
		JSONObject shared = form("102", "database").put("fields", new JSONArray("[{source: '@@id@@', target: id, type: int},"
				+ " {source: file, target: remarks, type: text}]"));
		run(write(settings(swapped, shared)));
		assertEquals("1|Door to fix|Café du Port\n2||Warehouse 4\n3|null|doc1\n", rows(MARIADB, "SELECT id, site, remarks FROM " + TABLE + " ORDER BY id"));
	}

	@Test
	void marksAsReadTheSavedRecordsOrWithAPdfPathAllFetchedOnes() throws Exception {
		// Without database nor PDF path nothing is marked; with only a PDF path all is marked.
		String settings = write(settings(form("101"), form("102", "standard_pdf_path")));
		run(settings);
		// On the second run form 101's records come back unmarked, and form 102 has nothing new.
		String second = run(settings).output();
		assertTrue(second.contains("Data for form [101] and id [1] was received"), second);
		assertTrue(second.contains("102: No new data"), second);

		// With a database, a record that fails to save stays unread.
		try (Connection db = DriverManager.getConnection(MARIADB)) {
			// A row with id 2 already exists, so record 2 fails on its key while record 1 is
			// inserted.
			db.createStatement().execute("CREATE TABLE " + TABLE + " (id INT PRIMARY KEY)");
			PreparedStatement insert = db.prepareStatement("INSERT INTO " + TABLE + " (id) VALUES (?)");
			insert.setInt(1, 2);
			insert.executeUpdate();
		}
		settings = write(settings(form("101", "database")));
		assertTrue(run(settings).output().contains("1 records were inserted to DB for form [101]"));
		second = run(settings).output();
		// Record 1 was saved and marked, so it is not fetched again, while the failed record 2 is.
		assertFalse(second.contains("id [1] was received"), second);
		assertTrue(second.contains("Data for form [101] and id [2] was received"), second);
	}

	@Test
	void saysWhenMarkingAsReadFails() throws Exception {
		JSONObject form = form("101", "database");
		// Only the id field is kept, matching the one-column table made below.
		form.put("fields", new JSONArray().put(form.getJSONArray("fields").get(0)));
		try (Connection db = DriverManager.getConnection(MARIADB)) {
			db.createStatement().execute("CREATE TABLE " + TABLE + " (id INT PRIMARY KEY)");
			// The saving waits for the lock, which is held until the stand-in has stopped.
			db.createStatement().execute("LOCK TABLES " + TABLE + " WRITE");
			// Started rather than run, so the test can act while the program waits on the lock.
			Process app = start(write(settings(form).put("autoCreate", false)));
			BufferedReader output = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
			// Once record 2 is reported, both records have been fetched and the save is pending.
			while (!output.readLine().contains("Data for form [101] and id [2] was received")) {
			}
			// The server stops before the lock is released, so the mark-as-read call that follows
			// the save can reach nothing.
			stub.destroy();
			stub.waitFor();
			db.createStatement().execute("UNLOCK TABLES");
			String rest = output.lines().reduce("", (text, line) -> text + line + "\n");
			assertEquals(1, app.waitFor());
			// Exit code 1 with a message about confirming, and nothing about logging in.
			assertTrue(rest.contains("Could not confirm saving to Drataro") && !rest.contains("login"), rest);
		}
	}

	@Test
	@Timeout(200)
	void loopsAgainAfterItsSleep() throws Exception {
		// Form 102 saves nowhere, so record 3 is never marked and is fetched again on every pass.
		Process app = start(write(settings(form("102")).put("loop", true)));
		try (BufferedReader output = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8))) {
			int passes = 0;
			// A second report of record 3 shows that a new pass started after the sleep.
			while (passes < 2) {
				String line = output.readLine();
				assertTrue(line != null, "the program ended");
				if (line.contains("Data for form [102] and id [3] was received")) {
					passes++;
				}
			}
		} finally {
			// The loop never ends by itself, so the process is killed; @Timeout caps the wait,
			// sleep included, at 200 s.
			app.destroy();
		}
	}
}
