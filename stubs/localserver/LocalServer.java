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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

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

    // The network's stations (code, name, latitude, longitude) and, for LINES in the same order, each
    // line's code, name, colour and minutes between its stops.
    static final String[][] STATIONS = {
            {"125", "59 St-Columbus Circle", "40.768247", "-73.981929"}, {"127", "Times Sq-42 St", "40.75529", "-73.987495"},
            {"128", "34 St-Penn Station", "40.750373", "-73.991057"}, {"132", "14 St", "40.737826", "-74.000201"},
            {"137", "Chambers St", "40.715478", "-74.009266"}, {"A27", "42 St-Port Authority Bus Terminal", "40.757308", "-73.989735"},
            {"A31", "14 St", "40.740893", "-74.00169"}, {"A32", "W 4 St-Wash Sq", "40.732338", "-74.000495"},
            {"A36", "Chambers St", "40.714111", "-74.008585"}, {"A38", "Fulton St", "40.710197", "-74.007691"},
            {"629", "59 St", "40.762526", "-73.967967"}, {"631", "Grand Central-42 St", "40.751776", "-73.976848"},
            {"635", "14 St-Union Sq", "40.734673", "-73.989951"}, {"640", "Brooklyn Bridge-City Hall", "40.713065", "-74.004131"},
            {"419", "Wall St", "40.707557", "-74.011862"}, {"724", "5 Av", "40.753821", "-73.981963"}};
    static final String[][] ROUTE_LINES = {
            {"1", "Broadway-7 Avenue Local", "#EE352E", "4,2,5,7"},
            {"A", "8 Avenue Express", "#0039A6", "3,4,2,5,2"},
            {"4", "Lexington Avenue Express", "#00933C", "3,4,5,2,1"},
            {"7", "Flushing Local", "#B933AD", "2,2"}};
    // Each of ROUTE_LINES' first and last trains from either end of the line, Monday to Friday then
    // Saturday and Sunday.
    static final String[][] FIRST_LAST = {
            {"05:10", "00:40", "06:10", "01:10"}, {"05:20", "00:50", "06:20", "01:20"},
            {"05:05", "00:35", "06:05", "01:05"}, {"05:15", "00:45", "06:15", "01:15"}};
    // Elevator and escalator outages: station code, equipment, where, reason, planned.
    static final String[][] OUTAGES = {
            {"127", "elevator", "Street to mezzanine at 42 St and 7 Av", "Repairs", "false"},
            {"A38", "escalator", "Mezzanine to the uptown A platform", "Planned maintenance", "true"}};
    // The stations with an elevator from the street to every platform.
    static final List<String> STEP_FREE = Arrays.asList("125", "127", "128", "A27", "A31", "A32", "A36", "A38", "629", "631", "635", "640");
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    static final int CHANGE_MINUTES = 3;
    // Line alert subscriptions by install id: days, lines and times.
    static final Map<String, List[]> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    static final int FARE_CENTS = 290;
    // Uber's products: name, id, seconds to dispatch a car, then base fare, cents a mile, cents a
    // minute and minimum fare in cents. Cars wait at the PLACES and drive at CAR_KMH.
    static final String[][] UBER_PRODUCTS = {
            {"uberX", "uberx", "60", "255", "175", "35", "800"},
            {"uberXL", "uberxl", "180", "385", "285", "50", "1050"},
            {"UberBLACK", "uberblack", "300", "700", "375", "65", "1500"}};
    static final double CAR_KMH = 20;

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
        // A device's push token: registered when the package and the token come with it.
        server.createContext("/push_register", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                if (!query.containsKey("package") || !query.containsKey("token")) {
                    throw new IllegalArgumentException("package and token are needed");
                }
                return new JSONObject().put("status", "OK").put("uid", query.get("uid"))
                        .put("test", "t".equals(query.get("test"))).toString();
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
        // Line alerts: each install's (hwid) lines, days and times, kept while the server runs.
        server.createContext("/notificationmonitor", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                List<String> lines = new ArrayList<>();
                for (String line : query.getOrDefault("lines", "").split(",")) {
                    for (String[] known : LINE_STATUS) {
                        if (known[0].equalsIgnoreCase(line)) {
                            lines.add(known[0]);
                        }
                    }
                }
                List<String> days = new ArrayList<>();
                for (String day : query.getOrDefault("days", "").toLowerCase(Locale.ROOT).split(",")) {
                    if (Arrays.asList(DAYS).contains(day)) {
                        days.add(day);
                    }
                }
                List<String> times = new ArrayList<>();
                for (String time : query.getOrDefault("times", "").split(",")) {
                    if (!time.isEmpty()) {
                        times.add(time.replace('+', ' ').toLowerCase(Locale.ROOT));
                    }
                }
                if (!query.containsKey("hwid") || lines.isEmpty() || days.isEmpty() || times.isEmpty()) {
                    throw new IllegalArgumentException("hwid, lines, days and times are needed");
                }
                SUBSCRIPTIONS.put(query.get("hwid"), new List[]{days, lines, times});
                return new JSONObject().put("status", "OK").toString();
            }
        });
        server.createContext("/notificationstopmonitor", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                SUBSCRIPTIONS.remove(query.get("hwid"));
                return new JSONObject().put("status", "OK").toString();
            }
        });
        server.createContext("/notificationlines", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                List[] subscription = SUBSCRIPTIONS.getOrDefault(query.get("hwid"), new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()});
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response", new JSONObject()
                        .put("monitor_days", new JSONArray(subscription[0])).put("monitor_res_ids", new JSONArray(subscription[1]))
                        .put("monitor_times", new JSONArray(subscription[2])))).toString();
            }
        });
        // Service alerts feed: a post for each line's disruption, then one naming the lines in good service.
        server.createContext("/tweets", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                JSONArray tweets = new JSONArray();
                List<String> good = new ArrayList<>();
                for (String[] line : LINE_STATUS) {
                    if (line[2] == null) {
                        good.add(line[0]);
                    } else {
                        tweets.put(new JSONObject().put("user", "NYCTSubway").put("icon-url", "").put("id", "status-" + line[0])
                                .put("created-date", format.format(new Date(System.currentTimeMillis() - 10 * 60000))).put("text", line[2]));
                    }
                }
                tweets.put(new JSONObject().put("user", "NYCTSubway").put("icon-url", "").put("id", "good-service")
                        .put("created-date", format.format(new Date(System.currentTimeMillis() - 2 * 3600000)))
                        .put("text", "Good service on the " + String.join(", ", good) + " trains."));
                return new JSONObject().put("response", new JSONObject().put("tweets", tweets)).toString();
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
                    int next = nextTrain(line, stop, direction, now);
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
        // The status of each line at the station and its elevator and escalator outages.
        server.createContext("/stationstatus", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                String code = query.containsKey("clusterid") ? query.get("clusterid") : query.get("stationcode");
                JSONArray resources = new JSONArray();
                String lines = "";
                for (int l = 0; l < LINES.length; l++) {
                    if (Arrays.asList(LINES[l][1].split(",")).contains(code)) {
                        JSONObject status = new JSONObject().put("type", LINE_STATUS[l][1]).put("description", LINE_STATUS[l][2] == null ? "" : LINE_STATUS[l][2]);
                        resources.put(new JSONObject().put("service_code_array", new JSONArray().put(ROUTE_LINES[l][0]))
                                .put("status_array", new JSONArray().put(status)));
                        lines += (lines.isEmpty() ? "" : ",") + ROUTE_LINES[l][0];
                    }
                }
                java.time.LocalDate today = java.time.LocalDate.now(ZoneId.of("America/New_York"));
                JSONArray facilities = new JSONArray();
                for (String[] outage : OUTAGES) {
                    if (outage[0].equals(code)) {
                        facilities.put(new JSONObject().put("type", outage[1]).put("affecting", outage[2]).put("reason", outage[3])
                                .put("planned", Boolean.parseBoolean(outage[4])).put("affects_lines", lines)
                                .put("date_commencing", today.minusDays(2).toString()).put("estimated_date_finishing", today.plusDays(5).toString()));
                    }
                }
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response", new JSONObject()
                        .put("resource_array", resources).put("facilities_status", new JSONObject().put("facilities_array", facilities)))).toString();
            }
        });
        // A station's platforms per line and direction, rated for access by whether the station is
        // step-free, and its plan and exit map (PDFs this server draws).
        server.createContext("/stationmaster", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                String code = query.get("stationcode");
                boolean stepFree = STEP_FREE.contains(code);
                JSONArray platforms = new JSONArray();
                for (int l = 0; l < LINES.length; l++) {
                    List<String> codes = Arrays.asList(LINES[l][1].split(","));
                    for (int direction = 0; codes.contains(code) && direction < 2; direction++) {
                        String[] platform = LINES[l][2 + 2 * direction].split(" - Platform ");
                        platforms.put(new JSONObject().put("line", ROUTE_LINES[l][0]).put("platform", platform[1]).put("direction", platform[0])
                                .put("foot_rating", 2).put("luggage_rating", stepFree ? 2 : 1).put("buggy_rating", stepFree ? 2 : 1)
                                .put("wheelchair_rating", stepFree ? 2 : 0).put("time_to_platform", stepFree ? "3" : "2")
                                .put("accessibility_stairs_info", stepFree ? "" : "Stairs from the street to the platform")
                                .put("ground_level", stepFree ? "Elevator to the street" : "Stairs to the street"));
                    }
                }
                String maps = "http://127.0.0.1:" + PORT + "/stationpdf/" + code;
                JSONObject building = new JSONObject().put("access_into_station", stepFree
                        ? "Step-free: elevators from the street to every platform" : "Stairs only: no elevator to the platforms");
                JSONObject station = new JSONObject().put("building-array", new JSONObject().put("building", building))
                        .put("line-platform-array", new JSONObject().put("line-platform", platforms))
                        .put("maps", new JSONObject().put("three_dimensional_map_url", maps + "-plan.pdf").put("exit_map_url", maps + "-exits.pdf"));
                return new JSONObject().put("response", new JSONObject().put("station", station)).toString();
            }
        });
        // A station's plan or exit map: a small PDF with a page per line at the station, its two
        // platforms drawn as bars in the line's colour.
        server.createContext("/stationpdf/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = exchange.getRequestURI().getPath().replaceAll(".*/|-\\w+\\.pdf$", "");
                List<String> pages = new java.util.ArrayList<>();
                for (int l = 0; l < LINES.length; l++) {
                    if (Arrays.asList(LINES[l][1].split(",")).contains(code)) {
                        int colour = Integer.parseInt(ROUTE_LINES[l][2].substring(1), 16);
                        pages.add(String.format(Locale.ROOT, "%.2f %.2f %.2f rg 20 20 160 25 re f 20 55 160 25 re f",
                                (colour >> 16) / 255.0, (colour >> 8 & 255) / 255.0, (colour & 255) / 255.0));
                    }
                }
                byte[] body = pdf(pages).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                exchange.sendResponseHeaders(pages.isEmpty() ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        // The next trains of each line at the station in each direction it runs on from there: the
        // trains leave the line's first station on its headway and take two minutes a stop.
        server.createContext("/arrivals", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                LocalTime now = LocalTime.now(ZoneId.of("America/New_York")).withSecond(0).withNano(0);
                String code = query.get("clusterid");
                JSONArray events = new JSONArray();
                JSONArray services = new JSONArray();
                for (int l = 0; l < LINES.length; l++) {
                    List<String> codes = Arrays.asList(LINES[l][1].split(","));
                    int stop = codes.indexOf(code);
                    int headway = Integer.parseInt(LINES[l][0]);
                    for (int direction = 0; stop >= 0 && direction < 2; direction++) {
                        int step = direction == 0 ? 1 : -1;
                        if (stop + step < 0 || stop + step >= codes.size()) {
                            continue;
                        }
                        int next = nextTrain(LINES[l], stop, direction, now.toSecondOfDay() / 60);
                        for (int train = 0; train < 3; train++) {
                            int minutes = next + train * headway;
                            int at = stop - step * ((minutes + 1) / 2);
                            events.put(new JSONObject().put("eta", now.plusMinutes(minutes).toString() + ":00")
                                    .put("departing_to", LINES[l][3 + 2 * direction]).put("next_stop", station(codes.get(stop + step))[1])
                                    .put("service", ROUTE_LINES[l][0] + ":" + LINES[l][3 + 2 * direction]).put("platform", LINES[l][2 + 2 * direction])
                                    .put("status_message", LINE_STATUS[l][1].equals("Good Service") ? "On time" : LINE_STATUS[l][1])
                                    .put("vehicle_location", at >= 0 && at < codes.size() ? station(codes.get(at))[1] : ""));
                        }
                    }
                    if (stop >= 0) {
                        services.put(new JSONObject().put("code", ROUTE_LINES[l][0]).put("group_code", ROUTE_LINES[l][0]));
                    }
                }
                JSONObject board = new JSONObject().put("fboard_request_time", now.toString() + ":00")
                        .put("fboard_events", events).put("services", services);
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response",
                        new JSONObject().put("fboard_result", board))).toString();
            }
        });
        // The first and last trains of each line at the requested station, each direction and day:
        // the times they leave the end of the line plus the minutes to the station.
        server.createContext("/firstlasttrains", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                JSONArray lines = new JSONArray();
                for (int l = 0; l < LINES.length; l++) {
                    List<String> codes = Arrays.asList(LINES[l][1].split(","));
                    String[] minutes = ROUTE_LINES[l][3].split(",");
                    int stop = codes.indexOf(query.get("clusterid"));
                    JSONArray directions = new JSONArray();
                    for (int direction = 0; stop >= 0 && direction < 2; direction++) {
                        if (stop == (direction == 0 ? codes.size() - 1 : 0)) {
                            continue;
                        }
                        int travelled = 0;
                        for (int m = direction == 0 ? 0 : stop; m < (direction == 0 ? stop : minutes.length); m++) {
                            travelled += Integer.parseInt(minutes[m]);
                        }
                        JSONArray days = new JSONArray();
                        for (int d = 0; d < DAYS.length; d++) {
                            int column = d < 5 ? 0 : 2;
                            days.put(new JSONObject().put("day_of_week", DAYS[d])
                                    .put("first_events", new JSONArray().put(event(FIRST_LAST[l][column], travelled, LINES[l][3 + 2 * direction])))
                                    .put("last_events", new JSONArray().put(event(FIRST_LAST[l][column + 1], travelled, LINES[l][3 + 2 * direction]))));
                        }
                        directions.put(new JSONObject().put("direction", LINES[l][2 + 2 * direction]).put("days_of_week", days));
                    }
                    if (directions.length() > 0) {
                        lines.put(new JSONObject().put("line_name", ROUTE_LINES[l][0]).put("directions", directions));
                    }
                }
                return new JSONObject().put("msptl_response", new JSONObject().put("server_response",
                        new JSONObject().put("lines", lines))).toString();
            }
        });
        // The quickest subway journey between the requested stations (by code, else the nearest to
        // each point), leaving at the requested time.
        server.createContext("/routeplanning", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                String from = query.containsKey("_ptocid") ? query.get("_ptocid") : nearestStation(query.get("origin"));
                String to = query.containsKey("_ptdcid") ? query.get("_ptdcid") : nearestStation(query.get("dest"));
                JSONObject answer = new JSONObject(journeys(from, to, query.get("time")));
                // Uber's products and promotion between the requested points, as the Uber API quotes them
                JSONArray tickets = new JSONArray();
                double[] start = point(query.get("origin").split(","));
                double[] end = point(query.get("dest").split(","));
                for (String[] product : UBER_PRODUCTS) {
                    int[] fare = uberFare(product, start, end);
                    tickets.put(new JSONObject().put("supplier", "UBER").put("mode", "CAR").put("passenger_type", product[0])
                            .put("duration", fare[0]).put("distance", fare[1] / 100.0).put("estimate_low", fare[2] * 100)
                            .put("estimate_high", fare[3] * 100).put("surge_multiplier", 1.0).put("currency", "USD")
                            .put("supplier_info", new JSONObject().put("product_id", product[1])));
                }
                tickets.put(new JSONObject().put("supplier", "UBER").put("passenger_type", "__PROMOTION__")
                        .put("supplier_info", uberPromotion(start, end)));
                answer.getJSONObject("msptl_response").getJSONObject("server_response").put("ticket_list", tickets);
                return answer.toString();
            }
        });
        server.createContext("/multimodalroute", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                return journeys(nearestStation(query.get("origin")), nearestStation(query.get("dest")), null);
            }
        });
        // Uber API: each product's pickup time from the car nearest to the start.
        server.createContext("/v1/estimates/time", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                double[] start = point(query, "start");
                // Pickup times here come from fixed car spots and a set speed, unlike Uber's API,
                // which estimates from drivers actually near the start; no server token is checked
                // either, though Uber's API rejects requests without one.
                double nearest = Double.MAX_VALUE;
                for (String[] place : PLACES) {
                    nearest = Math.min(nearest, kilometres(start, new double[]{Double.parseDouble(place[1]), Double.parseDouble(place[2])}));
                }
                JSONArray times = new JSONArray();
                for (String[] product : UBER_PRODUCTS) {
                    times.put(new JSONObject().put("localized_display_name", product[0]).put("display_name", product[0])
                            .put("product_id", product[1]).put("estimate", Integer.parseInt(product[2]) + (int) (nearest / CAR_KMH * 3600)));
                }
                return new JSONObject().put("times", times).toString();
            }
        });
        // Uber API: each product's fare range for the drive between the points.
        server.createContext("/v1/estimates/price", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                JSONArray prices = new JSONArray();
                for (String[] product : UBER_PRODUCTS) {
                    // Fares here use the straight-line distance at CAR_KMH and a surge fixed at
                    // 1.0, unlike Uber's API, which prices the road route and applies live surge
                    // pricing.
                    int[] fare = uberFare(product, point(query, "start"), point(query, "end"));
                    prices.put(new JSONObject().put("localized_display_name", product[0]).put("display_name", product[0])
                            .put("product_id", product[1]).put("duration", fare[0]).put("distance", fare[1] / 100.0)
                            .put("low_estimate", fare[2]).put("high_estimate", fare[3]).put("surge_multiplier", 1.0)
                            .put("estimate", "$" + fare[2] + "-" + fare[3]).put("currency_code", "USD"));
                }
                return new JSONObject().put("prices", prices).toString();
            }
        });
        // Uber API: a first ride free up to the top of the cheapest product's fare between the points.
        server.createContext("/v1/promotions", new Endpoint() {
            @Override
            String answer(Map<String, String> query) throws Exception {
                return uberPromotion(point(query, "start"), point(query, "end")).toString();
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

    static String nearestStation(String point) {
        String[] latLng = point.split(",");
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] station : STATIONS) {
            double dLat = Double.parseDouble(station[2]) - Double.parseDouble(latLng[0]);
            double dLng = Double.parseDouble(station[3]) - Double.parseDouble(latLng[1]);
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = station[0];
            }
        }
        return nearest;
    }

    static double[] point(Map<String, String> query, String name) {
        return point(query.get(name + "_latitude"), query.get(name + "_longitude"));
    }

    static double[] point(String... latLng) {
        return new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
    }

    static JSONObject uberPromotion(double[] start, double[] end) throws Exception {
        String value = "$" + uberFare(UBER_PRODUCTS[0], start, end)[3];
        return new JSONObject().put("display_text", "Free first ride up to " + value)
                .put("localized_value", value).put("type", "trip_credit");
    }

    static double kilometres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    // A product's drive: seconds, hundredths of a mile, and the low and high fare in dollars.
    static int[] uberFare(String[] product, double[] start, double[] end) {
        double km = kilometres(start, end);
        int seconds = (int) (km / CAR_KMH * 3600);
        double miles = km / 1.609;
        int cents = Math.max(Integer.parseInt(product[6]), (int) (Integer.parseInt(product[3])
                + miles * Integer.parseInt(product[4]) + seconds / 60.0 * Integer.parseInt(product[5])));
        return new int[]{seconds, (int) (miles * 100), cents / 100, (int) Math.ceil(cents * 1.25 / 100)};
    }

    // A PDF of 200 by 100 point pages, each drawn by its content stream.
    static String pdf(List<String> pages) {
        List<String> objects = new java.util.ArrayList<>();
        String kids = "";
        for (int i = 0; i < pages.size(); i++) {
            kids += (3 + 2 * i) + " 0 R ";
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents " + (4 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + pages.get(i).length() + " >>\nstream\n" + pages.get(i) + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        return pdf.toString() + xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + pdf.length() + "\n%%EOF\n";
    }

    static JSONObject event(String start, int minutes, String destination) throws Exception {
        return new JSONObject().put("time", LocalTime.parse(start).plusMinutes(minutes).toString())
                .put("destination", destination).put("suspected_24hr_service", false);
    }

    /**
     * Minutes from now (minutes since midnight) to the line's next train at its stop in the direction:
     * each direction's trains leave its first station on the line's headway, two minutes a stop.
     */
    static int nextTrain(String[] line, int stop, int direction, int now) {
        int stops = line[1].split(",").length;
        int travelled = 2 * (direction == 0 ? stop : stops - 1 - stop);
        return Math.floorMod(travelled - now, Integer.parseInt(line[0]));
    }

    static String[] station(String code) {
        for (String[] station : STATIONS) {
            if (station[0].equals(code)) {
                return station;
            }
        }
        return null;
    }

    // Cheapest-first search over (line, stop) with a change costing CHANGE_MINUTES; the answer holds
    // one journey, a leg per line ridden, or none when either station is unknown.
    static String journeys(String from, String to, String time) throws Exception {
        JSONArray journeys = new JSONArray();
        Map<String, Integer> cost = new LinkedHashMap<>();
        Map<String, String> previous = new LinkedHashMap<>();
        List<String> done = new java.util.ArrayList<>();
        for (int line = 0; line < LINES.length; line++) {
            int stop = Arrays.asList(LINES[line][1].split(",")).indexOf(from);
            if (stop >= 0) {
                cost.put(line + ":" + stop, 0);
            }
        }
        String end = null;
        while (end == null) {
            String current = null;
            for (String state : cost.keySet()) {
                if (!done.contains(state) && (current == null || cost.get(state) < cost.get(current))) {
                    current = state;
                }
            }
            if (current == null) {
                break;
            }
            done.add(current);
            int line = Integer.parseInt(current.split(":")[0]);
            int stop = Integer.parseInt(current.split(":")[1]);
            String[] codes = LINES[line][1].split(",");
            if (codes[stop].equals(to)) {
                end = current;
                break;
            }
            String[] minutes = ROUTE_LINES[line][3].split(",");
            Map<String, Integer> next = new LinkedHashMap<>();
            if (stop + 1 < codes.length) {
                next.put(line + ":" + (stop + 1), Integer.parseInt(minutes[stop]));
            }
            if (stop > 0) {
                next.put(line + ":" + (stop - 1), Integer.parseInt(minutes[stop - 1]));
            }
            for (int other = 0; other < LINES.length; other++) {
                int otherStop = Arrays.asList(LINES[other][1].split(",")).indexOf(codes[stop]);
                if (other != line && otherStop >= 0) {
                    next.put(other + ":" + otherStop, CHANGE_MINUTES);
                }
            }
            for (Map.Entry<String, Integer> step : next.entrySet()) {
                int total = cost.get(current) + step.getValue();
                if (!cost.containsKey(step.getKey()) || total < cost.get(step.getKey())) {
                    cost.put(step.getKey(), total);
                    previous.put(step.getKey(), current);
                }
            }
        }
        if (end != null && station(from) != null && station(to) != null) {
            List<String> path = new java.util.ArrayList<>();
            for (String state = end; state != null; state = previous.get(state)) {
                path.add(0, state);
            }
            LocalTime start = time != null ? LocalTime.parse(time) : LocalTime.now(ZoneId.of("America/New_York")).withSecond(0).withNano(0);
            long clock = java.time.LocalDate.now().atTime(start).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
            JSONArray legs = new JSONArray();
            int first = 0;
            for (int i = 1; i <= path.size(); i++) {
                if (i < path.size() && path.get(i).split(":")[0].equals(path.get(first).split(":")[0])) {
                    continue;
                }
                // path[first..i-1] rides one line; a change follows unless this is the last leg
                int line = Integer.parseInt(path.get(first).split(":")[0]);
                String[] codes = LINES[line][1].split(",");
                int a = Integer.parseInt(path.get(first).split(":")[1]);
                int b = Integer.parseInt(path.get(i - 1).split(":")[1]);
                int ride = cost.get(path.get(i - 1)) - cost.get(path.get(first));
                JSONArray stops = new JSONArray();
                List<String> points = new java.util.ArrayList<>(Arrays.asList(codes[a]));
                for (int s = a + Integer.signum(b - a); s != b; s += Integer.signum(b - a)) {
                    stops.put(new JSONObject().put("code", codes[s]));
                    points.add(codes[s]);
                }
                points.add(codes[b]);
                JSONObject service = new JSONObject().put("code", ROUTE_LINES[line][0]).put("short_name", ROUTE_LINES[line][0])
                        .put("long_name", ROUTE_LINES[line][1]).put("line_background_color", ROUTE_LINES[line][2])
                        .put("line_content_color", "#FFFFFF");
                legs.put(new JSONObject().put("mode", "SUBWAY").put("service_code", ROUTE_LINES[line][0]).put("service", service)
                        .put("headsign", LINES[line][b > a ? 3 : 5]).put("duration", String.valueOf(ride * 60000L))
                        .put("start", stop(codes[a], clock)).put("end", stop(codes[b], clock + ride * 60000L))
                        .put("intermediate_stops", stops).put("geometry", new JSONObject().put("coords", polyline(points))));
                clock += (ride + CHANGE_MINUTES) * 60000L;
                first = i;
            }
            journeys.put(new JSONObject().put("mode_key", "SUBWAY").put("leg_list", legs)
                    .put("ticket", new JSONObject().put("exact_cost", FARE_CENTS)));
        }
        return new JSONObject().put("msptl_response", new JSONObject().put("server_response",
                new JSONObject().put("journey_list", journeys))).toString();
    }

    // The stations' points in the encoded polyline format: each latitude and longitude in 1e-5
    // degrees less the previous point's, shifted left with negatives inverted, in 5-bit groups + 63.
    static String polyline(List<String> codes) {
        StringBuilder encoded = new StringBuilder();
        long[] last = {0, 0};
        for (String code : codes) {
            for (int c = 0; c < 2; c++) {
                long value = Math.round(Double.parseDouble(station(code)[2 + c]) * 1e5);
                long delta = value - last[c] < 0 ? ~((value - last[c]) << 1) : (value - last[c]) << 1;
                last[c] = value;
                for (; delta >= 0x20; delta >>= 5) {
                    encoded.append((char) ((0x20 | (delta & 0x1f)) + 63));
                }
                encoded.append((char) (delta + 63));
            }
        }
        return encoded.toString();
    }

    static JSONObject stop(String code, long time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("code", code).put("name", station(code)[1]).put("time", format.format(new Date(time)));
    }
}
