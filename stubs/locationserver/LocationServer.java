/*
 * Stand-in for the location server that the SDK syncs its geofences from. An HTTP server on
 * loopback, started on a free port with a list of geofences, answering the one request the SDK
 * makes:
 *   GET {baseUrl}/appkey/{appKey}/geofences?latitude=L&longitude=G&radius=R
 * with {"geofences":[{"id","latitude","longitude","radius","dwellTime"}]} of the geofences whose
 * centre lies within R metres of (L, G). Point MceSdkConfiguration.setBaseUrl at getBaseUrl().
 */
package locationserver;

import com.ibm.mce.sdk.location.MceGeofence;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationServer {

    private static final double EARTH_RADIUS = 6371000.0;

    private final List<MceGeofence> geofences;
    private final AtomicInteger requestCount = new AtomicInteger();
    private HttpServer server;

    public LocationServer(List<MceGeofence> geofences) {
        this.geofences = geofences;
    }

    /**
     * Starts the server on a free loopback port.
     */
    public LocationServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * How many geofence requests the server has answered.
     */
    public int getRequestCount() {
        return requestCount.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        int status = HttpURLConnection.HTTP_NOT_FOUND;
        String body = "";
        if ("GET".equals(exchange.getRequestMethod()) && path.matches(".*/appkey/[^/]+/geofences")
                && query.containsKey("latitude") && query.containsKey("longitude") && query.containsKey("radius")) {
            requestCount.incrementAndGet();
            double latitude = Double.parseDouble(query.get("latitude"));
            double longitude = Double.parseDouble(query.get("longitude"));
            double radius = Double.parseDouble(query.get("radius"));
            JSONArray array = new JSONArray();
            try {
                for (MceGeofence geofence : geofences) {
                    if (distance(latitude, longitude, geofence.getLatitude(), geofence.getLongitude()) <= radius) {
                        array.put(new JSONObject().put("id", geofence.getId()).put("latitude", geofence.getLatitude())
                                .put("longitude", geofence.getLongitude()).put("radius", geofence.getRadius())
                                .put("dwellTime", geofence.getDwellTime()));
                    }
                }
                body = new JSONObject().put("geofences", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            status = HttpURLConnection.HTTP_OK;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
