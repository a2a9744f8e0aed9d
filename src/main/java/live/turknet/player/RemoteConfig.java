/*
 * Turns a downloaded JSON envelope into a validated set of app tuning values. fetch downloads the
 * envelope over HTTPS with a size limit. verify checks an RSA signature over a fixed prefix plus
 * the embedded payload, and only then parses the payload against a strict whitelist of keys, types
 * and ranges. The result is a new instance whose fields start from the defaults below and are
 * overwritten only by the sections present. follows then lets a caller order two verified
 * instances by revision and payload.
 */
package live.turknet.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class RemoteConfig {
    static final long HOUR = 3_600_000L;
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArWjHjod6xYHHEGP+dgv9dTaTJC7QExVwSlMvWiZC2x493VQBaLgsfRgCc9xBQvOZoY5nhoDqMI/ue8bOHcOS7OhMl/OLEEtImrlC9vvPYtzOh7JZyfIl4PuHYnRUHa3XXXN5CQD2/UEK3LJ3rplrzzmpcN9WsZ1xFtbPuw5FdQA5EzYMmRYEwDIqwZaYU/K54mDdyynWtlOH1XJL1QYJZDh+SCA2fhmR1Q/pCPVMn4qJBpwEp3m76E9C9NtHG6rizYV5+Dt7/21BX0MuYwPtmxW80wasXNtKOjyBBYlMzO4IhNCEDO3hB68iKAY7T21K2i38WyOTDskLz4/FRAcVqq5RpSv5CRGwyExVyy2ojfbyf9PDIDSHLqz/zsLcrbZ5NGu6gZSxO9BNdsAlXZMPnOazjH0YWsXVD5WZVm5Ajv4cRLBgBSuESrFgXI0O/5ZRtRt0y1TFxNYJySMjD1jF6xMwDrsr7S6mNMcFr3mAVi4iiMZ0dsyFVI1IULfRLLDTAgMBAAE=";
    // Prefixed to the payload before signature verification.
    private static final byte[] DOMAIN =
            "TurkLive Remote Config v1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * A payload is accepted only when its channel field equals this text exactly.
     */
    static final String CHANNEL = "2.20-stable";
    /**
     * The one byte limit shared by fetch, read and verify, so an envelope can never grow past it
     * at any stage.
     */
    static final int MAX_BYTES = 16384;
    /**
     * These arrays are both the defaults and the only ids that ids will accept for the matching
     * lists.
     */
    static final String[] HOME = {"live", "movies", "series"};
    static final String[] TOPICS = {"all", "trending", "sports", "news", "entertainment",
            "education", "animation"};
    /**
     * Holds every field initializer value and has no payload; it is used whenever no verified
     * config exists or defaults are forced.
     */
    static final RemoteConfig DEFAULT = new RemoteConfig();

    long revision;
    long maintenanceUntil;
    long pauseAutoPagesUntil;
    /**
     * -1 lies outside the accepted 152 to 230 range, so it marks that no alpha was supplied.
     */
    int cardAlpha = -1;
    int glowPct = 100;
    int textPct = 100;
    int iconPct = 100;
    int cardPct = 100;
    int liveMs = 5000;
    int controlsMs = 3000;
    int homeWide = 3;
    int homeNarrow = 3;
    int homeTv = 3;
    int ytPortrait = 2;
    int ytLandscape = 4;
    int ytTv = 6;
    int queryMin = 2;
    String theme = "";
    String maintenance = "";
    String[] homeOrder = HOME;
    String[] topics = TOPICS;
    /**
     * The exact signed payload bytes, kept so that follows can tell a resent identical config from
     * a different one with the same revision.
     */
    private byte[] payload;

    /**
     * Returns the maintenance text only while now is positive and before maintenanceUntil; with
     * the default of 0 it always returns an empty string.
     */
    String notice(long now) {
        return now > 0 && now < maintenanceUntil ? maintenance : "";
    }

    /**
     * True when the clock is unknown (zero or negative) or the pause has passed; the default pause
     * time of 0 means auto pages always run.
     */
    boolean autoPages(long now) {
        return now <= 0 || now >= pauseAutoPagesUntil;
    }

    /**
     * Strict UTF-8 decoding throws on bad byte sequences instead of substituting characters, so
     * malformed input fails before any parsing.
     */
    static JSONObject object(byte[] raw) throws Exception {
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString();
        // Reject deep or unbalanced nesting before handing the text to the parser.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        // Brackets inside string literals are skipped, and escapes are tracked so that a
        // backslash-quote does not end the literal. For example, {"a":[{"b":"]"}]} reaches depth 3
        // and returns to 0.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{' || c == '[') {
                if (++depth > 8) throw new IOException("Nesting");
            } else if ((c == '}' || c == ']') && --depth < 0) {
                throw new IOException("Nesting");
            }
        }
        // An unclosed bracket or string fails here, and so does anything left over that never
        // closed.
        if (depth != 0 || inString) throw new IOException("Incomplete JSON");
        JSONTokener tokens = new JSONTokener(text);
        Object parsed = tokens.nextValue();
        // nextClean returns 0 only at the end of the input, so trailing text after the object,
        // such as {}{} or {} x, is rejected.
        if (!(parsed instanceof JSONObject) || tokens.nextClean() != 0) {
            throw new IOException("Not an object");
        }
        return (JSONObject) parsed;
    }

    /**
     * Any key not in the allowed list throws, so a misspelled or extra field fails the whole
     * config instead of being ignored.
     */
    private static void keys(JSONObject object, String... allowed) throws IOException {
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!Arrays.asList(allowed).contains(iterator.next())) {
                throw new IOException("Unknown data field");
            }
        }
    }

    /**
     * A missing key yields the fallback, but a present key must be an Integer or Long within min
     * to max inclusive. Fractions, strings and booleans are rejected. Callers use a fallback of 0
     * to detect required fields.
     */
    private static long number(
            JSONObject object, String key, long min, long max, long fallback
    ) throws Exception {
        if (!object.has(key)) return fallback;
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Expected integer");
        }
        long result = ((Number) value).longValue();
        if (result < min || result > max) throw new IOException("Out of range");
        return result;
    }

    private static int integer(
            JSONObject object, String key, int min, int max, int fallback
    ) throws Exception {
        // The cast cannot truncate, because number has already limited the value to the int min
        // and max passed in.
        return (int) number(object, key, min, max, fallback);
    }

    private static String string(
            JSONObject object, String key, int max, String fallback
    ) throws Exception {
        if (!object.has(key)) return fallback;
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).length() > max) {
            throw new IOException("Invalid string");
        }
        return (String) value;
    }

    /**
     * With fixed set, the list must be a reordering of every allowed id, such as homeOrder
     * ["series","live","movies"]. Without it, the list may be any non-empty subset without repeats
     * that still contains "all". For example, topics ["all","news"] passes and ["news"] fails.
     */
    private static String[] ids(
            JSONObject object, String key, String[] ids, boolean fixed
    ) throws Exception {
        if (!object.has(key)) return ids;
        JSONArray array = object.getJSONArray(key);
        if (array.length() == 0 || array.length() > ids.length
                || (fixed && array.length() != ids.length)) {
            throw new IOException("Invalid list");
        }
        String[] result = new String[array.length()];
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < result.length; i++) {
            Object item = array.get(i);
            if (!(item instanceof String) || !Arrays.asList(ids).contains(item)
                    || !seen.add((String) item)) {
                throw new IOException("Unknown or repeated item");
            }
            result[i] = (String) item;
        }
        if (!fixed && !seen.contains("all")) throw new IOException("Missing default topic");
        return result;
    }

    /**
     * Decodes four characters into up to three bytes. Padding '=' is not in the alphabet, so
     * indexOf gives -1 and the matching output bytes are skipped. For example, "TQ==" gives a=19
     * and b=16, so it writes (76|1)=77 once. ByteArrayOutputStream.write keeps only the low 8
     * bits, which drops the shifted high bits.
     */
    private static byte[] unbase64(String text) throws IOException {
        if (text.isEmpty() || text.length() % 4 != 0
                || !text.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new IOException("Invalid base64");
        }
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i += 4) {
            int a = alphabet.indexOf(text.charAt(i));
            int b = alphabet.indexOf(text.charAt(i + 1));
            int c = alphabet.indexOf(text.charAt(i + 2));
            int d = alphabet.indexOf(text.charAt(i + 3));
            output.write((a << 2) | (b >>> 4));
            if (c >= 0) output.write((b << 4) | (c >>> 2));
            if (d >= 0) output.write((c << 6) | d);
        }
        return output.toByteArray();
    }

    /**
     * Parses the embedded X.509 RSA key on each call and then applies the keyed verify.
     */
    static RemoteConfig verify(byte[] raw) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(
                unbase64(PUBLIC_KEY)));
        return verify(raw, key);
    }

    /**
     * The order matters. The size and envelope shape are checked first, the signature is verified
     * over DOMAIN followed by the raw payload bytes, and only after that is the payload parsed as
     * JSON. Any failure throws instead of returning a partial config.
     */
    static RemoteConfig verify(byte[] raw, PublicKey key) throws Exception {
        if (raw.length > MAX_BYTES) throw new IOException("Oversized envelope");
        JSONObject outer = object(raw);
        keys(outer, "payload", "signature");
        byte[] payload = unbase64(string(outer, "payload", 12_000, ""));
        byte[] signature = unbase64(string(outer, "signature", 700, ""));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(DOMAIN);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("Signature rejected");
        JSONObject object = object(payload);
        keys(object, "schema", "channel", "revision", "appearance", "player",
                "youtube", "maintenance", "issuedAtMs");
        // A missing schema falls back to 0, which is not 1, so the schema must be present and
        // equal to 1.
        if (number(object, "schema", 1, 1, 0) != 1
                || !CHANNEL.equals(string(object, "channel", 32, ""))) {
            throw new IOException("Wrong configuration audience");
        }
        RemoteConfig config = new RemoteConfig();
        config.payload = payload;
        config.revision = number(object, "revision", 1, Integer.MAX_VALUE, 0);
        // issuedAtMs must fall inside a fixed millisecond window. It also anchors the seven-day
        // limits used for pauseAutoPagesUntilMs and untilMs below.
        long issued = number(object, "issuedAtMs", 1_577_836_800_000L,
                4_102_444_800_000L, 0);
        if (config.revision == 0 || issued == 0) {
            throw new IOException("Missing revision or issue time");
        }
        // Each section is optional, and absent sections keep the defaults. If a section is present
        // but not an object, getJSONObject throws a JSONException, which also rejects the config.
        if (object.has("appearance")) {
            JSONObject values = object.getJSONObject("appearance");
            keys(values, "theme", "cardAlpha", "glowPct", "textPct", "iconPct",
                    "cardPct", "homeOrder", "homeNarrow", "homeWide", "homeTv");
            config.theme = string(values, "theme", 16, "");
            if (!Arrays.asList("", "BLUE", "NIGHT", "CINEMA").contains(config.theme)) {
                throw new IOException("Unknown theme");
            }
            config.cardAlpha = integer(values, "cardAlpha", 152, 230, -1);
            config.glowPct = integer(values, "glowPct", 50, 110, 100);
            config.textPct = integer(values, "textPct", 90, 112, 100);
            config.iconPct = integer(values, "iconPct", 90, 112, 100);
            config.cardPct = integer(values, "cardPct", 94, 112, 100);
            config.homeOrder = ids(values, "homeOrder", HOME, true);
            config.homeNarrow = integer(values, "homeNarrow", 2, 3, 3);
            config.homeWide = integer(values, "homeWide", 2, 3, 3);
            config.homeTv = integer(values, "homeTv", 2, 3, 3);
        }
        if (object.has("player")) {
            JSONObject values = object.getJSONObject("player");
            keys(values, "liveIdleMs", "controlsIdleMs");
            config.liveMs = integer(values, "liveIdleMs", 3000, 12000, 5000);
            config.controlsMs = integer(values, "controlsIdleMs", 2500, 8000, 3000);
        }
        if (object.has("youtube")) {
            JSONObject values = object.getJSONObject("youtube");
            keys(values, "topics", "portrait", "landscape", "tv", "queryMin",
                    "pauseAutoPagesUntilMs");
            config.topics = ids(values, "topics", TOPICS, false);
            config.ytPortrait = integer(values, "portrait", 1, 2, 2);
            config.ytLandscape = integer(values, "landscape", 2, 4, 4);
            config.ytTv = integer(values, "tv", 4, 6, 6);
            config.queryMin = integer(values, "queryMin", 2, 4, 2);
            config.pauseAutoPagesUntil = number(values, "pauseAutoPagesUntilMs",
                    issued, issued + 7 * 24 * HOUR, 0);
        }
        if (object.has("maintenance")) {
            JSONObject values = object.getJSONObject("maintenance");
            keys(values, "ar", "untilMs");
            config.maintenance = string(values, "ar", 180, "").trim();
            if (config.maintenance.isEmpty()
                    || config.maintenance.matches("(?is).*(https?:|www\\.|[<>]|\\p{C}).*")) {
                throw new IOException("Invalid maintenance text");
            }
            config.maintenanceUntil = number(values, "untilMs", issued,
                    issued + 7 * 24 * HOUR, 0);
            // The expiry is required whenever a maintenance section exists, and it may be at most
            // seven days (7*24*HOUR) after issuedAtMs.
            if (config.maintenanceUntil == 0) throw new IOException("Missing expiry");
        }
        return config;
    }

    /**
     * Returns true for a strictly newer revision, or for the same revision with byte-identical
     * payloads. This makes re-downloading the current config acceptable while a different payload
     * under an old number is refused.
     */
    boolean follows(RemoteConfig expected) {
        return revision > expected.revision
                || (revision == expected.revision && Arrays.equals(payload, expected.payload));
    }

    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so a body of exactly MAX_BYTES is accepted and one
            // more byte throws.
            if (output.size() + read > MAX_BYTES) throw new IOException("Oversized response");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static byte[] fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://player.example/config/turk-live-220.json").openConnection();
        // Redirects are refused, so any non-200 status, including 3xx, fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(4500);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Config unavailable");
            // getContentLength returns -1 when the length is unknown, so this early check only
            // catches declared sizes; read still enforces the cap on the actual bytes.
            if (connection.getContentLength() > MAX_BYTES) throw new IOException("Too large");
            try (InputStream input = connection.getInputStream()) {
                return read(input);
            }
        } finally {
            // Runs on every path, so the connection is released even when the status or size check
            // throws.
            connection.disconnect();
        }
    }
}
