// Stand-in: replaces the service's server (and Pusher, and the directions service) for running the app here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement back end, on 127.0.0.1: /production/&lt;service path&gt; (GET query or form POST,
 * JSON answers), /production/images/&lt;file&gt; (uploaded photos, and a placeholder for each picture the data names), /directions/mapbox.driving/&lt;lon&gt;,&lt;lat&gt;;&lt;lon&gt;,&lt;lat&gt;.json,
 * the other parties' /stub/footprint, /stub/pickup, /stub/event, /stub/announcement and /stub/message, and the Pusher
 * WebSocket server. Run alone with main(), or embedded with start().
 */
public final class StubServer {

    private static final Path SAMPLE = Path.of("stubs", "sample-data.json");

    private final Backend backend;
    private final PusherServer pusher;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(String data, int httpPort, int pusherPort) throws IOException {
        pusher = new PusherServer(pusherPort);
        try {
            backend = new Backend(data, pusher);
        } catch (JSONException e) {
            throw new IOException("Unreadable data file: " + e.getMessage(), e);
        }
        pusher.begin();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Loads the data file (null: stubs/sample-data.json, or sample-data.json on the class path) and
     * starts both servers; a port of 0 takes a free one.
     */
    public static StubServer start(String dataFile, int httpPort, int pusherPort) throws IOException {
        String data;
        if (dataFile != null) {
            data = Files.readString(Path.of(dataFile));
        } else if (Files.exists(SAMPLE)) {
            data = Files.readString(SAMPLE);
        } else {
            try (InputStream in = StubServer.class.getResourceAsStream("/sample-data.json")) {
                if (in == null) {
                    throw new FileNotFoundException(SAMPLE.toString());
                }
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new StubServer(data, httpPort, pusherPort);
    }

    public static void main(String[] args) throws IOException {
        String data = System.getProperty("ontrack.data");
        StubServer s = start(data, Integer.getInteger("ontrack.stub.http", 8080), Integer.getInteger("ontrack.stub.pusher", 8081));
        System.out.println("OnTrack stand-in server on 127.0.0.1, data " + (data == null ? SAMPLE : data) + ". Run the app with:");
        System.out.println("  -Dontrack.url=http://127.0.0.1:" + s.httpPort() + "/production/");
        System.out.println("  -Dontrack.pusher=127.0.0.1:" + s.pusherPort());
        System.out.println("  -Dontrack.directions=http://127.0.0.1:" + s.httpPort() + "/directions/");
        System.out.println("Other parties (GET or form POST): http://127.0.0.1:" + s.httpPort() + "/stub/footprint, /stub/pickup, /stub/event, /stub/announcement, /stub/message");
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int pusherPort() {
        return pusher.getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.end();
        } catch (IOException | InterruptedException e) {
            System.err.println("Pusher stand-in: " + e);
        }
    }

    /** The crash reports received by ApiExceptions/addNewException (their parameters, plus USER). */
    public List<Map<String, String>> exceptions() {
        synchronized (backend) {
            return new ArrayList<>(backend.exceptions);
        }
    }

    /** Changes the VERSION that ApiVersion/currentVersion answers. */
    public void setVersion(String version) {
        synchronized (backend) {
            backend.version = version;
        }
    }

    /** True when an app is subscribed to the Pusher channel (an e-mail, or "R" + route id). */
    public boolean hasSubscriber(String channel) {
        return pusher.hasSubscriber(channel);
    }

    /** Calls a /stub/ endpoint in process, e.g. stub("footprint", "ROUTE", "1-Norte", "LATITUDE", ...). */
    public JSONObject stub(String name, String... keysAndValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return backend.stubCall(name, params);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> params = params(exchange);
            JSONObject answer = null;
            byte[] image = null;
            if (path.startsWith("/production/images/")) {
                image = backend.image(path.substring("/production/images/".length()));
            } else if (path.startsWith("/production/")) {
                answer = backend.call(path.substring("/production/".length()), params);
            } else if (path.startsWith("/stub/")) {
                answer = backend.stubCall(path.substring("/stub/".length()), params);
            } else if (path.startsWith("/directions/mapbox.driving/")) {
                // Any access token or other query parameter is ignored here, while the Mapbox
                // Directions API refuses a request that has no valid access_token.
                answer = directions(path.substring("/directions/mapbox.driving/".length()));
            }
            if (image != null) {
                body = image;
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (answer != null) {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = error("No existe " + path);
            }
        } catch (Exception e) {
            code = 500;
            body = error(e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String text) {
        try {
            return new JSONObject().put("STATUS", "0").put("ERROR", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parameters of the GET query and of a form-encoded body, URL-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * The straight segment between the two points as a Mapbox directions answer: five points,
     * encoded with the Google polyline algorithm at precision 1e6 (latitude first).
     */
    static JSONObject directions(String points) throws JSONException {
        String[] ends = points.replace(".json", "").split(";");
        String[] from = ends[0].split(","), to = ends[1].split(",");
        double lon0 = Double.parseDouble(from[0]), lat0 = Double.parseDouble(from[1]);
        double lon1 = Double.parseDouble(to[0]), lat1 = Double.parseDouble(to[1]);
        StringBuilder geometry = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (int i = 0; i <= 4; i++) {
            long lat = Math.round((lat0 + (lat1 - lat0) * i / 4) * 1e6);
            long lon = Math.round((lon0 + (lon1 - lon0) * i / 4) * 1e6);
            encode(geometry, lat - lastLat);
            encode(geometry, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        // Only routes[0].geometry is given here, while the Mapbox Directions API also answers with
        // a code, the waypoints, and a distance and duration for each route.
        return new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("geometry", geometry.toString())));
    }

    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
