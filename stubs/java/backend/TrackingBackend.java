// Stand-in for the app's tracking backend (local runs and tests): an HTTP server on 127.0.0.1 for the .php calls, route requests and flag images.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static backend.Endpoints.o;

/**
 * Start with {@link #start(int)} (port 0 = any free one), point the app's base URL at {@link #baseUrl()} and its
 * directions URL at {@link #directionsUrl()}, {@link #stop()} when done. Each start loads a fresh copy of the data.
 */
public final class TrackingBackend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final BackendData data;
    private final Endpoints endpoints;
    private final HttpServer server;
    private final ExecutorService pool;
    private final String baseUrl;

    private TrackingBackend(int port) throws IOException {
        data = BackendData.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        endpoints = new Endpoints(data, baseUrl);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tracking-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TrackingBackend start(int port) throws IOException {
        return new TrackingBackend(port);
    }

    /** "http://127.0.0.1:PORT/", the value for the app's base-URL setting. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The value for the app's directions-URL setting. */
    public String directionsUrl() {
        return baseUrl + "maps/api/directions/";
    }

    /** The live data; synchronize on it while reading. */
    public BackendData data() {
        return data;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        TrackingBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/trackApp/") && path.endsWith(".png")) {
                byte[] png = flag(path.substring(10, path.length() - 4));
                send(ex, png == null ? 404 : 200, "image/png", png == null ? "Not found".getBytes(StandardCharsets.UTF_8) : png);
                return;
            }
            Endpoints.Req r = new Endpoints.Req(params(ex));
            JsonObject out = null;
            if (path.equals("/maps/api/directions/json")) {
                out = directions(r.p("origin"), r.p("destination"));
            } else if (path.endsWith(".php")) {
                synchronized (data) {
                    out = r.p("securityKey").isEmpty()
                            ? Endpoints.resp("1", data.msg(data.lang(r.p("lang"), null), "badKey"))
                            : endpoints.handle(path.substring(path.lastIndexOf('/') + 1, path.length() - 4), r);
                }
            }
            if (out == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(Endpoints.resp("1", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // one request per connection: no pooled connection outlives a test's server
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /* Parameters: from the query string, and from a form body when the app turns a long GET into a POST */

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), m, false);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), m, true);
        }
        return m;
    }

    private static void parse(String s, Map<String, String> m, boolean form) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            m.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq), form), eq < 0 ? "" : decode(pair.substring(eq + 1), form));
        }
    }

    /**
     * Percent-decoding to UTF-8. The app sends query text as typed, so '+' stays '+' there (a form body has it for a
     * space). A '%' without two hex digits stays as it is. Characters up to U+00FF stand for raw bytes.
     */
    static String decode(String s, boolean form) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && form) {
                out.write(' ');
            } else if (c < 0x100) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /* Flag images: a solid square in the branch's colour */

    private byte[] flag(String flagName) throws IOException {
        String color = null;
        synchronized (data) {
            for (BackendData.Branch b : data.branches) {
                if (b.flagName.equals(flagName)) {
                    color = b.flagColor;
                }
            }
        }
        if (color == null) {
            return null;
        }
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /* Route requests: a straight line from origin to destination in the shape of Google's Directions answer */

    private static double[] latLng(String s) {
        String[] f = s.split(",");
        try {
            double lat = Double.parseDouble(f[0].trim()), lng = Double.parseDouble(f[1].trim());
            return f.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject location(double[] p) {
        return o("lat", p[0], "lng", p[1]);
    }

    private static JsonObject metres(double m) {
        return o("text", m >= 1000 ? String.format(Locale.US, "%.1f km", m / 1000) : Math.round(m) + " m", "value", Math.round(m));
    }

    private static JsonObject seconds(double s) {
        long mins = Math.max(1, Math.round(s / 60));
        String text = mins < 60 ? mins + (mins == 1 ? " min" : " mins")
                : mins / 60 + (mins / 60 == 1 ? " hour " : " hours ") + mins % 60 + " mins";
        return o("text", text, "value", Math.round(s));
    }

    private static String compass(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dLng = Math.toRadians(b[1] - a[1]);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(la2),
                Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLng)));
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round((bearing + 360) % 360 / 45) % 8];
    }

    /** One leg split into equal steps (three, or one when shorter than 100 m); time at data.routeSpeed km/h. */
    private JsonObject directions(String origin, String destination) {
        // Only "lat,lng" pairs are read here, and anything else gives INVALID_REQUEST, whereas
        // Google's Directions service also takes place names and addresses and geocodes them.
        double[] a = latLng(origin), b = latLng(destination);
        if (a == null || b == null) {
            return o("status", "INVALID_REQUEST", "routes", new JsonArray());
        }
        double total = TrackMath.distance(a[0], a[1], b[0], b[1]), speed;
        synchronized (data) {
            speed = data.routeSpeed / 3.6;
        }
        // The route is a straight line cut into one or three equal steps, unlike Google's
        // Directions service, which follows roads; the key, mode, waypoint and other request
        // parameters are ignored, and every step is DRIVING.
        int n = total < 100 ? 1 : 3;
        String heading = compass(a, b);
        List<double[]> path = new ArrayList<>();
        path.add(a);
        JsonArray steps = new JsonArray();
        for (int i = 0; i < n; i++) {
            double[] s = path.get(i), e = {a[0] + (b[0] - a[0]) * (i + 1) / n, a[1] + (b[1] - a[1]) * (i + 1) / n};
            path.add(e);
            double len = TrackMath.distance(s[0], s[1], e[0], e[1]);
            String text = (i == 0 ? "Head <b>" : "Continue <b>") + heading + "</b>" + (i == n - 1 ? " to the destination" : "");
            steps.add(o("distance", metres(len), "duration", seconds(len / speed), "start_location", location(s),
                    "end_location", location(e), "html_instructions", text, "polyline", o("points", TrackMath.encodePolyline(List.of(s, e))),
                    "travel_mode", "DRIVING"));
        }
        JsonObject leg = o("distance", metres(total), "duration", seconds(total / speed), "start_address", "", "end_address", "",
                "start_location", location(a), "end_location", location(b), "steps", steps);
        JsonObject bounds = o("northeast", location(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])}),
                "southwest", location(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])}));
        JsonObject route = o("bounds", bounds, "legs", List.of(leg), "overview_polyline", o("points", TrackMath.encodePolyline(path)),
                "summary", "", "warnings", new JsonArray(), "copyrights", "");
        return o("geocoded_waypoints", new JsonArray(), "routes", List.of(route), "status", "OK");
    }
}
