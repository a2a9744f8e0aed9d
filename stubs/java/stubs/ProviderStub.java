/*
 * Stand-in for the IPTV provider: a small HTTP server answering player_api.php for every action
 * ProviderCatalog sends, and the stream paths ProviderCatalog.stream builds, from
 * stubs/data/provider.json and the short media files beside it. User and password are checked;
 * added times and guide times are worked out from the clock.
 * Run alone: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ProviderStub -Dexec.args=8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderStub {
    private final HttpServer server;
    private final JSONObject data;
    /** Every path and query asked for, in order, so a run can show what the app requested. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private ProviderStub(int port) throws IOException, JSONException {
        data = new JSONObject(new String(resource("provider.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a provider on the port (0 picks a free one). */
    public static ProviderStub start(int port) throws IOException, JSONException {
        return new ProviderStub(port);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String user() {
        return data.optString("user");
    }

    public String password() {
        return data.optString("password");
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream input = ProviderStub.class.getResourceAsStream("/stubs/" + name)) {
            if (input == null) throw new IOException("Missing stub data " + name);
            return input.readAllBytes();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            if (path.endsWith("/player_api.php")) api(exchange, query(exchange.getRequestURI().getRawQuery()));
            else media(exchange, path.split("/"));
        } catch (JSONException broken) {
            send(exchange, 500, "text/plain", broken.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private boolean allowed(String user, String password) {
        return user().equals(user) && password().equals(password);
    }

    private void api(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        boolean allowed = allowed(query.get("username"), query.get("password"));
        String action = query.get("action");
        Object answer;
        if (action == null) {
            JSONObject account = data.getJSONObject("account");
            JSONObject info = new JSONObject().put("username", query.get("username"))
                    .put("auth", allowed ? 1 : 0);
            if (allowed) info.put("status", account.getString("status"))
                    .put("active_cons", String.valueOf(account.getInt("active_cons")))
                    .put("max_connections", String.valueOf(account.getInt("max_connections")))
                    .put("exp_date", String.valueOf(now() + account.getLong("expires_in_days") * 86_400));
            answer = new JSONObject().put("user_info", info);
        } else if (!allowed) {
            send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            answer = action(action, query);
            if (answer == null) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object action(String action, Map<String, String> query) throws JSONException {
        switch (action) {
            case "get_live_categories": return data.getJSONArray("live_categories");
            case "get_vod_categories": return data.getJSONArray("vod_categories");
            case "get_series_categories": return data.getJSONArray("series_categories");
            case "get_live_streams": return listing("live", query.get("category_id"));
            case "get_vod_streams": return listing("vod", query.get("category_id"));
            case "get_series": return listing("series", query.get("category_id"));
            case "get_series_info": {
                JSONObject series = find("series", "series_id", query.get("series_id"));
                if (series == null) return null;
                JSONObject info = new JSONObject(series.getJSONObject("info").toString())
                        .put("name", series.getString("name")).put("category_id", series.getString("category_id"));
                return new JSONObject().put("info", info).put("episodes", series.getJSONObject("episodes"));
            }
            case "get_vod_info": {
                JSONObject movie = find("vod", "stream_id", query.get("vod_id"));
                if (movie == null) return null;
                JSONObject info = new JSONObject(movie.getJSONObject("info").toString()).put("rating", movie.optString("rating"));
                return new JSONObject().put("info", info).put("movie_data", new JSONObject()
                        .put("stream_id", movie.getInt("stream_id")).put("name", movie.getString("name"))
                        .put("container_extension", movie.getString("container_extension")));
            }
            // The short guide here is always four hours of programmes and any limit in the query
            // is never read, whereas a real provider's short guide returns as many entries as that
            // limit asks for.
            case "get_short_epg": return guide(query.get("stream_id"), 4);
            case "get_simple_data_table": return guide(query.get("stream_id"), 48);
            default: return null;
        }
    }

    private JSONArray listing(String shelf, String category) throws JSONException {
        JSONArray source = data.getJSONArray(shelf);
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            if (category != null && !category.equals(entry.getString("category_id"))) continue;
            JSONObject copy = new JSONObject(entry.toString());
            copy.remove("info");
            copy.remove("episodes");
            copy.remove("missing");
            // Added dates are counted back from the clock on each request, so with added_days_ago
            // 3 the value is now minus 259200 seconds and moves forward between calls; a real
            // provider's dates stay put between requests.
            copy.put("added", String.valueOf(now() - entry.getLong("added_days_ago") * 86_400));
            copy.remove("added_days_ago");
            if (shelf.equals("series")) {
                copy.put("last_modified", String.valueOf(now() - entry.getLong("modified_days_ago") * 86_400));
                copy.put("cover", "");
            } else copy.put("stream_icon", "");
            result.put(copy);
        }
        return result;
    }

    private JSONObject find(String shelf, String idField, String id) throws JSONException {
        JSONArray source = data.getJSONArray(shelf);
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            if (entry.getString(idField).equals(id)) return entry;
        }
        return null;
    }

    /** Lays the channel's programmes end to end from the last half hour on, for the given hours. */
    private JSONObject guide(String streamId, int hours) throws JSONException {
        JSONObject channel = find("live", "stream_id", streamId);
        JSONArray listings = new JSONArray();
        JSONArray programmes = channel == null ? null : data.getJSONObject("guide")
                .optJSONArray(channel.getString("epg_channel_id"));
        if (programmes != null) {
            long start = now() / 1800 * 1800 - 1800;
            long end = start + hours * 3600L;
            for (int i = 0; start < end; i++) {
                JSONObject programme = programmes.getJSONObject(i % programmes.length());
                long stop = start + programme.getLong("minutes") * 60;
                listings.put(new JSONObject().put("title", base64(programme.getString("title")))
                        .put("description", base64(programme.getString("description")))
                        .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop)));
                start = stop;
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Serves /live|movie|series/user/password/ID.ext from the sample file of that container. */
    private void media(HttpExchange exchange, String[] parts) throws IOException, JSONException {
        if (parts.length != 5 || !allowed(parts[2], parts[3]) || !parts[4].contains(".")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String id = parts[4].substring(0, parts[4].lastIndexOf('.'));
        String extension = parts[4].substring(parts[4].lastIndexOf('.') + 1);
        JSONObject entry = parts[1].equals("live") ? find("live", "stream_id", id)
                : parts[1].equals("movie") ? find("vod", "stream_id", id) : episode(id);
        if (entry == null || entry.optBoolean("missing")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (extension.equals("m3u8")) {
            // Every m3u8, live streams included, is a one-segment playlist closed by
            // EXT-X-ENDLIST, so players treat it as finished on-demand media; a live HLS playlist
            // leaves that tag out and keeps adding segments. The segment line is relative, so for
            // /live/user/password/12.m3u8 it resolves to /live/user/password/12.ts, which comes
            // back through this method and gets sample.ts.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:1.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        } else {
            boolean mp4 = extension.equals("mp4");
            // Each stream of one container gets the same sample file whatever its id, unlike a
            // provider, which serves each stream its own media.
            send(exchange, 200, mp4 ? "video/mp4" : "video/mp2t", resource(mp4 ? "sample.mp4" : "sample.ts"));
        }
    }

    private JSONObject episode(String id) throws JSONException {
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject seasons = series.getJSONObject(i).getJSONObject("episodes");
            for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
                JSONArray episodes = seasons.getJSONArray(keys.next());
                for (int j = 0; j < episodes.length(); j++) {
                    if (episodes.getJSONObject(j).getString("id").equals(id)) return episodes.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    public static void main(String[] arguments) throws Exception {
        ProviderStub provider = start(arguments.length > 0 ? Integer.parseInt(arguments[0]) : 8080);
        System.out.println("Provider stand-in at " + provider.address() + " user " + provider.user()
                + " password " + provider.password());
    }
}
