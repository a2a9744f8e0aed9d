/*
 * Covers movies and series from home into the player. engine reads the activity's private
 * PlaybackEngine so tests can check its state after tapping controls. openMovie opens the movie
 * library and a group, then polls the grid until the title appears and chooses it. waitReady waits
 * for the loading text to clear. Tests check each item's stream URL through session.requested.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystemClock;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Movies and series from home to the player, and the player's controls. */
public class PlayerTest extends SignedIn {
    private PlaybackEngine engine() {
        // Reads the activity's private field named engine; nothing else in the test exposes the
        // engine.
        return ReflectionHelpers.getField(session.activity, "engine");
    }

    private void openMovie(String group, String title) {
        Ui.click(session.screen(), "مكتبة الأفلام");
        Ui.waitFor(session.activity, group);
        Ui.click(session.screen(), group);
        Ui.waitUntil(title, () -> {
            GridView grid = Ui.first(session.screen(), GridView.class);
            for (int i = 0; i < grid.getCount(); i++) {
                // The choice is made inside the poll, so it happens as soon as the grid, filled
                // after the group loads, holds the title.
                if (title.equals(grid.getItemAtPosition(i))) {
                    Ui.choose(grid, i);
                    return true;
                }
            }
            return false;
        });
    }

    private void waitReady() {
        Ui.waitUntil("the player to be ready", () -> !Ui.shows(session.activity, "عم نحمّل…"));
    }

    @Test
    public void playsAMovieFromItsDetailsAndTheControlsActOnTheEngine() {
        openMovie("Action", "The News Desk");
        Ui.waitForDialog("صحفيون يلاحقون قصة كبيرة.");
        assertNotNull(Ui.text(Ui.dialogView(), "2021 · 01:30:00 · Drama, Thriller · ★ 7.4"));
        Ui.click(Ui.dialogView(), "تشغيل");
        session.requested("/movie/demo/demo-pass/201.mp4");
        waitReady();
        PlaybackEngine engine = engine();
        Ui.tap(session.screen(), "إيقاف مؤقت");
        assertFalse(engine.wantsPlayback());
        Ui.tap(session.screen(), "تقديم 30 ثانية");
        // After the 30 s skip, the test expects the position to sit at the engine's duration,
        // within 5.
        assertEquals(engine.duration(), engine.position(), 5);
        Ui.tap(session.screen(), "السرعة");
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, 4, 4);
        assertEquals(1.5f, engine.speed(), 0f);
        Ui.tap(session.screen(), "تكرار");
        // repeat and audioOnly are private engine fields, so they are read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(engine, "repeat"));
        Ui.tap(session.screen(), "صوت فقط");
        assertTrue(ReflectionHelpers.<Boolean>getField(engine, "audioOnly"));
        // Robolectric has no decoders, so the engine offers no playable audio track to choose.
        Ui.tap(session.screen(), "الصوت");
        assertEquals("ما في خيارات الصوت لهالمحتوى.", ShadowToast.getTextOfLatestToast());
        Ui.tap(session.screen(), "رجوع");
        assertTrue(Ui.shows(session.activity, "مكتبة الأفلام"));
    }

    @Test
    public void aMovieResumesWhereItWasLeftAndAMissingOneFails() {
        // The stored key position:MOVIES:203 is expected to be read at start, so playback begins
        // at or after 1200.
        session.activity.getSharedPreferences("channels", Context.MODE_PRIVATE).edit()
                .putLong("position:MOVIES:203", 1_200).commit();
        openMovie("Action", "Desert Storm");
        Ui.waitForDialog("A storm traps travellers.");
        Ui.click(Ui.dialogView(), "تشغيل");
        waitReady();
        assertTrue(engine().position() >= 1_200);
        // Leaves the player before the next movie is opened.
        session.activity.onBackPressed();

        openMovie("Action", "Lost Film");
        Ui.waitForDialog("No file on the server.");
        Ui.click(Ui.dialogView(), "تشغيل");
        // The player retries a failed load after delays on the clock Robolectric holds still.
        Ui.waitUntil("the Arabic error", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return Ui.shows(session.activity, "تعذّر تشغيل هالمحتوى.");
        });
    }

    @Test
    public void playsAnEpisodeFromTheSeriesDetails() {
        Ui.click(session.screen(), "عالم المسلسلات");
        Ui.waitUntil("the series", () -> Ui.first(session.screen(), GridView.class).getCount() > 0);
        Ui.choose(Ui.first(session.screen(), GridView.class), 0);
        Ui.waitForDialog("الموسم 2");
        // The episode row is found by its label and clicked, and its stream is expected at id
        // 3012.
        View episode = Ui.text(Ui.dialogView(), "م 1 · ح 2   الرحيل");
        episode.performClick();
        session.requested("/series/demo/demo-pass/3012.mp4");
        waitReady();
    }
}
