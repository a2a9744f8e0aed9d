/*
 * Records what the player shows: in the foreground (type mediaProjection) it mirrors the screen
 * through a virtual display into an H.264 encoder, captures the app's own playback audio into an
 * AAC encoder, and muxes both into a pending MediaStore video in SavedRecordings.FOLDER. Stopping,
 * from the player or the notification, ends both encoders, finishes the file, marks the row as no
 * longer pending and ends the service.
 */
package live.turknet.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Runs one recording per service start. onStartCommand posts the foreground notification, obtains
 * the projection and calls begin, which builds the MediaStore row, muxer, both encoders, the
 * virtual display and the capture, then starts the writer thread. On that thread, write loops and
 * drain forwards encoder output to the muxer. finishRecording on the main thread raises stopping,
 * waits for the writer, then calls release and end. The fields are shared between the main thread
 * and the writer: stopping and abandoned are volatile and steer the loop, and muxing is read only
 * after the writer has been joined.
 */
public final class RecordingService extends Service {
    /**
     * Actions and extra keys of the intents this service handles; RESULT_CODE and RESULT_DATA
     * carry the screen-capture consent result.
     */
    static final String START = "live.turknet.player.START_RECORDING";
    static final String STOP = "live.turknet.player.STOP_RECORDING";
    static final String RESULT_CODE = "result_code";
    static final String RESULT_DATA = "result_data";
    private static final String CHANNEL = "recording";
    private static final int NOTIFICATION = 22;
    /**
     * Used for the encoder format, for the capture format and for deriving timestamps from counted
     * frames.
     */
    private static final int SAMPLE_RATE = 48_000;
    /** True from a successful start until the file is finished; the player's button follows it. */
    static volatile boolean active;

    private MediaProjection projection;
    private VirtualDisplay display;
    private AudioRecord audio;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;
    private ParcelFileDescriptor file;
    private Uri row;
    private Thread writer;
    /**
     * Raised by finishRecording; the writer then signals end of stream once and drains to the end.
     */
    private volatile boolean stopping;
    /** Set when an encoder gives no end of stream in time after stopping; the writer then leaves. */
    private volatile boolean abandoned;
    /**
     * Both stay -1 until the matching encoder reports its output format in drain.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * True once the muxer has started; finishRecording keeps the file only in that case.
     */
    private boolean muxing;
    /**
     * Count of stereo 16-bit frames queued so far; each audio timestamp comes from it.
     */
    private long audioFrames;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or STOP ends any running recording. START_NOT_STICKY keeps the system from
        // restarting the service on its own.
        if (intent == null || STOP.equals(intent.getAction())) {
            finishRecording();
            return START_NOT_STICKY;
        }
        // A second START while recording is ignored, without posting another notification.
        if (active) return START_NOT_STICKY;
        // The notification's stop action sends STOP back to this same service.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, RecordingService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) PlatformCalls.getSystemService(this, NotificationManager.class);
        manager.createNotificationChannel(PlatformCalls.notificationChannel(CHANNEL, "التسجيل", NotificationManager.IMPORTANCE_LOW));
        Notification notification = PlatformCalls.notificationBuilder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("عم نسجّل")
                .setOngoing(true)
                .addAction(PlatformCalls.actionBuilder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause), "إيقاف التسجيل", stop).build())
                .build();
        // The service is put in the foreground with the mediaProjection type before the projection
        // is requested below.
        PlatformCalls.startForeground(this, NOTIFICATION, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        MediaProjectionManager projections = (MediaProjectionManager) PlatformCalls.getSystemService(this, MediaProjectionManager.class);
        Intent consent = intent.getParcelableExtra(RESULT_DATA);
        // The assignment inside the condition fills the projection field. Missing audio
        // permission, missing consent or a null projection ends the service before any file row
        // exists.
        if (PlatformCalls.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || consent == null
                || (projection = projections.getMediaProjection(
                        intent.getIntExtra(RESULT_CODE, Activity.RESULT_CANCELED), consent)) == null) {
            end();
            return START_NOT_STICKY;
        }
        try {
            // On any failure, release frees whatever begin built and a row already inserted is
            // deleted, so no empty pending video is left.
            begin();
        } catch (Exception failed) {
            release();
            if (row != null) getContentResolver().delete(row, null, null);
            end();
        }
        return START_NOT_STICKY;
    }

    private void begin() throws Exception {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Locale.ROOT keeps the timestamp digits ASCII whatever the device locale.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "TurkLive-" + new SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, SavedRecordings.FOLDER);
        values.put(MediaStore.MediaColumns.MIME_TYPE, SavedRecordings.MIME_TYPE);
        // A pending row stays hidden from other apps until finishRecording clears the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        row = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (row == null) throw new IllegalStateException("No media row");
        // MediaMuxer needs a seekable, writable descriptor, hence mode "rw".
        file = resolver.openFileDescriptor(row, "rw");
        muxer = PlatformCalls.mediaMuxer(file.getFileDescriptor(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Even dimensions, at most 1280 wide, keep every H.264 encoder content.
        float scale = Math.min(1f, 1280f / Math.max(1, metrics.widthPixels));
        // Max(1, …) above avoids dividing by zero, and & ~1 clears the low bit. For example,
        // 1440×3120 gives scale 0.889 and 1280×2773.3, which becomes 1280×2772.
        int width = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
        int height = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        video.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created between configure and start. The virtual display below
        // renders into it.
        Surface input = videoEncoder.createInputSurface();
        // Capture needs a callback registered first; a projection the system stops ends the file.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // The guard skips the call once finishRecording has already cleared writer, such
                // as when release stops the projection.
                if (writer != null) finishRecording();
            }
        }, new Handler(Looper.getMainLooper()));
        // AUTO_MIRROR makes the virtual display copy the default display's content.
        display = projection.createVirtualDisplay("TurkLive", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, input, null, null);

        MediaFormat sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
        sound.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        sound.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoder.configure(sound, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // At least 8192 bytes, or the platform minimum if that is larger.
        int buffer = Math.max(8192, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        audio = PlatformCalls.audioRecordBuilder()
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                .setBufferSizeInBytes(buffer)
                .setAudioPlaybackCaptureConfig(PlatformCalls.playbackCaptureBuilder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUid(Process.myUid()).build())
                .build();
        // Both encoders and the capture run before active is set and the writer starts, so active
        // stays false if any start throws.
        videoEncoder.start();
        audioEncoder.start();
        audio.startRecording();
        active = true;
        writer = new Thread(this::write, "TurkLive-Recording");
        writer.start();
    }

    /** Feeds captured audio to its encoder and moves both encoders' output into the muxer. */
    private void write() {
        // 4096 bytes hold 1024 stereo 16-bit frames.
        byte[] pcm = new byte[4096];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean audioEnded = false;
        boolean videoEnded = false;
        boolean endSent = false;
        // Runs until both encoders report end of stream, or finishRecording gives up and sets
        // abandoned.
        while ((!audioEnded || !videoEnded) && !abandoned) {
            if (stopping && !endSent) {
                endSent = true;
                try {
                    // If the encoder refuses the end signal, video is treated as ended so the loop
                    // can still finish.
                    videoEncoder.signalEndOfInputStream();
                } catch (IllegalStateException noSurface) {
                    videoEnded = true;
                }
            }
            // The 10 ms wait paces the loop when the encoder has no free input buffer.
            int in = audioEncoder.dequeueInputBuffer(10_000);
            if (in >= 0) {
                // After the end signal, an empty buffer flagged END_OF_STREAM is queued. Negative
                // read results count as zero bytes.
                int read = endSent ? 0 : Math.max(0, audio.read(pcm, 0, pcm.length));
                ByteBuffer target = audioEncoder.getInputBuffer(in);
                target.clear();
                // Bytes that don't fit the encoder buffer are dropped and not counted as frames.
                int length = Math.min(read, target.remaining());
                target.put(pcm, 0, length);
                // Time comes from frames queued before this buffer. For example, after 1024
                // frames, 1024 × 1,000,000 / 48,000 gives 21,333 µs.
                long time = audioFrames * 1_000_000L / SAMPLE_RATE;
                audioFrames += length / 4;
                audioEncoder.queueInputBuffer(in, 0, length, time,
                        endSent ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            // The |= keeps audioEnded true once it has been reached.
            audioEnded |= drain(audioEncoder, info, false);
            if (!videoEnded) videoEnded = drain(videoEncoder, info, true);
        }
    }

    /** Returns true once the encoder has given its end of stream. */
    private boolean drain(MediaCodec encoder, MediaCodec.BufferInfo info, boolean video) {
        while (true) {
            // A zero timeout makes draining non-blocking; it returns as soon as no output is
            // waiting.
            int out = encoder.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each encoder adds its track when its format arrives. The muxer starts only once
                // both tracks exist, and output released before that is not written.
                if (video) videoTrack = muxer.addTrack(encoder.getOutputFormat());
                else audioTrack = muxer.addTrack(encoder.getOutputFormat());
                if (videoTrack >= 0 && audioTrack >= 0 && !muxing) {
                    muxer.start();
                    muxing = true;
                }
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (out < 0) continue;
            ByteBuffer data = encoder.getOutputBuffer(out);
            // Codec-config buffers are not written as samples; their data reaches the muxer
            // through the track format.
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (muxing && !config && info.size > 0 && data != null) {
                muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
            }
            // Every dequeued buffer is returned, written or not, so the encoder does not run out
            // of output buffers.
            encoder.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
    }

    private void finishRecording() {
        // Clearing writer first makes later calls from STOP, the projection callback or onDestroy
        // skip the finishing work.
        Thread running = writer;
        writer = null;
        if (running != null) {
            stopping = true;
            try {
                // The writer gets 3 s to drain normally. After that, abandoned makes it leave at
                // its next loop check, and the second join waits for that.
                running.join(3_000);
                abandoned = true;
                running.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // Read after the writer has been joined. A file whose muxer never started has no
            // samples and is deleted instead of published.
            boolean written = muxing;
            release();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (written) getContentResolver().update(row, values, null, null);
            else getContentResolver().delete(row, null, null);
        }
        end();
    }

    private void release() {
        // Each step checks for null because begin may have failed partway. Stop errors from
        // components that never started are ignored.
        try {
            if (audio != null) audio.stop();
        } catch (IllegalStateException ignored) {
        }
        if (audio != null) audio.release();
        if (display != null) display.release();
        for (MediaCodec encoder : new MediaCodec[]{videoEncoder, audioEncoder}) {
            if (encoder == null) continue;
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
            }
            encoder.release();
        }
        if (muxer != null) {
            try {
                // Stopping the muxer writes the MPEG-4 index; it is only valid after start, hence
                // the muxing check.
                if (muxing) muxer.stop();
            } catch (IllegalStateException ignored) {
            }
            muxer.release();
        }
        try {
            if (file != null) file.close();
        } catch (java.io.IOException ignored) {
        }
        if (projection != null) projection.stop();
        // Nulling the fields makes a repeated release do nothing.
        audio = null;
        display = null;
        videoEncoder = null;
        audioEncoder = null;
        muxer = null;
        file = null;
        projection = null;
    }

    private void end() {
        active = false;
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
        PlatformCalls.stopForeground(this, STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed mid-recording, the file is still finished and published.
        if (writer != null) finishRecording();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
