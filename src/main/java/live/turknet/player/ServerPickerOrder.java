/*
 * Gives saved server entries a stable order and removes entries that point at the same server. key
 * reduces an address to a canonical scheme, host, port and path. manualId hashes that key, so the
 * same address always gets the same id. arranged places entries in the saved id order and moves
 * them afterwards with indexOf and move.
 */
package live.turknet.player;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Orders server entries by saved ids and drops duplicates by normalised address.
final class ServerPickerOrder {
    private ServerPickerOrder() {}

    static String key(String url) {
        try {
            URI uri = new URI(url);
            // If the address has no host or scheme, this throws and the catch uses the raw url as
            // its own key.
            String host = uri.getHost().toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            if (port < 0) port = "https".equals(scheme) ? 443 : 80;
            String path = uri.getRawPath();
            return scheme + "://" + host + ":" + port
                    + (path == null ? "" : path.replaceAll("/+$", ""));
        } catch (Exception ignored) { return url; }
    }

    static String manualId(String url) {
        return "manual:" + UUID.nameUUIDFromBytes(
                key(url).getBytes(StandardCharsets.UTF_8));
    }

    static List<Entry> arranged(List<Entry> entries, List<String> orderedIds) {
        Map<String, Entry> remaining = new LinkedHashMap<>();
        Set<String> urls = new HashSet<>();
        for (Entry entry : entries) {
            // The first entry wins for a repeated id or key. A repeated id short-circuits, so its
            // address never claims a key.
            if (!remaining.containsKey(entry.id) && urls.add(key(entry.address)))
                remaining.put(entry.id, entry);
        }
        List<Entry> arranged = new ArrayList<>();
        // Saved ids that are unknown or repeated are skipped, and remove ensures each entry is
        // placed once.
        for (String id : orderedIds) {
            Entry entry = remaining.remove(id);
            if (entry != null) arranged.add(entry);
        }
        // Entries without a saved id keep their input order at the end.
        arranged.addAll(remaining.values());
        return arranged;
    }

    static int indexOf(List<Entry> entries, String id) {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).id.equals(id)) return i;
        return -1;
    }

    /**
     * Moves the entry in place, and target is its index after removal. For example, moving A to 2
     * in [A,B,C] gives [B,C,A]. Returns false for an unknown id, a no-op move or a target out of
     * range.
     */
    static boolean move(List<Entry> entries, String id, int target) {
        int source = indexOf(entries, id);
        if (source < 0 || source == target || target < 0 || target >= entries.size()) return false;
        entries.add(target, entries.remove(source));
        return true;
    }

    static final class Entry {
        final String id;
        final String name;
        final String address;
        final boolean builtin;

        Entry(String id, String name, String address, boolean builtin) {
            this.id = id; this.name = name; this.address = address; this.builtin = builtin;
        }
    }
}
