/*
 * Wraps two playback backends behind one set of controls. With nativeVideo, a fresh android
 * MediaPlayer is built on every open and follows the SurfaceView through surface callbacks.
 * Otherwise one ExoPlayer with an HTTP data source is built once and reused. Callers open a
 * source, then drive play, pause, seek, speed, repeat, audio-only and track choice, and every
 * method branches on whether exo is null. Player callbacks feed the Events interface, and live
 * sources send errors and end-of-stream to liveFailed rather than failed or ended. An open
 * counter, a LiveFrame record and the liveStreamClosed flag let callbacks from stale or closed
 * sources be ignored.
 */
package live.turknet.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Plays live and on-demand sources through ExoPlayer or the platform MediaPlayer. */
final class PlaybackEngine implements SurfaceHolder.Callback {
    private final Context context;
    private final Events events;
    /**
     * Null exactly when the MediaPlayer backend is in use; every control method tests this first.
     */
    private final ExoPlayer exo;
    private final SurfaceView video;

    /**
     * Replaced on each native open and nulled by releaseNative; native listeners compare their
     * source with it, so callbacks from a released player are dropped.
     */
    private MediaPlayer nativePlayer;
    private boolean live;
    /**
     * Native backend only: true from onPrepared until releaseNative, and native getters return 0
     * or UNKNOWN while it is false.
     */
    private boolean ready;
    /**
     * Requested play state; with ExoPlayer, wantsPlayback reads the player instead, so this field
     * mainly drives the native path.
     */
    private boolean playWhenReady;
    private boolean ended;
    private boolean repeat;
    private boolean audioOnly;
    /**
     * Kept so each native start reapplies it; reset to 1 when the platform rejects the value.
     */
    private float speed = 1f;
    /**
     * Resume offset in milliseconds, held until native preparation finishes and then sought before
     * starting.
     */
    private long pendingPosition;
    /**
     * Incremented on every open, so each live item gets a distinct media id such as open-3.
     */
    private long openSequence;
    private boolean liveStreamClosed;
    private LiveFrame liveFrame;

    /**
     * Callbacks raised from player listeners; liveFailed and firstLiveFrame have defaults, so a
     * client only has to implement the core methods.
     */
    interface Events {
        void ready();
        void failed();

        /**
         * errorCode is the HTTP status found in the error chain, or 0 when none was found, for
         * end-of-stream and for native errors.
         */
        default void liveFailed(int errorCode) {
            failed();
        }

        void ended();
        void changedSize();
        void captions(CharSequence text);

        default void firstLiveFrame() {
        }
    }

    /** Immutable selector row. */
    static final class Option {
        final String title;
        final boolean selected;
        /**
         * Applies the choice when run, using the player and track references captured when the
         * list was built.
         */
        final Runnable select;

        Option(String title, boolean selected, Runnable select) {
            this.title = title;
            this.selected = selected;
            this.select = select;
        }
    }

    /**
     * nativeVideo picks the backend; in native mode no player exists until open, and the surface
     * callback keeps the display in step with the view.
     */
    PlaybackEngine(Context context, SurfaceView video, boolean nativeVideo, Events events) {
        this.context = context;
        this.video = video;
        this.events = events;
        if (nativeVideo) {
            exo = null;
            video.getHolder().addCallback(this);
            return;
        }

        // Cross-protocol redirects let an http URL redirect to https; the timeouts are 10 s to
        // connect and 15 s per read.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("TurkLiveTV/1.8")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000);
        exo = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context).setDataSourceFactory(http))
                .build();
        // Passing true hands audio focus handling to ExoPlayer with these attributes.
        exo.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses playback when the audio output becomes noisy, such as headphones being unplugged.
        exo.setHandleAudioBecomingNoisy(true);
        exo.setVideoSurfaceView(video);
        exo.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                // Only frames of the item from the latest live open count; renderTimeMs and
                // openedMs are both elapsed-realtime values, so an earlier timestamp belongs to a
                // previous source.
                LiveFrame frame = currentLiveFrame(eventTime);
                if (frame == null || renderTimeMs < frame.openedMs) {
                    return;
                }
                // The output must be the view's current, valid surface, so a frame drawn to a
                // torn-down surface is not reported.
                boolean forCurrentSurface = output == video.getHolder().getSurface()
                        && video.getHolder().getSurface().isValid();
                if (forCurrentSurface) {
                    markFirstLiveFrame(frame);
                }
            }
        });
        exo.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Late state changes after closeLiveStream are swallowed, so clients see no ready
                // or ended for a closed stream.
                if (liveStreamClosed) {
                    return;
                }
                if (state == Player.STATE_READY) {
                    // Fires on every move to READY, including after rebuffering, not only the
                    // first time.
                    events.ready();
                }
                if (state == Player.STATE_ENDED) {
                    // A live stream that reaches its end while playback is still wanted counts as
                    // a dropped stream and is reported with stage exo-eof.
                    if (live && wantsPlayback()) {
                        reportLiveFailure("exo-eof", 0, 0);
                    } else {
                        events.ended();
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                events.changedSize();
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Joins the non-empty cue texts with newlines and keeps their spans; an empty
                // group gives empty text, which clears the caption display.
                SpannableStringBuilder text = new SpannableStringBuilder();
                for (Cue cue : cueGroup.cues) {
                    if (cue.text == null || cue.text.length() == 0) continue;
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(cue.text);
                }
                events.captions(text);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (liveStreamClosed) {
                    return;
                }
                if (live) {
                    // Use the HTTP status of the first response-code failure in the cause chain.
                    Throwable cause = error;
                    int httpStatus = 0;
                    // For example, a 404 wrapped inside the playback exception gives httpStatus
                    // 404; with no such cause it stays 0.
                    while (cause != null) {
                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            httpStatus =
                                    ((HttpDataSource.InvalidResponseCodeException) cause)
                                            .responseCode;
                            break;
                        }
                        cause = cause.getCause();
                    }
                    reportLiveFailure("exo", error.errorCode, httpStatus);
                } else {
                    events.failed();
                }
            }
        });
    }

    /**
     * Logs the stage, player error code and HTTP status, then passes only the HTTP status on to
     * liveFailed.
     */
    private void reportLiveFailure(String stage, int errorCode, int httpStatus) {
        Log.w("TurkLiveRecovery", stage + " code=" + errorCode
                + " http=" + httpStatus);
        events.liveFailed(httpStatus);
    }

    /**
     * Starts a new source and discards any previous one; transportStream matters only for live
     * sources, and resumePosition is in milliseconds.
     */
    void open(Uri uri, boolean liveStream, boolean transportStream, long resumePosition) {
        live = liveStream;
        // Reopening lifts the barrier set by closeLiveStream.
        liveStreamClosed = false;
        long openedAt = SystemClock.elapsedRealtime();
        // A new id on every call means a LiveFrame from an earlier open never matches the current
        // window.
        String mediaId = "open-" + (++openSequence);
        liveFrame = liveStream ? new LiveFrame(mediaId, openedAt) : null;
        playWhenReady = true;
        // Clears captions left from the previous source before the new one plays.
        events.captions("");
        if (exo != null) {
            MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
            if (liveStream) {
                item.setMediaId(mediaId);
                // An explicit MIME type makes the source factory choose MPEG-TS or HLS whatever
                // the URI looks like.
                item.setMimeType(transportStream ? MimeTypes.VIDEO_MP2T : MimeTypes.APPLICATION_M3U8);
            }
            // The start position is passed with the item, so it takes effect at prepare rather
            // than through a later seek; with none, the source's default position is used, which
            // for a live window is the live edge.
            exo.setMediaItem(item.build(), resumePosition > 0 ? resumePosition : C.TIME_UNSET);
            exo.prepare();
            exo.play();
            return;
        }

        // The old player is released first, so its pending callbacks no longer match nativePlayer.
        releaseNative();
        pendingPosition = resumePosition;
        MediaPlayer mp = new MediaPlayer();
        nativePlayer = mp;
        mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build());
        SurfaceHolder holder = video.getHolder();
        // The display is attached only to a valid surface; otherwise surfaceCreated attaches it
        // later.
        if (!audioOnly && holder.getSurface().isValid()) {
            mp.setDisplay(holder);
        }
        if (audioOnly) {
            // A partial wake lock keeps the CPU running for audio-only playback with the screen
            // off.
            mp.setWakeMode(context, android.os.PowerManager.PARTIAL_WAKE_LOCK);
        }
        mp.setOnPreparedListener(prepared -> {
            // Every native listener first checks that it belongs to the current player, so
            // callbacks queued by a released player do nothing.
            if (nativePlayer != prepared) return;
            ready = true;
            events.changedSize();
            // ready is set first because isSeekable reads duration, which is 0 while ready is
            // false; live sources are never seekable here, so they start at once.
            if (pendingPosition > 0 && isSeekable()) {
                prepared.setOnSeekCompleteListener(seeked -> {
                    if (nativePlayer != seeked) return;
                    // This one-shot listener is removed so that later user seeks do not run
                    // beginNative again.
                    seeked.setOnSeekCompleteListener(null);
                    beginNative(seeked);
                });
                seekTo(pendingPosition);
            } else {
                beginNative(prepared);
            }
        });
        mp.setOnCompletionListener(completed -> {
            if (nativePlayer != completed) return;
            // Completion of a live source while playback is wanted is reported as a live failure
            // instead of an end.
            if (liveStream && playWhenReady) {
                reportLiveFailure("android-eof", 0, 0);
            } else {
                ended = true;
                playWhenReady = false;
                events.ended();
            }
        });
        if (liveStream) {
            mp.setOnInfoListener((source, what, extra) -> {
                LiveFrame frame = liveFrame;
                if (nativePlayer == source && frame != null && what
                        == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    markFirstLiveFrame(frame);
                }
                return false;
            });
        }
        // The platform's what code goes only to the log, and liveFailed receives 0.
        mp.setOnErrorListener((source, what, extra) -> {
            if (nativePlayer == source) {
                releaseNative();
                if (liveStream) {
                    reportLiveFailure("android", what, 0);
                } else {
                    events.failed();
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mp.setOnVideoSizeChangedListener((source, width, height) -> {
            // Size changes before preparation are ignored, since onPrepared reports the size once.
            if (nativePlayer == source && ready) events.changedSize();
        });
        try {
            mp.setDataSource(context, uri);
            mp.prepareAsync();
        } catch (IOException | RuntimeException error) {
            releaseNative();
            if (liveStream) {
                reportLiveFailure("android-open", 0, 0);
            } else {
                events.failed();
            }
        }
    }

    /**
     * Returns the pending LiveFrame only when the event's window carries its media id; no frame,
     * or an index outside the timeline, gives null.
     */
    private LiveFrame currentLiveFrame(AnalyticsListener.EventTime eventTime) {
        LiveFrame frame = liveFrame;
        int windowIndex = eventTime.windowIndex;
        if (frame == null || windowIndex < 0 || windowIndex
                >= eventTime.timeline.getWindowCount()) {
            return null;
        }
        MediaItem item = eventTime.timeline.getWindow(windowIndex, new Timeline.Window()).mediaItem;
        return frame.mediaId.equals(item.mediaId) ? frame : null;
    }

    /**
     * Raises firstLiveFrame at most once per open, and only while the frame is still current, so a
     * late callback after a reopen or close is dropped.
     */
    private void markFirstLiveFrame(LiveFrame frame) {
        if (!frame.rendered && liveFrame == frame) {
            frame.rendered = true;
            events.firstLiveFrame();
        }
    }

    /**
     * Sets looping before starting and reports ready even when paused, after any resume seek has
     * completed.
     */
    private void beginNative(MediaPlayer mp) {
        mp.setLooping(repeat);
        if (playWhenReady) {
            mp.start();
            applyNativeSpeed();
        }
        events.ready();
    }

    boolean wantsPlayback() {
        return exo != null ? exo.getPlayWhenReady() : playWhenReady;
    }

    /**
     * A finished source restarts from zero.
     */
    void play() {
        playWhenReady = true;
        if (exo != null) {
            if (hasEnded()) exo.seekTo(0);
            exo.play();
            return;
        }
        // Before preparation only the flag is stored, and beginNative starts playback once the
        // player is prepared.
        if (!ready) return;
        if (ended) nativePlayer.seekTo(0);
        ended = false;
        nativePlayer.start();
        applyNativeSpeed();
    }

    void pause() {
        playWhenReady = false;
        if (exo != null) {
            exo.pause();
        } else if (ready && nativePlayer.isPlaying()) {
            nativePlayer.pause();
        }
    }

    boolean isLiveStreamClosed() {
        return liveStreamClosed;
    }

    /**
     * Explicitly ends a live source so expired network listeners cannot restart playback.
     * Opening another source clears this barrier through {@link #open}.
     */
    void closeLiveStream() {
        // Does nothing for on-demand sources or when the stream is already closed.
        if (!live || liveStreamClosed) return;
        liveStreamClosed = true;
        liveFrame = null;
        playWhenReady = false;
        if (exo != null) {
            exo.stop();
            exo.clearMediaItems();
            // Also makes wantsPlayback return false for ExoPlayer, which reads the player's own
            // flag.
            exo.setPlayWhenReady(false);
        } else {
            releaseNative();
        }
        events.captions("");
    }

    boolean hasEnded() {
        return exo != null ? exo.getPlaybackState() == Player.STATE_ENDED : ended;
    }

    /**
     * In milliseconds; ExoPlayer gives C.TIME_UNSET when the duration is unknown, and the native
     * path gives 0 before preparation.
     */
    long duration() {
        return exo != null ? exo.getDuration() : ready ? nativePlayer.getDuration() : 0L;
    }

    long position() {
        return exo != null ? exo.getCurrentPosition() : ready ? nativePlayer.getCurrentPosition() : 0L;
    }

    boolean isSeekable() {
        // On the native path a live source, or one with an unknown or zero duration, cannot be
        // sought.
        return exo != null ? exo.isCurrentMediaItemSeekable()
                : !live && duration() > 0L;
    }

    void seekTo(long target) {
        if (!isSeekable()) return;
        long duration = duration();
        // Duration 60000 and target 75000 give 60000; a target of -500 gives 0; with an unknown
        // duration the target is only clamped at 0.
        long position = Math.max(0L, duration > 0L ? Math.min(duration, target) : target);
        if (exo != null) {
            exo.seekTo(position);
        } else {
            // The int cast holds for positions below about 24 days.
            nativePlayer.seekTo((int) position);
        }
    }

    VideoSize videoSize() {
        return exo != null ? exo.getVideoSize()
                : ready ? new VideoSize(nativePlayer.getVideoWidth(), nativePlayer.getVideoHeight())
                : VideoSize.UNKNOWN;
    }

    boolean supportsSpeed() {
        // Native speed control uses setPlaybackParams, which needs API 23.
        return exo != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The value is stored even when not applied, and the native path applies it on the next start.
     */
    void setSpeed(float value) {
        speed = value;
        if (exo != null) {
            exo.setPlaybackSpeed(value);
        } else if (ready && nativePlayer.isPlaying()) {
            applyNativeSpeed();
        }
    }

    private void applyNativeSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            nativePlayer.setPlaybackParams(nativePlayer.getPlaybackParams().setSpeed(speed));
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // The stored speed becomes 1 so that speed() no longer reports the rejected value.
            speed = 1f;
        }
    }

    float speed() {
        return speed;
    }

    /**
     * Before native preparation only the field changes, and beginNative applies it.
     */
    void setRepeat(boolean enabled) {
        repeat = enabled;
        if (exo != null) {
            exo.setRepeatMode(enabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        } else if (ready) {
            nativePlayer.setLooping(enabled);
        }
    }

    void setAudioOnly(boolean enabled) {
        if (audioOnly == enabled) return;
        audioOnly = enabled;
        if (exo != null) {
            // WAKE_MODE_LOCAL keeps the CPU awake, and disabling the video track type stops video
            // being selected.
            exo.setWakeMode(enabled ? C.WAKE_MODE_LOCAL : C.WAKE_MODE_NONE);
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, enabled).build());
        } else if (nativePlayer != null) {
            if (enabled) {
                nativePlayer.setWakeMode(context, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            }
            SurfaceHolder holder = video.getHolder();
            // Leaving audio-only reattaches the display only if the surface is still valid.
            nativePlayer.setDisplay(enabled || !holder.getSurface().isValid() ? null : holder);
        }
    }

    /**
     * Builds selector rows for one track type; the native backend offers audio rows only, and only
     * after preparation.
     */
    List<Option> trackOptions(int trackType) {
        List<Option> options = new ArrayList<>();
        if (exo == null) {
            if (ready && trackType == C.TRACK_TYPE_AUDIO) collectNativeAudio(options);
            return options;
        }

        TrackSelectionParameters parameters = exo.getTrackSelectionParameters();
        boolean disabled = parameters.disabledTrackTypes.contains(trackType);
        Tracks tracks = exo.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index++) {
                // Tracks the device cannot play are left out.
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                int selectedIndex = index;
                // A video format 720 high becomes 720p; other rows use the label, then the
                // language name, then a number equal to the row's position plus one.
                String title = trackType == C.TRACK_TYPE_VIDEO && format.height > 0
                        ? format.height + "p"
                        : trackLabel(format.label, format.language, options.size() + 1);
                // Video rows count as selected only under an explicit override, so automatic
                // adaptive choice leaves the automatic row selected.
                boolean selected = !disabled && group.isTrackSelected(index)
                        && (trackType != C.TRACK_TYPE_VIDEO
                        || parameters.overrides.containsKey(group.getMediaTrackGroup()));
                // Choosing a row re-enables the type and overrides it to that single track,
                // replacing any earlier override for the type.
                options.add(new Option(title, selected, () -> {
                    TrackSelectionParameters.Builder updated = exo.getTrackSelectionParameters()
                            .buildUpon();
                    exo.setTrackSelectionParameters(updated
                            .setTrackTypeDisabled(trackType, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),
                                    selectedIndex)).build());
                }));
            }
        }

        // Audio gets no extra row; text gets an off row and video an automatic row.
        if (!options.isEmpty() && trackType != C.TRACK_TYPE_AUDIO) {
            boolean offChoice = trackType == C.TRACK_TYPE_TEXT;
            // The text off row is selected when text is disabled or nothing is selected; the video
            // automatic row is selected when no override exists.
            boolean selectedByDefault = offChoice ? disabled || noSelectedOption(options)
                    : noSelectedOption(options);
            // Inserted at index 0 so it heads the list.
            options.add(0, new Option(offChoice ? "إيقاف الترجمة" : "تلقائي",
                    selectedByDefault,
                    () -> {
                        TrackSelectionParameters.Builder updated = exo.getTrackSelectionParameters()
                                .buildUpon();
                        // Clearing overrides returns the type to automatic choice, and for text
                        // the type is disabled as well.
                        exo.setTrackSelectionParameters(updated
                                .clearOverridesOfType(trackType)
                                .setTrackTypeDisabled(trackType, offChoice).build());
                        // Clears the shown captions at once rather than waiting for a cue update.
                        if (offChoice) events.captions("");
                    }));
        }
        return options;
    }

    /**
     * Row indices come from getTrackInfo, which is the numbering both getSelectedTrack and
     * selectTrack use.
     */
    private void collectNativeAudio(List<Option> options) {
        MediaPlayer player = nativePlayer;
        int selected = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
            int index = i;
            options.add(new Option(trackLabel("", tracks[i].getLanguage(), options.size() + 1),
                    selected == i, () -> {
                        // The captured player makes a row from a replaced or unprepared player do
                        // nothing.
                        if (nativePlayer == player && ready) {
                            player.selectTrack(index);
                        }
                    }));
        }
    }

    private static boolean noSelectedOption(List<Option> options) {
        for (Option option : options) {
            if (option.selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the label, then the language's name in Arabic unless the language is undetermined,
     * then a numbered fallback.
     */
    private static String trackLabel(String label, String language, int number) {
        if (label != null && !label.isEmpty()) return label;
        if (language != null && !language.isEmpty() && !C.LANGUAGE_UNDETERMINED.equals(language)) {
            return Locale.forLanguageTag(language).getDisplayLanguage(Locale.forLanguageTag("ar"));
        }
        return "المسار " + number;
    }

    /**
     * One record per live open, used to report that stream's first rendered frame once.
     */
    private static final class LiveFrame {
        final String mediaId;
        final long openedMs;
        boolean rendered;

        LiveFrame(String mediaId, long openedMs) {
            this.mediaId = mediaId;
            this.openedMs = openedMs;
        }
    }

    /**
     * After this the ExoPlayer cannot be reused; native mode also unregisters the surface
     * callback.
     */
    void release() {
        liveFrame = null;
        if (exo != null) {
            exo.release();
        } else {
            video.getHolder().removeCallback(this);
            releaseNative();
        }
    }

    private void releaseNative() {
        // The field is cleared before release so any callback from the old player fails the
        // identity checks.
        MediaPlayer old = nativePlayer;
        nativePlayer = null;
        ready = false;
        ended = false;
        if (old != null) old.release();
    }

    /**
     * Attaches a newly created surface unless audio-only mode wants no display.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (nativePlayer != null && !audioOnly) nativePlayer.setDisplay(holder);
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * Detaches the display so the player never draws to a destroyed surface.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (nativePlayer != null) nativePlayer.setDisplay(null);
    }
}
