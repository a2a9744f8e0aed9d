/*
 * Checks CatalogSnapshots, a store of fetched catalogue text kept under a folder and scoped by
 * server address and user. Each test builds a store on a fresh temporary folder, calls load with a
 * key, a prefer-fresh flag and a fetch callback, and reads results back through lookup. The tests
 * cover choosing stored versus fresh values and keeping data on failure, the storage-only mode
 * entered by activate, and two concurrent loads of one key sharing a single fetch.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

public class CatalogSnapshotsTest {
    private File folder;

    @Before
    public void folder() throws IOException {
        // Each test gets its own new temporary directory, so values stored by one test never reach
        // another.
        folder = Files.createTempDirectory("snapshots").toFile();
    }

    @Test
    public void answersStoredValuesUnlessFreshIsPreferredAndKeepsThemOnAFailedFetch() throws Exception {
        CatalogSnapshots store = new CatalogSnapshots(folder, "http://a", "u");
        assertFalse(store.hasContent());
        assertEquals("one", store.load("items|vod|*", false, () -> "one"));
        // With prefer-fresh false and a value already stored, the callback's "two" is ignored and
        // the stored "one" is returned.
        assertEquals("one", store.load("items|vod|*", false, () -> "two"));
        assertEquals("two", store.load("items|vod|*", true, () -> "two"));
        try {
            store.load("items|vod|*", true, () -> {
                throw new IOException("down");
            });
            fail();
        } catch (IOException expected) {
            // The failed fetch propagates its IOException but leaves the earlier stored value in
            // place.
            assertEquals("two", store.lookup("items|vod|*"));
        }
        // The same folder and address with a different user name finds nothing, so entries are
        // kept per user.
        assertNull(new CatalogSnapshots(folder, "http://a", "other").lookup("items|vod|*"));
    }

    @Test
    public void answersOnlyFromStorageOnceActivated() throws Exception {
        CatalogSnapshots store = new CatalogSnapshots(folder, "http://a", "u");
        store.load("groups|live", false, () -> "[1]");
        // Once activated, a stored key is answered from storage even when fresh data is preferred.
        // A key never stored fails with IOException instead of being fetched, and nothing is
        // stored for it.
        store.activate();
        assertEquals("[1]", store.load("groups|live", true, () -> "[2]"));
        try {
            store.load("groups|vod", false, () -> "[3]");
            fail();
        } catch (IOException expected) {
            assertNull(store.lookup("groups|vod"));
        }
    }

    @Test
    public void aSecondCallerWaitsForTheFetchAlreadyRunning() throws Exception {
        CatalogSnapshots store = new CatalogSnapshots(folder, "http://a", "u");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger fetches = new AtomicInteger();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<String> first = threads.submit(() -> store.load("k", true, () -> {
            fetches.incrementAndGet();
            started.countDown();
            release.await();
            return "shared";
        }));
        // Waiting on started makes sure the first fetch is already running before the second
        // caller is submitted.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Future<String> second = threads.submit(() -> store.load("k", true, () -> "own"));
        // The pause lets the second load reach the store while the first fetch is still blocked.
        // Both callers must then get "shared", and the counter must show that only one fetch ran.
        Thread.sleep(100);
        release.countDown();
        assertEquals("shared", first.get(5, TimeUnit.SECONDS));
        assertEquals("shared", second.get(5, TimeUnit.SECONDS));
        assertEquals(1, fetches.get());
        threads.shutdown();
    }
}
