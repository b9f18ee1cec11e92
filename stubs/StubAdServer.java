// Stand-in for the ad platform's servers: NOT the real ad service. A small JDK-only server that answers
// the SDK's AdEndpoint paths with canned ads from stubs/ads.json, records every request (stdout and an
// optional log file) and serves the placeholder media in stubs/media/.
//
// Program (run from the project root; stubs/cert.sh makes build/stub-server/keystore.p12, password changeit):
//   java stubs/StubAdServer.java --port N [--https keystore password] [--log file] [--data file]
// In-process (stubs/ is a test source root; run with the project root as working directory):
//   StubAdServer s = StubAdServer.start(0, false);        // port 0 = any free port; true = HTTPS, default keystore
//   StubAdServer.start(port, keystore, password, logFile) // keystore null = plain http, logFile may be null
//   s.baseUrl()      "http://127.0.0.1:PORT" ("https://..." in HTTPS mode); s.mediaBaseUrl() is always plain http
//   s.requests()     the requests so far: .method, .path, .params (name -> values), .param(name), .body
//   s.failWith(500)  answer every non-media path with that status from now on (0: normal again)
//   s.stop()
// Paths (as app/ads/AdEndpoint.kt): /sdk/ads/v1/display and /sdk/ads/v1/display/pt give {"ads": {unit: [ads]}}
// for each au[i] the data file knows (every unit when no au[i] is sent); /sdk/ads/v1/pla (query pcnt) and
// /sdk/ads/v1/tpa (POST, "pcnt" in the JSON body) give {"products": [...]}, at most pcnt; /aclick and /events
// give 200 "{}"; /media/NAME gives stubs/media/NAME. "{base}" in the data file becomes mediaBaseUrl().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubAdServer {
    static final String DISPLAY = "/sdk/ads/v1/display", DISPLAY_PT = DISPLAY + "/pt";
    static final String PLA = "/sdk/ads/v1/pla", TPA = "/sdk/ads/v1/tpa";
    static final Map<String, String> MEDIA_TYPES = Map.of("png", "image/png", "gif", "image/gif", "mp4", "video/mp4");

    /** One request as the server saw it. */
    public static final class Recorded {
        public final String method, path, body;
        public final Map<String, List<String>> params;

        Recorded(String method, String path, Map<String, List<String>> params, String body) {
            this.method = method; this.path = path; this.params = params; this.body = body;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        @Override public String toString() {
            return method + " " + path + " " + params + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server, mediaServer;
    private final Path mediaDir;
    private final PrintStream log;
    private final String data;
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private volatile int failStatus;

    public static StubAdServer start(int port, boolean https) throws Exception {
        return https ? start(port, "build/stub-server/keystore.p12", "changeit", null) : start(port, null, null, null);
    }

    public static StubAdServer start(int port, String keystore, String password, String logFile) throws Exception {
        return new StubAdServer(port, keystore, password, logFile, Paths.get("stubs/ads.json"));
    }

    private StubAdServer(int port, String keystore, String password, String logFile, Path dataFile) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (keystore != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
            mediaServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        } else {
            server = mediaServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        }
        mediaDir = dataFile.toAbsolutePath().resolveSibling("media").normalize();
        log = logFile == null ? null : new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
        data = Files.readString(dataFile).replace("{base}", mediaBaseUrl());
        server.createContext("/", this::handle);
        server.start();
        if (mediaServer != server) {
            mediaServer.createContext("/", this::handle);
            mediaServer.start();
        }
    }

    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public String mediaBaseUrl() {
        return "http://127.0.0.1:" + mediaServer.getAddress().getPort();
    }

    public List<Recorded> requests() { return new ArrayList<>(requests); }

    public void failWith(int status) { failStatus = status; }

    public void stop() {
        server.stop(0);
        if (mediaServer != server) mediaServer.stop(0);
        if (log != null) log.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Recorded r = new Recorded(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
        requests.add(r);
        System.out.println("[stub ad server] " + r);
        if (log != null) log.println(r);
        try {
            if (path.startsWith("/media/")) {
                Path file = mediaDir.resolve(path.substring("/media/".length())).normalize();
                if (!file.startsWith(mediaDir) || !Files.isRegularFile(file)) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, MEDIA_TYPES.get(path.substring(path.lastIndexOf('.') + 1)), Files.readAllBytes(file));
            } else if (failStatus != 0) json(ex, failStatus, "{\"error\":\"stand-in failure " + failStatus + "\"}");
            else if (path.equals(DISPLAY) || path.equals(DISPLAY_PT)) json(ex, 200, displayAds(r));
            else if (path.equals(PLA)) json(ex, 200, products(r.param("pcnt")));
            else if (path.equals(TPA)) json(ex, 200, products(members(body).get("pcnt")));
            else if (path.equals("/aclick") || path.equals("/events")) json(ex, 200, "{}");
            else json(ex, 404, "{\"error\":\"not found\"}");
        } catch (RuntimeException e) {
            json(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private String displayAds(Recorded r) {
        Map<String, String> ads = members(members(data).get("ads"));
        List<String> units = new ArrayList<>();
        for (int i = 0; r.params.containsKey("au[" + i + "]"); i++) units.add(r.param("au[" + i + "]"));
        if (units.isEmpty()) units.addAll(ads.keySet());
        StringJoiner out = new StringJoiner(",", "{\"ads\":{", "}}");
        for (String unit : units) {
            if (ads.containsKey(unit)) out.add("\"" + unit.replace("\\", "\\\\").replace("\"", "\\\"") + "\":" + ads.get(unit));
        }
        return out.toString();
    }

    private String products(String count) {
        List<String> all = items(members(data).get("products"), '[');
        int n = count == null ? all.size() : Math.max(0, Math.min(all.size(), Integer.parseInt(count.replace("\"", "").trim())));
        return "{\"products\":[" + String.join(",", all.subList(0, n)) + "]}";
    }

    private static void json(HttpExchange ex, int status, String text) throws IOException {
        reply(ex, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    /** The raw text of each member of a JSON object (keys hold no escaped quotes). */
    private static Map<String, String> members(String object) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String item : items(object, '{')) {
            int end = item.indexOf('"', 1);
            out.put(item.substring(1, end), item.substring(item.indexOf(':', end) + 1).trim());
        }
        return out;
    }

    /** The raw text of each top-level item of a JSON object or array that starts with open. */
    private static List<String> items(String json, char open) {
        String s = json.trim();
        if (s.isEmpty() || s.charAt(0) != open) throw new IllegalArgumentException("expected " + open);
        List<String> out = new ArrayList<>();
        int depth = 0, start = 1;
        boolean inString = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if ((c == '}' || c == ']') && --depth == 0 || c == ',' && depth == 1) {
                String item = s.substring(start, i).trim();
                if (!item.isEmpty()) out.add(item);
                start = i + 1;
                if (depth == 0) break;
            }
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String keystore = null, password = null, logFile = "build/stub-server/requests.log", dataFile = "stubs/ads.json";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--https" -> { keystore = args[++i]; password = args[++i]; }
                case "--log" -> logFile = args[++i];
                case "--data" -> dataFile = args[++i];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Path logPath = Paths.get(logFile).toAbsolutePath();
        Files.createDirectories(logPath.getParent());
        StubAdServer s = new StubAdServer(port, keystore, password, logPath.toString(), Paths.get(dataFile));
        System.out.println("Stand-in ad server (not the real ad service) on " + s.baseUrl()
                + ", media on " + s.mediaBaseUrl() + ", log " + logPath);
    }
}
