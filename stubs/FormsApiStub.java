/*
 * Stand-in for the forms REST API, which cannot be reached from here. It serves the account, forms
 * and records of a JSON data file, the media files of a "medias" folder beside it, and plain
 * generated PDFs in place of the API's PDF renderer. Read marks last as long as the process.
 *
 * Run: java -cp target/db-connector.jar stubs/FormsApiStub.java 8089 stubs/forms.json
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormsApiStub {

    static JSONObject store;
    static Path medias;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Set<String> read = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        Path dataFile = Path.of(args[1]);
        store = new JSONObject(Files.readString(dataFile));
        medias = dataFile.toAbsolutePath().resolveSibling("medias");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/rest/v3/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 400, ko(e.toString()));
            }
        });
        server.start();
        System.out.println("Forms API stand-in on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/rest/v3/".length()).split("/");
        String body = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(exchange.getRequestBody().readAllBytes())).toString();
        if (path.length == 1 && path[0].equals("login")) {
            JSONObject given = new JSONObject(body);
            JSONObject account = store.getJSONObject("account");
            for (String key : new String[] {"user", "password", "company"}) {
                if (!account.getString(key).equals(given.optString(key))) {
                    send(exchange, 200, ko("Wrong user, password or company"));
                    return;
                }
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, ok(new JSONObject().put("token", token)));
            return;
        }
        if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            send(exchange, 401, ko("Not logged in"));
            return;
        }
        if (path.length < 3 || !path[0].equals("forms") || !store.getJSONObject("forms").has(path[1])) {
            send(exchange, 404, ko("Unknown call or form"));
            return;
        }
        String formId = path[1];
        JSONObject form = store.getJSONObject("forms").getJSONObject(formId);
        if (path.length == 3 && path[2].equals("markasread")) {
            for (Object id : new JSONObject(body).getJSONArray("data_ids")) {
                read.add(formId + "/" + id);
            }
            send(exchange, 200, new JSONObject().put("status", "ok"));
            return;
        }
        if (path.length == 3 && path[2].equals("data")) {
            JSONArray list = new JSONArray();
            for (Object item : form.getJSONArray("data")) {
                JSONObject record = (JSONObject) item;
                if (!read.contains(formId + "/" + record.get("id"))) {
                    list.put(new JSONObject().put("id", String.valueOf(record.get("id")))
                            .put("form_id", record.get("form_id")).put("user_id", record.get("user_id"))
                            .put("answer_time", record.get("answer_time")));
                }
            }
            send(exchange, 200, list.isEmpty() ? ok(JSONObject.NULL).put("message", "No new data") : ok(list));
            return;
        }
        JSONObject record = null;
        for (Object item : form.getJSONArray("data")) {
            if (path.length > 3 && path[3].equals(String.valueOf(((JSONObject) item).get("id")))) {
                record = (JSONObject) item;
            }
        }
        if (record == null) {
            send(exchange, 200, ko("Unknown data id"));
        } else if (path.length == 4) {
            send(exchange, 200, ok(record));
        } else if (path.length == 6 && path[4].equals("medias")) {
            String mediaId = path[5];
            Path file;
            try (Stream<Path> files = Files.list(medias)) {
                file = files.filter(f -> f.getFileName().toString().equals(mediaId)
                        || f.getFileName().toString().startsWith(mediaId + ".")).findFirst().orElse(null);
            }
            if (file == null) {
                send(exchange, 404, ko("Unknown media"));
            } else {
                sendFile(exchange, file.getFileName().toString(), Files.readAllBytes(file));
            }
        } else if (path.length == 5 && path[4].equals("pdf")) {
            sendFile(exchange, "form_" + formId + "_" + path[3] + ".pdf", pdf("Form " + formId + ", record " + path[3]));
        } else if (path.length == 5 && path[4].equals("pdffromword") && form.has("custom_template")) {
            String template = form.getString("custom_template");
            sendFile(exchange, template + "_" + path[3] + ".pdf", pdf(template + ": form " + formId + ", record " + path[3]));
        } else if (path.length == 5 && path[4].equals("pdffromword")) {
            send(exchange, 501, ko("No custom template for this form"));
        } else {
            send(exchange, 404, ko("Unknown call"));
        }
    }

    static JSONObject ok(Object data) {
        return new JSONObject().put("status", "ok").put("data", data);
    }

    static JSONObject ko(String message) {
        return new JSONObject().put("status", "ko").put("message", message);
    }

    static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange exchange, String name, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        write(exchange, 200, bytes);
    }

    static void write(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 14 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n"
                + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
