/*
 * Local store of the normalized catalog JSON that ProviderCatalog hands it, one file per key in a
 * folder kept apart per server and user. load answers a stored value unless the caller prefers a
 * fresh one or nothing is stored, runs the fetch otherwise and stores its answer; a thread asking
 * for a key that another thread is already fetching waits for that answer. After activate only
 * storage answers, and after close the store neither reads nor writes.
 */
package live.turknet.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

final class CatalogSnapshots {
    interface Fetch {
        String fetch() throws Exception;
    }

    private final File folder;
    private final Map<String, CompletableFuture<String>> running = new ConcurrentHashMap<>();
    private volatile boolean offline;
    private volatile boolean closed;

    CatalogSnapshots(File directory, String server, String user) {
        folder = new File(directory, UUID.nameUUIDFromBytes(
                (server + "\n" + user).getBytes(StandardCharsets.UTF_8)).toString());
    }

    void activate() {
        offline = true;
    }

    void close() {
        closed = true;
    }

    boolean hasContent() {
        String[] names = closed ? null : folder.list();
        return names != null && names.length > 0;
    }

    String lookup(String key) {
        if (closed) return null;
        try {
            return new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
        } catch (IOException missing) {
            return null;
        }
    }

    String load(String key, boolean preferFresh, Fetch fetch) throws Exception {
        String stored = lookup(key);
        if (offline) {
            if (stored == null) throw new IOException("Not saved for offline use");
            return stored;
        }
        if (stored != null && !preferFresh) return stored;
        CompletableFuture<String> mine = new CompletableFuture<>();
        CompletableFuture<String> other = running.putIfAbsent(key, mine);
        if (other != null) {
            try {
                return other.get();
            } catch (ExecutionException failed) {
                throw failed.getCause() instanceof Exception ? (Exception) failed.getCause() : failed;
            }
        }
        try {
            String value = fetch.fetch();
            store(key, value);
            mine.complete(value);
            return value;
        } catch (Exception error) {
            mine.completeExceptionally(error);
            throw error;
        } finally {
            running.remove(key, mine);
        }
    }

    private void store(String key, String value) throws IOException {
        if (closed) return;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No snapshot folder");
        File target = file(key);
        File temporary = new File(folder, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(target)) throw new IOException("Snapshot not saved");
    }

    private File file(String key) {
        return new File(folder, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }
}
