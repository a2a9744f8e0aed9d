/*
 * Tests how ProviderCatalog reads the ProviderStub's replies into items, details, stream addresses
 * and errors. Before each test, start() launches a fresh stub and builds a catalog from the
 * address, user and password the stub reports. After each test, stop() shuts the stub down. The
 * expected titles, ids and paths are whatever this stub serves, so they change only if its data
 * changes.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ProviderStub;

/** ProviderCatalog's reading of the provider's replies, through the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProviderCatalogTest {
    private ProviderStub provider;
    private ProviderCatalog catalog;

    @Before
    public void start() throws Exception {
        provider = ProviderStub.start(0);
        catalog = new ProviderCatalog(provider.address(), provider.user(), provider.password());
    }

    @After
    public void stop() {
        provider.stop();
    }

    private static List<String> titles(List<ProviderCatalog.Item> items) {
        List<String> titles = new ArrayList<>();
        for (ProviderCatalog.Item item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void recentMoviesAreNewestFirstAndStreamsTakeTheirContainer() throws Exception {
        List<ProviderCatalog.Item> recent = catalog.recent(ProviderCatalog.Shelf.MOVIES);
        assertEquals(List.of("The News Desk", "رحلة إلى الشمال", "Lost Film", "Desert Storm"), titles(recent));
        // recent.get(3) is "Desert Storm". With the second argument true, the address is the
        // provider address, then /movie/, the user, the password, and the id 203 with a .ts
        // ending.
        assertEquals(provider.address() + "/movie/demo/demo-pass/203.ts", catalog.stream(recent.get(3), true).toString());
        ProviderCatalog.Item channel = catalog.liveCategoryItems("2").get(0);
        assertEquals(provider.address() + "/live/demo/demo-pass/103.ts", catalog.stream(channel, true).toString());
        // The same live channel gives .ts when the flag is true and .m3u8 when it is false. The
        // flag alone picks the container here.
        assertEquals(provider.address() + "/live/demo/demo-pass/103.m3u8", catalog.stream(channel, false).toString());
    }

    @Test
    public void detailsAreNormalizedAndEpisodesOrderedBySeason() throws Exception {
        ProviderCatalog.Item trip = catalog.items(ProviderCatalog.Shelf.MOVIES, "10").get(0);
        ProviderCatalog.MovieInfo info = catalog.movieInfo(trip);
        assertEquals("8.1", info.rating);
        assertEquals("01:42:00", info.duration);
        assertEquals("2019", info.year);
        ProviderCatalog.Item family = catalog.items(ProviderCatalog.Shelf.SERIES, "20").get(0);
        assertEquals(List.of("م 1 · ح 1   البداية", "م 1 · ح 2   الرحيل", "م 2 · ح 1   العودة"),
                titles(catalog.seriesInfo(family).episodes));
        List<ProviderCatalog.GuideProgram> guide = catalog.channelGuide(catalog.liveCategoryItems("1").get(0));
        assertEquals("نشرة الأخبار", guide.get(0).title);
        // Guide start values compare as numbers, so the second programme must start after the
        // first.
        assertTrue(guide.get(1).start > guide.get(0).start);
    }

    @Test
    public void aRefusalIsNeverTakenForBeingOffline() throws IOException {
        // Both catalogs share one snapshot folder, and the signed-in catalog reads live groups
        // first. Saved content may therefore exist when the wrong password is refused.
        File folder = Files.createTempDirectory("catalog").toFile();
        catalog.useLocalSnapshots(folder);
        ProviderCatalog wrong = new ProviderCatalog(provider.address(), provider.user(), "nope");
        wrong.useLocalSnapshots(folder);
        try {
            catalog.groups(ProviderCatalog.Shelf.LIVE);
            assertFalse(wrong.authenticate());
            wrong.groups(ProviderCatalog.Shelf.MOVIES);
            // fail() throws AssertionError, which is not an Exception. The catch below does not
            // take it, so a call that succeeds still fails the test.
            fail();
        } catch (Exception refused) {
            assertTrue(refused instanceof IOException);
            assertFalse(wrong.canBrowseSavedContent((IOException) refused));
        }
    }
}
