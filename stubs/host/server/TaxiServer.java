/*
 * Stand-in for the taxi service's backend server, which cannot be had here: a small in-memory
 * server (JDK HttpServer + Gson) seeded from seed.json beside it. It takes the app's form posts
 * (action, accessToken, requestPayload) and answers {status, errorCode, data}. See README.md.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class TaxiServer {
    // Error codes of the app's Constants.Response
    static final int INVALID_ACCESS_TOKEN = 2, NO_DATA = 3, INVALID_TRIP = 6, INVALID_INPUT = 7;
    // Fare rule: a base fare and a rate per km; a double side trip (closing type 1) pays twice.
    static final int BASE_FARE = 50, RATE_PER_KM = 12;

    private static final Map<String, List<String>> ROUTES = new HashMap<>();

    static {
        ROUTES.put("auth", Arrays.asList("login_driver", "validate_session"));
        ROUTES.put("driver", Arrays.asList("driver_status", "active_trip", "trip_accept", "trip_reject",
                "trip_start", "trip_complete", "payment_detail", "trip_list", "invoice_list"));
        ROUTES.put("fare", Arrays.asList("get_fare"));
        ROUTES.put("location", Arrays.asList("trip_location"));
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();

    private TaxiServer(int port) throws IOException {
        try (InputStream seed = TaxiServer.class.getResourceAsStream("seed.json")) {
            data = gson.fromJson(new InputStreamReader(seed, StandardCharsets.UTF_8), JsonObject.class);
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/v1/", this::handle);
        http.start();
    }

    /** Starts a server with the seeded data on localhost at the port. */
    public static TaxiServer start(int port) throws IOException {
        return new TaxiServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    /** A stored trip, for a host that sets the state a run starts from. */
    public synchronized JsonObject trip(int id) {
        return find("trips", id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> form = new HashMap<>();
        String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String action = form.get("action");
        byte[] answer;
        int code = 200;
        if (!ROUTES.containsKey(api) || !ROUTES.get(api).contains(action)) {
            code = 404;
            answer = ("no action " + action + " at " + api).getBytes(StandardCharsets.UTF_8);
        } else {
            JsonElement parsed = gson.fromJson(form.get("requestPayload"), JsonElement.class);
            JsonObject payload = parsed instanceof JsonObject ? parsed.getAsJsonObject() : new JsonObject();
            synchronized (this) {
                answer = gson.toJson(answer(action, form.get("accessToken"), payload)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonObject answer(String action, String token, JsonObject p) {
        if (action.equals("login_driver")) {
            for (JsonElement element : data.getAsJsonArray("drivers")) {
                JsonObject driver = element.getAsJsonObject();
                if (driver.get("email").equals(p.get("email")) && driver.get("password").equals(p.get("password"))) {
                    String newToken = UUID.randomUUID().toString();
                    sessions.put(newToken, driver);
                    return ok(gson.toJsonTree(newToken));
                }
            }
            return error(INVALID_INPUT);
        }
        JsonObject driver = sessions.get(token);
        if (driver == null) {
            return error(INVALID_ACCESS_TOKEN);
        }
        int driverId = driver.get("id").getAsInt();
        switch (action) {
            case "validate_session":
                JsonObject shown = driver.deepCopy();
                shown.remove("password");
                return ok(shown);
            case "driver_status":
                driver.add("status", p.get("status"));
                return ok(gson.toJsonTree(true));
            case "active_trip":
                for (JsonObject trip : trips(driverId, null)) {
                    int status = trip.get("status").getAsInt();
                    if (status == 2 || status == 3 || status == 6) {
                        JsonObject shownTrip = trip.deepCopy();
                        if (!trip.has("startTime")) {
                            // not started yet: the booked place
                            shownTrip.add("startAddressActual", trip.get("startAddress"));
                        }
                        return ok(shownTrip);
                    }
                }
                return error(NO_DATA);
            case "trip_list":
                return page(trips(driverId, p.has("status") ? p.get("status").getAsInt() : null), p);
            case "invoice_list":
                JsonArray invoices = new JsonArray();
                for (JsonElement invoice : data.getAsJsonArray("invoices")) {
                    if (invoice.getAsJsonObject().get("driverId").getAsInt() == driverId) {
                        invoices.add(invoice);
                    }
                }
                return page(invoices, p);
            case "payment_detail":
                long from = p.get("from").getAsLong(), to = p.get("to").getAsLong();
                int earnings = 0, total = 0;
                for (JsonObject trip : trips(driverId, 7)) {
                    int fare = trip.has("fare") ? trip.get("fare").getAsInt() : 0;
                    long end = trip.get("endTime").getAsLong();
                    total += fare;
                    if (end >= from && end <= to) {
                        earnings += fare;
                    }
                }
                JsonArray sums = new JsonArray();
                sums.add(String.valueOf(earnings));
                sums.add(String.valueOf(total));
                return ok(sums);
            default:
                return tripAction(action, driverId, p);
        }
    }

    private JsonObject tripAction(String action, int driverId, JsonObject p) {
        JsonObject trip = p.has("tripID") ? find("trips", p.get("tripID").getAsInt()) : null;
        if (trip == null || trip.get("driverId").getAsInt() != driverId) {
            return error(INVALID_TRIP);
        }
        int status = trip.get("status").getAsInt();
        long now = System.currentTimeMillis() / 1000;
        switch (action) {
            case "trip_accept":
                return move(trip, status, 2, 3);
            case "trip_reject":
                return move(trip, status, 3, 5);
            case "trip_start":
                if (status == 3) {
                    copy(p, trip, "startAddressActual", "startLatActual", "startLonActual");
                    trip.add("startReading", p.get("speedometerReading"));
                    trip.addProperty("startTime", now);
                }
                return move(trip, status, 3, 6);
            case "trip_complete":
                if (status == 6) {
                    copy(p, trip, "destinationAddressActual", "destinationLatActual", "destinationLonActual",
                            "distanceTravelled", "closingType");
                    trip.add("endReading", p.get("speedometerReading"));
                    trip.addProperty("endTime", now);
                }
                return move(trip, status, 6, 7);
            case "get_fare":
                if (status != 7) {
                    return error(INVALID_TRIP);
                }
                double km = trip.has("distanceTravelled") ? trip.get("distanceTravelled").getAsDouble() / 1000 : 0;
                int sides = trip.has("closingType") && trip.get("closingType").getAsInt() == 1 ? 2 : 1;
                int fare = (int) Math.round((BASE_FARE + RATE_PER_KM * km) * sides);
                trip.addProperty("fare", fare);
                return ok(gson.toJsonTree(fare));
            default: // trip_location
                if (status != 6) {
                    return error(INVALID_TRIP);
                }
                trip.add("lastRegisteredLatitude", p.get("latitude"));
                trip.add("lastRegisteredLongitude", p.get("longitude"));
                trip.add("lastRegisteredTime", p.get("updateTime"));
                copy(p, trip, "distanceTravelled");
                return ok(gson.toJsonTree(true));
        }
    }

    private JsonObject move(JsonObject trip, int status, int from, int to) {
        if (status != from) {
            return error(INVALID_TRIP);
        }
        trip.addProperty("status", to);
        return ok(gson.toJsonTree(to));
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key));
            }
        }
    }

    private List<JsonObject> trips(int driverId, Integer status) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject();
            if (trip.get("driverId").getAsInt() == driverId
                    && (status == null || trip.get("status").getAsInt() == status)) {
                found.add(trip);
            }
        }
        return found;
    }

    private JsonObject find(String table, int id) {
        for (JsonElement element : data.getAsJsonArray(table)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject page(Iterable<? extends JsonElement> rows, JsonObject p) {
        int offset = p.has("offset") ? p.get("offset").getAsInt() : 0;
        int limit = p.has("limit") ? p.get("limit").getAsInt() : 10;
        JsonArray page = new JsonArray();
        int index = 0;
        for (JsonElement row : rows) {
            if (index >= offset && index < offset + limit) {
                page.add(row);
            }
            index++;
        }
        return ok(page);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        answer.addProperty("errorCode", code);
        return answer;
    }
}
