/*
 * Holds a server name and address, with static validators that return a trimmed value or null on
 * rejection; the constructor itself stores whatever it is given.
 */
package live.turknet.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class NamedXtreamServer {
    final String name;
    final String address;

    NamedXtreamServer(String storedName, String storedAddress) {
        name = storedName;
        address = storedAddress;
    }

    static String cleanName(String value) {
        if (value == null) return null;
        String clean = value.trim();
        if (clean.isEmpty() || clean.length() > 60) return null;
        // Any control character, newlines included, rejects the name.
        if (clean.matches("(?s).*\\p{Cntrl}.*")) return null;
        return clean;
    }

    static String cleanAddress(String value) {
        if (value == null || value.length() > 512) return null;
        // Every trailing slash is stripped, not just one.
        String clean = value.trim().replaceAll("/+$", "");
        try {
            URI uri = new URI(clean);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            // Rejects a missing host, credentials, query, fragment, port 0, ports above 65535 and
            // an authority ending in a bare colon; getPort() is -1 when no port is given, which
            // passes.
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65535
                    || uri.getRawAuthority().endsWith(":")) return null;
            String path = uri.getPath();
            if (path != null && (path.toLowerCase(Locale.ROOT).endsWith(".php")
                    || path.toLowerCase(Locale.ROOT).endsWith(".m3u")
                    || path.toLowerCase(Locale.ROOT).endsWith(".m3u8"))) return null;
            return clean;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }
}
