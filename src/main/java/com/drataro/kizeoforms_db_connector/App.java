/*
 * Polls a forms REST API and copies each submitted record into a JDBC database, local folders, or
 * both. The constructor reads a JSON settings file, builds the base URL and logs in once for a
 * token that every later request sends in the Authorization header. main calls process in a loop,
 * and each pass goes through every configured form. For each form it lists the records, fetches
 * each one in detail, downloads its media and PDFs, inserts batches of up to ten into the form's
 * table and sub-tables, then posts the handled ids back to be marked as read. Bad settings, a
 * failed login or a failed confirm end the program through exit, which closes the log stream
 * first.
 */
package com.drataro.kizeoforms_db_connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class App {
	
	private static final String VERSION = "1.4.1";
	
	/**
	 * Defaults that generateBaseUrl uses for any of protocol, server or restRoot that the settings
	 * leave null.
	 */
	private static final String DEFAULT_PROTOCOL 	= "https";
    private static final String DEFAULT_SERVER 		= "www.kizeoforms.com";
    private static final String DEFAULT_REST_ROOT 	= "rest/v3";
    private static final String LOGIN_URL			= "/login";
    /**
     * Path templates appended to base_url. String.format fills each %s in order: the form id, then
     * the data id, then for media the media id.
     */
    private static final String DATAS_URL			= "/forms/%s/data";
    private static final String DATA_URL			= "/forms/%s/data/%s";
    private static final String CONFIRM_URL			= "/forms/%s/markasread";
    private static final String MEDIA_URL			= "/forms/%s/data/%s/medias/%s";
    private static final String PDF_URL				= "/forms/%s/data/%s/pdf";
    private static final String PDF_CUSTOM_URL		= "/forms/%s/data/%s/pdffromword";
    /**
     * Pseudo source names for form fields. When a field's source is one of these, saveToDB binds
     * the matching record-level value (id, record_number, user_id and so on) to that column.
     * ID_FIELD and ID_FIELD_ALT both bind the record id.
     */
    public  static final String ID_FIELD			= "@@id@@";
    public  static final String ID_FIELD_ALT		= "_id";
    public  static final String RECORD_ID			= "_record_number";
    public  static final String USER_ID				= "_user_id";
    public  static final String FORM_ID				= "_form_id";
    public  static final String ANSWER_TIME			= "_answer_time";
    public  static final String LAST_NAME			= "_last_name";
    public  static final String FIRST_NAME			= "_first_name";
    public  static final String PHONE				= "_phone";
    public  static final String EMAIL				= "_email";
    public  static final String LOGIN				= "_login";

    /**
     * Status value that marks a successful response for login, for listing records and for
     * fetching one record.
     */
    private static final String OK 					= "ok";
    
    /**
     * Shared scratch buffer. login reads the whole response body into it through readResponse,
     * which fills at most these 65536 bytes. File downloads copy through its first 1024 bytes. It
     * is static, so every App instance uses the same array.
     */
    private static final byte[] buffer 				= new byte[65536];
    /**
     * Platform path separator placed between a configured folder and a downloaded file name.
     */
    private static final String DELIMITER 			= System.getProperty("file.separator");
    

	/**
	 * Gson with the line-grouping factory registered. It parses settings and the login response
	 * and serializes the confirm body.
	 */
	private Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DataResponseTypeAdapterFactory()).create();
	private final Settings settings;
	private final String token;
	private final String base_url;
	/**
	 * The pattern ends in " : ", so each log message is appended directly after the formatted
	 * timestamp.
	 */
	private final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss : ");
	/**
	 * Static so that log redirection survives main rebuilding App every 20 passes. readSettings
	 * opens a log file only while this is still null, and exit closes it.
	 */
	private static PrintStream ps;
	
	/**
	 * The order matters: generateBaseUrl reads settings, and login reads base_url. If settings
	 * cannot be read or login fails, exit is called, so the constructor never returns in those
	 * cases.
	 */
	public App(String[] args) {
		settings = readSettings(args);
		base_url = generateBaseUrl();
		token = login();
	}
	
	public Settings getSettings() {
		return this.settings;
	}
	
	public String generateBaseUrl() {
	
		String generatedBaseUrl = "";
		
		if(settings.protocol == null){
			generatedBaseUrl += DEFAULT_PROTOCOL + "://";
        }else{
        	generatedBaseUrl += settings.protocol + "://";
        }
        
        if(settings.server == null){
        	generatedBaseUrl += DEFAULT_SERVER + "/";
        }else{
        	generatedBaseUrl += settings.server + "/";
        }
        
        if(settings.restRoot == null){
        	generatedBaseUrl += DEFAULT_REST_ROOT;
        }else{
        	generatedBaseUrl += settings.restRoot;
        }
        
        System.out.println(date_format.format(new Date()) + "API URL : " + generatedBaseUrl);
        
        return generatedBaseUrl;
	}
	
	/**
	 * Runs one pass, then pauses 120000 ms (two minutes) when looping is on. Settings are re-read
	 * only when the App is rebuilt.
	 */
	public static void main(String[] args) {
		boolean doesLoop = true;
		int iterator = 0;
		App app = new App(args);
		System.out.println("Drataro Connector " + VERSION);
		while(doesLoop){
			// After 20 passes on one instance, a new App is built: settings are read again and a
			// fresh login is made. Settings changes and a new token therefore take effect only at
			// this point.
			if(iterator >= 20){
				app = new App(args);
				iterator = 0;
			}
			app.process();
			// Read from the current settings after each pass. false ends the program after that
			// pass.
			doesLoop = app.getSettings().loop;
			if(doesLoop){
				System.out.println("-- Will loop --");
			}else{
				System.out.println("-- No loop --");
			}			
			iterator ++;
			if(doesLoop){
				try {
					Thread.sleep(120000);
					// Sleep for 2 min before starting again the process
				} catch (InterruptedException e) {
					// An interrupted sleep is only printed, and the next pass starts at once.
					e.printStackTrace();
				}
			}
		}
		System.out.println("End of exec");
		// Goes through exit rather than System.exit so the redirected log stream is closed and its
		// buffered output is written.
		app.exit(0);
	}
	
	/**
	 * Argument forms: one argument is the settings file; "-l logfile" uses the default settings
	 * name; "-l logfile settingsfile" sets both. Any other count falls back to settings.json. With
	 * three arguments args[2] is used even when args[0] is not "-l".
	 */
	private Settings readSettings(String[] args) {
		String settingsName = "settings.json";
		if(args.length >= 2){
			// The null check keeps a rebuilt App from opening the log file a second time.
			if(args[0].equals("-l") && ps == null){
				try {
					ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(args[1])));
					// stdout and stderr both go to the same buffered stream, so output reaches the
					// file when the stream flushes or when exit closes it.
					System.setOut(ps);
					System.setErr(ps);
	            } catch (FileNotFoundException e) {
	            	// If the file cannot be opened, the message goes to the original stdout and
	            	// the program goes on without a log file.
	            	System.out.println(date_format.format(new Date()) + "Bad log file argument [" + args[1] + "]");
	            }	
			}	
		}
		if(args.length == 1){
			settingsName =  args[0];
		}else if(args.length == 3){
			settingsName =  args[2];
		}else{
			// Missing args => keep default settings name in var settingsName
			System.out.println(date_format.format(new Date()) + "Command line argument not found. Default setting name (settings.json) was used");
		}
		// The file is read as UTF-8 and mapped onto Settings. Any parse or I/O failure falls
		// through to exit(1).
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsName), "UTF-8")) {
			return gson.fromJson(reader, Settings.class);
		} catch (FileNotFoundException e) {
			System.err.println("Settings file [" + settingsName + "] not exists.");
		} catch (Exception e) {
			System.err.println("Could not read settings from [" + settingsName + "].");
		}
		// Reached only when reading failed. exit ends the JVM, so the null is never returned.
		exit(1);
		return null;
	}
	
	/**
	 * POSTs settings.auth as JSON to the login path. It returns data.token only for HTTP 200 with
	 * status "ok". Every other outcome, including exceptions, exits with code 1.
	 */
	private String login() {
		String auth = gson.toJson(settings.auth);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(base_url + LOGIN_URL);
			conn = (HttpURLConnection) url.openConnection();
	    	conn.setDoOutput( true );
	        conn.setDoInput( true );
	        conn.setRequestMethod( "POST" );
	        conn.setRequestProperty( "Content-Type", "application/json");
	        conn.setRequestProperty( "charset", "utf-8");
	        // The length is the UTF-8 byte count, not the character count; for example "é" counts
	        // as 2 bytes.
	        conn.setRequestProperty( "Content-Length", Integer.toString(auth.getBytes("UTF-8").length ));
	        DataOutputStream  wr = new DataOutputStream( conn.getOutputStream());
	        wr.write( auth.getBytes("UTF-8") );
	        wr.flush();
	        wr.close();
	        
	        int code = conn.getResponseCode();
	        if (code == HttpURLConnection.HTTP_OK) {
	            // readResponse fills the shared buffer, and only the bytes it reports are decoded
	            // as UTF-8.
	            String response = new String(buffer, 0, readResponse(buffer, conn.getInputStream()), "UTF-8");  
	            LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
	            if (OK.equals(loginResponse.status)) {
	            	System.out.println(date_format.format(new Date()) + "Logged successfully");
	                return loginResponse.data.token;
	            } else {
	                System.err.println("Could not login to Drataro [" + loginResponse.message + "]");
	                exit(1);
	            }
	        } else {
	            System.err.println("Could not login to Drataro [Response code is " + code + "]");
	            exit(1);
	        }
		} catch (Exception  e) {
			System.err.println("Could not login to Drataro");
			e.printStackTrace();
        	exit (1);
        	return null;
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
		}
		
		// Reached only after exit has been called on a failure path.
		return null;
	}	
	
	
	/**
	 * One pass over all forms. Records are confirmed only after being saved or handled, so
	 * anything left unconfirmed is offered again on a later pass.
	 */
	private void process(){				
		try{
				
			// Tables are checked or created before any insert of this pass.
			if(settings.autoCreate){
				prepareSQLTable(settings);
			}
			
			for (Settings.Form form : settings.forms) {
	
				// null means the list request failed. The form is skipped for this pass only.
				JSONObject datasResponse = getDatas(form.form_id);
				
				if(datasResponse == null){
					//Issue while getting data for this form
					continue;
				}
				
				// A response with no data is logged with its message, and the form is skipped.
				if(datasResponse.isNull("data")){
					System.out.println(date_format.format(new Date()) + form.form_id + ": "+datasResponse.getString("message"));
					continue;
				}
				
				List<JSONObject> forSave = new LinkedList<>();
				
				JSONArray dataArray = datasResponse.getJSONArray("data");
				
				// The loop ends when isNull reports no value at counter, which also happens past
				// the end of the array.
				int counter = 0; 
				
				//For each data in array
				while(!dataArray.isNull(counter)){
					
					int counterTemp = 0;
					
					// Save from 0 to 9 then launch batch save and get next 0 to 9 etc.
					while (!dataArray.isNull(counter) && counterTemp < 10) {
						JSONObject dataTemp = dataArray.getJSONObject(counter);
						JSONObject dataResponse = getData(form.form_id, dataTemp.getString("id"));
						if (dataResponse != null) {
							downloadMedias(form, dataResponse.getJSONObject("data"));
							// The custom PDF is tried first, and && skips the standard PDF if it
							// fails. A record is kept only when both PDFs succeed or are not
							// configured. Media failures do not affect this.
							if (downloadCustomPDF(form, dataResponse.getJSONObject("data")) && downloadSimplePDF(form, dataResponse.getJSONObject("data"))) {
								forSave.add(dataResponse.getJSONObject("data"));
							}
						}
						counter ++;
						counterTemp ++;
					}
	
					// With a database, only the ids that saveToDB actually inserted are confirmed.
					if (form.database != null && !form.database.equals("")) {
						confirm(form.form_id, saveToDB(form, forSave));
					} else {
						// Without a database but with a PDF folder, every kept record in the batch
						// is confirmed. With neither, nothing is confirmed.
						if((form.standard_pdf_path != null  && !form.standard_pdf_path.equals("")) || (form.custom_pdf_path != null  && !form.custom_pdf_path.equals(""))){
							List<Integer> saved = new LinkedList<>();
							for(JSONObject forSaveItem : forSave){
								saved.add(forSaveItem.getInt("id"));
							}
							confirm(form.form_id, saved.toArray(new Integer[saved.size()]));
						}	
					}
					
					// Emptied so the next batch of ten starts clean.
					forSave.clear();
				}
			}
			
		} catch (Exception e) {
			// Any exception stops the remaining forms of this pass. The loop in main still runs
			// the next pass.
			e.printStackTrace();
			System.out.println(date_format.format(new Date()) + "Issue with the Drataro Connector");
		}
	}
	
	/**
	 * GETs the record list for one form. It returns the whole parsed response when status is "ok",
	 * and null on a non-200 code, another status or any exception.
	 */
	private JSONObject getDatas(String formId) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(base_url + String.format(DATAS_URL, formId));
	    	conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod( "GET" );
	        conn.setRequestProperty( "charset", "utf-8");
	        conn.setRequestProperty("Authorization", token);
	        conn.connect();
	        int code = conn.getResponseCode();
	        if ( code == HttpURLConnection.HTTP_OK){
	            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	            String line;
	            StringBuilder sb=new StringBuilder();

	            // readLine strips line ends, so "\n" is added back. The rebuilt text parses to the
	            // same JSON.
	            while((line=br.readLine())!=null){
	                sb.append(line+"\n");
	            }
	            br.close();
	            
	            JSONObject datasResponse = new JSONObject(sb.toString());
	            
	            if(OK.equals(datasResponse.getString("status"))){
	            	System.out.println(date_format.format(new Date()) + "Datas for form [" + formId + "] were received");
	            	return datasResponse;
	            }else{
	            	System.err.println("Could not get datas form [" + formId + "] from Drataro [" + datasResponse.getString("message") + "]");
	            	return null;
	            }
	        }else{
	        	System.err.println("Could not get datas form [" + formId + "] from Drataro [Response code is " + code + "]");
	        	return null;
	        }	        
                   
		} catch (Exception  e) {
        	System.err.println("Could not get datas form [" + formId + "] from Drataro");
        	e.printStackTrace();
        	return null;
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
	}
	
	/**
	 * Same flow as getDatas for one record. dataId is the "id" string taken from the list entry.
	 */
	private JSONObject getData(String formId, String dataId) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(base_url + String.format(DATA_URL, formId, dataId));
	    	conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod( "GET" );
	        conn.setRequestProperty( "charset", "utf-8");
	        conn.setRequestProperty("Authorization", token);
	        conn.connect();
	        int code = conn.getResponseCode();
	        if ( code == HttpURLConnection.HTTP_OK){
	            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	            String line;
	            StringBuilder sb=new StringBuilder();

	            while((line=br.readLine())!=null){
	                sb.append(line+"\n");
	            }
	            br.close();
	            
	            JSONObject dataResponse = new JSONObject(sb.toString());
	            
	            if(OK.equals(dataResponse.getString("status"))){
	            	System.out.println(date_format.format(new Date()) + "Data for form [" + formId + "] and id [" + dataId + "] was received");
	            	return dataResponse;
	            }else{
	            	System.err.println("Could not get datas form [" + formId + "], dataId [" + dataId + "] from Drataro [" + dataResponse.getString("message") + "]");
	            	return null;
	            }
	        }else{
	        	System.err.println("Could not get datas from Drataro [Response code is " + code + "]");
	        	return null;
	        }	        
                   
		} catch (Exception  e) {
        	System.err.println("Could not get datas from Drataro");
        	e.printStackTrace();
        	return null;
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
	}
	
	/**
	 * Groups configured fields by their target table, then runs check() once per table. Forms that
	 * name the same table add their fields to one TableToCheck, built with the first such form.
	 * Forms without a database are ignored. The method always returns true.
	 */
	private boolean prepareSQLTable(Settings settings){
		System.out.println(date_format.format(new Date()) + "AutoCreate ON : Check " + "tables");
		
		Map<String, TableToCheck> tablesToCheck = new HashMap<String, TableToCheck>();
		
		// ######### PREPARE TABLES TO CHECK / CREATE #########
		for (Settings.Form form : settings.forms ) {
			
			if(form.database == null || form.database.equals("")){
				// If database parameter is not present => no need to create/check local database table for this form
				continue;
			}
			
			if(!tablesToCheck.containsKey(form.table)){
				tablesToCheck.put(form.table, new TableToCheck(form, form.table));
			}
			
			TableToCheck currentFormTable = tablesToCheck.get(form.table);
			
			for (Settings.Field field : form.fields) {
				if("subform".equals(field.type)){
					
					// Each subform field gets its own table entry, keyed by the subform's table,
					// so it can also be shared across forms.
					if(!tablesToCheck.containsKey(field.table)){
						tablesToCheck.put(field.table, new TableToCheck(form, field.table));
					}
					
					tablesToCheck.get(field.table).addTable(field);
				}else{
					currentFormTable.addField(field);
				}	
			}
			
		}
		
		System.out.println(date_format.format(new Date()) + "Generating tables");
		
		// HashMap order is not fixed, so tables are checked in no set order.
		for(TableToCheck table : tablesToCheck.values()){
			table.check();
		}
		
		return true;
	}
	
	/**
	 * Inserts each record into the form's table and its subform rows into child tables. It returns
	 * the ids whose main insert affected a row and whose child inserts did not throw. If the
	 * driver class cannot be loaded, it returns an empty array, and confirm then sends nothing.
	 */
	private Integer[] saveToDB(Settings.Form form, List<JSONObject> forSave) {
		
		try {
            Class.forName(form.driver.getClassName()).newInstance();
        } catch (Exception e) {
            System.err.println("Unable to find and load driver : " + form.driver.getClassName());
            return new Integer[0];
        }
		
		List<Integer> saved = new LinkedList<>();
		
		Connection connection = null;
		try {
			//Open connection
            connection = DriverManager.getConnection(form.database);
			
			// Maps each source name to its 1-based parameter index in the main INSERT.
			Map<String, Integer> fields =  new HashMap<String, Integer>();
			// Filled from fields for each record, and each entry is removed once bound.
			Map<String, Integer> fieldsDegressing =  new HashMap<String, Integer>();
            StringBuilder sbNames = new StringBuilder();
            StringBuilder sbValues = new StringBuilder();
			int i = 1;
			
			//set base fields
			for (Settings.Field field : form.fields) {
				// Only fields with a source and no table of their own are columns of the main
				// table. For example, three such fields with targets a, b and c give "(a,b,c)
				// VALUES (?,?,?)" and map their sources to 1, 2 and 3.
				if(field.source != null && field.table == null){
	        		if (i > 1) {
	        			sbNames.append(",");
	        			sbValues.append(",");
	        		}
	        		sbNames.append(field.target);
	        		sbValues.append("?");
					fields.put(field.source, i);
					i++;
				}				
			}
			
            PreparedStatement statement = connection
                    .prepareStatement("INSERT INTO " + form.table + " (" + sbNames + ") VALUES (" + sbValues + ");");
            
            Settings.Field[] subforms = form.getSubTable();
            
            HashMap<String, PreparedStatement> subformsStatements = new HashMap<String, PreparedStatement>();
            
            //prepare subforms statement
            for(Settings.Field subform : subforms){
            	PreparedStatement subStatement = null;
            	if(subform!=null){            		
                	StringBuilder sbSubNames = new StringBuilder();
                	StringBuilder sbSubValues = new StringBuilder();
            		// Column order is parent_target first (bound to the record id), then
            		// line_target if set (bound to the line number), then each subform field
            		// target. For example p, n, x, y give four placeholders in that order.
            		sbSubNames.append(subform.parent_target);
            		sbSubValues.append("?");
            		if (subform.line_target != null) {
            			sbSubNames.append(",");
            			sbSubValues.append(",");
            			sbSubNames.append(subform.line_target);
            			sbSubValues.append("?");
            		}
			        for(Settings.Field field : subform.fields){
		        		sbSubNames.append(",");
		        		sbSubValues.append(",");
	            		sbSubNames.append(field.target);
	            		sbSubValues.append("?");
			        }        
			        subStatement = connection
		                    .prepareStatement("INSERT INTO " + subform.table + "(" + sbSubNames + ") VALUES (" + sbSubValues + ")");
			        // Keyed by table name, so a later subform with the same table replaces the
			        // earlier statement.
			        subformsStatements.put(subform.table, subStatement);
                }
            }

            int count=0;
            
            for (JSONObject data : forSave) {
            	// Each record has its own try. A failure is logged, and the id is not added to
            	// saved, so that record is not confirmed and is retried later.
            	try {
            		// Restores the full set of parameter indexes. Each one is removed once a field
            		// value is bound to it.
            		fieldsDegressing.putAll(fields);
            		for(String key : JSONObject.getNames(data.getJSONObject("fields"))){
            			JSONObject field = data.getJSONObject("fields").getJSONObject(key);
            			// Keys not mapped to a column are skipped, and so are subform fields,
            			// which go to child tables.
            			if(fields.containsKey(key) && !"subform".equals(field.getString("type"))){
            				// A media value with no dot at all gets ".jpg" added to each id. For
            				// example "a1, b2" becomes "a1.jpg, b2.jpg". A value that already
            				// contains a dot is stored as it is.
            				if ("paint".equals(field.getString("type")) && field.getString("value").indexOf(".") == -1){
	            				statement.setObject(fields.get(key), field.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));	
	            				fieldsDegressing.remove(key);
	            			}else if ("photo".equals(field.getString("type")) && field.getString("value").indexOf(".") == -1){
	            				statement.setObject(fields.get(key), field.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));
	            				fieldsDegressing.remove(key);
	            			}else if ("signature".equals(field.getString("type")) && field.getString("value").indexOf(".") == -1){
	            				statement.setObject(fields.get(key), field.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));
	            				fieldsDegressing.remove(key);
	            			}else{
	            				statement.setObject(fields.get(key), field.getString("value"));
		            			fieldsDegressing.remove(key);
	            			}
            			}
            		}
            		
            		// Binds "" to every parameter still unset so the statement can run. Pseudo
            		// fields are included here and are overwritten just below.
            		for(Integer num : fieldsDegressing.values()){
            			statement.setObject(num, "");
            		}
            		
            		if (fields.containsKey(ID_FIELD)) {
            			statement.setObject(fields.get(ID_FIELD), data.getInt("id"));
            		}
            		if (fields.containsKey(ID_FIELD_ALT)) {
            			statement.setObject(fields.get(ID_FIELD_ALT), data.getInt("id"));
            		}
            		if (fields.containsKey(RECORD_ID)) {
            			statement.setObject(fields.get(RECORD_ID), data.getInt("record_number"));
            		}
            		if (fields.containsKey(USER_ID)) {
            			statement.setObject(fields.get(USER_ID), data.getInt("user_id"));
            		}
            		if (fields.containsKey(FORM_ID)) {
            			statement.setObject(fields.get(FORM_ID), data.getInt("form_id"));
            		}
            		if (fields.containsKey(ANSWER_TIME)) {
            			statement.setObject(fields.get(ANSWER_TIME), data.getString("answer_time"));
            		}
            		if (fields.containsKey(LAST_NAME)) {
            			statement.setObject(fields.get(LAST_NAME), data.getString("last_name"));
            		}
            		if (fields.containsKey(FIRST_NAME)) {
            			statement.setObject(fields.get(FIRST_NAME), data.getString("first_name"));
            		}
            		if (fields.containsKey(LOGIN)) {
            			statement.setObject(fields.get(LOGIN), data.getString("login"));
            		}
            		if (fields.containsKey(EMAIL)) {
            			statement.setObject(fields.get(EMAIL), data.getString("email"));
            		}
            		if (fields.containsKey(PHONE)) {
            			statement.setObject(fields.get(PHONE), data.getString("phone"));
            		}

                    int affectedRow = statement.executeUpdate();
	            	// Child rows are written only when the main insert affected a row.
	            	if (affectedRow > 0) {
	            		for(Settings.Field subform : subforms){
	            			if(subformsStatements.containsKey(subform.table)){
	            				PreparedStatement subStatement = subformsStatements.get(subform.table);
	    		                // Parameter 1 of every child insert is the parent record id.
	    		                subStatement.setObject(1, data.getInt("id"));
	            				for(String key : JSONObject.getNames(data.getJSONObject("fields"))){
	            					JSONObject field = data.getJSONObject("fields").getJSONObject(key);
	            					if("subform".equals(field.getString("type")) && subform.source.equals(key)){
        			        			int linesCount = 0;
	            						JSONArray dataArray = field.getJSONArray("value");
	            						for (int lineIndex = 0; !dataArray.isNull(lineIndex); lineIndex++) {
	            							JSONObject line = dataArray.getJSONObject(lineIndex);
		            						// Lines with no members are skipped and do not count
		            						// toward the line number.
		            						if (JSONObject.getNames(line) != null) {
		            							// Parameters start at 2, after the parent id. The
		            							// line number is linesCount + 1, and linesCount sums
		            							// executeUpdate results, so the third line inserted
		            							// gets 3.
		            							int parametersCount = 2;
		    					        		if (subform.line_target != null) {
		    					        			subStatement.setObject(parametersCount, linesCount + 1);
		    					        			parametersCount ++;
		    					        		}
		            							
		            							List<String> keysubArray = Arrays.asList(JSONObject.getNames(line));
		            							for(Settings.Field settingsfield : subform.fields){
		            								if(keysubArray.contains(settingsfield.source)){
		            									JSONObject subfield = line.getJSONObject(settingsfield.source);
		                            					if ("paint".equals(subfield.getString("type")) && subfield.getString("value").indexOf(".") == -1){
		                            						subStatement.setObject(parametersCount, subfield.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));
		                            					}else if ("photo".equals(subfield.getString("type")) && subfield.getString("value").indexOf(".") == -1){
		                            						subStatement.setObject(parametersCount, subfield.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));
		                            					}else if ("signature".equals(subfield.getString("type")) && subfield.getString("value").indexOf(".") == -1){
		                            						subStatement.setObject(parametersCount, subfield.getString("value").replaceAll("([a-zA-Z0-9_]+)(, ?)?", "$1.jpg$2"));
		                            					}else{	            												
			        			        					subStatement.setObject(parametersCount, subfield.getString("value"));
		                            					}
		            								}else{
		            									// A configured subform field absent from this line
		            									// is bound as "", so each placeholder is always set.
		            									subStatement.setObject(parametersCount, "");
		            								}
		            								parametersCount++;
		            							}
		            							linesCount  += subStatement.executeUpdate();
		            						}
	            						}
            			        		System.out.println(date_format.format(new Date()) + linesCount + " lines were inserted to child table for form [" + form.form_id + "], master_id=["+data.getInt("id")+"]");
	            					}		        			
	            				}
	            			}
	            		}
	            		count++;
	            		saved.add(data.getInt("id"));
	            	}
                } catch (Exception e) {
                    System.err.println(date_format.format(new Date()) + " ISSUE : Unable to save line on local database " + data.getInt("id"));
                    e.printStackTrace();
                    continue;
                }
            }
            System.out.println(date_format.format(new Date()) + count + " records were inserted to DB for form [" + form.form_id + "]");
		} catch (SQLException e) {
            System.err.println("Unable save to DB ");
            e.printStackTrace();
		} finally {
			if (connection != null) {
				try {
					// A failure while closing is ignored, so the result is still returned.
					connection.close();
				} catch (Exception e) {

				}
			}
		}
		return saved.toArray(new Integer[saved.size()]);
	}
	
	/**
	 * POSTs the ids as DataIds JSON to mark them as read. An empty array sends nothing. A non-200
	 * code or any exception exits the whole program with code 1.
	 */
	private void confirm(String formId, Integer[] ids) {
		if (ids.length > 0) {
			String json = gson.toJson(new DataIds(ids));
			HttpURLConnection conn = null;
			try {
				URL url = new URL(base_url + String.format(CONFIRM_URL, formId));
		    	conn = (HttpURLConnection) url.openConnection();
		        conn.setDoOutput( true );
		        conn.setInstanceFollowRedirects( false );
		        conn.setRequestMethod( "POST" );
		        conn.setUseCaches( false );
		        conn.setRequestProperty( "Content-Type", "application/json");
		        conn.setRequestProperty( "charset", "utf-8");
		        // getBytes() and OutputStreamWriter both use the platform default charset, so the
		        // declared length matches the bytes written.
		        conn.setRequestProperty( "Content-Length", Integer.toString(json.getBytes().length ));
		        conn.setRequestProperty("Authorization", token);
		        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		        wr.write(json);
		        wr.flush();
		        wr.close();
		        
		        int code = conn.getResponseCode();
		        if (code == HttpURLConnection.HTTP_OK) {
		        	System.out.println(date_format.format(new Date()) + "Confirmed successfully");
		        } else {
		            System.err.println("Could not confirm saving to Drataro [Response code is " + code + "]");
		            exit(1);
		        }
			} catch (Exception  e) {
	        	System.err.println("Could not confirm saving to Drataro");
	        	e.printStackTrace();
	        	exit (1);
	        	return;
	        } finally {
	        	if (conn != null) {
	        		conn.disconnect();
	        	}
	        }
		}
	}
	
	/**
	 * Returns true when no standard PDF folder is set, when the file is saved, or when the server
	 * answers 501. Other codes and exceptions return false, which keeps the record out of the
	 * batch so it is neither saved nor confirmed.
	 */
	private boolean downloadSimplePDF(Settings.Form form, JSONObject data){
		HttpURLConnection conn = null;
		if (form.standard_pdf_path != null && !form.standard_pdf_path.equals("")) {
			try {
				URL url = new URL(base_url + String.format(PDF_URL, form.form_id , data.getInt("id")));
				System.out.println(date_format.format(new Date()) + url);
		    	conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod( "GET" );
		        conn.setRequestProperty( "charset", "utf-8");
		        conn.setRequestProperty("Authorization", token);
		        conn.connect();
		        int code = conn.getResponseCode();
		        if (code == HttpURLConnection.HTTP_OK){
		            String raw = conn.getHeaderField("Content-Disposition");
		            // Used when the response has no Content-Disposition header containing '='.
		            String fileName = data.getInt("id") + "_standard.pdf";
		            if (raw != null && raw.indexOf("=") != -1) {
		                // Takes the text after the first '=' up to any next '='. For example,
		                // attachment; filename="r.pdf" yields "r.pdf" with quotes, and the quotes
		                // are removed below.
		                fileName = new String((raw.split("=", -1)[1]).getBytes(), "UTF-8");
		            }
		            // baseFileName keeps only the last path segment, so the file is written
		            // directly inside the configured folder.
		            fileName = baseFileName(fileName.replace("\"", ""));
		            saveMedia(form.standard_pdf_path + DELIMITER + fileName, conn.getInputStream(), data.getInt("id"));
		            System.out.println(date_format.format(new Date()) + "Standard PDF was downloaded form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro");
		            return true;
		        }else{
		        	if(code == HttpURLConnection.HTTP_NOT_IMPLEMENTED){
		        		// No standard PDF defined: the data is treated as processed
		        		System.err.println("Could not get PDF standard form (no PDF standard defined) [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro [Response code is " + code + "]");
			        	return true;
		        	}else{
		        		System.err.println("Could not get PDF standard form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro [Response code is " + code + "]");
			        	return false;
		        	}		        	
		        }	        
	                   
			} catch (Exception  e) {
	        	System.err.println("Could not get PDF standard form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro");
	        	e.printStackTrace();
	        	return false;
	        } finally {
	        	if (conn != null) {
	        		conn.disconnect();
	        	}
	        }
		}
		return true;
	}
	
	/**
	 * Same rules as downloadSimplePDF, using the custom PDF path and folder and the default name
	 * "<id>_custom.pdf".
	 */
	private boolean downloadCustomPDF(Settings.Form form, JSONObject data){
		HttpURLConnection conn = null;
		if (form.custom_pdf_path != null && !form.custom_pdf_path.equals("")) {
			try {
				URL url = new URL(base_url + String.format(PDF_CUSTOM_URL, form.form_id , data.getInt("id")));
				System.out.println(date_format.format(new Date()) + url);
		    	conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod( "GET" );
		        conn.setRequestProperty( "charset", "utf-8");
		        conn.setRequestProperty("Authorization", token);
		        conn.connect();
		        int code = conn.getResponseCode();
		        if (code == HttpURLConnection.HTTP_OK){
		            String raw = conn.getHeaderField("Content-Disposition");
		            String fileName = data.getInt("id") + "_custom.pdf";
		            if (raw != null && raw.indexOf("=") != -1) {
		                fileName = new String((raw.split("=", -1)[1]).getBytes(), "UTF-8");
		            }
		            fileName = baseFileName(fileName.replace("\"", ""));
		            saveMedia(form.custom_pdf_path + DELIMITER + fileName, conn.getInputStream(), data.getInt("id"));
		            System.out.println(date_format.format(new Date()) + "PDF custom was downloaded form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro");
		            return true;
		        }else{
		        	if(code == HttpURLConnection.HTTP_NOT_IMPLEMENTED){
		        		// No custom PDF defined: the data is treated as processed
		        		System.err.println("Could not get PDF custom form (no PDF custom defined) [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro [Response code is " + code + "]");
			        	return true;
		        	}else{
		        		System.err.println("Could not get PDF custom form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro [Response code is " + code + "]");
			        	return false;
		        	}
		        }	        
	                   
			} catch (Exception  e) {
	        	System.err.println("Could not get PDF custom form [" + form.form_id + "], dataId [" + data.getInt("id") + "] from Drataro");
	        	e.printStackTrace();
	        	return false;
	        }finally {
	        	if (conn != null) {
	        		conn.disconnect();
	        	}
	        }
		}
		return true;
	}
	
    /**
     * For photo, paint, signature and attached fields with a non-null value, splits the value on
     * commas followed by optional spaces and downloads each id. Empty pieces are skipped; for
     * example "" splits to [""] and downloads nothing.
     */
    private void downloadMedias(Settings.Form form, JSONObject data) {
		JSONObject fields = data.getJSONObject("fields");
		for (String fieldName : JSONObject.getNames(fields)) {
			if (!fields.isNull(fieldName)) {
				JSONObject field = fields.getJSONObject(fieldName);
				if(("photo".equals(field.getString("type")) || "paint".equals(field.getString("type")) || "signature".equals(field.getString("type")) || "attached".equals(field.getString("type"))) && !field.isNull("value")){
					String[] mediaIds = field.getString("value").split(",\\s*");
					for (String mediaId : mediaIds) {
						if (!"".equals(mediaId)) {
							saveMedia(form, data.getInt("id"), mediaId);
						}
					}
					
				}
			}
		}
    }
	
	/**
	 * Downloads one media file into medias_path, named from Content-Disposition or else the media
	 * id. Failures are only logged, and the caller never sees them.
	 */
	private void saveMedia(Settings.Form form, int dataId, String mediaId) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(base_url + String.format(MEDIA_URL, form.form_id , dataId, mediaId));
			System.out.println(date_format.format(new Date()) + url);
	    	conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod( "GET" );
	        conn.setRequestProperty( "charset", "utf-8");
	        conn.setRequestProperty("Authorization", token);
	        conn.connect();
	        int code = conn.getResponseCode();
	        if (code == HttpURLConnection.HTTP_OK){
	            String raw = conn.getHeaderField("Content-Disposition");
	            String fileName = mediaId;
	            if (raw != null && raw.indexOf("=") != -1) {
	                fileName = new String((raw.split("=", -1)[1]).getBytes(), "UTF-8");
	            }
	            fileName = baseFileName(fileName.replace("\"", ""));
	            saveMedia(form.medias_path + DELIMITER + fileName, conn.getInputStream(), dataId);
	            System.out.println(date_format.format(new Date()) + "Media was downloaded form [" + form.form_id + "], dataId [" + dataId + "], mediaId [" + mediaId + "] from Drataro");
	        }else{
	        	System.err.println("Could not get media form [" + form.form_id + "], dataId [" + dataId + "], mediaId [" + mediaId + "] from Drataro [Response code is " + code + "]");
	        }	        
                   
		} catch (Exception  e) {
        	System.err.println("Could not get media form [" + form.form_id + "], dataId [" + dataId + "], mediaId [" + mediaId + "] from Drataro");
        	e.printStackTrace();
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
	}
	
	/**
	 * Streams the body to disk without overwriting. If the name exists, " (dataId)" is inserted
	 * before the extension. If that name also exists, " (ts)" with the current milliseconds is
	 * inserted at the same position. For example, with img.jpg and id 42 this gives "img
	 * (42).jpg", then "img (ts) (42).jpg".
	 */
	private void saveMedia(String filename, InputStream inputStream, int dataId) throws IOException {
		String tempFileName = filename;
		
		File f = new File(tempFileName);
        if(f.exists() && !f.isDirectory()) {
        	int lastDot = filename.lastIndexOf('.');
        	// With no dot, the suffix is appended to the end of the name.
        	if (lastDot == -1) {
        		lastDot = filename.length();
        	}
        	tempFileName = tempFileName.substring(0, lastDot) + " (" + dataId + ")" + tempFileName.substring(lastDot);
        	File existingFile = new File(tempFileName);
            if(existingFile.exists() && !existingFile.isDirectory()) {
            	lastDot = filename.lastIndexOf('.');
            	if (lastDot == -1) {
            		lastDot = filename.length();
            	}
            	long ts = System.currentTimeMillis();
            	tempFileName = tempFileName.substring(0, lastDot) + " (" + ts + ")" + tempFileName.substring(lastDot);
            }
        }
		
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			in = new BufferedInputStream(inputStream);
			fout = new FileOutputStream(tempFileName);
			
			int count;
        	// Copies in chunks of up to 1024 bytes through the shared buffer.
        	while ((count = in.read(buffer, 0, 1024)) != -1)
        	{
        	    fout.write(buffer, 0, count);
        	}   
		} catch(FileNotFoundException e)	{
			e.printStackTrace();
			throw e;
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed whatever happens. Closing the input also closes the
			// connection's body stream.
			if (in != null) {
				in.close();
			}
			if (fout != null) {
				fout.close();
			}
        }
	}
	
	/**
	 * Backslashes become slashes before File.getName, so both "a\\b\\c.pdf" and "../x.pdf" reduce
	 * to their last segment on any platform.
	 */
	private static String baseFileName(String name) {
		return new File(name.replace('\\', '/')).getName();
	}
	
	/**
	 * Fills b from index 0 until the stream ends or the array is full, and returns the number of
	 * bytes read. An empty body gives 0.
	 */
	private static int readResponse(byte[] b, InputStream in) throws IOException {
		int size = b.length;
		int i = 0;
		int n;
		while (size > 0 && (n = in.read(b, i, size)) >= 0) {
			i += n;
			size -= n;
		}
		return i;
	}
	
	/**
	 * Adds a "lines" array to a DataResponse.FieldValue tree. It collects members whose names are
	 * "line" followed by digits, such as line1 and line2, in the object's member order. The
	 * original line members stay in place, and nothing is added when there are none.
	 */
	private class DataResponseTypeAdapterFactory extends CustomizedTypeAdapterFactory<DataResponse.FieldValue> {

		private DataResponseTypeAdapterFactory() {
			super(DataResponse.FieldValue.class);
		}

		@Override
		protected void afterRead(JsonElement deserialized) {
			List<JsonElement> lines = new LinkedList<JsonElement>();
			JsonObject custom = deserialized.getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : custom.entrySet()) {
				if (entry.getKey().matches("line[0-9]+")) {
					lines.add(entry.getValue());
				}
			}
			if (!lines.isEmpty()) {
				JsonArray jsonLines = new JsonArray();
				for (JsonElement jsonElement : lines) {
					jsonLines.add(jsonElement);
				}
				custom.add("lines", jsonLines);
			}
		}
	}
	
	/**
	 * Closes the log stream first so its buffered output is written, then ends the JVM with the
	 * given code.
	 */
	private void exit(int code) {
		if (ps != null) {
			ps.close();
		}
		System.exit(code);
	}
}
