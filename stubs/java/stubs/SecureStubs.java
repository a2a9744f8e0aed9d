/*
 * Stand-ins for the two HTTPS servers the app names: the YouTube catalog proxy (POST /v1/youtube,
 * answered from stubs/data/videos.json, filtered by query words, topic and language and paged by
 * cursor) and the remote-config server (GET /config/turk-live-220.json). The config envelope is
 * signed with a key made here at start, not the maker's, so the app's check refuses it. One server
 * on port 443 answers for both names; the JVM gets a hosts file pointing them here and a trust
 * store for the certificate the build made (see pom.xml).
 * Run alone (as root, for port 443): mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SecureStubs -Dstubs.keystore=target/stubs/server.p12
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SecureStubs {
    private static HttpsServer server;

    private SecureStubs() {
    }

    /** Starts the HTTPS stand-ins once per JVM; a port already held by an earlier start is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        byte[] envelope = envelope();
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v1/youtube", SecureStubs::youtube);
        server.createContext("/config/turk-live-220.json", exchange -> send(exchange, 200, envelope));
        server.start();
    }

    /** A well-formed envelope for the app's config, signed with a key of the stand-in's own. */
    private static byte[] envelope() throws Exception {
        long issued = System.currentTimeMillis();
        byte[] payload = new JSONObject().put("schema", 1).put("channel", "2.20-stable").put("revision", 7)
                .put("issuedAtMs", issued)
                .put("appearance", new JSONObject().put("theme", "CINEMA")
                        .put("homeOrder", new JSONArray().put("series").put("live").put("movies")))
                .toString().getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("TurkLive Remote Config v1\n".getBytes(StandardCharsets.US_ASCII));
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void youtube(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0]);
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean popular = "popular".equals(request.optString("mode"));
            String[] words = request.optString("rawQuery").toLowerCase(Locale.ROOT).trim().split("\\s+");
            String language = request.optString("language", "auto");
            String topic = request.optString("topic", "all");
            int from = request.optString("cursor").isEmpty() ? 0 : Integer.parseInt(request.optString("cursor"));
            JSONArray videos = new JSONArray(new String(ProviderStub.resource("videos.json"), StandardCharsets.UTF_8));
            JSONArray matches = new JSONArray();
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                String text = (video.getString("title") + " " + video.getString("channel")).toLowerCase(Locale.ROOT);
                boolean found = true;
                for (String word : words) found &= popular || word.isEmpty() || text.contains(word);
                if (found && ("auto".equals(language) || language.equals(video.getString("language")))
                        && ("all".equals(topic) || "trending".equals(topic) || topic.equals(video.getString("topic")))) {
                    matches.put(video);
                }
            }
            int pageSize = 4;
            JSONArray items = new JSONArray();
            for (int i = from; i < Math.min(matches.length(), from + pageSize); i++) {
                JSONObject video = matches.getJSONObject(i);
                items.put(new JSONObject().put("id", new JSONObject().put("videoId", video.getString("id")))
                        .put("snippet", new JSONObject().put("title", video.getString("title"))
                                .put("channelTitle", video.getString("channel"))
                                .put("thumbnails", new JSONObject().put("medium", new JSONObject()
                                        .put("url", "https://preview-proxy.example/thumbs/" + video.getString("id") + ".jpg"))))
                        .put("duration", video.getString("duration"))
                        .put("status", new JSONObject().put("embeddable", video.getBoolean("embeddable"))));
            }
            // The page token is the decimal offset of the next row, with four rows a page. With 10
            // matches, cursor 4 gives rows 4 to 7 and token 8, and the last page gives an empty
            // string. The items mirror YouTube Data API search results, but that API hands out
            // opaque tokens and leaves nextPageToken out on the last page.
            String next = from + pageSize < matches.length() ? String.valueOf(from + pageSize) : "";
            send(exchange, 200, new JSONObject().put("items", items).put("nextPageToken", next)
                    .put("catalogVersion", 2).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception broken) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
        exchange.close();
    }

    public static void main(String[] arguments) throws Exception {
        start();
        System.out.println("YouTube proxy and config stand-ins on https://preview-proxy.example and https://player.example (port 443)");
    }
}
