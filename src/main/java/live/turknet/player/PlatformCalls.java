/*
 * Static helpers, each forwarding straight to one platform constructor or method: permission
 * checks and requests, notification and channel builders, picture-in-picture, foreground-service
 * start and stop, audio-capture builders, MediaMuxer and KeyGenParameterSpec. They hold no state
 * and add no checks, so return values and exceptions come directly from the framework call.
 */
package live.turknet.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.security.keystore.KeyGenParameterSpec;

import java.io.FileDescriptor;
import java.io.IOException;

public final class PlatformCalls {
    /**
     * Returns the platform permission result for the activity, PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    public static int checkSelfPermission(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(RecordingService recordingService, String permission) {
        return recordingService.checkSelfPermission(permission);
    }

    public static Notification.Action.Builder actionBuilder(Icon icon, CharSequence charSequence, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(icon, charSequence, pendingIntent);
    }

    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * importance takes one of the NotificationManager IMPORTANCE_ constants.
     */
    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder pictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Returns the started service's component, as the platform call reports it.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static AudioPlaybackCaptureConfiguration.Builder playbackCaptureBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static AudioRecord.Builder audioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    /**
     * format is a MediaMuxer.OutputFormat constant; an IOException from the platform constructor
     * passes through unchanged.
     */
    public static MediaMuxer mediaMuxer(FileDescriptor fileDescriptor, int format) throws IOException {
        return new MediaMuxer(fileDescriptor, format);
    }

    /**
     * purposes is a bitmask of KeyProperties.PURPOSE_ flags, such as the encrypt-or-decrypt pair
     * SavedLogin uses.
     */
    public static KeyGenParameterSpec.Builder keyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static Object getSystemService(ListeningService listeningService, Class serviceClass) {
        return listeningService.getSystemService(serviceClass);
    }

    public static Object getSystemService(RecordingService recordingService, Class serviceClass) {
        return recordingService.getSystemService(serviceClass);
    }

    /**
     * The result arrives later through the activity's permission callback with the same
     * requestCode.
     */
    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }

    /**
     * flags takes the Service STOP_FOREGROUND_ constants.
     */
    public static void stopForeground(RecordingService recordingService, int flags) {
        recordingService.stopForeground(flags);
    }

    /**
     * type is a bitmask of foreground-service type flags passed as is to the three-argument
     * startForeground.
     */
    public static void startForeground(RecordingService recordingService, int id, Notification notification, int type) {
        recordingService.startForeground(id, notification, type);
    }

    public static boolean isInPictureInPictureMode(MainActivity mainActivity) {
        return mainActivity.isInPictureInPictureMode();
    }

    /**
     * Returns whether the activity actually entered picture-in-picture with the given parameters.
     */
    public static boolean enterPictureInPictureMode(MainActivity mainActivity, PictureInPictureParams pictureInPictureParams) {
        return mainActivity.enterPictureInPictureMode(pictureInPictureParams);
    }
}
