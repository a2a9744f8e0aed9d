/*
 * The app's start and its screens, all built in code, right to left: sign-in with the server
 * picker, home with its shelves, movies and series with their details, the player with its
 * controls, live TV with the channel switcher, favourites, search and settings. Provider work runs
 * on background threads and comes back on the UI thread only while the activity lives.
 */
package live.turknet.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.VideoSize;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import live.turknet.player.ProviderCatalog.Group;
import live.turknet.player.ProviderCatalog.Item;
import live.turknet.player.ProviderCatalog.Shelf;

/**
 * Builds every screen of the app in code and swaps them into one root frame through screen(),
 * which also stores the action the back key runs. Provider calls go through load(), which runs
 * them on a cached thread pool and posts each answer back to the main thread only while the
 * activity is not destroyed. At most one PlaybackEngine exists; each screen builder that leaves or
 * replaces playback calls releasePlayer first, which also cancels the live switcher's loader. The
 * signed-in catalog, the remote config re-read on home, and the favourites and playback positions
 * kept in preferences are shared by all screens. onStop hands audio-only playback to
 * ListeningService and onStart takes it back; the package-level methods near the end take the live
 * switcher's and search dialog's state as arguments.
 */
public class MainActivity extends Activity {
    /** Selects one group of the live switcher and loads its channels. */
    interface BrowserGroupSelection {
        /**
         * Called by group clicks, by selectLiveGroup once the group list has filled, and after a
         * favourite toggle, where reselecting the shown group reloads its channel marks.
         */
        void select(Group group);
    }

    /** Receives a channel row of the live switcher with its position. */
    interface BrowserRowFocus {
        /**
         * position is -1 when the channel comes from outside the list, such as switchLiveChannel's
         * start item, and then no row is marked.
         */
        void accept(Object item, int position);
    }

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; a granted
     * REQUEST_AUDIO leads straight on to the REQUEST_CAPTURE prompt.
     */
    static final int REQUEST_AUDIO = 0x201;
    static final int REQUEST_CAPTURE = 0x202;
    /**
     * Text colours in ARGB that stay the same for every theme; only palette, accent and card
     * colours follow the remote theme.
     */
    private static final int TEXT = 0xfffbf6ff;
    private static final int MUTED = 0xffc3bfd3;
    private static final int ERROR = 0xffff8a8a;
    /** One per process, so a recreated activity reads the login kept in memory too. */
    private static SavedLogin savedLogin;

    /**
     * Main-thread handler: load posts its answers here, and the control and overlay hide timers
     * are scheduled on it, so removeCallbacks on it cancels them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A cached pool lets slow provider calls run side by side instead of queuing; after
     * shutdownNow in onDestroy, execute throws RejectedExecutionException, which load catches.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    /**
     * Armed by the live home tile so the switcher picks a group and a channel by itself; cancelled
     * when loading fails, a group is empty, or back leaves live TV.
     */
    private final LiveHomeAutoplay autoplay = new LiveHomeAutoplay();
    private SharedPreferences prefs;
    private AppearanceText appearance;
    private RemoteConfig config;
    private ProviderCatalog catalog;
    private FrameLayout root;
    private AmbientArtwork artwork;
    /**
     * Replaced by every screen() call; login and home pass null, so the back key there falls
     * through to the default activity behaviour.
     */
    private Runnable back;
    /**
     * Set once in onCreate from the UI mode; it switches on D-pad handling, wider grids and
     * keeping the channel switcher open after a pick.
     */
    private boolean tv;

    /**
     * releasePlayer nulls this together with playing, controls, captions and recordButton, so
     * callbacks that check for null do nothing after the player screen is gone.
     */
    private PlaybackEngine engine;
    /**
     * Also the channel whose key finds the current row in a reloaded channel list, and the title
     * the listening notification shows.
     */
    private Item playing;
    /**
     * True for channel playback: positions are not saved, and the control bar leaves out seeking,
     * speed and repeat.
     */
    private boolean live;
    /**
     * Allows one automatic reopen per opened channel; playLive resets it each time a channel
     * starts.
     */
    private boolean liveRetried;
    /**
     * True from onStop handing audio to ListeningService until the next onStart takes it back.
     */
    private boolean listening;
    /**
     * Reset to false for each new player frame and flipped by the sound icon; onStop reads it to
     * choose between background listening and pausing.
     */
    private boolean audioOnly;
    /**
     * The live switcher's loader; compared inside the group-list callback so an answer for a
     * switcher already replaced is dropped.
     */
    private LiveCategoryRemote remote;
    /**
     * Shared by the login and player screens; status() and playerMessage() write into whichever of
     * them was built last.
     */
    private TextView status;
    private TextView captions;
    private View controls;
    private UiIcon recordButton;
    /**
     * Posted with the config's controlsMs delay by showControls; screen() and releasePlayer remove
     * it before views change.
     */
    private final Runnable hideControls = () -> {
        if (controls != null) controls.setVisibility(View.GONE);
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One preferences file holds settings, saved servers, playback positions and per-account
        // favourites.
        prefs = getSharedPreferences("channels", MODE_PRIVATE);
        appearance = new AppearanceText(this, prefs);
        // Television UI mode is the only way tv becomes true; it is not re-read on configuration
        // changes within this instance.
        tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
        if (savedLogin == null) savedLogin = new SavedLogin(this);
        // Starts a refresh of the remote settings without a callback; config is read right after,
        // and showHome reads it again on each visit.
        RemoteConfigStore.of(this).sync(false, null);
        config = RemoteConfigStore.of(this).active();
        root = new FrameLayout(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(palette()[1]);
        setContentView(root);
        // The login screen is built first so signIn's status line exists; with at least server,
        // user and password saved, sign-in starts at once and moves to home on success.
        String[] saved = savedLogin.read();
        showLogin();
        if (saved != null && saved.length > 2) signIn(saved[0], saved[1], saved[2]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Animation runs only when the system animator scale is not zero, so the backdrop stays
        // still when animations are turned off.
        if (artwork != null) artwork.setRunning(motion());
    }

    @Override
    protected void onPause() {
        // The backdrop stops while the activity is not in front and restarts in onResume.
        if (artwork != null) artwork.setRunning(false);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back takes audio back from the service; clearing stopPlayback first means a stop
        // action still queued for the service finds nothing to run against this engine.
        if (listening) {
            listening = false;
            ListeningService.stopPlayback = null;
            stopService(new Intent(this, ListeningService.class));
        }
    }

    @Override
    protected void onStop() {
        // Rotation and picture-in-picture are skipped so playback goes on; otherwise audio-only
        // playback that wants to play continues under ListeningService, and anything else saves
        // its position and pauses.
        if (engine != null && !isChangingConfigurations()
                && !PlatformCalls.isInPictureInPictureMode(this)) {
            if (audioOnly && engine.wantsPlayback()) {
                listening = true;
                PlaybackEngine held = engine;
                // The service runs this hook from its own start command, so the pause is posted to
                // the main thread; held keeps this engine, so a later engine is not touched.
                ListeningService.stopPlayback = () -> ui.post(held::pause);
                PlatformCalls.startForegroundService(this, new Intent(this, ListeningService.class)
                        .putExtra(ListeningService.TITLE, playing == null ? "" : playing.title));
            } else {
                savePosition();
                engine.pause();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The engine is released before the pool shuts down; shutdownNow interrupts running jobs,
        // and their answers are skipped by the isDestroyed check in load.
        releasePlayer();
        if (artwork != null) artwork.setRunning(false);
        work.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back holds the current screen's return path, set by screen().
        if (back != null) back.run();
        else super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press while a player exists brings the controls back and restarts their hide
        // timer; the event still goes on to normal handling.
        if (engine != null && event.getAction() == KeyEvent.ACTION_DOWN) showControls();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returning from the saved-recording player reopens the recordings list; an approved
        // capture passes its result code and data to RecordingService with the START action, and
        // the record icon switches to its stop symbol.
        if (request == SavedRecordingPlayerActivity.REQUEST_CODE) SavedRecordings.show(this);
        else if (request == REQUEST_CAPTURE) {
            if (result != RESULT_OK || data == null) {
                toast("ما تمّت الموافقة على التقاط الشاشة، ما انسجّل شي.");
                return;
            }
            PlatformCalls.startForegroundService(this, new Intent(this, RecordingService.class)
                    .setAction(RecordingService.START)
                    .putExtra(RecordingService.RESULT_CODE, result)
                    .putExtra(RecordingService.RESULT_DATA, data));
            if (recordButton != null) recordButton.showSymbol(UiIcon.Symbol.RECORD_STOP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only the audio request is handled; a grant goes straight on to the screen-capture
        // prompt, so the user taps record once.
        if (request != REQUEST_AUDIO) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) askCapture();
        else toast("بدون إذن الصوت ما فينا نسجّل.");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPicture, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPicture, configuration);
        // Entering picture-in-picture hides the control bar at once instead of waiting for its
        // timer.
        if (inPicture) hideControls.run();
    }

    // ---- Small builders shared by every screen.

    private int dp(float value) {
        // Converts density-independent pixels to pixels, rounding; 46 dp at density 2.0 gives 92
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(CharSequence value, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        appearance.size(view, sp);
        return view;
    }

    private Button button(String label, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(TEXT);
        view.setBackground(surface());
        view.setPadding(dp(14), dp(6), dp(14), dp(6));
        appearance.size(view, 15);
        view.setOnClickListener(click);
        return view;
    }

    private UiIcon icon(UiIcon.Symbol symbol, String label, View.OnClickListener click) {
        // A 46 dp square with the state-list background; it is registered with appearance through
        // trackBox and trackIcon, and the view trackIcon returns is what callers add.
        UiIcon view = new UiIcon(this, symbol, TEXT, 24);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(surface());
        view.setContentDescription(label);
        TooltipSetter.setTooltip(view, label);
        view.setOnClickListener(click);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(46)));
        appearance.trackBox(view, 46, 46);
        return appearance.trackIcon(view, false);
    }

    private GradientDrawable panel(int fill, int stroke) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill);
        box.setCornerRadius(dp(12));
        // A zero stroke colour also gives zero stroke width, so resting cards have no border.
        box.setStroke(dp(stroke == 0 ? 0 : 2), stroke);
        return box;
    }

    /** Pressed, focused and selected states stand apart from the resting card. */
    private StateListDrawable surface() {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches in the order added, so pressed
        // wins over focused and selected, and the empty set must stay last as the fallback.
        states.addState(new int[]{android.R.attr.state_pressed}, panel(0xf02d5660, 0xff7ce9ed));
        states.addState(new int[]{android.R.attr.state_focused}, panel(0xde23424c, accent()));
        states.addState(new int[]{android.R.attr.state_selected}, panel(0xc0294650, 0xaa75dbde));
        // The resting fill goes through cardColor so the remote card transparency applies.
        states.addState(new int[0], panel(cardColor(), 0));
        return states;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private void screen(View view, Runnable onBack) {
        // The pending hide is cancelled before the swap so an old player's timer cannot act on the
        // new screen; the previous view tree is dropped whole.
        ui.removeCallbacks(hideControls);
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        back = onBack;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private AlertDialog dialog(String title, View content) {
        AlertDialog shown = new AlertDialog.Builder(this).setTitle(title).setView(content)
                .setNegativeButton("إغلاق", null).show();
        appearance.trackDialog(content);
        return shown;
    }

    /** Runs a job off the UI thread and hands its answer back while the activity lives. */
    private <T> void load(Callable<T> job, Consumer<T> done, Consumer<Exception> failed) {
        // Both callbacks run on the main thread and are skipped once the activity is destroyed, so
        // they may touch views but must not be relied on to run. Jobs run in parallel, so two
        // loads may finish in either order; callers compare against their latest choice, such as
        // chosen, wanted or playing, to drop stale answers.
        try {
            work.execute(() -> {
                try {
                    T value = job.call();
                    ui.post(() -> {
                        if (!isDestroyed()) done.accept(value);
                    });
                } catch (Exception error) {
                    ui.post(() -> {
                        if (!isDestroyed()) failed.accept(error);
                    });
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException closing) {
            // The activity is going away.
        }
    }

    private boolean motion() {
        // A scale of 0 means animations are off in system settings; 1 is used when the setting is
        // absent.
        return Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    // ---- Palette and card look from the active remote settings.

    private int[] palette() {
        // Three colours for the top-to-bottom gradient; index 1 also fills the root behind every
        // screen. An empty or unknown theme name falls to the default set.
        switch (config.theme) {
            case "BLUE": return new int[]{0xff123a66, 0xff07192f, 0xff0c2c52};
            case "NIGHT": return new int[]{0xff171a26, 0xff05060b, 0xff10131d};
            case "CINEMA": return new int[]{0xff3d1620, 0xff12060a, 0xff2a0f17};
            default: return new int[]{0xff142539, 0xff091523, 0xff0b2430};
        }
    }

    private int accent() {
        switch (config.theme) {
            case "BLUE": return 0xff72b8ff;
            case "NIGHT": return 0xffa3adff;
            case "CINEMA": return 0xffffb36b;
            default: return 0xff71ded9;
        }
    }

    private int panelColor() {
        switch (config.theme) {
            case "BLUE": return 0xff163d66;
            case "NIGHT": return 0xff1b1f2e;
            case "CINEMA": return 0xff40202a;
            default: return 0xff12283e;
        }
    }

    private int cardColor() {
        // A negative cardAlpha means none was set, so 0xb4 is used; the alpha goes into the top
        // byte over panelColor's RGB. Example: alpha 0x80 with 0xff12283e gives 0x8012283e.
        int alpha = config.cardAlpha < 0 ? 0xb4 : config.cardAlpha;
        return (alpha << 24) | (panelColor() & 0xffffff);
    }

    private GradientDrawable gradient() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, palette());
    }

    private void backdrop(ViewGroup holder, boolean login) {
        // The old artwork is stopped before being replaced so only the current screen's backdrop
        // animates; onPause and onResume act on this field alone.
        if (artwork != null) artwork.setRunning(false);
        artwork = new AmbientArtwork(this, gradient(), login);
        holder.setBackground(artwork);
        artwork.setRunning(motion());
    }

    // ---- Sign-in and the server picker.

    private void showLogin() {
        // Releasing first means no engine outlives a return to sign-in.
        releasePlayer();
        FrameLayout frame = new FrameLayout(this);
        backdrop(frame, true);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout form = column();
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        form.setPadding(dp(24), dp(32), dp(24), dp(24));
        form.addView(text("تسجيل الدخول", 26, TEXT));
        EditText address = field("عنوان الخادم (http://…)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field("اسم المستخدم", InputType.TYPE_CLASS_TEXT);
        EditText password = field("كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Replaces the shared status field, so messages from signIn land on this screen.
        status = text("", 15, MUTED);
        form.addView(button("الخوادم المحفوظة", view -> showServerPicker(address)));
        for (EditText input : new EditText[]{address, user, password}) {
            form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        form.addView(button("دخول", view -> signIn(address.getText().toString().trim(),
                user.getText().toString().trim(), password.getText().toString())));
        form.addView(status);
        scroll.addView(form);
        frame.addView(scroll);
        int basePadding = scroll.getPaddingBottom();
        // Runs on every layout pass: when the keyboard shrinks the visible frame, LoginViewport
        // gives the bottom padding needed, and the focused field is scrolled back into the part
        // left visible. Padding and scroll change only when they differ, so a pass that changes
        // nothing does not trigger another.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            scroll.getWindowVisibleDisplayFrame(visible);
            int[] place = new int[2];
            scroll.getLocationOnScreen(place);
            int padding = LoginViewport.paddingBottom(basePadding, place[1], scroll.getHeight(),
                    visible.bottom, scroll.getRootView().getHeight(), tv);
            if (padding != scroll.getPaddingBottom()) scroll.setPadding(0, 0, 0, padding);
            View focused = scroll.findFocus();
            if (focused != null && focused != scroll) {
                // getTop is relative to the field's parent; adding form.getTop() converts it into
                // scroll-content coordinates, which holds for fields added directly to form.
                int top = focused.getTop() + form.getTop();
                int target = LoginViewport.keepVisible(scroll.getScrollY(), scroll.getHeight() - padding,
                        top, top + focused.getHeight());
                if (target != scroll.getScrollY()) scroll.scrollTo(0, target);
            }
        });
        screen(frame, null);
    }

    private EditText field(String hint, int type) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        appearance.size(input, 16);
        return input;
    }

    private void signIn(String address, String user, String password) {
        // Empty fields are caught before the address is cleaned, so a partly filled form never
        // starts a network call; the password is passed untrimmed.
        if (address.isEmpty() || user.isEmpty() || password.isEmpty()) {
            status("عبّي عنوان الخادم واسم المستخدم وكلمة المرور.", true);
            return;
        }
        String server = NamedXtreamServer.cleanAddress(address);
        if (server == null) {
            status("عنوان الخادم غير صالح.", true);
            return;
        }
        // A fresh catalog per attempt; it becomes the active catalog only after the server accepts
        // it or the user chooses saved content.
        ProviderCatalog next = new ProviderCatalog(server, user, password);
        // Saved catalog snapshots live under the app's files folder in catalog.
        next.useLocalSnapshots(new File(getFilesDir(), "catalog"));
        status("عم نتصل بالخادم…", false);
        // authenticate runs off the main thread; a true answer saves the login for the next start
        // and opens home, false reports wrong credentials.
        load(next::authenticate, accepted -> {
            if (accepted) {
                savedLogin.save(server, user, password);
                catalog = next;
                showHome();
            } else {
                status("اسم المستخدم أو كلمة المرور غير صحيحة.", true);
            }
        }, error -> {
            // Offline browsing is offered only for I/O failures the catalog says it can serve from
            // snapshots; choosing it activates snapshots before home is shown.
            if (error instanceof IOException && next.canBrowseSavedContent((IOException) error)) {
                new AlertDialog.Builder(this).setTitle("الخادم غير متاح")
                        .setMessage("تعذّر الوصول إلى الخادم. بدك تتصفح المحتوى المحفوظ على الجهاز؟")
                        .setPositiveButton("المحتوى المحفوظ", (ignored, which) -> {
                            next.activateSnapshots();
                            catalog = next;
                            showHome();
                        })
                        .setNegativeButton("إلغاء", null).show();
            }
            // The status line is set whether or not the offline dialog appears; non-I/O errors are
            // reported as an unreadable server reply.
            status(error instanceof IOException ? "تعذّر الاتصال بالخادم. تأكد من العنوان والشبكة."
                    : "ردّ الخادم غير مفهوم.", true);
        });
    }

    private void status(String message, boolean error) {
        // Null until a screen with a status line has been built.
        if (status == null) return;
        status.setText(message);
        status.setTextColor(error ? ERROR : MUTED);
    }

    private List<ServerPickerOrder.Entry> servers() {
        // Reads the saved entries and the user's id order from two JSON strings; a malformed value
        // empties the whole list rather than show part of it, and ServerPickerOrder.arranged
        // merges the two.
        List<ServerPickerOrder.Entry> entries = new ArrayList<>();
        List<String> order = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(prefs.getString("servers", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.getJSONObject(i);
                entries.add(new ServerPickerOrder.Entry(entry.getString("id"), entry.getString("name"),
                        entry.getString("address"), false));
            }
            JSONArray ids = new JSONArray(prefs.getString("server_order", "[]"));
            for (int i = 0; i < ids.length(); i++) order.add(ids.getString(i));
        } catch (JSONException broken) {
            entries.clear();
        }
        return ServerPickerOrder.arranged(entries, order);
    }

    private void saveServers(List<ServerPickerOrder.Entry> entries) {
        // The order is written from the entries' own ids, so the stored order matches the list as
        // saved.
        JSONArray saved = new JSONArray();
        JSONArray order = new JSONArray();
        try {
            for (ServerPickerOrder.Entry entry : entries) {
                saved.put(new JSONObject().put("id", entry.id).put("name", entry.name).put("address", entry.address));
                order.put(entry.id);
            }
        } catch (JSONException impossible) {
            return;
        }
        prefs.edit().putString("servers", saved.toString()).putString("server_order", order.toString()).apply();
    }

    private void showServerPicker(EditText address) {
        // entries is the one list every button edits in place; each change is saved before refresh
        // rebuilds the labels, so storage and list stay in step.
        List<ServerPickerOrder.Entry> entries = servers();
        List<String> labels = new ArrayList<>();
        ListView list = new ListView(this);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels);
        list.setAdapter(adapter);
        Runnable refresh = () -> {
            labels.clear();
            for (ServerPickerOrder.Entry entry : entries) labels.add(entry.name + "\n" + entry.address);
            adapter.notifyDataSetChanged();
        };
        refresh.run();
        LinearLayout content = column();
        LinearLayout actions = row();
        int[] moveBy = {-1, 1};
        String[] moveLabels = {"لفوق", "لتحت"};
        for (int i = 0; i < 2; i++) {
            int step = moveBy[i];
            actions.addView(button(moveLabels[i], view -> {
                // Nothing happens without a checked row; only when move reports a change are
                // entries saved, the list redrawn and the check moved with the row to checked +
                // step.
                int checked = list.getCheckedItemPosition();
                if (checked < 0 || checked >= entries.size()) return;
                if (ServerPickerOrder.move(entries, entries.get(checked).id, checked + step)) {
                    saveServers(entries);
                    refresh.run();
                    list.setItemChecked(checked + step, true);
                }
            }));
        }
        actions.addView(button("حذف", view -> {
            int checked = list.getCheckedItemPosition();
            if (checked < 0 || checked >= entries.size()) return;
            entries.remove(checked);
            // Choices are cleared so the check does not land on the row that slides into the
            // removed place.
            list.clearChoices();
            saveServers(entries);
            refresh.run();
        }));
        actions.addView(button("إضافة", view -> addServer(address.getText().toString(), entries, refresh)));
        content.addView(actions);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        AlertDialog shown = dialog("الخوادم المحفوظة", content);
        // A tap copies the address into the login form and closes the picker; the name is not
        // copied.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= entries.size()) return;
            address.setText(entries.get(position).address);
            shown.dismiss();
        });
    }

    private void addServer(String typed, List<ServerPickerOrder.Entry> entries, Runnable refresh) {
        LinearLayout content = column();
        content.setPadding(dp(16), dp(8), dp(16), 0);
        EditText name = field("اسم الخادم", InputType.TYPE_CLASS_TEXT);
        EditText address = field("عنوان الخادم", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(typed);
        TextView problem = text("", 14, ERROR);
        content.addView(name);
        content.addView(address);
        content.addView(problem);
        // The positive button gets its listener after show(); a listener given to the builder
        // would close the dialog even when validation fails.
        AlertDialog shown = new AlertDialog.Builder(this).setTitle("إضافة خادم").setView(content)
                .setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).show();
        appearance.trackDialog(content);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // cleanName and cleanAddress return null for input they reject, and each failure keeps
            // the dialog open with its message.
            String cleanName = NamedXtreamServer.cleanName(name.getText().toString());
            String cleanAddress = NamedXtreamServer.cleanAddress(address.getText().toString());
            if (cleanName == null) {
                problem.setText("اكتب اسم للخادم، حتى 60 حرف.");
                return;
            }
            if (cleanAddress == null) {
                problem.setText("العنوان لازم يبدأ بـ http:// أو https:// وبدون ملف أو استعلام.");
                return;
            }
            // The id comes from the cleaned address; arranged with an empty order then places the
            // new entry, and the result replaces entries in place so the picker sees it.
            entries.add(new ServerPickerOrder.Entry(ServerPickerOrder.manualId(cleanAddress), cleanName,
                    cleanAddress, false));
            List<ServerPickerOrder.Entry> arranged = ServerPickerOrder.arranged(entries, Collections.emptyList());
            entries.clear();
            entries.addAll(arranged);
            saveServers(entries);
            refresh.run();
            shown.dismiss();
        });
    }

    private void signOut() {
        // closeSnapshots stops the old store, and clearing the saved login keeps the next start
        // from signing in again.
        releasePlayer();
        if (catalog != null) catalog.closeSnapshots();
        catalog = null;
        savedLogin.clear();
        showLogin();
    }

    // ---- Home.

    private void showHome() {
        releasePlayer();
        // config is re-read on every home visit, so remote changes and a reset show here without
        // restarting.
        config = RemoteConfigStore.of(this).active();
        root.setBackgroundColor(palette()[1]);
        FrameLayout frame = new FrameLayout(this);
        backdrop(frame, false);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = column();
        page.setPadding(dp(18), dp(14), dp(18), dp(18));
        LinearLayout bar = row();
        TextView title = text("Turk Live", 24, TEXT);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(icon(UiIcon.Symbol.SEARCH, "بحث", view -> openHomeSearch()));
        bar.addView(icon(UiIcon.Symbol.USER, "الحساب", view -> showAccount()));
        bar.addView(icon(UiIcon.Symbol.SLIDERS, "الإعدادات", view -> showSettings()));
        bar.addView(icon(UiIcon.Symbol.PLAY, "YouTube", view -> openYouTube()));
        bar.addView(icon(UiIcon.Symbol.EXIT, "تسجيل الخروج", view -> signOut()));
        page.addView(bar);
        String notice = config.notice(System.currentTimeMillis());
        if (!notice.isEmpty()) {
            TextView maintenance = text(notice, 15, 0xffffd27a);
            maintenance.setBackground(panel(0x66402a00, 0));
            maintenance.setPadding(dp(12), dp(8), dp(12), dp(8));
            page.addView(maintenance);
        }
        List<Shelf> shelves = new ArrayList<>();
        // Each homeOrder id must name a Shelf, or valueOf throws; favourites are appended after
        // the configured shelves.
        for (String id : config.homeOrder) shelves.add(Shelf.valueOf(id.toUpperCase(Locale.ROOT)));
        shelves.add(Shelf.FAVORITES);
        // Columns come from the TV, wide (600 dp and up) or narrow setting.
        int columns = tv ? config.homeTv : getResources().getConfiguration().screenWidthDp >= 600
                ? config.homeWide : config.homeNarrow;
        LinearLayout tiles = null;
        for (int i = 0; i < shelves.size(); i++) {
            // A new row starts every columns tiles; with 4 shelves and 3 columns the rows hold 3
            // and 1.
            if (i % columns == 0) {
                tiles = row();
                page.addView(tiles);
            }
            // Height is 110 dp scaled by cardPct; 80 gives 88 dp.
            tiles.addView(tile(shelves.get(i)), new LinearLayout.LayoutParams(0,
                    dp(110 * config.cardPct / 100f), 1));
        }
        // Pads the last row with empty weighted views so its tiles keep the same width. Example: 4
        // shelves in 3 columns start at 1 and add spacers at 1 and 2; when the count divides
        // evenly i starts at 0 and none are added.
        for (int i = shelves.size() % columns; i > 0 && i < columns; i++) {
            tiles.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        }
        for (Shelf shelf : new Shelf[]{Shelf.MOVIES, Shelf.SERIES}) {
            TextView heading = text(shelf == Shelf.MOVIES ? "أحدث الأفلام" : "أحدث المسلسلات", 18, TEXT);
            heading.setPadding(0, dp(16), 0, dp(6));
            page.addView(heading);
            LinearLayout recent = row();
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.addView(recent);
            page.addView(strip);
            recent.addView(text("عم نحمّل…", 14, MUTED));
            // Each strip fills on its own; its placeholder is replaced by cards, a nothing-new
            // line, or an error line.
            load(() -> catalog.recent(shelf), items -> {
                recent.removeAllViews();
                if (items.isEmpty()) recent.addView(text("ما في جديد.", 14, MUTED));
                for (Item item : items) {
                    Button card = button(item.title, view -> openItem(item));
                    card.setMaxWidth(dp(200));
                    recent.addView(card);
                }
            }, error -> {
                recent.removeAllViews();
                recent.addView(text("تعذّر تحميل الجديد.", 14, ERROR));
            });
        }
        scroll.addView(page);
        frame.addView(scroll);
        screen(frame, null);
    }

    private View tile(Shelf shelf) {
        LinearLayout tile = column();
        tile.setGravity(Gravity.CENTER);
        tile.setFocusable(true);
        tile.setClickable(true);
        tile.setBackground(surface());
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(0, 0, 1);
        tile.setLayoutParams(margins);
        UiIcon.Symbol symbol = shelf == Shelf.LIVE ? UiIcon.Symbol.LIVE : shelf == Shelf.MOVIES
                ? UiIcon.Symbol.FILM : shelf == Shelf.SERIES ? UiIcon.Symbol.SERIES : UiIcon.Symbol.HEART;
        // Icon size is 34 scaled by iconPct; 100 gives 34.
        UiIcon icon = new UiIcon(this, symbol, accent(), Math.round(34 * config.iconPct / 100f));
        TooltipSetter.setTooltip(icon, shelf.title);
        tile.addView(appearance.trackIcon(icon, true), new LinearLayout.LayoutParams(dp(56), dp(56)));
        tile.addView(text(shelf.title, 17 * config.textPct / 100f, TEXT));
        tile.setOnClickListener(view -> {
            // Live arms autoplay and opens the switcher without a start channel, so the first
            // usable group and channel are picked.
            if (shelf == Shelf.LIVE) {
                autoplay.arm();
                switchLiveChannel(null);
            } else if (shelf == Shelf.FAVORITES) showFavorites();
            else showShelf(shelf);
        });
        return tile;
    }

    /** Opens an item as its own shelf does: a channel plays, a movie or series shows details. */
    private void openItem(Item item) {
        // Items of any other shelf are ignored.
        if (item.shelf == Shelf.LIVE) switchLiveChannel(item);
        else if (item.shelf == Shelf.MOVIES) showMovie(item);
        else if (item.shelf == Shelf.SERIES) showSeries(item);
    }

    private void showAccount() {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), 0);
        // Screens under 360 dp wide use the catalog's shorter device line; an empty expiry is
        // shown as not set.
        boolean compact = getResources().getConfiguration().screenWidthDp < 360;
        Object[][] lines = {
                {UiIcon.Symbol.USER, catalog.accountName() + " · " + catalog.accountStatus()},
                {UiIcon.Symbol.DEVICES, "الأجهزة: " + (compact ? catalog.accountDevicesCompact() : catalog.accountDevices())},
                {UiIcon.Symbol.CALENDAR, "ينتهي: " + (catalog.accountExpiry().isEmpty() ? "غير محدد" : catalog.accountExpiry())}};
        for (Object[] line : lines) {
            LinearLayout entry = row();
            UiIcon icon = new UiIcon(this, (UiIcon.Symbol) line[0], accent(), 22);
            entry.addView(appearance.trackIcon(icon, false), new LinearLayout.LayoutParams(dp(36), dp(36)));
            entry.addView(text((String) line[1], 16, Color.WHITE));
            content.addView(entry);
        }
        dialog("الحساب", content);
    }

    private void openYouTube() {
        // Passes the home colours, accent and motion choice so the other screen matches the active
        // theme.
        startActivity(new Intent(this, YouTubePreviewActivity.class)
                .putExtra("accent", accent())
                .putExtra("home_colors", palette())
                .putExtra("home_panel", panelColor())
                .putExtra("home_motion", motion()));
    }

    // ---- Settings.

    private void showSettings() {
        boolean nativeVideo = prefs.getBoolean("native_player", false);
        // entries and actions are filled in step, so the tapped index runs the matching action; a
        // new row needs its action added beside it.
        List<String> entries = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        entries.add("حجم الخط: " + appearance.label());
        actions.add(() -> new AlertDialog.Builder(this).setTitle("حجم الخط")
                .setSingleChoiceItems(appearance.labels(), appearance.selected(), (shown, which) -> {
                    appearance.choose(which);
                    shown.dismiss();
                }).show());
        // The live format row exists only when the build flag is on.
        if (BuildConfig.LIVE_FORMAT_SELECTOR) {
            LiveStreamFormat format = liveFormat();
            entries.add("صيغة البث المباشر: " + format.label);
            String[] labels = new String[LiveStreamFormat.values().length];
            // Labels are placed by ordinal so the checked item and the stored choice line up with
            // values().
            for (LiveStreamFormat each : LiveStreamFormat.values()) labels[each.ordinal()] = each.label;
            actions.add(() -> new AlertDialog.Builder(this).setTitle("صيغة البث المباشر")
                    .setSingleChoiceItems(labels, format.ordinal(), (shown, which) -> {
                        // Stores the enum name, which liveFormat reads back through
                        // fromPreference.
                        prefs.edit().putString("live_format", LiveStreamFormat.values()[which].name()).apply();
                        shown.dismiss();
                    }).show());
        }
        String[] modes = {"ExoPlayer (موصى به)", "مشغّل النظام"};
        entries.add("طريقة التشغيل: " + modes[nativeVideo ? 1 : 0]);
        actions.add(() -> new AlertDialog.Builder(this).setTitle("طريقة التشغيل")
                .setSingleChoiceItems(modes, nativeVideo ? 1 : 0, (shown, which) -> {
                    // The player choice is read when playerFrame creates an engine, so it applies
                    // from the next playback.
                    prefs.edit().putBoolean("native_player", which == 1).apply();
                    shown.dismiss();
                }).show());
        entries.add("الإعدادات عن بُعد");
        actions.add(this::showRemoteSettings);
        entries.add("التسجيلات المحفوظة");
        actions.add(() -> SavedRecordings.show(this));
        new AlertDialog.Builder(this).setTitle("الإعدادات")
                .setItems(entries.toArray(new String[0]), (shown, which) -> actions.get(which).run())
                .setNegativeButton("إغلاق", null).show();
    }

    private void showRemoteSettings() {
        RemoteConfigStore store = RemoteConfigStore.of(this);
        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), 0);
        TextView tab = text("الإعدادات عن بُعد", 18, TEXT);
        tab.setFocusable(true);
        TextView summary = text("", 15, MUTED);
        TextView outcome = text("", 15, TEXT);
        Runnable describe = () -> {
            RemoteConfig active = store.active();
            long last = store.lastSync();
            // local() marks the built-in defaults; a lastSync of zero or less is shown as never.
            summary.setText("المظهر: " + (active.theme.isEmpty() ? "افتراضي" : active.theme)
                    + "\nترتيب الرئيسية: " + String.join("، ", active.homeOrder)
                    + "\nإخفاء الأزرار بعد: " + active.controlsMs / 1000f + " ث"
                    + "\nالنسخة: " + active.revision + (store.local() ? " (افتراضية)" : "")
                    + "\nآخر تحديث: " + (last <= 0 ? "أبداً" : DateFormat.getDateTimeInstance().format(new Date(last))));
        };
        describe.run();
        Button update = button("تحديث", view -> {
            outcome.setText("عم نحدّث…");
            // Every result updates the message, then the summary and config are re-read; the new
            // look applies to screens built afterwards.
            store.sync(true, result -> {
                switch (result) {
                    case SAVED: outcome.setText("انحفظت الإعدادات الجديدة."); break;
                    case FAILED: outcome.setText("فشل التحديث، بقيت الإعدادات كما هي."); break;
                    case BUSY: outcome.setText("في تحديث شغّال، جرّب بعد شوي."); break;
                    default: outcome.setText("انلغى التحديث."); break;
                }
                describe.run();
                config = store.active();
            });
        });
        Button reset = button("رجوع للافتراضي", view -> {
            // The summary and config are refreshed even when saving the defaults fails.
            outcome.setText(store.restoreDefaults() ? "رجعت الإعدادات الافتراضية." : "تعذّر الحفظ.");
            describe.run();
            config = store.active();
        });
        View[] targets = {tab, update, reset};
        // On TV, the arrow keys move focus among tab, update and reset by
        // RemoteSettingsFocus.target, indexed by the origin and the key's place in keys (left,
        // right, up, down); a negative target keeps focus but still consumes the key.
        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN};
        for (int origin = 0; origin < targets.length; origin++) {
            int from = origin;
            targets[origin].setOnKeyListener((view, code, event) -> {
                if (!tv || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                for (int movement = 0; movement < keys.length; movement++) {
                    if (keys[movement] != code) continue;
                    int target = RemoteSettingsFocus.target(from, movement);
                    if (target >= 0) targets[target].requestFocus();
                    return true;
                }
                return false;
            });
        }
        content.addView(tab);
        content.addView(summary);
        content.addView(update);
        content.addView(reset);
        content.addView(outcome);
        dialog("الإعدادات عن بُعد", content);
    }

    // ---- Movies and series.

    /** A shelf page in the home palette with a bar holding back to home and the title. */
    private LinearLayout shelfPage(String title) {
        // Releasing here covers leaving the player for a shelf or favourites.
        releasePlayer();
        LinearLayout page = column();
        page.setBackground(gradient());
        page.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout bar = row();
        bar.addView(icon(UiIcon.Symbol.BACK, "رجوع", view -> showHome()));
        bar.addView(text(title, 22, TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(bar);
        return page;
    }

    private void showShelf(Shelf shelf) {
        LinearLayout page = shelfPage(shelf.title);
        // Child 0 is the bar shelfPage added, which takes the layout toggle.
        LinearLayout bar = (LinearLayout) page.getChildAt(0);
        // A one-element array so the click listener can flip it; the choice is kept in preferences
        // across visits.
        boolean[] grid = {prefs.getBoolean("vod_grid", true)};
        GridView items = new GridView(this);
        // Grid mode uses 5 columns on TV or wide screens and 3 otherwise; list mode uses 1.
        int wide = tv || getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
        items.setNumColumns(grid[0] ? wide : 1);
        items.setVerticalSpacing(dp(8));
        items.setHorizontalSpacing(dp(8));
        UiIcon layout = icon(grid[0] ? UiIcon.Symbol.LIST : UiIcon.Symbol.GRID, "طريقة العرض", null);
        layout.setOnClickListener(view -> {
            grid[0] = !grid[0];
            prefs.edit().putBoolean("vod_grid", grid[0]).apply();
            items.setNumColumns(grid[0] ? wide : 1);
            layout.showSymbol(grid[0] ? UiIcon.Symbol.LIST : UiIcon.Symbol.GRID);
        });
        bar.addView(layout);
        LinearLayout groups = row();
        HorizontalScrollView groupStrip = new HorizontalScrollView(this);
        groupStrip.addView(groups);
        page.addView(groupStrip);
        TextView state = text("عم نحمّل الأقسام…", 15, MUTED);
        page.addView(state);
        List<Item> shown = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        items.setAdapter(adapter);
        items.setOnItemClickListener((parent, view, position, id) -> openItem(shown.get(position)));
        items.setOnKeyListener((view, code, event) -> {
            // Takes over D-pad moves on TV; up from the top row and right past the right edge are
            // left to the system so focus can leave the grid, and other arrows move by
            // TvVodNavigation.step, which accounts for layout direction.
            if (!tv || event.getAction() != KeyEvent.ACTION_DOWN || shown.isEmpty()) return false;
            int current = items.getSelectedItemPosition();
            int columns = items.getNumColumns();
            boolean rtl = items.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (code == KeyEvent.KEYCODE_DPAD_UP && TvVodNavigation.atTop(current, shown.size(), columns)) return false;
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && TvVodNavigation.atRightEdge(current, shown.size(), columns, rtl)) return false;
            int columnStep = code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
            int rowStep = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
            if (columnStep == 0 && rowStep == 0) return false;
            items.setSelection(TvVodNavigation.step(current, shown.size(), columns, columnStep, rowStep, rtl));
            return true;
        });
        page.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Holds the latest group tapped; a slower answer for an earlier tap is ignored, and errors
        // show only for the current choice.
        Group[] chosen = {null};
        Consumer<Group> open = group -> {
            chosen[0] = group;
            state.setText("عم نحمّل " + group.name + "…");
            state.setVisibility(View.VISIBLE);
            load(() -> catalog.items(shelf, group.id), list -> {
                if (chosen[0] != group) return; // a later choice's items win
                shown.clear();
                shown.addAll(list);
                titles.clear();
                for (Item item : list) titles.add(item.title);
                adapter.notifyDataSetChanged();
                state.setText(list.isEmpty() ? "ما في محتوى بهالقسم." : "");
                state.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }, error -> {
                if (chosen[0] == group) state.setText("تعذّر تحميل المحتوى.");
            });
        };
        // Group buttons are built when the list arrives, and the first group opens by itself.
        load(() -> catalog.groups(shelf), list -> {
            groups.removeAllViews();
            for (Group group : list) groups.addView(button(group.name, view -> open.accept(group)));
            if (list.isEmpty()) state.setText("ما في أقسام.");
            else open.accept(list.get(0));
        }, error -> state.setText("تعذّر تحميل الأقسام."));
        screen(page, this::showHome);
    }

    private void showMovie(Item movie) {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), 0);
        TextView details = text("عم نحمّل التفاصيل…", 15, TEXT);
        content.addView(details);
        LinearLayout actions = row();
        content.addView(actions);
        // The dialog is shown before loading so details replace the placeholder; play dismisses it
        // before the player screen is built.
        AlertDialog shown = dialog(movie.title, scrolled(content));
        actions.addView(heart(movie));
        actions.addView(button("تشغيل", view -> {
            shown.dismiss();
            play(movie);
        }));
        load(() -> catalog.movieInfo(movie), info -> {
            details.setText(join("\n", info.arabicTitle, info.originalTitle,
                    join(" · ", info.year, info.duration, info.genre, info.rating.isEmpty() ? "" : "★ " + info.rating),
                    info.plot, info.cast.isEmpty() ? "" : "بطولة: " + info.cast,
                    info.language.isEmpty() ? "" : "اللغة: " + info.language));
            // A trailer button is added only when the info carries a trailer id.
            if (!info.trailerId.isEmpty()) actions.addView(button("الإعلان", view -> trailer(info.trailerId)));
        }, error -> details.setText("تعذّر تحميل التفاصيل."));
    }

    private void showSeries(Item series) {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), 0);
        TextView details = text("عم نحمّل الحلقات…", 15, TEXT);
        LinearLayout actions = row();
        actions.addView(heart(series));
        LinearLayout episodes = column();
        content.addView(details);
        content.addView(actions);
        content.addView(episodes);
        AlertDialog shown = dialog(series.title, scrolled(content));
        load(() -> catalog.seriesInfo(series), info -> {
            // join drops empty parts, so missing fields leave no blank lines or stray separators.
            details.setText(join("\n", info.arabicTitle, info.originalTitle,
                    join(" · ", info.year, info.genre, info.rating.isEmpty() ? "" : "★ " + info.rating),
                    info.plot, info.cast.isEmpty() ? "" : "بطولة: " + info.cast,
                    info.language.isEmpty() ? "" : "اللغة: " + info.language));
            if (!info.trailerId.isEmpty()) actions.addView(button("الإعلان", view -> trailer(info.trailerId)));
            // A heading is added whenever an episode's season differs from the one before it, so
            // episodes need to arrive grouped by season; starting from null, the first episode
            // adds one.
            String season = null;
            for (Item episode : info.episodes) {
                if (!episode.season.equals(season)) {
                    season = episode.season;
                    episodes.addView(text("الموسم " + season, 17, accent()));
                }
                episodes.addView(button(episode.title, view -> {
                    shown.dismiss();
                    play(episode);
                }));
            }
            if (info.episodes.isEmpty()) episodes.addView(text("ما في حلقات بعد.", 15, MUTED));
            // The episode views are added after the dialog was shown, so appearance is given the
            // content again.
            appearance.trackDialog(content);
        }, error -> details.setText("تعذّر تحميل الحلقات."));
    }

    private ScrollView scrolled(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /** Joins the parts that are not empty. */
    private static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(part);
        }
        return joined.toString();
    }

    private void trailer(String id) {
        try {
            // Opens the trailer's watch page with whatever app handles the link; without one, a
            // toast says so.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id)));
        } catch (android.content.ActivityNotFoundException missing) {
            toast("ما في تطبيق يفتح الإعلان.");
        }
    }

    private UiIcon heart(Item item) {
        UiIcon heart = icon(UiIcon.Symbol.HEART, "المفضلة", null);
        // The selected state shows whether the item is a favourite, and each click sets it from
        // toggleFavorite's answer.
        heart.setSelected(isFavorite(item));
        heart.setOnClickListener(view -> heart.setSelected(toggleFavorite(catalog, item)));
        return heart;
    }

    // ---- The player.

    private final PlaybackEngine.Events events = new PlaybackEngine.Events() {
        @Override
        public void ready() {
            // For on-demand playback that has ended, the status line keeps its end message.
            if (status != null && (live || !engine.hasEnded())) status.setVisibility(View.GONE);
        }

        @Override
        public void failed() {
            playerMessage(live ? "تعذّر تشغيل القناة." : "تعذّر تشغيل هالمحتوى.");
        }

        @Override
        public void liveFailed(int errorCode) {
            // The first failure for a channel reopens it once with the format's retry choice of
            // transport; a second failure, or no channel playing, shows the error.
            if (playing == null || liveRetried) {
                failed();
                return;
            }
            liveRetried = true;
            boolean ts = liveFormat().retryWithTs();
            playerMessage("عم نعيد المحاولة…");
            engine.open(catalog.stream(playing, ts), true, ts, 0);
        }

        @Override
        public void ended() {
            // The saved position is dropped so the next play starts from the beginning.
            if (playing != null) prefs.edit().remove("position:" + playing.key()).apply();
            playerMessage("انتهى العرض.");
            showControls();
        }

        @Override
        public void changedSize() {
            // Fits the video inside root keeping its shape, counting pixel aspect. Example:
            // 1920×1080 with square pixels in a 1000×500 root gives ratio 1.78 and height 563,
            // above 500, so height becomes 500 and width 889. Zero sizes and an unmeasured root
            // are skipped.
            VideoSize size = engine.videoSize();
            View surface = root.findViewWithTag("video");
            if (surface == null || size.width <= 0 || size.height <= 0 || root.getWidth() <= 0) return;
            float ratio = size.width * size.pixelWidthHeightRatio / size.height;
            int width = root.getWidth();
            int height = Math.round(width / ratio);
            if (height > root.getHeight()) {
                height = root.getHeight();
                width = Math.round(height * ratio);
            }
            surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }

        @Override
        public void captions(CharSequence text) {
            if (captions != null) captions.setText(text);
        }
    };

    private void playerMessage(String message) {
        // Null before any player or login screen exists.
        if (status == null) return;
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    /** Builds the player frame around a new engine; the back action leaves through leave. */
    private FrameLayout playerFrame(Item item, boolean liveSource) {
        // Release comes first so the old engine is gone before this screen sets live, playing and
        // audioOnly for the new one.
        releasePlayer();
        live = liveSource;
        playing = item;
        audioOnly = false;
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        // The tag lets changedSize find the surface without a field.
        surface.setTag("video");
        frame.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        captions = text("", 18, Color.WHITE);
        captions.setGravity(Gravity.CENTER);
        captions.setShadowLayer(4, 0, 0, Color.BLACK);
        frame.addView(captions, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        status = text("عم نحمّل…", 17, TEXT);
        frame.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The engine choice is read from preferences each time a player is built.
        engine = new PlaybackEngine(this, surface, prefs.getBoolean("native_player", false), events);
        LinearLayout bar = row();
        bar.setBackgroundColor(0x99000000);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        UiIcon pause = icon(UiIcon.Symbol.PAUSE, "إيقاف مؤقت", null);
        pause.setOnClickListener(view -> {
            // When playback has ended, the button plays again instead of pausing; the icon then
            // follows wantsPlayback.
            if (engine.wantsPlayback() && !engine.hasEnded()) engine.pause();
            else engine.play();
            pause.showSymbol(engine.wantsPlayback() ? UiIcon.Symbol.PAUSE : UiIcon.Symbol.PLAY);
        });
        // back is read at click time, since screen() sets it after this frame is built.
        bar.addView(icon(UiIcon.Symbol.BACK, "رجوع", view -> back.run()));
        bar.addView(pause);
        if (!liveSource) {
            bar.addView(icon(UiIcon.Symbol.PREVIOUS, "رجوع 10 ثواني", view -> {
                // Seeking is skipped for sources the engine reports as not seekable.
                if (engine.isSeekable()) engine.seekTo(engine.position() - 10_000);
            }));
            bar.addView(icon(UiIcon.Symbol.NEXT, "تقديم 30 ثانية", view -> {
                if (engine.isSeekable()) engine.seekTo(engine.position() + 30_000);
            }));
            if (engine.supportsSpeed()) bar.addView(icon(UiIcon.Symbol.CLOCK, "السرعة", view -> chooseSpeed()));
            UiIcon repeat = icon(UiIcon.Symbol.REPEAT, "تكرار", null);
            repeat.setOnClickListener(view -> {
                repeat.setSelected(!repeat.isSelected());
                engine.setRepeat(repeat.isSelected());
            });
            bar.addView(repeat);
        }
        UiIcon sound = icon(UiIcon.Symbol.SOUND, "صوت فقط", null);
        sound.setOnClickListener(view -> {
            audioOnly = !audioOnly;
            sound.setSelected(audioOnly);
            engine.setAudioOnly(audioOnly);
        });
        bar.addView(sound);
        bar.addView(icon(UiIcon.Symbol.MIC, "الصوت", view -> chooseTrack(C.TRACK_TYPE_AUDIO, "الصوت")));
        bar.addView(icon(UiIcon.Symbol.CHAT, "الترجمة", view -> chooseTrack(C.TRACK_TYPE_TEXT, "الترجمة")));
        bar.addView(icon(UiIcon.Symbol.SLIDERS, "الجودة", view -> chooseTrack(C.TRACK_TYPE_VIDEO, "الجودة")));
        bar.addView(icon(UiIcon.Symbol.FRAME, "صورة داخل صورة", view -> PlatformCalls.enterPictureInPictureMode(this,
                PlatformCalls.pictureInPictureParamsBuilder().setAspectRatio(new Rational(16, 9)).build())));
        // The icon reflects RecordingService.active when the bar is built, and is updated by
        // toggleRecording and onActivityResult.
        recordButton = icon(RecordingService.active ? UiIcon.Symbol.RECORD_STOP : UiIcon.Symbol.RECORD, "تسجيل",
                view -> toggleRecording());
        bar.addView(recordButton);
        HorizontalScrollView holder = new HorizontalScrollView(this);
        holder.addView(bar);
        // controls is the scroll holder, so switchLiveChannel reaches the bar as its child 0 and
        // showControls hides the whole strip.
        controls = holder;
        frame.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Tapping anywhere on the video brings the controls back.
        frame.setOnClickListener(view -> showControls());
        return frame;
    }

    private void showControls() {
        if (controls == null) return;
        controls.setVisibility(View.VISIBLE);
        // Each call restarts the hide timer, so the bar disappears controlsMs after the last touch
        // or key.
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, config.controlsMs);
    }

    /** Plays a movie or an episode from the position saved when it was last left. */
    private void play(Item item) {
        FrameLayout frame = playerFrame(item, false);
        // Episodes return to the series shelf; movies return to their own shelf.
        Shelf home = item.shelf == Shelf.EPISODES ? Shelf.SERIES : item.shelf;
        // Back saves the position first, because showShelf releases the engine.
        screen(frame, () -> {
            savePosition();
            showShelf(home);
        });
        // Starts at the position saved under the item's key, or 0 when none was saved.
        engine.open(catalog.stream(item, false), false, false, prefs.getLong("position:" + item.key(), 0));
        showControls();
    }

    private void savePosition() {
        // Live channels, ended playback and a zero position are not stored.
        if (engine == null || live || playing == null || engine.hasEnded()) return;
        long position = engine.position();
        if (position > 0) prefs.edit().putLong("position:" + playing.key(), position).apply();
    }

    private void releasePlayer() {
        ui.removeCallbacks(hideControls);
        // Cancelling the remote drops pending switcher answers; closeLiveStream runs before
        // release, and every reference to the old player is cleared.
        if (remote != null) remote.cancel();
        remote = null;
        if (engine != null) {
            engine.closeLiveStream();
            engine.release();
        }
        engine = null;
        playing = null;
        controls = null;
        captions = null;
        recordButton = null;
    }

    private void chooseSpeed() {
        float[] speeds = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        String[] labels = new String[speeds.length];
        // Falls back to 1× when the engine's speed matches no listed value.
        int selected = 2;
        for (int i = 0; i < speeds.length; i++) {
            labels[i] = speeds[i] + "×";
            if (speeds[i] == engine.speed()) selected = i;
        }
        new AlertDialog.Builder(this).setTitle("السرعة").setSingleChoiceItems(labels, selected, (shown, which) -> {
            engine.setSpeed(speeds[which]);
            shown.dismiss();
        }).show();
    }

    private void chooseTrack(int type, String title) {
        List<PlaybackEngine.Option> options = engine.trackOptions(type);
        if (options.isEmpty()) {
            toast("ما في خيارات " + title + " لهالمحتوى.");
            return;
        }
        String[] labels = new String[options.size()];
        // -1 leaves no option checked when none reports itself selected.
        int selected = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).title;
            if (options.get(i).selected) selected = i;
        }
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(labels, selected, (shown, which) -> {
            options.get(which).select.run();
            shown.dismiss();
        }).show();
    }

    private void toggleRecording() {
        // A running recording is stopped; otherwise the audio permission is asked first when
        // missing, and only a granted permission goes on to the capture prompt.
        if (RecordingService.active) {
            startService(new Intent(this, RecordingService.class).setAction(RecordingService.STOP));
            recordButton.showSymbol(UiIcon.Symbol.RECORD);
        } else if (PlatformCalls.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            PlatformCalls.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        } else askCapture();
    }

    private void askCapture() {
        MediaProjectionManager projections = getSystemService(MediaProjectionManager.class);
        // The answer comes back in onActivityResult under REQUEST_CAPTURE.
        startActivityForResult(projections.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    // ---- Live TV with the channel switcher.

    private LiveStreamFormat liveFormat() {
        // fromPreference is given null when no format was ever chosen.
        return LiveStreamFormat.fromPreference(prefs.getString("live_format", null));
    }

    private String channelLabel(Item channel, boolean favorite) {
        return (favorite ? "♥ " : "") + channel.title;
    }

    void switchLiveChannel(Item start) {
        // Builds the live player: a top overlay with the channel name and now/next line, a side
        // switcher with group and channel lists, and the shared controls moved to the bottom end.
        // One-element arrays carry state the callbacks and helper classes change: shown is the
        // group listed, wanted the group last asked for, current the channel on screen and
        // selection its row or -1.
        FrameLayout frame = playerFrame(start, true);
        LinearLayout overlay = column();
        overlay.setBackgroundColor(0x99000000);
        overlay.setPadding(dp(14), dp(8), dp(14), dp(8));
        TextView channelTitle = text("", 20, TEXT);
        TextView guideLine = text("", 15, MUTED);
        LinearLayout overlayRow = row();
        overlayRow.addView(channelTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        UiIcon guide = icon(UiIcon.Symbol.CALENDAR, "دليل البرامج", view -> {
            if (playing != null) showGuide(playing);
        });
        overlayRow.addView(guide);
        overlay.addView(overlayRow);
        overlay.addView(guideLine);
        frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Posted after liveMs each time the overlay is shown; refreshOverlay removes the earlier
        // post first.
        Runnable hideOverlay = () -> overlay.setVisibility(View.GONE);

        LinearLayout switcher = row();
        switcher.setBackgroundColor(0xcc07101c);
        ListView groupList = new ListView(this);
        ListView channelList = new ListView(this);
        groupList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        channelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        switcher.addView(groupList, new LinearLayout.LayoutParams(dp(170), ViewGroup.LayoutParams.MATCH_PARENT));
        switcher.addView(channelList, new LinearLayout.LayoutParams(dp(230), ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(switcher, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        ((ViewGroup) controls.getParent()).removeView(controls);
        frame.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        LinearLayout bar = (LinearLayout) ((ViewGroup) controls).getChildAt(0);
        // The channel-list toggle goes in at index 1, right after the back icon.
        bar.addView(icon(UiIcon.Symbol.LIST, "القنوات", view -> switcher.setVisibility(
                switcher.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)), 1);

        List<Object> groupRows = new ArrayList<>();
        List<Item> channels = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The group adapter holds Group objects, so getView writes each group's name rather than
        // its toString.
        ArrayAdapter<Object> groupAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_activated_1, groupRows) {
            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reuse, parent);
                view.setText(((Group) getItem(position)).name);
                return view;
            }
        };
        ArrayAdapter<String> channelAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_activated_1, labels);
        groupList.setAdapter(groupAdapter);
        channelList.setAdapter(channelAdapter);
        Group[] shown = new Group[1];
        Group[] wanted = new Group[1];
        Item[] current = {start};
        int[] selection = {-1};
        // Stored in remote so releasePlayer cancels it and the group-list callback can tell
        // whether this switcher is still current.
        LiveCategoryRemote channelsRemote = new LiveCategoryRemote(catalog);
        remote = channelsRemote;

        Runnable refreshOverlay = () -> {
            Item channel = current[0];
            if (channel == null) return;
            channelTitle.setText(channelLabel(channel, isFavorite(channel)));
            overlay.setVisibility(View.VISIBLE);
            ui.removeCallbacks(hideOverlay);
            ui.postDelayed(hideOverlay, config.liveMs);
        };
        BrowserRowFocus markRow = (item, position) -> {
            selection[0] = position;
            channelList.setItemChecked(position, true);
        };
        // Plays the channel, records it as current and shows the overlay; a row is marked only for
        // positions from the list.
        BrowserRowFocus playRow = (item, position) -> {
            if (position >= 0) markRow.accept(item, position);
            current[0] = (Item) item;
            playLive((Item) item, guideLine);
            refreshOverlay.run();
        };
        BrowserRowConsumer chooseRow = new BrowserRowConsumer(this, tv, shown, switcher, channels,
                playRow, groupList, channelList);
        // After a group's channels are listed: on autoplay, the first channel autoplay accepts
        // plays; otherwise the playing channel's row, when found, is checked again.
        Runnable filled = () -> {
            int first = autoplay.firstChannel(channels.size(), index -> channels.get(index) != null);
            if (first >= 0) chooseRow.accept(channels.get(first), first);
            else if (selection[0] >= 0) channelList.setItemChecked(selection[0], true);
        };
        Runnable empty = () -> {
            autoplay.cancel();
            toast("ما في قنوات بهالقسم.");
        };
        // The group row is checked at once, wanted records the request, and the channel list's
        // anchor is taken before reloading so restore can keep the checked row where it was on
        // screen.
        BrowserGroupSelection selectGroup = group -> {
            int index = groupRows.indexOf(group);
            if (index >= 0) groupList.setItemChecked(index, true);
            wanted[0] = group;
            TvRowVisibility.Anchor anchor = TvRowVisibility.capture(channelList, channelList.getCheckedItemPosition());
            channelsRemote.load(group, new LiveCategoryRemote.Reply() {
                @Override
                public void loaded(List<Item> items) {
                    // Fills the list only when this group is still wanted and latest, through
                    // favoriteChannelIndexes.
                    new ChannelSwitchTask(MainActivity.this, filled, items, group, labels, shown, wanted,
                            selection, channels, channelsRemote, empty, channelAdapter).run();
                    if (selection[0] >= 0) TvRowVisibility.restore(channelList, selection[0], anchor);
                }

                @Override
                public void failed(Exception error) {
                    autoplay.cancel();
                    toast("تعذّر تحميل القنوات.");
                }
            });
        };
        groupList.setOnItemClickListener((parent, view, position, id) -> selectGroup.select((Group) groupRows.get(position)));
        channelList.setOnItemClickListener((parent, view, position, id) -> chooseRow.accept(channels.get(position), position));
        channelList.setOnItemLongClickListener(new BrowserItemLongClickListener(this, channels, shown, tv, current,
                refreshOverlay, selectGroup, switcher, catalog, channelsRemote, channelAdapter,
                () -> toast("انحفظت المفضلة."), markRow, this::showControls));
        // On TV, moving the selection with the D-pad keeps the selected row visible in either
        // list.
        AdapterView.OnItemSelectedListener follow = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (tv) TvRowVisibility.select((AbsListView) parent, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        groupList.setOnItemSelectedListener(follow);
        channelList.setOnItemSelectedListener(follow);
        // Back cancels autoplay so a later group load does not start a channel.
        screen(frame, () -> {
            autoplay.cancel();
            showHome();
        });
        // A channel opened from elsewhere plays before any groups load.
        if (start != null) playRow.accept(start, -1);
        load(() -> catalog.groups(Shelf.LIVE), groups -> {
            // Drops the group list when this switcher was replaced or released in the meantime.
            if (remote != channelsRemote) return;
            groupRows.clear();
            groupRows.addAll(groups);
            groupAdapter.notifyDataSetChanged();
            if (groups.isEmpty()) {
                autoplay.cancel();
                playerMessage("ما في أقسام قنوات.");
            }
            // Selection is posted to the list so it runs after the new rows are laid out.
            groupList.post(new GroupSelectionTask(this, switcher, groupRows, selectGroup, groupList));
        }, error -> {
            autoplay.cancel();
            playerMessage("تعذّر تحميل أقسام القنوات.");
        });
    }

    private void playLive(Item channel, TextView guideLine) {
        // playing is set before opening so the guide answer below and the channel list's marks
        // refer to this channel.
        playing = channel;
        liveRetried = false;
        boolean ts = liveFormat().startsWithTs();
        playerMessage("عم نفتح " + channel.title + "…");
        engine.open(catalog.stream(channel, ts), true, ts, 0);
        guideLine.setText("");
        // The now/next line is written only if the same channel is still playing when it arrives;
        // errors leave the line empty.
        load(() -> catalog.nowAndNext(channel), line -> {
            if (playing == channel) guideLine.setText(line);
        }, error -> {
        });
    }

    private void showGuide(Item channel) {
        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), 0);
        LinearLayout heading = row();
        heading.addView(appearance.trackIcon(new UiIcon(this, UiIcon.Symbol.CALENDAR, accent(), 22), false),
                new LinearLayout.LayoutParams(dp(36), dp(36)));
        heading.addView(text(channel.title, 17, TEXT));
        content.addView(heading);
        TextView listing = text("عم نحمّل الدليل…", 15, TEXT);
        content.addView(listing);
        dialog("دليل البرامج", scrolled(content));
        // Times are printed with Arabic day names; program start is in seconds, multiplied by 1000
        // for Date.
        SimpleDateFormat clock = new SimpleDateFormat("EEE HH:mm", new Locale("ar"));
        load(() -> catalog.channelGuide(channel), programs -> {
            StringBuilder lines = new StringBuilder();
            for (ProviderCatalog.GuideProgram program : programs) {
                lines.append(clock.format(new Date(program.start * 1000))).append("  ").append(program.title).append('\n');
            }
            listing.setText(programs.isEmpty() ? "ما في دليل لهالقناة." : lines.toString().trim());
        }, error -> listing.setText("تعذّر تحميل الدليل."));
    }

    /** Selects the current group, or on autoplay from home the first selectable one, after the list fills. */
    void selectLiveGroup(LinearLayout layout, List rows, BrowserGroupSelection selection, ListView listView) {
        // Does nothing when the switcher's frame is no longer on the root, as when the user left
        // before the post ran.
        if (layout.getParent() == null || root.indexOfChild((View) layout.getParent()) < 0) return;
        // On autoplay the next selectable group is taken; otherwise the playing channel's
        // category, and failing that the first row.
        int index = autoplay.nextGroup(rows.size(), at -> rows.get(at) instanceof Group);
        if (index < 0 && playing != null) {
            for (int i = 0; i < rows.size() && index < 0; i++) {
                if (((Group) rows.get(i)).id.equals(playing.categoryId)) index = i;
            }
        }
        if (index < 0 && !rows.isEmpty()) index = 0;
        if (index < 0) return;
        listView.setItemChecked(index, true);
        TvRowVisibility.select(listView, index);
        selection.select((Group) rows.get(index));
    }

    /** Plays a chosen channel row and keeps both lists' selection on it. */
    void chooseLiveChannel(boolean tv, Group[] groups, LinearLayout layout, List entries,
            BrowserRowFocus rowFocus, ListView groupList, ListView channelList, Item item, int position) {
        // Ignores rows outside the list, which can happen after the list was refilled.
        if (item == null || position < 0 || position >= entries.size()) return;
        // The group list's check follows the group whose channels are shown.
        for (int i = 0; i < groupList.getCount(); i++) {
            if (groupList.getItemAtPosition(i) == groups[0]) groupList.setItemChecked(i, true);
        }
        channelList.setItemChecked(position, true);
        rowFocus.accept(item, position);
        // On phones the switcher closes after a pick; on TV it stays open with the row kept
        // visible.
        if (tv) TvRowVisibility.select(channelList, position);
        else layout.setVisibility(View.GONE);
    }

    /**
     * Fills the channel list with a group's loaded channels, marking favourites, when the group is
     * still the one asked for; returns the favourites' positions.
     */
    int[] favoriteChannelIndexes(Runnable filled, List loaded, Group group, List labels, Group[] shown,
            Group[] wanted, int[] selection, List channels, LiveCategoryRemote remote, Runnable empty,
            ArrayAdapter adapter) {
        // Both wanted and the remote's latest request must still name this group; otherwise
        // nothing changes and an empty array is returned.
        if (wanted[0] != group || !remote.latest(group)) return new int[0];
        Set<String> favorites = favoriteKeys();
        List<Integer> marked = new ArrayList<>();
        channels.clear();
        labels.clear();
        selection[0] = -1;
        for (int i = 0; i < loaded.size(); i++) {
            Item channel = (Item) loaded.get(i);
            boolean favorite = favorites.contains(channel.key());
            if (favorite) marked.add(i);
            // The playing channel's row becomes the selection, or -1 when it is not in this group.
            if (playing != null && playing.key().equals(channel.key())) selection[0] = i;
            channels.add(channel);
            labels.add(channelLabel(channel, favorite));
        }
        shown[0] = group;
        adapter.notifyDataSetChanged();
        (channels.isEmpty() ? empty : filled).run();
        int[] indexes = new int[marked.size()];
        for (int i = 0; i < indexes.length; i++) indexes[i] = marked.get(i);
        return indexes;
    }

    /** A long press adds the channel to the favourites or removes it, then refreshes the marks. */
    boolean toggleFavoriteChannel(List entries, Group[] groups, boolean tv, Item[] itemHolder,
            Runnable refreshOverlay, BrowserGroupSelection groupSelection, LinearLayout layout,
            ProviderCatalog catalog, LiveCategoryRemote remote, ArrayAdapter adapter, Runnable announceSaved,
            BrowserRowFocus markRow, Runnable showControls, AdapterView parent, View view, int position, long id) {
        // Only acts while the switcher is open, on a row that exists in both the list and the
        // adapter, and when the shown group is still the remote's latest request.
        if (layout.getVisibility() != View.VISIBLE || position < 0 || position >= entries.size()
                || position >= adapter.getCount() || !remote.latest(groups[0])) return false;
        Item channel = (Item) entries.get(position);
        toggleFavorite(catalog, channel);
        markRow.accept(channel, position);
        // Reloading the shown group redraws the heart marks; the overlay changes only when the
        // toggled channel is on screen.
        groupSelection.select(groups[0]);
        if (itemHolder[0] != null && itemHolder[0].key().equals(channel.key())) refreshOverlay.run();
        announceSaved.run();
        showControls.run();
        if (tv) TvRowVisibility.select((AbsListView) parent, position);
        return true;
    }

    // ---- Favourites, kept per account in the user's order.

    private String favoritesKey(ProviderCatalog account) {
        // Favourites are kept per account name in one preferences string.
        return "favorites:" + account.accountName();
    }

    private List<Item> favorites() {
        // A malformed list, or an item fromJson rejects, yields an empty list.
        List<Item> items = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(prefs.getString(favoritesKey(catalog), "[]"));
            for (int i = 0; i < saved.length(); i++) items.add(Item.fromJson(saved.getJSONObject(i)));
        } catch (JSONException | IllegalArgumentException broken) {
            items.clear();
        }
        return items;
    }

    private void saveFavorites(ProviderCatalog account, List<Item> items) {
        JSONArray saved = new JSONArray();
        try {
            for (Item item : items) saved.put(item.toJson());
        } catch (JSONException impossible) {
            return;
        }
        prefs.edit().putString(favoritesKey(account), saved.toString()).apply();
    }

    /**
     * Items are matched by key, not by object, across shelves.
     */
    private Set<String> favoriteKeys() {
        Set<String> keys = new HashSet<>();
        for (Item item : favorites()) keys.add(item.key());
        return keys;
    }

    private boolean isFavorite(Item item) {
        // Reads and parses the stored list on each call.
        return favoriteKeys().contains(item.key());
    }

    /** Returns true when the item is a favourite afterwards. */
    private boolean toggleFavorite(ProviderCatalog account, Item item) {
        // Removes by key when present, keeping the others' order; otherwise the item is appended
        // last.
        List<Item> items = favorites();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key().equals(item.key())) {
                items.remove(i);
                saveFavorites(account, items);
                return false;
            }
        }
        items.add(item);
        saveFavorites(account, items);
        return true;
    }

    private void showFavorites() {
        LinearLayout page = shelfPage(Shelf.FAVORITES.title);
        ((LinearLayout) page.getChildAt(0)).addView(icon(UiIcon.Symbol.SLIDERS, "الترتيب", view -> showFavoriteOrder()));
        // Labels carry the shelf title so a channel, movie and series with the same name can be
        // told apart.
        List<Item> items = favorites();
        List<String> labels = new ArrayList<>();
        for (Item item : items) labels.add(item.shelf.title + " · " + item.title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> openItem(items.get(position)));
        if (items.isEmpty()) page.addView(text("قائمتك فاضية. اضغط على القلب لتضيف.", 15, MUTED));
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        screen(page, this::showHome);
    }

    private void showFavoriteOrder() {
        List<Item> items = favorites();
        List<String> labels = new ArrayList<>();
        for (Item item : items) labels.add(item.title);
        ListView list = new ListView(this);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels);
        list.setAdapter(adapter);
        int[] position = {-1};
        Button up = button("لفوق", null);
        Button down = button("لتحت", null);
        Button remove = button("حذف", null);
        // The check reads the checked row into position[0] and enables up, down and remove only
        // where they can act.
        Runnable check = new FavoriteOrderTask(list, position, up, down, remove, items);
        // Rebuilds labels from items, moves the check to target or clears it for -1, saves, and
        // updates the buttons.
        Consumer<Integer> moveTo = target -> {
            labels.clear();
            for (Item item : items) labels.add(item.title);
            adapter.notifyDataSetChanged();
            if (target >= 0) list.setItemChecked(target, true);
            else list.clearChoices();
            saveFavorites(catalog, items);
            check.run();
        };
        up.setOnClickListener(view -> {
            Collections.swap(items, position[0], position[0] - 1);
            moveTo.accept(position[0] - 1);
        });
        down.setOnClickListener(view -> {
            Collections.swap(items, position[0], position[0] + 1);
            moveTo.accept(position[0] + 1);
        });
        remove.setOnClickListener(view -> {
            items.remove(position[0]);
            moveTo.accept(-1);
        });
        list.setOnItemClickListener((parent, view, at, id) -> check.run());
        LinearLayout actions = row();
        actions.addView(up);
        actions.addView(down);
        actions.addView(remove);
        LinearLayout content = column();
        content.addView(actions);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        check.run();
        // Closing the dialog rebuilds the favourites page so it shows the new order.
        dialog("ترتيب المفضلة", content).setOnDismissListener(shown -> showFavorites());
    }

    /** Keeps the checked row in position[0] and enables each button only where it can act. */
    static void updateFavoriteOrderButtons(ListView listView, int[] position, Button up, Button down, Button remove,
            List favorites) {
        // Example: with 3 favourites and row 2 checked, up is enabled, down is disabled and remove
        // is enabled.
        int checked = listView.getCheckedItemPosition();
        position[0] = checked >= 0 && checked < favorites.size() ? checked : -1;
        up.setEnabled(position[0] > 0);
        down.setEnabled(position[0] >= 0 && position[0] < favorites.size() - 1);
        remove.setEnabled(position[0] >= 0);
    }

    // ---- Search across the shelves.

    private void openHomeSearch() {
        // Search covers live, movies and series; each shelf's full list is loaded once per dialog
        // and kept in loaded.
        Shelf[] shelves = {Shelf.LIVE, Shelf.MOVIES, Shelf.SERIES};
        LinearLayout content = column();
        content.setPadding(dp(16), dp(8), dp(16), 0);
        EditText field = field("اكتب اسم قناة أو فيلم أو مسلسل", InputType.TYPE_CLASS_TEXT);
        ListView list = new ListView(this);
        List<Item> results = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        content.addView(field);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)));
        AlertDialog shown = dialog("بحث", content);
        boolean[] requested = new boolean[shelves.length];
        int[] failedShelves = {0};
        int[] loadedShelves = {0};
        Map<Shelf, List<Item>> loaded = new HashMap<>();
        // Maps each matching item to its score; results sort by lower score first, then by title.
        Map<Item, Integer> ranked = new HashMap<>();
        Runnable refresh = () -> {
            results.clear();
            results.addAll(ranked.keySet());
            Collections.sort(results, (first, second) -> {
                int order = Integer.compare(ranked.get(first), ranked.get(second));
                return order != 0 ? order : first.title.compareTo(second.title);
            });
            labels.clear();
            for (Item item : results) labels.add(item.shelf.title + " · " + item.title);
            adapter.notifyDataSetChanged();
        };
        Runnable[] pending = new Runnable[1];
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                // Each change cancels the pending search and schedules a new one 250 ms later, so
                // fast typing runs one search.
                ui.removeCallbacks(pending[0]);
                pending[0] = new HomeSearchTask(MainActivity.this, shown, catalog, requested, field, failedShelves,
                        shelves, loadedShelves, loaded, ranked, refresh);
                ui.postDelayed(pending[0], 250);
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            shown.dismiss();
            openItem(results.get(position));
        });
    }

    /**
     * Ranks every loaded shelf's titles against the typed query, best first, and loads each shelf
     * the first time a query needs it; a shelf that lands runs the search again. failedShelves[0]
     * counts the shelves that could not be loaded (tried again on the next search) and
     * loadedShelves[0] those loaded.
     */
    void searchShelves(AlertDialog dialog, ProviderCatalog catalog, boolean[] requested, EditText searchField,
            int[] failedShelves, Shelf[] shelves, int[] loadedShelves, Map loaded, Map ranked, Runnable refresh) {
        // Stops once the dialog is closed, including re-runs started by a shelf that finished
        // loading.
        if (!dialog.isShowing()) return;
        String query = SearchRank.normalize(searchField.getText().toString());
        // Scores are recomputed from scratch, so an empty query clears the results.
        ranked.clear();
        if (query.isEmpty()) {
            refresh.run();
            return;
        }
        for (int i = 0; i < shelves.length; i++) {
            Shelf shelf = shelves[i];
            int index = i;
            // No entry means the shelf has not loaded; it is skipped now and ranked when it
            // arrives.
            List<Item> items = (List<Item>) loaded.get(shelf);
            if (items == null) {
                if (!requested[i]) {
                    requested[i] = true;
                    // A null group asks for the whole shelf; on arrival the search runs again with
                    // the text in the field then.
                    load(() -> catalog.items(shelf, null), list -> {
                        loaded.put(shelf, list);
                        loadedShelves[0]++;
                        searchShelves(dialog, catalog, requested, searchField, failedShelves, shelves,
                                loadedShelves, loaded, ranked, refresh);
                    }, error -> {
                        // A failed shelf can be requested again by the next search, and the title
                        // counts the failures so far.
                        requested[index] = false;
                        failedShelves[0]++;
                        dialog.setTitle("بحث (" + failedShelves[0] + " أقسام غير متاحة)");
                    });
                }
                continue;
            }
            for (Item item : items) {
                int score = SearchRank.score(query, SearchRank.normalize(item.title));
                if (score >= 0) ranked.put(item, score);
            }
        }
        // The title loses its failure count once every shelf has loaded.
        if (loadedShelves[0] == shelves.length) dialog.setTitle("بحث");
        refresh.run();
    }
}
