// Stand-in for the front server, which can't be reached here: a small local HTTP server that
// answers /api/app/info from its own settings, logs the headers the app sends, and serves a plain
// page at /launch.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FrontServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> allowList;
    /** The headers of each app/info request, in order. */
    public final List<Map<String, List<String>>> appInfoHeaders = new ArrayList<>();
    /** While true, app/info answers 503. */
    public volatile boolean failing;

    public FrontServer(List<String> allowList) throws IOException {
        this.allowList = allowList;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/app/info", this::appInfo);
        server.createContext("/launch", exchange -> send(exchange, 200, "text/html",
                "<html><body><h1>launch</h1><p>" + exchange.getRequestURI() + "</p></body></html>"));
        server.start();
    }

    /** The base URL, which app/info also gives as redirectUrl. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void appInfo(HttpExchange exchange) throws IOException {
        synchronized (appInfoHeaders) {
            appInfoHeaders.add(exchange.getRequestHeaders());
        }
        System.out.println("[front] GET /api/app/info " + exchange.getRequestHeaders().entrySet());
        if (failing) {
            send(exchange, 503, "application/json", "{\"resultCode\": 1}");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("redirectUrl", url());
            data.put("allowList", new JSONArray(allowList));
            data.put("proxy", false);
            send(exchange, 200, "application/json", new JSONObject().put("resultCode", 0).put("data", data).toString());
        } catch (org.json.JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
