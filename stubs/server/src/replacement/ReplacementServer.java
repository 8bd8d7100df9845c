/*
 * Stands in for the app's backend (its fixed example hosts) on this machine; the JDK's HTTP server
 * and org.json (as the android-all jar holds it, on the classpath):
 *   POST /intf/index?token=   module batches (form field "data", Base64 of the JSON batch); each
 *                             module is answered from data/modules/<name>.json, feedback is stored
 *   GET  /sstart?...          statistics, stored
 *   POST /errorlog/crash.php  crash reports, stored
 *   GET  /<path>              download of data/files/<path>
 * Received feedback, statistics and crash reports go to data/received/*.jsonl, one JSON per line.
 * Start: java -cp CLASSES:ANDROID_ALL_JAR replacement.ReplacementServer --port N --data DIR   (N = 0: any
 * free port)
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves each start call: handle routes every request by method and path, answerBatch
 * and answerModule build JSON replies from files under dataDir, and store appends received
 * records; the two directory fields are the only state shared between requests.
 */
public class ReplacementServer {

    /** Answered by comparing its version_code with the client's appVer. */
    static final String APP_CONFIG_MODULE = "getGuojiAppConfig";
    /**
     * This module is never read from a file: its post data is stored with the client fields and
     * answered with an empty data object.
     */
    static final String FEEDBACK_MODULE = "uploadUserFeedback";

    /**
     * Root for modules, files and received; relative paths resolve against the working directory.
     */
    private final File dataDir;
    private final File receivedDir;

    ReplacementServer(File dataDir) {
        this.dataDir = dataDir;
        this.receivedDir = new File(dataDir, "received");
    }

    /**
     * Arguments are read in flag/value pairs; an unknown flag is skipped together with its value,
     * and a trailing flag without a value is ignored.
     */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        String data = "stubs/server/data";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = args[i + 1];
            }
        }
        HttpServer http = start(port, new File(data));
        // Prints the bound port rather than the requested one, which matters when port 0 lets the
        // system choose.
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Starts serving DATA on 127.0.0.1:PORT (0: any free port); the tests start it this way too. */
    public static HttpServer start(int port, File data) throws IOException {
        final ReplacementServer server = new ReplacementServer(data);
        // Binds the loopback address only, so other machines cannot reach it; backlog 0 leaves the
        // queue length to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The root context receives every path, and the catch turns any exception into a 500
        // carrying its text; close runs in every case so each exchange is released.
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        // A cached pool lets requests run at the same time, which is why store is synchronized.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // The raw query is decoded only here, in parseForm, so escaped '&' or '=' inside a value
        // do not split pairs.
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        log(method + " " + exchange.getRequestURI());
        if (method.equals("POST") && path.equals("/intf/index")) {
            Map<String, String> form = parseForm(readBody(exchange));
            // The token comes from the query and the batch from the body; a '+' in the Base64 must
            // arrive percent-encoded, since URLDecoder turns a bare '+' into a space and the
            // signature check then fails.
            reply(exchange, 200, "application/json", json(answerBatch(query.get("token"), form.get("data"))));
        } else if (method.equals("GET") && path.equals("/sstart")) {
            // Every query parameter is stored as a string, keyed by its decoded name.
            store("statistics", new JSONObject(query));
            reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/errorlog/crash.php")) {
            Map<String, String> form = parseForm(readBody(exchange));
            String logcat = form.get("LOGCAT");
            // The token must equal the MD5 of the LOGCAT field followed by a fixed suffix; a
            // missing LOGCAT field is rejected with 403 without hashing.
            if (logcat == null || !md5(logcat + "!token_salt!").equals(query.get("token"))) {
                reply(exchange, 403, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            store("crashes", new JSONObject(form));
            reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET")) {
            // Canonicalising resolves any ".." in the path before the prefix test below, so only
            // paths that stay under data/files are served.
            File file = new File(new File(dataDir, "files"), path).getCanonicalFile();
            if (!file.getPath().startsWith(new File(dataDir, "files").getCanonicalPath()) || !file.isFile()) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks the batch signature, decodes the batch and answers every module in it.
     */
    JSONObject answerBatch(String token, String data) throws Exception {
        JSONObject result = new JSONObject();
        // The signature is the MD5 of a fixed prefix, the hex MD5 of the form value exactly as
        // received, and a fixed suffix; a missing data field gives errno 1 rather than an
        // exception.
        if (data == null || !md5("YOUR_SIGN_PREFIX_" + md5(data) + "_YOUR_SIGN_SUFFIX").equals(token)) {
            result.put("errno", 1L);
            result.put("msg", "bad token");
            return result;
        }
        JSONObject batch = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        // Removing modules leaves only the client fields in batch, which each module then
        // receives; a batch without modules makes keys() fail and ends in the 500 reply.
        JSONObject modules = (JSONObject) batch.remove("modules");
        JSONObject answers = new JSONObject();
        for (Iterator<String> names = modules.keys(); names.hasNext(); ) {
            String name = names.next();
            answers.put(name, answerModule(name, modules.get(name), batch));
        }
        result.put("errno", 0L);
        result.put("msg", "ok");
        result.put("modules", answers);
        return result;
    }

    private JSONObject answerModule(String name, Object postData, JSONObject client) throws Exception {
        JSONObject answer = new JSONObject();
        if (name.equals(FEEDBACK_MODULE)) {
            // A copy through toString, so adding feedback does not alter the batch that later
            // modules in the same loop still read.
            JSONObject record = new JSONObject(client.toString());
            record.put("feedback", postData);
            store("feedback", record);
            answer.put("errno", 0L);
            answer.put("data", new JSONObject());
            return answer;
        }
        File file = new File(dataDir, "modules/" + name + ".json");
        if (!file.isFile()) {
            answer.put("errno", 404L);
            answer.put("msg", "unknown module " + name);
            return answer;
        }
        // nextValue accepts any JSON value, so a module file may hold an object, array, string or
        // number.
        Object data = new JSONTokener(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).nextValue();
        // Example: version_code 12 with appVer "10" sends the full config, while appVer "12" or
        // higher gets an empty object; a missing appVer or non-numeric value throws and gives the
        // 500 reply.
        if (name.equals(APP_CONFIG_MODULE)) {
            long latest = ((JSONObject) data).getLong("version_code");
            long current = Long.parseLong(client.getString("appVer"));
            if (latest <= current) {
                data = new JSONObject();
            }
        }
        answer.put("errno", 0L);
        answer.put("data", data);
        return answer;
    }

    /**
     * Appends one JSON line, with the time received, to data/received/NAME.jsonl.
     */
    synchronized void store(String name, JSONObject fields) throws Exception {
        JSONObject record = new JSONObject();
        // The time is written first, so a client field named received overwrites it in the loop
        // below.
        record.put("received", new Date().toString());
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, fields.get(key));
        }
        // Called on each store so the directory appears on first use.
        receivedDir.mkdirs();
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(new File(receivedDir, name + ".jsonl"), true), StandardCharsets.UTF_8)) {
            out.write(record + "\n");
        }
        log("stored " + name + ": " + record);
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                // A pair without '=' maps its whole text to an empty value; repeated keys keep the
                // last value, and empty pairs between "&&" add an empty key.
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The whole body is read before decoding so a multi-byte character split across buffer
        // reads is decoded intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] json(Object value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server no body follows; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Each digest byte is masked to 0–255 and printed as two lowercase hex digits, so the 16 bytes
     * give a 32-character string; byte -1 becomes 255 and prints ff.
     */
    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void log(String message) {
        System.out.println("[replacement] " + message);
    }
}
