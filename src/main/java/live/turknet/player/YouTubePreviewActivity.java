/*
 * Hosts a standalone YouTube section: once a per-mode consent is stored, it builds a catalog
 * screen whose search box and language and topic filters send JSON requests to a catalog proxy on
 * one background thread. The returned items become focusable video cards, laid out as a list or a
 * grid. Thumbnails for visible cards are downloaded on a small bounded pool into a memory cache.
 * Opening a card plays the video in a WebView that holds only an iframe of the youtube-nocookie
 * embed page, and links leaving the player are handed to external apps. A volatile generation
 * counter ties the asynchronous work together: every reset increments it, and background results
 * are applied only while it still equals the value captured when the work was queued.
 */
package live.turknet.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * قسم YouTube مستقل: بحث عبر خادم وسيط وتشغيل بالمشغّل المدمج الرسمي.
 */
public final class YouTubePreviewActivity extends Activity {
    // أمثلة ثابتة بلا شبكة بدل خادم البحث.
    private static final boolean LOCAL_FIXTURES = false;
    /**
     * Pairs of video id and title used by fixture() when LOCAL_FIXTURES is set; each title is
     * matched case-insensitively against the query.
     */
    private static final String[][] FIXTURES = {
            {"M7lc1UVf-VE", "فيديو اختباري للمشغّل الرسمي · Embed test"},
            {"7lCDEYXw3mM", "فيديو اختباري ثانٍ · YouTube API sample"},
    };

    private static final String YOUTUBE = "https://www.youtube.com";
    private static final String TERMS = YOUTUBE + "/t/terms";
    private static final String PRIVACY = "https://policies.google.com/privacy";
    private static final String SAMPLE = "M7lc1UVf-VE";
    /**
     * Text colours are full ARGB values, so the top byte 0xff makes them opaque.
     */
    private static final int TEXT = 0xfffbf6ff;
    private static final int MUTED = 0xffc3bfd3;
    private static final String GRID_PREF = "catalog_grid";
    /**
     * LANG_CODES and LANG_NAMES are parallel arrays indexed by the saved language choice; index 3
     * is the automatic choice, which effectiveQuery treats specially.
     */
    private static final String[] LANG_CODES = {"ar", "tr", "en", "auto"};
    private static final String[] LANG_NAMES = {"العربية", "التركية", "الإنجليزية", "تلقائي"};
    /**
     * TOPICS and TOPIC_NAMES are parallel to each other and to the columns of SEEDS; index 0 is
     * "all" and index 1 is "trending", and both get special handling in effectiveQuery.
     */
    private static final String[] TOPICS = {"all", "trending", "sports", "news", "entertainment", "education", "animation"};
    private static final String[] TOPIC_NAMES = {"الكل", "الرائج", "الرياضة", "الأخبار", "الترفيه", "التعليم", "الكرتون"};
    /**
     * Default query words indexed as SEEDS[language][topic]; one row per LANG_CODES entry and one
     * column per TOPICS entry, so adding a language or topic means extending every row.
     */
    private static final String[][] SEEDS = {
            {"محتوى عربي", "الرائج بالعربي", "رياضة", "أخبار", "ترفيه", "تعليم", "أفلام كرتون"},
            {"Türkçe videolar", "Türkiye trend videolar", "spor", "haberler", "eğlence", "eğitim", "çizgi film"},
            {"English videos", "trending videos", "sports", "news", "entertainment", "education", "cartoons"},
            {"videos", "trending videos", "sports", "news", "entertainment", "education", "cartoons"}
    };

    /**
     * Bumped on every catalog reset, new search, wipe, consent screen and destroy; background
     * tasks capture it and drop their results when it has moved on. It is volatile because the
     * worker threads read it.
     */
    private volatile int generation;
    private SharedPreferences preferences;
    private RemoteConfig remoteConfig;
    private RemoteConfigStore remoteStore;
    /**
     * A single thread runs catalog requests in submission order, so at most one page request is in
     * flight at a time.
     */
    private final ExecutorService data = Executors.newSingleThreadExecutor();
    /**
     * Exactly two thumbnail threads with a queue of 12, so at most 14 downloads can be pending; a
     * further execute throws RejectedExecutionException, which loadVisibleImages handles by
     * stopping that scan.
     */
    private final ThreadPoolExecutor images = new ThreadPoolExecutor(2, 2,
            0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    /**
     * Bitmap cache keyed by thumbnail URL and capped at 4 MiB, where sizeOf counts each entry by
     * its byte count instead of one unit per entry.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private ScrollView catalogView;
    private ViewTreeObserver.OnScrollChangedListener catalogScrollListener;
    /**
     * One shared Runnable instance, so removeCallbacks and postDelayed always refer to the same
     * pending scan.
     */
    private final Runnable imageScan = this::loadVisibleImages;
    /**
     * Set while a scan is posted, so repeated scroll and layout events coalesce into one delayed
     * scan.
     */
    private boolean imageScanPending;

    /**
     * Video ids already shown for the current query; it drops duplicates across pages and its size
     * drives the 120-result cap.
     */
    private final HashSet<String> seen = new HashSet<>();
    /**
     * Cards in display order; layoutCards regroups them into rows, and loadVisibleImages walks
     * them to bind or release thumbnails.
     */
    private final ArrayList<VideoCard> cards = new ArrayList<>();
    /**
     * Indexed like TOPICS; an entry stays null when the remote config does not list that topic.
     */
    private final Button[] topicButtons = new Button[TOPICS.length];
    private LinearLayout results;
    private LinearLayout cardRows;
    private TextView status;
    private EditText search;
    private Button more;
    private Button languageButton;
    private HorizontalScrollView topicScroll;
    /**
     * Query and continuation cursor of the current result list; an empty nextToken means there is
     * no further page.
     */
    private String currentQuery = "", nextToken = "";
    private int language, topic;
    private boolean advancedCatalog;
    private boolean grid;
    private TextView layoutIcon;
    private FrameLayout frame;
    private LinearLayout root;
    private LinearLayout playerPane;
    private WebView player;
    /**
     * Fullscreen view supplied by the WebView's chrome client; while it is non-null the window
     * insets listener removes all padding.
     */
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * System UI flags captured before going fullscreen, restored by hideFullScreen.
     */
    private int insetsFlags;
    /**
     * Card focused and catalog scroll offset when playback started, used by closePlayer to bring
     * the user back to the same spot.
     */
    private View previousCard;
    private int savedScroll;
    private int accent, homePanel;
    private int[] homeColors;
    private boolean motion;
    private AmbientArtwork catalogArtwork;
    /**
     * True between onResume and onPause; play and the fullscreen handler refuse to act while it is
     * false.
     */
    private boolean active;
    /**
     * True while a page request is outstanding; it blocks continuation fetches and auto-paging.
     */
    private boolean loading;
    /**
     * Set after a failed request so auto-paging does not keep retrying on scroll; a manual retry
     * through the more button clears it in fetch.
     */
    private boolean pageFailed;
    /**
     * Whether the more button held focus when a continuation started, so render can move focus
     * onto the first new card.
     */
    private boolean pageHadFocus;

    /**
     * Reads the accent, home colours, panel colour and motion flag from the launching intent,
     * falling back to defaults when the colour array is missing or has fewer than two entries. It
     * then builds the root FrameLayout and shows either the catalog or the consent screen,
     * depending on the stored consent for the current mode.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        remoteConfig = (remoteStore = RemoteConfigStore.of(this)).active();
        accent = getIntent().getIntExtra("accent", 0xff71ded9);
        preferences = getSharedPreferences("youtube_preview_only", MODE_PRIVATE);
        // Clamps the stored language into 0..3 so a stale or corrupt preference cannot index past
        // LANG_CODES.
        language = Math.max(0, Math.min(LANG_CODES.length - 1,
                preferences.getInt("catalog_language", 0)));
        homeColors = getIntent().getIntArrayExtra("home_colors");
        if (homeColors == null || homeColors.length < 2) {
            homeColors = new int[] {0xff142539, 0xff091523, 0xff0b2430};
        }
        homePanel = getIntent().getIntExtra("home_panel", 0xff12283e);
        motion = getIntent().getBooleanExtra("home_motion", false);
        // homeColors[1] is safe here because the check above guarantees at least two entries.
        getWindow().setStatusBarColor(homeColors[1]);
        getWindow().setNavigationBarColor(homeColors[1]);

        frame = new FrameLayout(this);
        frame.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        frame.setBackgroundColor(0xff101421);
        setContentView(frame);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(true);
        }
        // Pads the frame by the system bar insets in normal mode but uses zero padding while a
        // fullscreen video is shown, so the video covers the whole window.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            if (fullScreen != null) {
                view.setPadding(0, 0, 0, 0);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets.consumeSystemWindowInsets();
        });

        if (preferences.getBoolean(consentKey(), false)) {
            buildCatalog();
        } else {
            showConsent();
        }
    }

    /** مفتاح موافقة مستقل لكل وضع، فلا تنتقل موافقة وضعٍ إلى آخر. */
    private String consentKey() {
        return LOCAL_FIXTURES ? "consent_fixture_v1" : "consent_proxy_v1";
    }

    /**
     * Converts dp to pixels with rounding, for example 14 dp at density 2.0 gives 28 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle with a 14 dp radius; width is in dp and is converted for the stroke.
     */
    private GradientDrawable panel(int fill, int stroke, int width) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill);
        box.setCornerRadius(dp(14));
        box.setStroke(dp(width), stroke);
        return box;
    }

    /**
     * Background for buttons and icons, with pressed, focused, selected and default states;
     * selected is used by topic chips through setSelected in updateChips. The default fill keeps
     * homePanel's RGB and forces alpha 0x95, so 0xff12283e becomes 0x9512283e.
     */
    private StateListDrawable surface() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, panel(0xf02d5660, 0xff7ce9ed, 2));
        states.addState(new int[]{android.R.attr.state_focused}, panel(0xde23424c, 0xff72e2e7, 2));
        states.addState(new int[]{android.R.attr.state_selected}, panel(0xc0294650, 0xaa75dbde, 1));
        states.addState(new int[]{}, panel(0x95000000 | (homePanel & 0x00ffffff), 0x5976b5bc, 1));
        return states;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Text size is in sp, because setTextSize with one argument uses scaled pixels.
     */
    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The action runs on click; text case is kept because all-caps is turned off.
     */
    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(TEXT);
        button.setTextSize(14);
        button.setMinHeight(dp(44));
        button.setPadding(dp(10), dp(3), dp(10), dp(3));
        button.setBackground(surface());
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds a child at match_parent width and wrap_content height, with the top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Gives every button in the row weight 1 and zero width, so they share the row equally, and
     * only later buttons get a 6 dp start gap.
     */
    private void rowButton(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) {
            params.setMarginStart(dp(6));
        }
        row.addView(button, params);
    }

    /**
     * Cancels any pending thumbnail scan and unregisters the scroll listener from the old catalog
     * view. The observer may already be dead once the view is detached, and calling remove on a
     * dead observer throws, hence the isAlive check.
     */
    private void detachCatalogListener() {
        if (catalogView != null) {
            catalogView.removeCallbacks(imageScan);
        }
        imageScanPending = false;
        if (catalogView == null || catalogScrollListener == null) return;
        ViewTreeObserver observer = catalogView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(catalogScrollListener);
        }
        catalogScrollListener = null;
    }

    /**
     * Every screen switch goes through here: the old scroll listener is detached and the old
     * background animation stopped before the views are dropped. A fresh AmbientArtwork then
     * becomes the root background and runs only while the activity is active and motion is
     * enabled.
     */
    private void newRoot() {
        detachCatalogListener();
        if (catalogArtwork != null) catalogArtwork.setRunning(false);
        frame.removeAllViews();
        root = column();
        root.setPadding(dp(10), dp(4), dp(10), dp(5));
        catalogArtwork = new AmbientArtwork(this,
                new GradientDrawable(GradientDrawable.Orientation.TL_BR, homeColors), false);
        root.setBackground(catalogArtwork);
        catalogArtwork.setRunning(active && motion);
        frame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Shows the privacy and terms text with links to the official pages; accepting stores the flag
     * under the mode's consent key and opens the catalog, and going back finishes the activity.
     */
    private void showConsent() {
        newRoot();
        ScrollView scroller = new ScrollView(this);
        root.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout page = column();
        scroller.addView(page);

        add(page, label("YouTube · الخصوصية والشروط", 22, TEXT), 4);
        add(page, label("يستخدم تورك لايف خدمات YouTube API لعرض البحث والمقترحات ومدة الفيديو. "
                + "إذا اتصل البحث بخادمنا، تمرّ كلمات البحث عبره إلى Google حتى يجيب النتائج. "
                + "يستضيف Cloudflare خدمة البحث. "
                + "بيحفظ الخادم النتائج مؤقتاً بالذاكرة: البحث حتى 15 دقيقة والمقترحات حتى 45 دقيقة. "
                + "ما منخزّن سجلّ البحث، ومنحتفظ بالنتائج مؤقتاً لتخفيف الطلبات. "
                + "عنوان الشبكة يُستخدم مؤقتاً للحدّ من كثرة الطلبات. "
                + "ما منطلب كلمة مرور Google أو بيانات اشتراك IPTV. "
                + "معرّف الفيديو واتصال الجهاز بيصلوا إلى YouTube عند تشغيل المشغّل الرسمي. "
                + "والصور المصغّرة بتنزل من Google مباشرة، وقد يستخدم ملفات تعريف الارتباط وخدمات عرض الإعلانات. "
                + "فيك تمسح بيانات هالقسم من «خيارات YouTube»؛ بيانات تطبيق YouTube أو المتصفح تبقى منفصلة. "
                + "باستخدام القسم بتوافق على شروط YouTube وسياسة الخصوصية الموضّحة هون.", 15, TEXT), 8);
        LinearLayout legalRow = new LinearLayout(this);
        add(page, legalRow, 8);
        rowButton(legalRow, button("شروط YouTube", () -> official(TERMS)));
        rowButton(legalRow, button("خصوصية Google", () -> official(PRIVACY)));
        LinearLayout consentRow = new LinearLayout(this);
        add(page, consentRow, 7);
        rowButton(consentRow, button("موافق، فتح القسم", () -> {
            // apply() writes asynchronously, but the in-memory preferences see the value at once,
            // so buildCatalog and later launches read it consistently.
            preferences.edit().putBoolean(consentKey(), true).apply();
            buildCatalog();
        }));
        rowButton(consentRow, button("رجوع", this::finish));
    }

    /**
     * Resets all catalog state, bumping generation so any page or thumbnail still in flight is
     * discarded, then builds the header, search row, filters, status line and scrolling results.
     * It ends by loading the default feed with an empty query.
     */
    private void buildCatalog() {
        generation++;
        seen.clear();
        cards.clear();
        more = null;
        nextToken = "";
        currentQuery = "";
        loading = false;
        grid = preferences.getBoolean(GRID_PREF, true);
        newRoot();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(icon("➜", "رجوع", this::finish));
        header.addView(icon("⚙", "خيارات YouTube", this::menu));
        // The layout toggle icon starts empty; updateLayoutButton fills in its glyph and
        // description from grid.
        layoutIcon = icon("", "", this::toggleLayout);
        updateLayoutButton();
        header.addView(layoutIcon);
        if (!isTv()) {
            header.addView(icon("⟳", "تدوير شاشة يوتيوب", this::rotateCatalog));
        }
        TextView title = label("تورك لايف", 16, TEXT);
        title.setTypeface(null, Typeface.BOLD);
        title.setPaddingRelative(dp(6), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, dp(38), 1);
        header.addView(title, titleParams);
        TextView sourceBadge = label("YouTube", 14, 0xfff4f5fa);
        sourceBadge.setTypeface(null, Typeface.BOLD);
        header.addView(sourceBadge, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)));
        add(root, header, 0);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(panel(0xb8000000 | (homePanel & 0x00ffffff),
                0x7796c8cc, 1));
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(13);
        search.setTextColor(TEXT);
        search.setHintTextColor(MUTED);
        search.setHint("ابحث في YouTube أو الصق رابطاً");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setPaddingRelative(dp(9), 0, dp(4), 0);
        search.setBackground(surface());
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(34), 1));
        searchRow.addView(icon("⌕", "بحث", this::submit),
                new LinearLayout.LayoutParams(dp(42), dp(34)));
        add(root, searchRow, 3);
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submit();
                return true;
            }
            return false;
        });

        LinearLayout filters = new LinearLayout(this);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        languageButton = chip(LANG_NAMES[language], this::chooseLanguage);
        languageButton.setContentDescription("لغة المحتوى: " + LANG_NAMES[language]);
        filters.addView(languageButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34)));
        topicScroll = new HorizontalScrollView(this);
        topicScroll.setHorizontalScrollBarEnabled(false);
        filters.addView(topicScroll, new LinearLayout.LayoutParams(0, dp(34), 1));
        LinearLayout topicRow = new LinearLayout(this);
        topicScroll.addView(topicRow, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        Arrays.fill(topicButtons, null);
        // Chips are created only for the topic ids that the remote config lists, in its order.
        // Each one stores its own TOPICS index, so topicButtons and the topic field still use
        // TOPICS positions.
        for (String id : remoteConfig.topics) {
            final int index = Arrays.asList(TOPICS).indexOf(id);
            Button chip = chip(TOPIC_NAMES[index], () -> {
                // Tapping the chip that is already selected does nothing; any other chip refetches
                // the current query as a fresh first page.
                if (topic == index) return;
                topic = index;
                updateChips();
                fetch(currentQuery, false);
            });
            topicButtons[index] = chip;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
            params.setMarginStart(dp(4));
            topicRow.addView(chip, params);
        }
        updateChips();
        add(root, filters, 4);

        status = label("", 11, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, status, 1);
        catalogView = new ScrollView(this);
        catalogView.setFillViewport(false);
        root.addView(catalogView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        results = column();
        catalogView.addView(results, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // When the catalog's width changes, for example on rotation or resize, cards are laid out
        // again for the new column count. The work is posted so it runs after the current layout
        // pass.
        catalogView.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (view == catalogView && right - left != oldRight - oldLeft
                    && cardRows != null && !cards.isEmpty()) {
                view.post(() -> layoutCards(true));
            }
        });
        // On every scroll it queues a thumbnail scan and, when the remote config allows automatic
        // paging at the current time, fetches the next page near the bottom. With results 5000 px
        // tall, a 1800 px viewport and scrollY 3000, 200 px remain; at density 2 the 120 dp
        // threshold is 240 px, so the next page loads. The scrollY > 0 check keeps a short first
        // page from chaining loads before the user scrolls.
        catalogScrollListener = () -> {
            if (!catalogView.isShown()) return;
            queueVisibleImages();
            if (!remoteStore.active().autoPages(System.currentTimeMillis())) return;
            if (!loading && !pageFailed && more != null && !nextToken.isEmpty()
                    && catalogView.getScrollY() > 0
                    && results.getHeight() - catalogView.getHeight()
                    - catalogView.getScrollY() < dp(120)) {
                fetch(currentQuery, true);
            }
        };
        catalogView.getViewTreeObserver().addOnScrollChangedListener(catalogScrollListener);
        showStarter();

        root.setFocusableInTouchMode(true);
        if (((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION)) {
            // On a television, focus starts on the second header child, the options icon, instead
            // of on the root.
            header.getChildAt(1).requestFocus();
        } else {
            root.requestFocus();
        }
        fetch("", false);
    }

    /**
     * Square-ish clickable glyph used for header and player actions; the description gives screen
     * readers a name, since the glyph alone carries none.
     */
    private TextView icon(String text, String description, Runnable action) {
        TextView button = label(text, 18, TEXT);
        button.setGravity(Gravity.CENTER);
        button.setBackground(surface());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(38), dp(36));
        params.setMarginEnd(dp(4));
        button.setLayoutParams(params);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * A smaller button with the minimum sizes removed, so chips fit the 34 dp filter row.
     */
    private Button chip(String text, Runnable action) {
        Button button = button(text, action);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setTextSize(12);
        button.setPadding(dp(9), 0, dp(9), 0);
        button.setIncludeFontPadding(false);
        return button;
    }

    /**
     * The icon shows the current mode, and its description names both the current mode and the one
     * a click switches to.
     */
    private void updateLayoutButton() {
        layoutIcon.setText(grid ? "▦" : "☰");
        layoutIcon.setContentDescription(grid
                ? "العرض شبكي. بدّل إلى القائمة" : "العرض قائمة. بدّل إلى الشبكة");
    }

    /**
     * Flips between sensor landscape and sensor portrait based on the current orientation; it is
     * ignored on TV and during fullscreen playback.
     */
    private void rotateCatalog() {
        if (isTv() || fullScreen != null) return;
        setRequestedOrientation(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Single-choice dialog; choosing a different language saves it, updates the chip and its
     * description, and refetches the current query from the first page.
     */
    private void chooseLanguage() {
        new AlertDialog.Builder(this, 0)
                .setTitle("تفضيل لغة المحتوى")
                .setSingleChoiceItems(LANG_NAMES, language, (dialog, choice) -> {
                    dialog.dismiss();
                    if (language == choice) return;
                    language = choice;
                    preferences.edit().putInt("catalog_language", choice).apply();
                    languageButton.setText(LANG_NAMES[choice]);
                    languageButton.setContentDescription("لغة المحتوى: " + LANG_NAMES[choice]);
                    fetch(currentQuery, false);
                })
                .setNegativeButton("رجوع", null)
                .show();
    }

    private void updateChips() {
        for (int index = 0; index < topicButtons.length; index++) {
            if (topicButtons[index] != null) {
                topicButtons[index].setSelected(index == topic);
            }
        }
    }

    /**
     * Builds the text sent as the search query. An empty query with the trending topic, or with
     * "all" under the automatic language, returns empty, which requestPage sends as mode popular.
     * Otherwise an empty query becomes the seed for that language and topic, and a typed query is
     * kept alone for "all" and trending. Other topics append their seed, for example "chess" with
     * English and sports gives "chess sports", unless the result would exceed 96 code points.
     */
    private String effectiveQuery(String query, int choice, int filter) {
        if (query.isEmpty() && (filter == 1 || (filter == 0 && choice == 3))) {
            return "";
        }
        String seed = filter == 0 ? SEEDS[choice][0] : SEEDS[choice][filter];
        if (query.isEmpty()) return seed;
        if (filter <= 1) return query;
        String result = query + " " + seed;
        return result.codePointCount(0, result.length()) <= 96 ? result : query;
    }

    /**
     * The choice is saved, and cards are regrouped in place without a new request;
     * layoutCards(true) keeps focus and scroll.
     */
    private void toggleLayout() {
        grid = !grid;
        preferences.edit().putBoolean(GRID_PREF, grid).apply();
        updateLayoutButton();
        if (cardRows != null) layoutCards(true);
    }

    private void showCatalogHelp() {
        new AlertDialog.Builder(this, 0)
                .setTitle("مساعدة تورك لايف")
                .setMessage("على التلفزيون: تحرّك بالأسهم، واضغط OK لفتح الفيديو. "
                        + "زر الرجوع بيرجّعك للنتائج.\n\n"
                        + "على الجوال: فيك تبحث بالاسم أو تلصق رابط YouTube الرسمي. "
                        + "زر العرض بيبدّل بين الشبكة والقائمة وبيتذكّر اختيارك.\n\n"
                        + "إذا ما فتح فيديو بالمشغّل المدمج، استخدم «فتح في YouTube». "
                        + "هالقسم مستقل وما بدّه اشتراك IPTV.")
                .setPositiveButton("تمام", null)
                .show();
    }

    /**
     * A pasted official video link is played directly, skipping any search. Otherwise a non-empty
     * query must be between remoteConfig.queryMin and 96 code points, counted with codePointCount
     * so that surrogate pairs count once. An empty query is allowed and reloads the default feed.
     */
    private void submit() {
        String query = search.getText().toString().trim();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        String link = videoIdFromLink(query);
        if (link != null) {
            play(link);
            return;
        }
        int length = query.codePointCount(0, query.length());
        if (!query.isEmpty() && (length < remoteConfig.queryMin || length > 96)) {
            status.setText("البحث بيقبل من " + remoteConfig.queryMin + " لحدّ 96 حرف.");
            return;
        }
        fetch(query, false);
    }

    /**
     * Uri.encode escapes spaces and reserved characters in the query parameter.
     */
    private String searchLink(String query) {
        return YOUTUBE + "/results?search_query=" + Uri.encode(query);
    }

    /** يستخرج معرّف الفيديو من روابط YouTube الرسمية فقط. */
    static String videoIdFromLink(String value) {
        Uri uri = Uri.parse(value);
        if (!"https".equals(uri.getScheme())) return null;
        String host = uri.getHost();
        String path = uri.getPath();
        String id = null;
        if ("youtu.be".equals(host)) {
            id = uri.getLastPathSegment();
        } else if ("www.youtube.com".equals(host)
                || "m.youtube.com".equals(host)
                || "youtube.com".equals(host)) {
            if ("/watch".equals(path)) {
                id = uri.getQueryParameter("v");
            } else if (path != null && (path.startsWith("/shorts/")
                    || path.startsWith("/live/"))) {
                id = uri.getLastPathSegment();
            }
        }
        return validId(id) ? id : null;
    }

    /**
     * Placeholder content shown before the first page renders; fetch removes these views when a
     * new first page begins.
     */
    private void showStarter() {
        results.removeAllViews();
        status.setText("YouTube مجاني ومنفصل عن اشتراك IPTV.");
        add(results, button("جرّب فيديو المشغّل الرسمي", () -> play(SAMPLE)), 5);
        add(results, button("فتح YouTube الرسمي", () -> official(YOUTUBE + "/")), 6);
    }

    /**
     * Options: account page, data wipe after confirmation, the consent text again, and help.
     * Showing consent bumps generation first, so a request still in flight cannot render into the
     * replaced views.
     */
    private void menu() {
        String[] choices = {"الحساب في YouTube الرسمي", "مسح بيانات قسم YouTube",
                "الخصوصية والشروط", "مساعدة تورك لايف"};
        new AlertDialog.Builder(this, 0)
                .setTitle("خيارات YouTube")
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        official(YOUTUBE + "/account");
                    } else if (which == 1) {
                        new AlertDialog.Builder(this, 0)
                                .setTitle("مسح بيانات قسم YouTube؟")
                                .setMessage("ما رح ينمسح اشتراك IPTV أو بيانات تطبيق "
                                        + "YouTube والمتصفح.")
                                .setPositiveButton("مسح", (confirm, choice) -> wipe())
                                .setNegativeButton("رجوع", null)
                                .show();
                    } else if (which == 2) {
                        generation++;
                        showConsent();
                    } else {
                        showCatalogHelp();
                    }
                })
                .show();
    }

    /**
     * Bumps generation and clears the thumbnail cache, all preferences including the consent flag,
     * cookies, web storage, and the WebView cache and history through a throwaway WebView. Runtime
     * and linkage errors from devices without a usable WebView are ignored, so the wipe still
     * returns to the consent screen.
     */
    private void wipe() {
        generation++;
        imageCache.evictAll();
        preferences.edit().clear().apply();
        closePlayer(false);
        try {
            CookieManager.getInstance().removeAllCookies(ignored ->
                    CookieManager.getInstance().flush());
            WebStorage.getInstance().deleteAllData();
            WebView cleaner = new WebView(this);
            cleaner.clearCache(true);
            cleaner.clearHistory();
            cleaner.destroy();
        } catch (RuntimeException | LinkageError ignored) {
        }
        showConsent();
    }

    /**
     * A continuation is dropped while another request is loading or when there is no cursor. A
     * first-page fetch bumps generation, clears results and cards, and adds a fresh cardRows
     * container. The query, cursor, language and topic are captured before the task is queued, so
     * later UI changes do not alter the request.
     */
    private void fetch(String query, boolean continuation) {
        if (loading && continuation || (continuation && nextToken.isEmpty())) return;
        pageFailed = false;
        if (!continuation) {
            generation++;
            nextToken = "";
            currentQuery = query;
            seen.clear();
            results.removeAllViews();
            cards.clear();
            cardRows = column();
            add(results, cardRows, 0);
            // Any size change of the card container, such as new rows or thumbnails, triggers a
            // thumbnail scan after layout.
            cardRows.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) ->
                    view.post(this::queueVisibleImages));
            more = null;
            catalogView.scrollTo(0, 0);
        }
        pageHadFocus = continuation && more != null && more.hasFocus();
        loading = true;
        status.setText("عم نحمّل من YouTube…");
        int current = generation;
        String token = nextToken;
        int choice = language;
        int filter = topic;
        data.execute(() -> {
            // Skips the network call when a newer reset happened while this task waited in the
            // queue, or when shutdownNow has interrupted the thread.
            if (current != generation || Thread.currentThread().isInterrupted()) return;
            try {
                JSONObject page = LOCAL_FIXTURES ? fixture(query, token) : requestPage(query, token, choice, filter);
                runOnUiThread(() -> render(current, query, page));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Failures apply only to the request that is still current; the more button
                    // turns into a retry, and the status distinguishes the quota case from other
                    // errors.
                    if (isDestroyed() || current != generation) return;
                    loading = false;
                    pageFailed = true;
                    if (more != null) {
                        more.setText("إعادة المحاولة");
                    }
                    status.setText(error instanceof QuotaReached
                            ? "حدّ البحث المؤقت ممتلئ. فيك تتابع على YouTube الرسمي."
                            : "اتصال البحث غير متاح حالياً. جرّب YouTube الرسمي.");
                    offerOfficial(query);
                });
            }
        });
    }

    /**
     * Turns one page of JSON into cards. Items without a snippet, explicitly not embeddable, with
     * an invalid id or already seen are skipped. The id may be an object holding videoId or a
     * plain string. Inside the loop the local name status shadows the status TextView field, which
     * is only used after the loop.
     */
    private void render(int current, String query, JSONObject page) {
        if (isDestroyed() || current != generation) return;
        loading = false;
        // Focus goes to the new cards only if the more button had focus when the request started
        // and still has it now.
        boolean restoreFocus = pageHadFocus && more != null && more.hasFocus();
        if (more != null) {
            results.removeView(more);
            more = null;
        }
        // catalogVersion 2 or higher marks the proxy as applying the language and topic filters
        // itself; lower versions get the keyword note in the status line.
        nextToken = page.optString("nextPageToken", "");
        advancedCatalog = page.optInt("catalogVersion", 0) >= 2;
        JSONArray items = page.optJSONArray("items");
        View firstNewCard = null;
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                JSONObject snippet = item.optJSONObject("snippet");
                if (snippet == null) continue;
                JSONObject status = item.optJSONObject("status");
                if (status != null && !status.optBoolean("embeddable", true)) continue;
                JSONObject idObject = item.optJSONObject("id");
                String id = idObject == null ? item.optString("id", "")
                        : idObject.optString("videoId", "");
                if (!validId(id) || !seen.add(id)) continue;
                VideoCard card = card(current, id, decode(snippet.optString("title")),
                        decode(snippet.optString("channelTitle")),
                        snippet.optJSONObject("thumbnails"), item.optString("duration", ""));
                cards.add(card);
                if (firstNewCard == null) firstNewCard = card;
            }
        }
        // Passing false when focus will move to a new card stops layoutCards from restoring the
        // old focus and scroll.
        layoutCards(!restoreFocus);

        // After 120 distinct videos, paging stops and the user is sent to the official site, so
        // the list stays bounded.
        if (!nextToken.isEmpty() && seen.size() >= 120) {
            nextToken = "";
            add(results, button("تابع في YouTube الرسمي", () ->
                    official(query.isEmpty() ? YOUTUBE : searchLink(query))), 5);
        }
        if (!nextToken.isEmpty()) {
            more = button("حمّل المزيد", () -> fetch(currentQuery, true));
            add(results, more, 7);
        }
        if (LOCAL_FIXTURES) {
            status.setText(seen.isEmpty() ? "معاينة محليّة · ما في تطابق مع الأمثلة الثابتة"
                    : "معاينة محليّة · أمثلة ثابتة، مو نتائج بحث حيّة");
            if (nextToken.isEmpty()) offerOfficial(query);
        } else if (seen.isEmpty() && nextToken.isEmpty()) {
            status.setText("ما لقينا فيديو متاح للمشغّل المدمج.");
            offerOfficial(query);
        } else {
            // The note about keyword preference appears only for older catalogs when a topic
            // beyond trending is chosen, or for the default feed with a specific language and
            // topic "all", matching the cases where effectiveQuery adds seed words.
            status.setText((query.isEmpty() ? "اقتراحات عامة من YouTube" : "نتائج من YouTube")
                    + (!advancedCatalog
                            && (topic > 1 || (query.isEmpty() && language != 3 && topic == 0))
                                    ? " · تفضيل حسب كلمات البحث" : ""));
        }
        if (restoreFocus && firstNewCard != null) firstNewCard.requestFocus();
        catalogView.post(this::queueVisibleImages);
    }

    /**
     * Adds a button that opens the official search for the query, or the home page when the query
     * is empty.
     */
    private void offerOfficial(String query) {
        add(results, button("تابع في YouTube الرسمي", () ->
                official(query.isEmpty() ? YOUTUBE : searchLink(query))), 5);
    }

    private JSONObject fixture(String query, String token) throws Exception {
        JSONArray items = new JSONArray();
        String needle = query.toLowerCase(Locale.ROOT);
        int found = 0;
        int wanted = token.isEmpty() ? 0 : 1;
        boolean more = false;
        for (String[] video : FIXTURES) {
            if (!video[1].toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (found++ < wanted) continue;
            if (items.length() > 0) {
                more = true;
                break;
            }
            JSONObject snippet = new JSONObject()
                    .put("title", video[1])
                    .put("channelTitle", "بيانات اختبار")
                    .put("thumbnails", new JSONObject().put("medium", new JSONObject()
                            .put("url", "https://i.ytimg.com/vi/" + video[0] + "/mqdefault.jpg")));
            items.put(new JSONObject().put("id", video[0]).put("snippet", snippet));
        }
        return new JSONObject().put("items", items)
                .put("nextPageToken", more ? "demo-next" : "");
    }

    /**
     * POSTs the request as UTF-8 JSON with a fixed length. Mode is popular when effectiveQuery
     * returns empty and search otherwise, and the raw query, language code, topic id and
     * catalogVersion 2 are sent alongside.
     */
    private JSONObject requestPage(String query, String token, int languageChoice, int topicChoice)
            throws Exception {
        String effective = effectiveQuery(query, languageChoice, topicChoice);
        byte[] body = new JSONObject()
                .put("mode", effective.isEmpty() ? "popular" : "search").put("query", effective)
                .put("cursor", token)
                .put("rawQuery", query)
                .put("language", LANG_CODES[languageChoice])
                .put("topic", TOPICS[topicChoice])
                .put("catalogVersion", 2).toString().getBytes("UTF-8");
        URL url = new URL(BuildConfig.YOUTUBE_PROXY);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(9000);
        // Redirects are not followed, so a redirect code falls into the non-200 branch.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // HTTP 429 raises QuotaReached so fetch can show the quota message; any other non-200
            // code is a plain IOException.
            if (code == 429) throw new QuotaReached();
            if (code != 200) throw new IOException("Search service unavailable");
            try (InputStream input = connection.getInputStream()) {
                // The response body is capped at 512 KiB before JSON parsing.
                return new JSONObject(new String(boundedRead(input, 512 * 1024), "UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the total would exceed limit; for example, with
     * a 512 KiB limit, a read that would push 520000 bytes to 528192 fails before that chunk is
     * copied.
     */
    private static byte[] boundedRead(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
            if (collected.size() + count > limit) throw new IOException("Response too large");
            collected.write(chunk, 0, count);
        }
        return collected.toByteArray();
    }

    /**
     * Titles arrive with HTML entities, which fromHtml turns into plain text before trimming.
     */
    private String decode(String value) {
        return Html.fromHtml(value).toString().trim();
    }

    /**
     * Exactly 11 characters from letters, digits, underscore and hyphen; null fails.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{11}");
    }

    /**
     * Like surface but without a selected state and with a different default stroke alpha, used as
     * the card background.
     */
    private StateListDrawable videoSurface() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                panel(0xf02d5660, 0xff7ce9ed, 2));
        states.addState(new int[]{android.R.attr.state_focused},
                panel(0xde23424c, 0xff72e2e7, 2));
        states.addState(new int[]{}, panel(0x95000000 | (homePanel & 0x00ffffff),
                0x7076b5bc, 1));
        return states;
    }

    /**
     * Regroups every card into rows. The number of columns that fit depends on the device and
     * width: on TV 6 at 1080 dp or wider, otherwise 5; in landscape 4 at 470 dp, otherwise 3; in
     * portrait 2 at 300 dp, otherwise 1. A grid then takes the smaller of that and the remote
     * config limit for the device class. Before the first layout, the screen width less 28 dp is
     * used, with a 280 dp floor.
     */
    private void layoutCards(boolean preserveFocus) {
        int contentWidth = catalogView.getWidth() > 0 ? catalogView.getWidth()
                : Math.max(dp(280), getResources().getDisplayMetrics().widthPixels - dp(28));
        boolean landscape = getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        int fit = isTv()
                ? (contentWidth >= dp(1080) ? 6 : 5)
                : landscape
                ? (contentWidth >= dp(470) ? 4 : 3)
                : (contentWidth >= dp(300) ? 2 : 1);
        // القائمة عمود واحد دائماً؛ الشبكة تأخذ ما يتسع ضمن حد الإعدادات.
        int columns = 1;
        if (grid) {
            columns = Math.min(fit,
                    isTv() ? remoteConfig.ytTv
                            : landscape ? remoteConfig.ytLandscape : remoteConfig.ytPortrait);
        }
        int gap = dp(8);
        // With 720 px of width, columns 2 and an 8 dp gap at density 2 (16 px), each card gets
        // (720 - 16) / 2 = 352 px.
        int cardWidth = (contentWidth - gap * (columns - 1)) / columns;
        View focused = preserveFocus ? getCurrentFocus() : null;
        // This local shadows the savedScroll field, which belongs to playback.
        int savedScroll = catalogView.getScrollY();
        for (VideoCard card : cards) {
            // Cards must leave their old rows before being added to new ones, since a view can
            // have only one parent.
            if (card.getParent() instanceof ViewGroup) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
        }
        cardRows.removeAllViews();
        for (int index = 0; index < cards.size(); index += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.TOP);
            add(cardRows, row, 5);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, WRAP_CONTENT, 1);
                if (column > 0) params.setMarginStart(dp(8));
                int childIndex = index + column;
                // The last row is padded with Space views of equal weight, so a short row keeps
                // the same card widths.
                if (childIndex >= cards.size()) {
                    row.addView(new Space(this), params);
                } else {
                    VideoCard card = cards.get(childIndex);
                    card.arrange(grid, cardWidth);
                    row.addView(card, params);
                }
            }
        }
        // Explicit D-pad neighbours on TV. With 5 columns, card 7 sits in column 2: right goes to
        // 6, left to 8, up to 2, and down to 12 if it exists.
        if (isTv()) {
            // التخطيط من اليمين لليسار: اليمين هو البطاقة السابقة.
            for (int index = 0; index < cards.size(); index++) {
                VideoCard card = cards.get(index);
                int column = index % columns;
                card.setNextFocusRightId(column > 0
                        ? cards.get(index - 1).getId() : View.NO_ID);
                card.setNextFocusLeftId(column < columns - 1
                        && index + 1 < cards.size()
                        ? cards.get(index + 1).getId() : View.NO_ID);
                card.setNextFocusUpId(index >= columns
                        ? cards.get(index - columns).getId() : View.NO_ID);
                card.setNextFocusDownId(index + columns < cards.size()
                        ? cards.get(index + columns).getId() : View.NO_ID);
            }
        }
        boolean cardFocused = focused instanceof VideoCard;
        if (cardFocused && focused.getParent() != null) {
            focused.requestFocus();
        } else if (focused != null && focused.getParent() != null
                && getCurrentFocus() != focused) {
            focused.requestFocus();
        }
        // Scroll is restored only when no card had focus, since a focused card brings itself into
        // view; the post runs after the new rows are laid out and is skipped if the catalog view
        // has been replaced.
        if (preserveFocus && savedScroll > 0 && !cardFocused) {
            ScrollView scroller = catalogView;
            scroller.post(() -> {
                if (catalogView == scroller) scroller.scrollTo(0, savedScroll);
            });
        }
    }

    /**
     * Accepts durations of 1 to 7 digits, which always fit an int; 3725 becomes 1:02:05 and 125
     * becomes 2:05, while zero or other text leaves the badge empty.
     */
    private VideoCard card(int generationId, String id, String title, String channel,
            JSONObject thumbnails, String durationSeconds) {
        int seconds = durationSeconds.matches("[0-9]{1,7}")
                ? Integer.parseInt(durationSeconds) : 0;
        String durationText = "";
        if (seconds > 0) {
            durationText = seconds >= 3600
                    ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600,
                            seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        }
        VideoCard card = new VideoCard(id, title, channel, durationText);
        JSONObject medium = thumbnails == null ? null : thumbnails.optJSONObject("medium");
        String thumbnail = medium == null ? "" : medium.optString("url", "");
        Uri imageUri = Uri.parse(thumbnail);
        // Only https thumbnails on i.ytimg.com are kept; any other URL leaves imageUrl null, so
        // the card never downloads an image.
        if ("https".equals(imageUri.getScheme())
                && "i.ytimg.com".equals(imageUri.getHost())) {
            card.imageUrl = thumbnail;
        }
        return card;
    }

    /** يجدول فحصاً واحداً للصور المرئية بعد مهلة قصيرة. */
    private void queueVisibleImages() {
        // The 45 ms delay batches bursts of scroll and layout events into one scan; nothing is
        // scheduled while a scan is pending or the catalog is hidden.
        if (imageScanPending || isDestroyed() || catalogView == null
                || !catalogView.isShown()) return;
        imageScanPending = true;
        catalogView.postDelayed(imageScan, 45);
    }

    /** يحمّل صور البطاقات المرئية فقط، وينزع الصور البعيدة عن الشاشة حفاظاً على الذاكرة. */
    private void loadVisibleImages() {
        // Binds thumbnails for cards whose image intersects the catalog's visible area, first from
        // the cache and otherwise on the image pool. Each card downloads at most once at a time,
        // stops after two failures, and is skipped once bound.
        imageScanPending = false;
        if (isDestroyed() || catalogView == null || !catalogView.isShown()) return;
        Rect imageRect = new Rect();
        Rect scrollRect = new Rect();
        if (!catalogView.getGlobalVisibleRect(scrollRect)) return;
        int current = generation;
        for (VideoCard card : cards) {
            boolean visible = card.image.getGlobalVisibleRect(imageRect)
                    && Rect.intersects(imageRect, scrollRect);
            if (!visible) {
                // The card's position in the catalog content is its own y plus its row's y.
                float top = card.getY() + ((View) card.getParent()).getY();
                int visibleTop = catalogView.getScrollY();
                int height = catalogView.getHeight();
                // Bound images far from view are released: with a 1000 px viewport at scroll 3000,
                // cards whose top is above 1000 or below 6000 drop their bitmap, and a later scan
                // can rebind them from the cache.
                if (card.imageBound && (top < visibleTop - 2 * height
                        || top > visibleTop + 3 * height)) {
                    card.image.setImageDrawable(null);
                    card.imageBound = false;
                }
                continue;
            }
            if (card.imageQueued || card.imageBound || card.imageUrl == null
                    || card.imageFailures >= 2) continue;
            Bitmap cached = imageCache.get(card.imageUrl);
            if (cached != null) {
                card.image.setImageBitmap(cached);
                card.imageBound = true;
                continue;
            }
            card.imageQueued = true;
            try {
                images.execute(() -> {
                    Bitmap result = null;
                    try {
                        // The generation check and the interrupt check let queued downloads for an
                        // old list or a destroyed activity end without network use.
                        if (current != generation || Thread.currentThread().isInterrupted()) return;
                        result = imageCache.get(card.imageUrl);
                        if (result == null) {
                            byte[] bytes = read(card.imageUrl, 384 * 1024);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            // Results are cached only while the list is still current, so a late
                            // download for a discarded list does not fill the cache.
                            if (result != null && current == generation) {
                                imageCache.put(card.imageUrl, result);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    Bitmap finalResult = result;
                    runOnUiThread(() -> {
                        card.imageQueued = false;
                        if (isDestroyed() || current != generation) return;
                        if (finalResult == null) {
                            card.imageFailures++;
                        } else if (card.image.isShown()
                                && card.image.getLocalVisibleRect(new Rect())) {
                            card.image.setImageBitmap(finalResult);
                            card.imageBound = true;
                        }
                        // Each completed download triggers another scan, which picks up cards
                        // skipped while the pool was full.
                        queueVisibleImages();
                    });
                });
            } catch (RejectedExecutionException ignored) {
                // The pool is full, so the card is reset and this scan stops; the next completed
                // download schedules a new scan.
                card.imageQueued = false;
                return;
            }
        }
    }

    /**
     * Single GET of the thumbnail with 8 s timeouts, no redirects, and any non-200 code treated as
     * failure; the body is capped at limit bytes.
     */
    private static byte[] read(String value, int limit) throws IOException {
        URL url = new URL(value);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Service error");
            try (InputStream input = connection.getInputStream()) {
                return boundedRead(input, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extends IOException so it goes through the same error path, while fetch tells it apart with
     * instanceof.
     */
    private static class QuotaReached extends IOException {}

    /**
     * Focusable card that shows a thumbnail above or beside its title and channel text. The image
     * fields are owned by the UI thread and updated only there, including from the download
     * callbacks posted through runOnUiThread.
     */
    private class VideoCard extends LinearLayout {
        String imageUrl;
        final ImageView image = new ImageView(YouTubePreviewActivity.this);
        final LinearLayout copy = column();
        final LinearLayout media = column();
        boolean imageQueued;
        boolean imageBound;
        int imageFailures;
        VideoCard(String id, String title, String channel, String duration) {
            super(YouTubePreviewActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(5), dp(4), dp(5), dp(5));
            setBackground(videoSurface());
            setFocusable(true);
            // A generated id is needed because layoutCards links TV focus neighbours by id.
            setId(View.generateViewId());
            setOnClickListener(view -> play(id, title));
            setContentDescription(title + " · " + channel
                    + (duration.isEmpty() ? "" : " · " + duration) + " · YouTube");

            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(0xff181c2d);
            image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            media.addView(image);
            TextView badge = label(duration, 10, TEXT);
            // The duration badge is always placed on the right and laid out left to right, even
            // inside the right-to-left frame.
            badge.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            badge.setTextDirection(View.TEXT_DIRECTION_LTR);
            badge.setIncludeFontPadding(false);
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setLines(1);
            badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            badgeParams.gravity = Gravity.RIGHT;
            badgeParams.topMargin = dp(1);
            if (duration.isEmpty()) {
                // INVISIBLE rather than GONE keeps the badge's space, so cards with and without
                // durations line up.
                badge.setVisibility(View.INVISIBLE);
            }
            media.addView(badge, badgeParams);
            addView(media);
            addView(copy);
            TextView titleView = label(title, 13, TEXT);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setGravity(Gravity.START | Gravity.TOP);
            titleView.setLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            add(copy, titleView, 0);
            TextView channelView = label(channel, 9, 0xffc3bfd3);
            channelView.setTextSize(9.35f);
            channelView.setLines(1);
            channelView.setEllipsize(TextUtils.TruncateAt.END);
            add(copy, channelView, 2);
        }

        /**
         * Tile mode stacks the image over the text, with a 16:9 image height from the card width
         * and a 72 dp floor. For example (352 - 20) * 9 / 16 gives 186 px. List mode puts a 128 dp
         * by 72 dp image beside the text, which takes the remaining width.
         */
        void arrange(boolean tile, int cardWidth) {
            setOrientation(tile ? VERTICAL : HORIZONTAL);
            setGravity(tile ? Gravity.TOP : Gravity.CENTER_VERTICAL);
            media.setLayoutParams(new LinearLayout.LayoutParams(
                    tile ? MATCH_PARENT : dp(128), WRAP_CONTENT));
            image.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, tile
                    ? Math.max(dp(72), (cardWidth - dp(10)) * 9 / 16) : dp(72)));
            copy.setPaddingRelative(tile ? 0 : dp(10), tile ? dp(2) : 0, 0, 0);
            copy.setLayoutParams(tile
                    ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    private boolean isTv() {
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private String watchLink(String id) {
        return YOUTUBE + "/watch?v=" + id;
    }

    private void play(String id) {
        play(id, "");
    }

    /**
     * Plays only while active and with a valid id, and hands off to the official app when the
     * frame is under 200 px in either dimension. Any previous player is closed first, the screen
     * is marked secure, and the focused card and scroll are saved for the return. The catalog is
     * hidden rather than destroyed, so closing the player restores it without a new request.
     */
    private void play(String id, String title) {
        if (!active || !validId(id)) return;
        if (frame.getWidth() < 200 || frame.getHeight() < 200) {
            official(watchLink(id));
            return;
        }
        closePlayer(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        View focused = getCurrentFocus();
        previousCard = focused instanceof VideoCard ? focused : null;
        savedScroll = catalogView.getScrollY();
        playerPane = column();
        playerPane.setBackgroundColor(Color.BLACK);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(label("YouTube", 16, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button fallback = button("فتح في YouTube", () -> official(watchLink(id)));
        top.addView(fallback);
        if (!isTv()) {
            top.addView(icon("⟳", "تدوير شاشة يوتيوب", this::rotateCatalog));
        }
        top.addView(button("رجوع", () -> closePlayer(true)));
        playerPane.addView(top);
        if (!title.isEmpty()) {
            TextView videoTitle = label(title, 14, TEXT);
            videoTitle.setPaddingRelative(dp(8), dp(1), dp(8), dp(4));
            playerPane.addView(videoTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        if (catalogArtwork != null) catalogArtwork.setRunning(false);
        root.setVisibility(View.GONE);
        frame.addView(playerPane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        try {
            player = new WebView(this);
            player.setBackgroundColor(Color.BLACK);
            player.setFocusable(true);
            player.setFocusableInTouchMode(true);
            WebSettings settings = player.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Third-party cookies are refused for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(player, false);
            player.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    // Subframe navigations are blocked when not https or when aimed at the sign-in
                    // host; other https subframes load.
                    if (!request.isForMainFrame()) {
                        // الإطارات الفرعية: يُمنع غير https وصفحات تسجيل الدخول.
                        return !"https".equals(uri.getScheme())
                                || "accounts.google.com".equals(uri.getHost());
                    }
                    // Main-frame navigations never load inside the player; navigateOutside opens
                    // allowed official hosts externally only when the user gestured.
                    return navigateOutside(uri, request.hasGesture());
                }
                // Older callback path: only the embed page for this exact id may load in place,
                // and everything else is refused without opening anything.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    // لا يُسمح داخلياً إلا بصفحة التضمين لهذا الفيديو.
                    if ("https".equals(uri.getScheme())
                            && "www.youtube-nocookie.com".equals(uri.getHost())
                            && ("/embed/" + id).equals(uri.getPath())) return false;
                    return navigateOutside(uri, false);
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    // Only a failure of the main document in the current player shows the fallback
                    // message; subresource errors are ignored.
                    if (request.isForMainFrame() && view == player) {
                        playerUnavailable(fallback);
                    }
                }
                // Returning true tells the WebView the app handled the crash, so the activity
                // survives; the dead player is removed and destroyed in playerUnavailable.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (view == player) playerUnavailable(fallback);
                    return true;
                }
            });
            player.setWebChromeClient(new WebChromeClient() {
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Refuses fullscreen while paused, when already in fullscreen, after the pane
                    // is closed, or when the view already has a parent; the callback is told at
                    // once that the view was hidden.
                    if (!active || fullScreen != null || playerPane == null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    if (view.getParent() != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    fullScreen = view;
                    fullScreenCallback = callback;
                    playerPane.setVisibility(View.INVISIBLE);
                    frame.setPadding(0, 0, 0, 0);
                    View decor = getWindow().getDecorView();
                    // Saves the current UI flags before adding sticky immersive mode, so
                    // hideFullScreen restores exactly the previous state.
                    insetsFlags = decor.getSystemUiVisibility();
                    decor.setSystemUiVisibility(insetsFlags
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    frame.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    view.requestFocus();
                }

                @Override public void onHideCustomView() {
                    hideFullScreen();
                }
            });
            playerPane.addView(player, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // This local shadows the loading field; it pins the WebView so the delayed task can
            // tell whether the player was replaced.
            WebView loading = player;
            // The base URL and the iframe's origin parameter both use the package name over https,
            // so the embedded player sees a consistent origin.
            String origin = "https://" + getPackageName();
            String html = "<!doctype html><html><head><meta name='viewport' "
                    + "content='width=device-width,initial-scale=1'>"
                    + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                    + "<style>html,body{background:#000;margin:0;width:100%;height:100%;"
                    + "overflow:hidden}iframe{width:100%;height:100%;border:0;display:block}"
                    + "</style></head><body><iframe title='YouTube' "
                    + "allow='encrypted-media; fullscreen' allowfullscreen "
                    + "src='https://www.youtube-nocookie.com/embed/" + id
                    + "?playsinline=1&amp;controls=1&amp;fs=1&amp;origin="
                    + Uri.encode(origin) + "'></iframe></body></html>";
            // The 240 ms delay lets the pane lay out first. A player smaller than 200 dp then gets
            // the fallback message instead of a page, and the task does nothing if the player was
            // replaced or the activity paused.
            player.postDelayed(() -> {
                if (loading != player || !active) return;
                if (loading.getWidth() < dp(200) || loading.getHeight() < dp(200)) {
                    playerUnavailable(fallback);
                    return;
                }
                loading.loadDataWithBaseURL(origin + "/", html, "text/html",
                        "UTF-8", null);
                loading.requestFocus();
            }, 240);
        } catch (RuntimeException | LinkageError error) {
            playerUnavailable(fallback);
        }
    }

    /**
     * Always returns true, so the WebView never loads the URL itself. The URL is opened externally
     * only for a user gesture on an https link to the listed official hosts.
     */
    private boolean navigateOutside(Uri uri, boolean direct) {
        String host = uri.getHost();
        if (direct && "https".equals(uri.getScheme())
                && ("www.youtube.com".equals(host) || "m.youtube.com".equals(host)
                || "youtu.be".equals(host) || "support.google.com".equals(host)
                || "accounts.google.com".equals(host))) {
            official(uri.toString());
        }
        return true;
    }

    /**
     * Nulls the field before destroying the WebView so callbacks comparing against player ignore
     * it; the message takes the remaining space and focus moves to the external-app button.
     */
    private void playerUnavailable(Button fallback) {
        if (player != null) {
            WebView failed = player;
            player = null;
            if (failed.getParent() instanceof ViewGroup) {
                ((ViewGroup) failed.getParent()).removeView(failed);
            }
            failed.destroy();
        }
        if (playerPane != null) {
            TextView message = label("المشغّل المدمج غير متاح بهالجهاز. "
                    + "جرّب الفتح في YouTube الرسمي.", 16, TEXT);
            message.setGravity(Gravity.CENTER);
            playerPane.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            fallback.requestFocus();
        }
    }

    /**
     * Fields are cleared before the callback runs, so any re-entry into hideFullScreen returns at
     * the null check. The saved UI flags are restored and insets requested again so the frame gets
     * its padding back.
     */
    private void hideFullScreen() {
        if (fullScreen == null) return;
        View customView = fullScreen;
        WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        fullScreen = null;
        fullScreenCallback = null;
        frame.removeView(customView);
        getWindow().getDecorView().setSystemUiVisibility(insetsFlags);
        frame.requestApplyInsets();
        if (playerPane != null) playerPane.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Leaves fullscreen, pauses, stops and destroys the WebView, removes the pane and drops the
     * secure flag. With restoreCatalog the catalog and its animation come back, and the saved
     * scroll and TV focus are applied in a post after layout, skipped if a new player opened in
     * between.
     */
    private void closePlayer(boolean restoreCatalog) {
        if (playerPane == null) return;
        hideFullScreen();
        WebView closing = player;
        player = null;
        if (closing != null) {
            closing.onPause();
            closing.stopLoading();
            if (closing.getParent() instanceof ViewGroup) {
                ((ViewGroup) closing.getParent()).removeView(closing);
            }
            closing.destroy();
        }
        frame.removeView(playerPane);
        playerPane = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (restoreCatalog && root != null) {
            root.setVisibility(View.VISIBLE);
            if (catalogArtwork != null) catalogArtwork.setRunning(active && motion);
            View card = previousCard;
            int scroll = savedScroll;
            if (catalogView != null) catalogView.post(() -> {
                if (playerPane != null || isDestroyed()) return;
                if (isTv() && card != null && card.isShown()) card.requestFocus();
                catalogView.scrollTo(0, scroll);
            });
        }
        previousCard = null;
    }

    private void official(String link) {
        Uri uri = Uri.parse(link);
        if (((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION)
                && "www.youtube.com".equals(uri.getHost())
                && !"/t/terms".equals(uri.getPath())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .setPackage("com.google.android.youtube.tv"));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this, 0)
                    .setTitle("YouTube الرسمي")
                    .setMessage("ما في تطبيق أو متصفح متاح لفتح الرابط. افتح "
                            + "YouTube الرسمي من تطبيقات الجهاز إذا موجود.")
                    .setPositiveButton("رجوع", null)
                    .show();
        }
    }

    /**
     * Restarts the background animation only when no player covers the catalog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (catalogArtwork != null && playerPane == null) {
            catalogArtwork.setRunning(motion);
        }
    }

    /**
     * Clears active first, so delayed player work and fullscreen requests are refused, then closes
     * the player; leaving the screen always stops playback.
     */
    @Override
    protected void onPause() {
        active = false;
        if (catalogArtwork != null) catalogArtwork.setRunning(false);
        closePlayer(true);
        super.onPause();
    }

    /**
     * Back leaves fullscreen first, then the player, and only then the activity.
     */
    @Override public void onBackPressed() {
        if (fullScreen != null) {
            hideFullScreen();
        } else if (playerPane != null) {
            closePlayer(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bumping generation makes queued and in-flight tasks drop their results; shutdownNow
     * interrupts the workers, which the tasks check before network work.
     */
    @Override
    protected void onDestroy() {
        generation++;
        detachCatalogListener();
        closePlayer(false);
        data.shutdownNow();
        images.shutdownNow();
        imageCache.evictAll();
        super.onDestroy();
    }
}
