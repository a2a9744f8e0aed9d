/*
 * Tests recording from the player and listening in the background, starting from the signed-in
 * MainActivity that SignedIn provides. openPlayer registers MediaStoreStub under the "media"
 * authority, opens the movie's dialog, presses play and waits until the loading text is gone. The
 * recording tests walk the audio permission and the consent activity into RecordingService, then
 * query the stub media store for the saved file. The listening test stops the activity in
 * audio-only mode and drives ListeningService by hand. Both services run with ScreenCaptureShadow
 * installed through @Config.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaStoreStub;
import stubs.ScreenCaptureShadow;

/** Recording from the player and listening in the background. */
@Config(shadows = {ScreenCaptureShadow.class, ScreenCaptureShadow.Audio.class})
public class ServicesTest extends SignedIn {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void openPlayer() {
        // This is registered before playback, so the recording service's media store writes reach
        // MediaStoreStub, where the query below finds them.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Ui.waitFor(session.activity, "رحلة إلى الشمال");
        Ui.click(session.screen(), "رحلة إلى الشمال");
        Ui.waitForDialog("عائلة تسافر إلى الشمال.");
        Ui.click(Ui.dialogView(), "تشغيل");
        Ui.waitUntil("the player to be ready", () -> !Ui.shows(session.activity, "عم نحمّل…"));
    }

    @Test
    public void recordingWithoutTheAudioPermissionRecordsNothing() {
        Ui.tap(session.screen(), "تسجيل");
        // Without RECORD_AUDIO granted, the record button only asks for it.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(session.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the denial is delivered by hand. It
        // must produce the toast and start no service.
        session.activity.onRequestPermissionsResult(MainActivity.REQUEST_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("بدون إذن الصوت ما فينا نسجّل.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordingStartsTheServiceWithItsNotificationAfterConsent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.tap(session.screen(), "تسجيل");
        Intent consent = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK to the consent activity is what makes the activity start
        // RecordingService with START.
        shadowOf(session.activity).receiveResult(consent, Activity.RESULT_OK, new Intent("consent"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.START, start.getAction());

        RecordingService service = Robolectric.buildService(RecordingService.class, start).create().get();
        // buildService(...).create() does not deliver the start intent, so onStartCommand is
        // called directly with the same intent.
        service.onStartCommand(start, 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("إيقاف التسجيل", shown.actions[0].title);
        assertTrue(RecordingService.active);
        // STOP clears the static active flag and stops the service itself.
        service.onStartCommand(new Intent(RecordingService.STOP), 0, 2);
        assertFalse(RecordingService.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Only rows with is_pending=0 are counted. Exactly one finished recording must exist, with
        // SavedRecordings' folder and MIME type.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), new String[]{"relative_path", "mime_type"}, "is_pending=0", null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(SavedRecordings.FOLDER, rows.getString(0));
            assertEquals(SavedRecordings.MIME_TYPE, rows.getString(1));
        }
        SavedRecordings.show(session.activity);
        Ui.waitForDialog("TurkLive-");
    }

    @Test
    public void leavingTheScreenInAudioOnlyModeKeepsListeningUntilStopped() {
        Ui.tap(session.screen(), "صوت فقط");
        // The private field "engine" is read through reflection to observe whether playback is
        // still wanted.
        PlaybackEngine engine = ReflectionHelpers.getField(session.activity, "engine");
        // Pausing and stopping the activity in audio-only mode must start ListeningService with
        // the title extra, while playback is still wanted.
        session.controller.pause().stop();
        Intent listen = shadowOf(app).getNextStartedService();
        assertEquals(ListeningService.class.getName(), listen.getComponent().getClassName());
        assertEquals("رحلة إلى الشمال", listen.getStringExtra(ListeningService.TITLE));
        assertTrue(engine.wantsPlayback());

        ListeningService service = Robolectric.buildService(ListeningService.class, listen).create().get();
        service.onStartCommand(listen, 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("رحلة إلى الشمال", shown.extras.getString(Notification.EXTRA_TEXT));
        service.onStartCommand(new Intent(ListeningService.STOP), 0, 2);
        // waitUntil idles the main looper between checks, so the service's STOP can take effect on
        // the engine.
        Ui.waitUntil("playback to stop", () -> !engine.wantsPlayback());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(app.getSystemService(NotificationManager.class));
    }
}
