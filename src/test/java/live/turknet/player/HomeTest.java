/*
 * Covers the signed-in home screen and the features its settings and tiles reach, using the shared
 * session and UI helpers. setting opens the settings dialog and chooses an entry, and the
 * text-size, remote-settings and saved-recordings tests start from it. Some tests restart the
 * activity through session to check that a choice is kept. Others start SecureStubs or register a
 * MediaStore stub before the steps that need them. The YouTube and recordings tests read the
 * started Intent and build the next activity from it with Robolectric.
 */
package live.turknet.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaStoreStub;
import stubs.SecureStubs;

/** Home, settings, remote settings, the YouTube section and saved recordings. */
public class HomeTest extends SignedIn {
    private void setting(String entry) {
        Ui.tap(session.screen(), "الإعدادات");
        Ui.chooseIn((AlertDialog) Ui.dialog(), entry);
    }

    @Test
    public void homeShowsTheShelvesInOrderAndTheRecentRows() {
        List<String> tiles = new ArrayList<>();
        // Home tiles are taken to be text views whose parent is a clickable LinearLayout, and the
        // order of the view walk gives the order asserted below.
        for (View view : Ui.all(session.screen())) {
            if (view instanceof TextView && view.getParent() instanceof android.widget.LinearLayout
                    && ((View) view.getParent()).isClickable()) tiles.add(((TextView) view).getText().toString());
        }
        assertEquals(List.of("شاهد مباشر", "مكتبة الأفلام", "عالم المسلسلات", "قائمتي"), tiles);
        Ui.waitFor(session.activity, "بيت العائلة");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTextSizePresetResizesTrackedTextAndIsKept() {
        TextView title = Ui.text(session.screen(), "Turk Live");
        float normal = title.getTextSize();
        setting("حجم الخط");
        ((AlertDialog) Ui.dialog()).getListView().performItemClick(null, 3, 3);
        // The 0.5 px tolerance allows for rounding of the scaled size.
        assertEquals(normal * 1.32f, title.getTextSize(), 0.5f);

        // Destroying and restarting the activity checks that the preset is stored rather than only
        // held in memory.
        session.controller.pause().stop().destroy();
        session.start();
        Ui.waitFor(session.activity, "أحدث الأفلام");
        assertEquals(normal * 1.32f, Ui.text(session.screen(), "Turk Live").getTextSize(), 0.5f);
        // A tracked 46 dp box grows to 61 dp, 122 px at density 2.
        Ui.click(session.screen(), "مكتبة الأفلام");
        View box = Ui.all(session.screen()).stream()
                .filter(view -> "طريقة العرض".equals(view.getContentDescription())).findFirst().orElseThrow();
        assertEquals(122, box.getLayoutParams().width);
    }

    @Test
    public void remoteUpdateIsRefusedAndResetRestoresTheDefaults() throws Exception {
        SecureStubs.start();
        setting("الإعدادات عن بُعد");
        // The start's own sync may still run (BUSY); the forced one waits two seconds between tries.
        Ui.waitUntil("a refused update", () -> {
            // Each round moves the held clock 3 s so that a new forced try is allowed, clicks
            // update, and waits for the in-progress text to clear. Rounds repeat until the refusal
            // text is the outcome.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Ui.click(Ui.dialogView(), "تحديث");
            Ui.waitUntil("an outcome", () -> Ui.text(Ui.dialogView(), "عم نحدّث…") == null);
            return Ui.text(Ui.dialogView(), "فشل التحديث، بقيت الإعدادات كما هي.") != null;
        });
        Ui.click(Ui.dialogView(), "رجوع للافتراضي");
        assertNotNull(Ui.text(Ui.dialogView(), "رجعت الإعدادات الافتراضية."));
        // assertSame requires reset to make the DEFAULT instance itself active, not an equal copy.
        assertSame(RemoteConfig.DEFAULT, RemoteConfigStore.of(session.activity).active());
    }

    @Test
    public void youTubeOpensWithTheHomePaletteAndFindsVideosThroughTheProxy() throws Exception {
        SecureStubs.start();
        Ui.tap(session.screen(), "YouTube");
        Intent started = shadowOf(session.activity).getNextStartedActivity();
        assertEquals(YouTubePreviewActivity.class.getName(), started.getComponent().getClassName());
        // The extras are ARGB ints with full alpha. The test pins the accent, three home colours
        // and the panel colour handed to the YouTube activity.
        assertEquals(0xff71ded9, started.getIntExtra("accent", 0));
        assertArrayEquals(new int[]{0xff142539, 0xff091523, 0xff0b2430}, started.getIntArrayExtra("home_colors"));
        assertEquals(0xff12283e, started.getIntExtra("home_panel", 0));
        assertTrue(started.hasExtra("home_motion"));

        // The preview activity is built from the same Intent, so it receives the extras checked
        // above.
        Activity youtube = Robolectric.buildActivity(YouTubePreviewActivity.class, started).setup().get();
        // The test accepts the section's opening prompt before the search field is used.
        Ui.click(youtube.getWindow().getDecorView(), "موافق، فتح القسم");
        EditText search = Ui.first(youtube.getWindow().getDecorView(), EditText.class);
        search.setText("أخبار");
        // IME_ACTION_SEARCH stands in for the keyboard's search key, which submits the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.waitFor(youtube, "أخبار اليوم في دقيقة");
    }

    /** The player's video, its controls joined to it as VideoView does once a real decoder opens. */
    private static VideoView replayed(SavedRecordingPlayerActivity activity) {
        VideoView video = Ui.first(activity.getWindow().getDecorView(), VideoView.class);
        // Reads the activity's private field named controls. It has to be joined again after every
        // recreate, because the new activity has new views.
        ReflectionHelpers.<MediaController>getField(activity, "controls").setMediaPlayer(video);
        return video;
    }

    @Test
    public void savedRecordingsListsARecordingAndComesBackAfterItsPlayer() {
        // Registers MediaStoreStub under the media authority, so the insert below and the app's
        // recordings query both go to the stub.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "TurkLive-test.mp4");
        // The row uses the folder and MIME type declared by SavedRecordings, so the recordings
        // listing picks it up.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, SavedRecordings.FOLDER);
        row.put(MediaStore.MediaColumns.MIME_TYPE, SavedRecordings.MIME_TYPE);
        session.activity.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), row);
        setting("التسجيلات المحفوظة");
        Ui.waitForDialog("TurkLive-test.mp4");
        Ui.chooseIn((AlertDialog) Ui.dialog(), "TurkLive-test.mp4");
        Ui.chooseIn((AlertDialog) Ui.dialog(), "تشغيل");
        // The player is started for a result, and that result is what brings the recordings list
        // back at the end.
        Intent player = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        assertEquals(SavedRecordingPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Played to the end, then again from the controls to 4 s: a rotation keeps it playing there.
        ActivityController<SavedRecordingPlayerActivity> replay =
                Robolectric.buildActivity(SavedRecordingPlayerActivity.class, player).setup();
        VideoView video = replayed(replay.get());
        // The test fires the prepared and completion callbacks itself, since no decoder ever runs
        // them.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        video.start();
        video.seekTo(4_000);
        // recreate stands in for a rotation. The new activity's video is looked up and prepared
        // again, and it must resume playing at 4000 ms.
        replay.recreate();
        video = replayed(replay.get());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(4_000, video.getCurrentPosition());
        replay.pause().stop().destroy();
        Ui.dialog().dismiss();
        // Delivering RESULT_CANCELED for the player Intent is expected to reopen the recordings
        // dialog.
        shadowOf(session.activity).receiveResult(player, Activity.RESULT_CANCELED, null);
        Ui.waitForDialog("TurkLive-test.mp4");
    }
}
