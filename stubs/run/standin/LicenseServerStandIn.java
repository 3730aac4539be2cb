// Stand-in for the licence and update server that LicenseManager calls, bound to 127.0.0.1.
// As a licence server it always refuses: no licence is granted and no key is generated.
// The update check answers from the latest version name and code it was started with.
// The app reaches it through LicenseManager.setServerUrl("http://127.0.0.1:PORT").
// Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.LicenseServerStandIn -Dexec.args="PORT VERSION_NAME VERSION_CODE"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class LicenseServerStandIn {
    public static final String REFUSAL = "This licence server stand-in grants no licence.";
    private static final Set<String> LICENCE_PATHS = Set.of("/api/trial/send-code", "/api/trial/verify",
            "/api/license/request-trial", "/api/license/activate", "/api/license/recover-by-device",
            "/api/license/unbind");

    private final HttpServer server;
    private final String latestName;
    private final int latestCode;
    private final AtomicInteger requests = new AtomicInteger();

    private LicenseServerStandIn(int port, String latestName, int latestCode) throws IOException {
        this.latestName = latestName;
        this.latestCode = latestCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0: a free one). */
    public static LicenseServerStandIn start(int port, String latestVersionName, int latestVersionCode) throws IOException {
        return new LicenseServerStandIn(port, latestVersionName, latestVersionCode);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests have reached it. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        try {
            if (LICENCE_PATHS.contains(path)) {
                reply(exchange, 200, new JSONObject().put("success", false).put("message", REFUSAL));
            } else if (path.equals("/api/license/verify")) {
                reply(exchange, 200, new JSONObject().put("valid", false));
            } else if (path.equals("/api/app/check-update")) {
                checkUpdate(exchange);
            } else {
                reply(exchange, 404, new JSONObject().put("success", false).put("message", "Not found: " + path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void checkUpdate(HttpExchange exchange) throws IOException, JSONException {
        int asked;
        try {
            asked = Integer.parseInt(queryParam(exchange, "version_code"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, new JSONObject().put("success", false).put("message", "version_code is required"));
            return;
        }
        JSONObject body = new JSONObject().put("success", true).put("has_update", asked < latestCode);
        if (asked < latestCode) {
            body.put("latest_version_name", latestName)
                    .put("latest_version_code", latestCode)
                    .put("download_url", "http://127.0.0.1:" + port() + "/download/App-v" + latestName + ".apk")
                    .put("release_notes", "Version " + latestName + " from the licence server stand-in.");
        }
        reply(exchange, 200, body);
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: LicenseServerStandIn PORT VERSION_NAME VERSION_CODE");
            System.exit(2);
        }
        LicenseServerStandIn standIn = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Licence server stand-in on http://127.0.0.1:" + standIn.port()
                + " (latest " + args[1] + " / " + args[2] + "); every licence call is refused.");
        Thread.currentThread().join();
    }
}
