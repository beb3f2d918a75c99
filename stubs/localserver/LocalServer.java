// Stand-in for the app's own server (not available): a small HTTP server on this machine, answering
// the endpoints the app calls from the request and a small data set. Start it before the app; the
// app finds it through the setting R.string.server_base_url.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class LocalServer {
    public static final int PORT = 8765;
    private static HttpServer server;

    // Real places near the network's stations: label, latitude, longitude.
    static final String[][] PLACES = {
            {"Carnegie Hall, 881 7th Ave", "40.765129", "-73.979925"},
            {"Madison Square Garden, 4 Pennsylvania Plaza", "40.750504", "-73.993439"},
            {"Bryant Park, 42nd St & 6th Ave", "40.753597", "-73.983233"},
            {"Chrysler Building, 405 Lexington Ave", "40.751621", "-73.975502"},
            {"Chelsea Market, 75 9th Ave", "40.742439", "-74.006065"},
            {"Washington Square Park", "40.730823", "-73.997332"},
            {"City Hall Park", "40.712586", "-74.006864"},
            {"New York Stock Exchange, 11 Wall St", "40.706877", "-74.011265"}};

    // The network's lines (src/build/make-network-data.py) with their status and any disruption text
    static final String[][] LINE_STATUS = {
            {"1", "Good Service", null},
            {"A", "Delays", "Northbound A trains are running with delays while crews repair a signal problem at 59 St-Columbus Circle."},
            {"4", "Good Service", null},
            {"7", "Good Service", null}};

    // The running server is kept in the system properties, since Robolectric may load this class
    // once per sandbox while the port is one per JVM.
    private static final String RUNNING = "localserver.running";
    // The network's lines (ids as in lines.dat): headway in minutes, the station codes served in
    // order, then each direction's platform name and terminus (the first runs towards the last code).
    static final String[][] LINES = {
            {"4", "125,127,128,132,137", "Southbound - Platform 1", "South Ferry", "Northbound - Platform 2", "Van Cortlandt Park-242 St"},
            {"6", "125,A27,A31,A32,A36,A38", "Southbound - Platform 1", "Far Rockaway-Mott Av", "Northbound - Platform 2", "Inwood-207 St"},
            {"5", "629,631,635,640,A38,419", "Southbound - Platform 1", "Crown Hts-Utica Av", "Northbound - Platform 2", "Woodlawn"},
            {"3", "127,724,631", "Eastbound - Platform 1", "Flushing-Main St", "Westbound - Platform 2", "34 St-Hudson Yards"}};

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) {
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
        // Places whose label holds every word of the query; no words, no places.
        server.createContext("/search", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                String[] words = query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
                JSONArray results = new JSONArray();
                for (String[] place : PLACES) {
                    boolean matches = !words[0].isEmpty();
                    for (String word : words) {
                        matches &= place[0].toLowerCase(Locale.ROOT).contains(word);
                    }
                    if (matches) {
                        JSONObject point = new JSONObject().put("geo_lat", place[1]).put("geo_long", place[2]);
                        results.put(new JSONObject().put("label", place[0]).put("locating_point", point));
                    }
                }
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response",
                        new JSONObject().put("search_results", results))).toString();
            }
        });
        server.createContext("/linestatus", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                JSONArray resources = new JSONArray();
                String posted = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US).format(new Date());
                for (String[] line : LINE_STATUS) {
                    JSONObject status = new JSONObject().put("type", line[1]);
                    if (line[2] != null) {
                        status.put("posted", posted).put("description", line[2]);
                    }
                    resources.put(new JSONObject().put("name", line[0]).put("status_array", new JSONArray().put(status)));
                }
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response",
                        new JSONObject().put("resource_array", resources))).toString();
            }
        });
        server.createContext("/departures", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                int now = LocalTime.now(ZoneId.of("America/New_York")).toSecondOfDay() / 60;
                JSONArray board = new JSONArray();
                String[] line = LINES[Integer.parseInt(query.get("lineid"))];
                List<String> codes = Arrays.asList(line[1].split(","));
                int stop = codes.indexOf(query.get("stationcode"));
                int headway = Integer.parseInt(line[0]);
                for (int direction = 0; stop >= 0 && direction < 2; direction++) {
                    // each direction's trains leave its first station on the headway, two minutes a stop
                    int travelled = 2 * (direction == 0 ? stop : codes.size() - 1 - stop);
                    int next = Math.floorMod(travelled - now, headway);
                    JSONArray departures = new JSONArray();
                    for (int train = 0; train < 3; train++) {
                        departures.put(new JSONObject().put("destination", line[3 + 2 * direction])
                                .put("eta", String.valueOf(next + train * headway)));
                    }
                    board.put(new JSONObject().put("platform", line[2 + 2 * direction]).put("departures", departures));
                }
                return new JSONObject().put("response", new JSONObject().put("departureBoard", board)).toString();
            }
        });
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        HttpServer running = (HttpServer) System.getProperties().remove(RUNNING);
        if (running != null) {
            running.stop(0);
        }
        server = null;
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
