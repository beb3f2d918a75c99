// Stand-in for the app's own server (not available): a small HTTP server on this machine, answering
// the endpoints the app calls from the request and a small data set. Start it before the app; the
// app finds it through the setting R.string.server_base_url.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalServer {
    public static final int PORT = 8765;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/healthcheck/", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                JSONObject result = new JSONObject();
                result.put("status", query.containsKey("id") && query.containsKey("sequence") ? "OK" : "ERROR");
                result.put("sequence", query.get("sequence"));
                return result.toString();
            }
        });
        server.start();
    }

    abstract static class Endpoint implements HttpHandler {
        abstract String answer(Map<String, String> query) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] body;
            int status = 200;
            try {
                body = answer(parseQuery(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int separator = pair.indexOf('=');
                if (separator > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"),
                            URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
