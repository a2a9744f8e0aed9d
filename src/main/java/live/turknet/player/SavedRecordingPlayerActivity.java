/*
 * Builds its whole UI in code: a right-to-left toolbar with a back button and title above a
 * VideoView with a MediaController and a status text. The URI is checked in onCreate, loaded in
 * onStart and released in onStop, so the video is reopened each time the activity becomes visible
 * again. Position, play state and completion live in fields that onStop and onSaveInstanceState
 * snapshot, and the prepared listener reapplies them once the new load is ready. The loaded and
 * prepared flags keep listener work tied to the current load.
 */
package live.turknet.player;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

/** Plays one of the app's own saved recordings from the shared media library.
 *
 * <p>Only a {@code content://media/external_primary/video/media/<id>} URI is
 * accepted; anything else closes the activity.
 */
public final class SavedRecordingPlayerActivity extends Activity {

    /**
     * SavedRecordings passes this request code when it starts the activity.
     */
    static final int REQUEST_CODE = 0x111;

    private VideoView video;
    private MediaController controls;
    private Button back;
    private TextView message;
    private Uri recording;
    private int position;
    /**
     * Defaults to true so a fresh open starts playing; a restored false reopens paused.
     */
    private boolean resumePlayback = true;
    /**
     * While true, the next prepare shows the controls at the start instead of playing again; set
     * at the end of playback and cleared when it starts again.
     */
    private boolean complete;
    /**
     * Set when onStart issues setVideoURI and cleared in onStop; a prepare callback with this
     * false belongs to a load that was already torn down.
     */
    private boolean loaded;
    /**
     * True only after the current load reported ready, which is when getCurrentPosition and
     * isPlaying are worth reading.
     */
    private boolean prepared;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        recording = getIntent().getData();
        // Returns before any view exists, so video stays null and the null checks in onStart and
        // onStop skip all player work.
        if (!isRecordingUri(recording)) {
            finish();
            return;
        }
        if (state != null) {
            position = state.getInt("position");
            // A missing key counts as playing, matching a fresh open.
            resumePlayback = state.getBoolean("playing", true);
            complete = state.getBoolean("complete", false);
        }
        // Keep the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout puts the back button on the right edge, next to the Arabic title.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(12), dp(2), dp(12), dp(2));
        toolbar.setBackgroundColor(0xFF101C2B);
        back = new Button(this);
        back.setText("رجوع");
        back.setOnClickListener(ignored -> finish());
        toolbar.addView(back);
        TextView title = new TextView(this);
        title.setText("التسجيل المحفوظ");
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setPaddingRelative(dp(12), 0, 0, 0);
        toolbar.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        FrameLayout player = new FrameLayout(this);
        // Zero height with weight 1 gives the player everything below the 48 dp toolbar.
        root.addView(player, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        video = new VideoView(this) {
            @Override
            public void start() {
                // Playing again, from the controls too, ends the finished state.
                complete = false;
                super.start();
            }
        };
        player.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        message.setText("عم نفتح التسجيل…");
        player.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Ignore a prepare that arrives after the activity stopped or is finishing.
        video.setOnPreparedListener(ready -> {
            if (!loaded || isFinishing()) return;
            prepared = true;
            message.setVisibility(View.GONE);
            // Seeking before start resumes at the saved point; position 0 plays from the
            // beginning.
            if (position > 0) video.seekTo(position);
            if (resumePlayback && !complete) video.start();
            if (!video.isInTouchMode()) video.requestFocus();
            // show(0) keeps the controls up with no timeout, so a paused or finished viewer sees
            // the play button.
            if (!resumePlayback || complete) controls.show(0);
        });
        video.setOnCompletionListener(finished -> {
            // Do not preserve the final timestamp; reopening starts from zero.
            complete = true;
            position = 0;
            controls.show(0);
        });
        video.setOnErrorListener((ignored, what, extra) -> {
            // Clearing prepared stops snapshot from reading a failed player; returning true marks
            // the error handled so VideoView shows no dialog of its own.
            prepared = false;
            controls.hide();
            message.setText("تعذّر تشغيل هالتسجيل.");
            message.setVisibility(View.VISIBLE);
            // Moves focus to the back button so a D-pad user can leave the failed screen.
            back.requestFocus();
            return true;
        });

        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loaded check avoids issuing a second load while one is already active.
        if (video != null && !loaded) {
            loaded = true;
            video.setVideoURI(recording);
        }
    }

    private void snapshot() {
        if (prepared && video != null) {
            // Example: stopped at 42000 ms while playing gives position 42000 and resumePlayback
            // true; after completion they become 0 and false.
            position = complete ? 0 : video.getCurrentPosition();
            resumePlayback = !complete && video.isPlaying();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        snapshot();
        state.putInt("position", position);
        state.putBoolean("playing", resumePlayback);
        state.putBoolean("complete", complete);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        // Remember the playback point before the player is released; it is
        // reloaded in onStart.
        snapshot();
        loaded = false;
        prepared = false;
        if (controls != null) controls.hide();
        // stopPlayback releases the player, which is why onStart must call setVideoURI again.
        if (video != null) video.stopPlayback();
        super.onStop();
    }

    private static boolean isRecordingUri(Uri value) {
        // Scheme and authority are checked before the path, so a null URI or any other provider is
        // rejected early.
        if (value == null || !URI_SCHEME.equals(value.getScheme())
                || !"media".equals(value.getAuthority())) {
            return false;
        }
        List<String> parts = value.getPathSegments();
        return parts.size() == 4 && "external_primary".equals(parts.get(0))
                && "video".equals(parts.get(1)) && "media".equals(parts.get(2))
                && parts.get(3).matches("[0-9]+");
    }

    private static final String URI_SCHEME = "content";
    private int dp(int value) {
        // Converts dp to pixels and rounds; at density 2.0, dp(12) is 24.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
