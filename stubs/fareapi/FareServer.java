/*
 * Stand-in for the fare API server, which can't be had here. It listens on 127.0.0.1 and computes
 * every reply from the request and a small data set of its own: a dozen airports, four airlines
 * (three with a hub, one flying point to point) and a daily schedule. Fares are in cents; tickets
 * are direct or connect once at a hub, and a connecting ticket that passes through the traveller's
 * destination makes a hidden-city trip. Path tokens name a trip's flights and dates, so the server
 * reads them back without keeping state; meta tokens carry the trip's own price.
 *
 * Run alone: java -cp <classes and org.json> fareapi.FareServer [--port 8080] [--home DEN]
 *            [--currency EUR --format "€{amount}"]
 */
package fareapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class FareServer implements HttpHandler {
    // code, city, UTC offset, latitude, longitude
    static final String[][] AIRPORTS = {
            {"DEN", "Denver", "-07:00", "39.86", "-104.67"}, {"JFK", "New York", "-05:00", "40.64", "-73.78"},
            {"ORD", "Chicago", "-06:00", "41.98", "-87.90"}, {"LAX", "Los Angeles", "-08:00", "33.94", "-118.41"},
            {"SFO", "San Francisco", "-08:00", "37.62", "-122.38"}, {"ATL", "Atlanta", "-05:00", "33.64", "-84.43"},
            {"DFW", "Dallas", "-06:00", "32.90", "-97.04"}, {"SEA", "Seattle", "-08:00", "47.45", "-122.31"},
            {"MIA", "Miami", "-05:00", "25.80", "-80.29"}, {"BOS", "Boston", "-05:00", "42.37", "-71.01"},
            {"LAS", "Las Vegas", "-08:00", "36.08", "-115.15"}, {"PHX", "Phoenix", "-07:00", "33.43", "-112.01"}};
    // code, name, hub ("" flies every pair once a day)
    static final String[][] AIRLINES = {{"UA", "United", "ORD"}, {"AA", "American", "DFW"},
            {"DL", "Delta", "ATL"}, {"WN", "Southwest", ""}};
    static final String[][] DEAL_ROUTES = {{"DEN", "JFK"}, {"LAX", "BOS"}, {"SEA", "MIA"}, {"SFO", "ORD"},
            {"PHX", "ATL"}, {"LAS", "DFW"}};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final DateTimeFormatter PATH_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** A daily flight: departure in minutes after local midnight, duration in minutes. */
    static class Flight {
        String code, airline, from, to;
        int depart, duration;
    }

    /** One leg as flown on a date. */
    static class Leg {
        Flight flight;
        OffsetDateTime depart, arrive;

        JSONArray json() {
            return new JSONArray().put(flight.code).put(flight.from).put(TIME.format(depart))
                    .put(flight.to).put(TIME.format(arrive));
        }
    }

    /** A trip: the legs of its ticket, of which the traveller flies the first numLegs. */
    static class Trip {
        List<Leg> legs = new ArrayList<Leg>();
        int numLegs, cost;

        long duration() {
            return legs.get(numLegs - 1).arrive.toEpochSecond() - legs.get(0).depart.toEpochSecond();
        }

        String path() {
            StringBuilder b = new StringBuilder();
            for (Leg leg : legs) {
                b.append(b.length() == 0 ? "" : ".").append(leg.flight.code).append('-')
                        .append(PATH_DATE.format(leg.depart));
            }
            return b.append('~').append(numLegs).toString();
        }

        String origin() {
            return legs.get(0).flight.from;
        }

        String destination() {
            return legs.get(numLegs - 1).flight.to;
        }
    }

    final Map<String, String[]> airports = new LinkedHashMap<String, String[]>();
    final Map<String, String[]> airlines = new LinkedHashMap<String, String[]>();
    final Map<String, Flight> flights = new LinkedHashMap<String, Flight>();
    final String home, currency, format;

    FareServer(String home, String currency, String format) {
        this.home = home;
        this.currency = currency;
        this.format = format;
        for (String[] a : AIRPORTS) airports.put(a[0], a);
        for (String[] a : AIRLINES) airlines.put(a[0], a);
        for (String[] airline : AIRLINES) {
            for (String[] a : AIRPORTS) {
                for (String[] b : AIRPORTS) {
                    boolean hubRoute = a[0].equals(airline[2]) || b[0].equals(airline[2]);
                    if (a != b && (hubRoute || airline[2].isEmpty())) {
                        addFlight(airline[0], a[0], b[0], 7 * 60);
                        if (hubRoute) addFlight(airline[0], a[0], b[0], 15 * 60);
                    }
                }
            }
        }
    }

    void addFlight(String airline, String from, String to, int hour) {
        Flight f = new Flight();
        f.code = airline + (100 + flights.size());
        f.airline = airline;
        f.from = from;
        f.to = to;
        f.depart = hour + 5 * hash(f.code, 12);
        f.duration = 30 + (int) (distance(from, to) / 13);
        flights.put(f.code, f);
    }

    static int hash(String s, int n) {
        return (s.hashCode() & 0x7fffffff) % n;
    }

    double distance(String from, String to) {
        double[] a = {Math.toRadians(Double.parseDouble(airports.get(from)[3])), Math.toRadians(Double.parseDouble(airports.get(from)[4]))};
        double[] b = {Math.toRadians(Double.parseDouble(airports.get(to)[3])), Math.toRadians(Double.parseDouble(airports.get(to)[4]))};
        double h = Math.pow(Math.sin((b[0] - a[0]) / 2), 2) + Math.cos(a[0]) * Math.cos(b[0]) * Math.pow(Math.sin((b[1] - a[1]) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    Leg leg(Flight f, LocalDate date) {
        Leg leg = new Leg();
        leg.flight = f;
        leg.depart = date.atStartOfDay().plusMinutes(f.depart).atOffset(ZoneOffset.of(airports.get(f.from)[2]));
        leg.arrive = leg.depart.plusMinutes(f.duration).withOffsetSameInstant(ZoneOffset.of(airports.get(f.to)[2]));
        return leg;
    }

    /** Hub routes cost more flown direct; a connection is priced on the whole distance. */
    int price(List<Leg> legs, LocalDate date) {
        Leg first = legs.get(0), last = legs.get(legs.size() - 1);
        double factor = legs.size() > 1 ? 1.0 : first.flight.airline.equals("WN") ? 1.2 : 1.5;
        double day = 0.75 + hash(first.flight.from + last.flight.to + date, 50) / 100.0;
        return (int) Math.round((4000 + 7 * distance(first.flight.from, last.flight.to)) * factor * day);
    }

    /** The raw fares: tickets leaving from on date whose legs pass through to. */
    JSONArray fares(String from, String to, LocalDate date) {
        JSONArray fares = new JSONArray();
        for (Flight f : flights.values()) {
            if (!f.from.equals(from)) continue;
            Leg first = leg(f, date);
            List<List<Leg>> tickets = new ArrayList<List<Leg>>();
            tickets.add(List.of(first));
            String hub = airlines.get(f.airline)[2];
            if (f.to.equals(hub)) {
                for (Flight g : flights.values()) {
                    if (!g.from.equals(hub) || !g.airline.equals(f.airline) || g.to.equals(from)) continue;
                    Leg second = leg(g, first.arrive.toLocalDate());
                    if (second.depart.isBefore(first.arrive.plusMinutes(45))) second = leg(g, second.depart.toLocalDate().plusDays(1));
                    if (second.depart.isBefore(first.arrive.plusHours(6))) tickets.add(List.of(first, second));
                }
            }
            for (List<Leg> legs : tickets) {
                boolean passes = false;
                JSONArray jsonLegs = new JSONArray();
                for (Leg leg : legs) {
                    passes |= leg.flight.to.equals(to);
                    jsonLegs.put(leg.json());
                }
                if (passes) fares.put(new JSONObject(Map.of("cost", price(legs, date), "legs", jsonLegs)));
            }
        }
        return fares;
    }

    /** Trips from the posted fares: each ticket leaving from on date, flown until it reaches to. */
    List<Trip> trips(JSONArray fares, String from, String to, String date) throws JSONException {
        List<Trip> trips = new ArrayList<Trip>();
        for (int i = 0; i < fares.length(); i++) {
            JSONObject fare = fares.getJSONObject(i);
            JSONArray legs = fare.getJSONArray("legs");
            if (!legs.getJSONArray(0).getString(1).equals(from) || !legs.getJSONArray(0).getString(2).startsWith(date)) continue;
            Trip trip = new Trip();
            trip.cost = fare.getInt("cost");
            for (int l = 0; l < legs.length(); l++) {
                Leg leg = new Leg();
                leg.flight = flights.get(legs.getJSONArray(l).getString(0));
                leg.depart = OffsetDateTime.parse(legs.getJSONArray(l).getString(2), TIME);
                leg.arrive = OffsetDateTime.parse(legs.getJSONArray(l).getString(4), TIME);
                trip.legs.add(leg);
                if (trip.numLegs == 0 && leg.flight.to.equals(to)) trip.numLegs = l + 1;
            }
            if (trip.numLegs > 0) trips.add(trip);
        }
        return trips;
    }

    /** Reads a path token back into its trip; null when it names no real flight. */
    Trip decode(String path) {
        try {
            Trip trip = new Trip();
            String[] parts = path.split("~");
            for (String code : parts[0].split("\\.")) {
                String[] flightDate = code.split("-");
                trip.legs.add(leg(flights.get(flightDate[0]), LocalDate.parse(flightDate[1], PATH_DATE)));
            }
            trip.numLegs = Integer.parseInt(parts[1]);
            return trip.numLegs >= 1 && trip.numLegs <= trip.legs.size() ? trip : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int metaCost(String meta) {
        return Integer.parseInt(meta.substring(1));
    }

    /** A search reply's trip; its regular returns come from search_lazy.php. */
    static JSONArray info(int cost, Integer departOnly, Trip trip) {
        JSONArray costs = new JSONArray().put(cost);
        if (departOnly != null) costs.put(departOnly);
        return new JSONArray().put(costs).put(new JSONArray()).put("m" + trip.cost).put(trip.path());
    }

    void describe(Trip trip, JSONObject flightsOut, JSONObject citiesOut, JSONObject airlinesOut) throws JSONException {
        JSONArray legs = new JSONArray();
        for (Leg leg : trip.legs) {
            legs.put(leg.json());
            citiesOut.put(leg.flight.from, airports.get(leg.flight.from)[1]);
            citiesOut.put(leg.flight.to, airports.get(leg.flight.to)[1]);
            airlinesOut.put(leg.flight.airline, airlines.get(leg.flight.airline)[1]);
        }
        flightsOut.put(trip.path(), new JSONArray().put(legs).put(trip.duration()).put(trip.numLegs).put(trip.path()));
    }

    JSONObject search(Map<String, String> q, JSONArray fares) throws JSONException {
        String from = q.get("from"), to = q.get("to"), back = q.getOrDefault("return", "");
        List<Trip> departs = trips(fares, from, to, q.get("depart"));
        List<Trip> returns = back.isEmpty() ? new ArrayList<Trip>() : trips(fares, to, from, back);
        returns.sort(Comparator.comparingInt(t -> t.cost));
        if (!back.isEmpty() && returns.isEmpty()) departs.clear();
        int cheapestReturn = returns.isEmpty() ? 0 : returns.get(0).cost;
        Comparator<Trip> byCost = Comparator.comparingInt(t -> t.cost);
        String sort = q.getOrDefault("sort", "cost");
        departs.sort(sort.equals("duration") ? Comparator.comparingLong(Trip::duration).thenComparing(byCost)
                : sort.equals("path") ? Comparator.<Trip>comparingInt(t -> t.numLegs).thenComparing(byCost)
                : byCost.thenComparingLong(Trip::duration));
        JSONObject reply = new JSONObject(), flightsOut = new JSONObject(), cities = new JSONObject(), names = new JSONObject();
        JSONArray depart = new JSONArray(), ret = new JSONArray();
        for (Trip t : departs) {
            depart.put(back.isEmpty() ? info(t.cost, null, t) : info(t.cost + cheapestReturn, t.cost, t));
            describe(t, flightsOut, cities, names);
        }
        for (Trip t : returns) {
            ret.put(info(t.cost, null, t));
            describe(t, flightsOut, cities, names);
        }
        JSONObject searchInfo = new JSONObject().put("from", new JSONArray().put(airports.get(from)[1]))
                .put("to", new JSONArray().put(airports.get(to)[1]));
        return reply.put("depart", depart).put("return", ret).put("flights", flightsOut).put("info", searchInfo)
                .put("cities", cities).put("airlines", names);
    }

    /** Regular round trips: a return on the departing trip's one airline, 10% off the pair. */
    JSONObject searchLazy(Trip departing, String meta, String back, JSONArray fares) throws JSONException {
        int departCost = metaCost(meta);
        JSONArray regular = new JSONArray();
        JSONObject flightsOut = new JSONObject();
        java.util.Set<String> departingAirlines = new java.util.HashSet<String>();
        for (Leg leg : departing.legs) departingAirlines.add(leg.flight.airline);
        for (Trip r : trips(fares, departing.destination(), departing.origin(), back)) {
            java.util.Set<String> used = new java.util.HashSet<String>(departingAirlines);
            for (Leg leg : r.legs) used.add(leg.flight.airline);
            if (used.size() != 1) continue;
            int cost = (int) Math.round((departCost + r.cost) * 0.9);
            regular.put(new JSONArray().put(cost).put("m" + cost).put(r.path()));
            describe(r, flightsOut, new JSONObject(), new JSONObject());
        }
        JSONArray depart = new JSONArray().put(new JSONArray().put(new JSONArray().put(departCost)).put(regular)
                .put(meta).put(departing.path()));
        return new JSONObject().put("depart", depart).put("flights", flightsOut)
                .put("airlines", new JSONObject()).put("cities", new JSONObject());
    }

    /** Each deal route's cheapest coming date, with its discount against the route's average. */
    JSONObject deals() throws JSONException {
        JSONArray deals = new JSONArray();
        for (String[] route : DEAL_ROUTES) {
            LocalDate best = null;
            int bestCost = Integer.MAX_VALUE;
            long total = 0;
            for (int d = 1; d <= 30; d++) {
                LocalDate date = LocalDate.now().plusDays(d);
                int cheapest = Integer.MAX_VALUE;
                for (Trip t : trips(fares(route[0], route[1], date), route[0], route[1], date.toString())) {
                    cheapest = Math.min(cheapest, t.cost);
                }
                total += cheapest;
                if (cheapest < bestCost) {
                    bestCost = cheapest;
                    best = date;
                }
            }
            double average = total / 30.0;
            deals.put(new JSONArray().put(best.toString())
                    .put(new JSONArray().put(route[0]).put(airports.get(route[0])[1]))
                    .put(new JSONArray().put(route[1]).put(airports.get(route[1])[1]))
                    .put((int) Math.round(100 * (average - bestCost) / average)));
        }
        return new JSONObject().put("deals", deals);
    }

    JSONObject hints(String term) throws JSONException {
        JSONArray hints = new JSONArray();
        String t = term.toLowerCase();
        for (String[] a : AIRPORTS) {
            if (a[0].toLowerCase().startsWith(t) || a[1].toLowerCase().startsWith(t)) {
                hints.put(new JSONObject().put("label", a[0] + " - " + a[1]));
            }
        }
        return new JSONObject().put("hints", hints);
    }

    /** The booking link for the trips in the cookies; null when a token is unknown. */
    String book(Map<String, String> c) {
        Trip trip = decode(c.getOrDefault("trip", ""));
        String back = c.getOrDefault("tripReturn", "");
        if (trip == null || !c.getOrDefault("tripMeta", "").matches("m\\d+") || (!back.isEmpty() && decode(back) == null)) {
            return null;
        }
        return "https://booking.example/checkout?depart=" + trip.path() + (back.isEmpty() ? "" : "&return=" + back)
                + "&adults=" + c.getOrDefault("quantity", "1") + "&children=" + c.getOrDefault("quantityChild", "0");
    }

    static Map<String, String> split(String s, String sep) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) return map;
        for (String pair : s.split(sep)) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq).trim(), java.nio.charset.StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return map;
    }

    static JSONArray unzip(String data) throws IOException, JSONException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
        return new JSONArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1);
        Map<String, String> q = split(ex.getRequestURI().getRawQuery(), "&");
        Map<String, String> form = split(new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), "&");
        int status = 200;
        Object reply;
        try {
            switch (name) {
                case "currency.php":
                    reply = currency == null ? new JSONObject().put("currency", "USD")
                            : new JSONObject().put("currency", currency).put("format", format);
                    break;
                case "location.php":
                    reply = new JSONObject().put("src", home);
                    break;
                case "pin.php":
                    reply = deals();
                    break;
                case "hint.php":
                    reply = hints(q.getOrDefault("term", ""));
                    break;
                case "fares.php":
                    JSONArray fares;
                    if (q.containsKey("trip")) {
                        Trip t = decode(q.get("trip"));
                        fares = fares(t.destination(), t.origin(), LocalDate.parse(q.get("return")));
                    } else {
                        fares = fares(q.get("from"), q.get("to"), LocalDate.parse(q.get("depart")));
                        String back = q.getOrDefault("return", "");
                        JSONArray returns = back.isEmpty() ? new JSONArray() : fares(q.get("to"), q.get("from"), LocalDate.parse(back));
                        for (int i = 0; i < returns.length(); i++) fares.put(returns.get(i));
                    }
                    reply = new JSONObject().put("fares", fares);
                    break;
                case "search.php":
                    reply = search(q, unzip(form.get("data")));
                    break;
                case "search_lazy.php":
                    reply = searchLazy(decode(q.get("trip")), q.get("tripMeta"), q.get("return"), unzip(form.get("data")));
                    break;
                case "book.php":
                    String link = book(split(ex.getRequestHeaders().getFirst("Cookie"), ";"));
                    if (link != null) {
                        ex.getResponseHeaders().set("Location", link);
                        status = 302;
                        reply = "";
                    } else {
                        status = 400;
                        reply = new JSONObject().put("error", "unknown trip");
                    }
                    break;
                case "feedback.php":
                    reply = new JSONObject().put("success", !form.getOrDefault("message", "").trim().isEmpty());
                    break;
                default:
                    status = 404;
                    reply = new JSONObject().put("error", "no such call");
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] body = reply.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static HttpServer start(int port, String home, String currency, String format) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new FareServer(home, currency, format));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        HttpServer server = start(Integer.parseInt(opts.getOrDefault("--port", "8080")), opts.getOrDefault("--home", "DEN"),
                opts.get("--currency"), opts.get("--format"));
        System.out.println("fare API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
