/*
 * Keeps audio-only listening going in the foreground after the player leaves the screen. The
 * notification names what plays and has a stop action; stopping, from the action or from the
 * player coming back, runs the stop hook the player left and ends the service.
 */
package live.turknet.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.IBinder;

public final class ListeningService extends Service {
    static final String STOP = "live.turknet.player.STOP_LISTENING";
    static final String TITLE = "title";
    private static final String CHANNEL = "listening";
    private static final int NOTIFICATION = 21;
    /** Set by the player that hands playback over; run when the stop action is chosen. */
    static volatile Runnable stopPlayback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            Runnable stop = stopPlayback;
            stopPlayback = null;
            if (stop != null) stop.run();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = (NotificationManager) PlatformCalls.getSystemService(this, NotificationManager.class);
        manager.createNotificationChannel(PlatformCalls.notificationChannel(CHANNEL, "الاستماع", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ListeningService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        String title = intent == null ? null : intent.getStringExtra(TITLE);
        Notification notification = PlatformCalls.notificationBuilder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("استماع بالخلفية")
                .setContentText(title == null ? "" : title)
                .setOngoing(true)
                .addAction(PlatformCalls.actionBuilder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause), "إيقاف", stop).build())
                .build();
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
