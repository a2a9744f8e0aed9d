/*
 * Covers live TV opened from home. format writes the live_format preference before the screen
 * opens. lists collects the screen's list views, with groups at index 0 and channels at index 1,
 * and openLive waits until both exist and channels have loaded. pick selects a row by its label
 * and first opens the channel panel if it is hidden. Tests check the stream URLs through
 * session.requested and the provider's request log.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Live TV from home: autoplay, the switcher, the format setting, retries, favourites and the guide. */
public class LiveTest extends SignedIn {
    private void format(String name) {
        // commit writes synchronously, so the format is stored before the live screen reads it.
        session.activity.getSharedPreferences("channels", Context.MODE_PRIVATE).edit().putString("live_format", name).commit();
    }

    private List<ListView> lists() {
        List<ListView> lists = new ArrayList<>();
        for (View view : Ui.all(session.screen())) if (view instanceof ListView) lists.add((ListView) view);
        return lists;
    }

    private void openLive() {
        Ui.click(session.screen(), "شاهد مباشر");
        // lists() is queried again on every poll because the list views appear only after the live
        // screen is built.
        Ui.waitUntil("the channels", () -> lists().size() == 2 && lists().get(1).getCount() > 0);
    }

    private void pick(int list, String title) {
        ListView view = lists().get(list);
        if (!view.isShown()) Ui.tap(session.screen(), "القنوات");
        for (int i = 0; i < view.getCount(); i++) {
            Object row = view.getItemAtPosition(i);
            // Group rows are matched by their name field, and other rows by their string form,
            // which for channels is the shown title.
            String label = row instanceof ProviderCatalog.Group ? ((ProviderCatalog.Group) row).name : String.valueOf(row);
            if (label.equals(title)) {
                Ui.choose(view, i);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    @Test
    public void liveFromHomePlaysTheFirstChannelWithItsGuide() {
        openLive();
        // The default format requests the first channel as .ts; after format("HLS") the same path
        // ends in .m3u8.
        session.requested("/live/demo/demo-pass/101.ts");
        assertEquals(2, lists().get(0).getCount());
        assertEquals("أخبار News 24", lists().get(1).getItemAtPosition(0));
        Ui.waitUntil("ready", () -> !Ui.shows(session.activity, "عم نفتح"));
        Ui.waitFor(session.activity, "الآن: World Report · التالي: حوار مفتوح");
        Ui.tap(session.screen(), "دليل البرامج");
        Ui.waitForDialog("حوار مفتوح");
    }

    @Test
    public void anotherGroupsChannelPlaysInTheChosenFormatAndIsKeptAsAFavourite() {
        format("HLS");
        openLive();
        session.requested("/live/demo/demo-pass/101.m3u8");
        pick(0, "رياضة");
        // The row at position 1 changes once the group switch completes, which signals that the
        // sports channels have loaded.
        Ui.waitUntil("the sports channels", () -> "Goal TV".equals(lists().get(1).getItemAtPosition(1)));
        pick(1, "Goal TV");
        session.requested("/live/demo/demo-pass/104.m3u8");

        Ui.tap(session.screen(), "القنوات");
        ListView channels = lists().get(1);
        // The long-click listener is called directly on the second row, which marks that channel
        // as a favourite.
        channels.getOnItemLongClickListener().onItemLongClick(channels, channels.getChildAt(1), 1, 1);
        Ui.waitUntil("the favourite mark", () -> "♥ Goal TV".equals(lists().get(1).getItemAtPosition(1)));
        // Favourites are saved per user under favorites:demo as JSON that holds the channel id.
        assertTrue(session.activity.getSharedPreferences("channels", Context.MODE_PRIVATE)
                .getString("favorites:demo", "").contains("\"id\":\"104\""));
    }

    @Test
    public void aFailingChannelRetriesAsTheFormatSaysThenShowsTheError() {
        openLive();
        pick(0, "رياضة");
        Ui.waitUntil("the sports channels", () -> lists().get(1).getCount() == 3);
        pick(1, "Broken Channel");
        // Retries wait on the clock Robolectric holds still, so each poll advances it 500 ms and
        // drains the looper until the error shows.
        Ui.waitUntil("the Arabic error", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            ShadowLooper.idleMainLooper();
            return Ui.shows(session.activity, "تعذّر تشغيل القناة.");
        });
        // Both the .ts and the .m3u8 URL were requested, showing that the retry tried the other
        // format before the error appeared.
        assertTrue(session.provider.requests.contains("/live/demo/demo-pass/199.ts"));
        assertTrue(session.provider.requests.contains("/live/demo/demo-pass/199.m3u8"));
    }
}
