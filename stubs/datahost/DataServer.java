// Stand-in for the two data servers the app downloads from (its own data file's host and the
// Overpass interpreter), for runs on this machine. It serves the OSM data file it is given
// ({"elements":[...]}) and is reached through the JVM's http.proxyHost and http.proxyPort,
// so the app's URLs stay as written.
package datahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataServer {
    private static final Pattern TAG_FILTER = Pattern.compile("node\\[\"([^\"]+)\"=([^\\]]+)\\]");

    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private volatile String data;

    public DataServer(String data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void setData(String data) {
        this.data = data;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int code = 200;
        String body;
        // Both hosts are answered by path alone, so the host in a URL never matters here, unlike
        // the two real servers.
        if (path.equals("/app_data/bitmap_osm.json")) {
            body = data;
        } else if (path.equals("/cgi/interpreter")) {
            Matcher filter = TAG_FILTER.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            try {
                // Only the first node["key"=value] filter in the query is honoured, and every
                // matching node is returned with no bounding box or output limits. The real
                // Overpass interpreter runs the whole query. A missing filter or data that is not
                // JSON gives a 400 response.
                body = filter.find() ? nodesTagged(filter.group(1), filter.group(2)) : null;
            } catch (JSONException e) {
                body = null;
            }
            if (body == null) {
                code = 400;
                body = "Bad query or data";
            }
        } else {
            code = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String nodesTagged(String key, String value) throws JSONException {
        JSONArray elements = new JSONObject(data).getJSONArray("elements");
        JSONArray nodes = new JSONArray();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            JSONObject tags = element.optJSONObject("tags");
            if ("node".equals(element.optString("type")) && tags != null && value.equals(tags.optString(key))) {
                nodes.put(element);
            }
        }
        return new JSONObject().put("elements", nodes).toString();
    }
}
