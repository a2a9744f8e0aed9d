/*
 * Keeps a text-size preset from 0 to 3 and scales registered text views, icons and boxed views by
 * it, saving the choice in its own preferences file. Registration records each text view's base
 * pixel size once, so reapplying a preset always scales from that base instead of compounding. The
 * maps hold weak keys, so choose() resizes only views that are still alive and never keeps them
 * from being collected.
 */
package live.turknet.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

final class AppearanceText {
    static final String KEY = "appearance_text_preset_v1";
    static final int NORMAL = 1;
    static final int CHANNEL_TITLE_SP = 16;
    static final int LIVE_TITLE_SP = 15;

    private static final String LEGACY_CHANNEL_COMPACT = "compact_text";
    /**
     * Per-preset scale in percent, indexed by preset 0 to 3 in the same order as LABELS.
     */
    private static final int[] PERCENT = {88, 100, 116, 132};
    private static final String[] LABELS = {"صغير", "عادي", "كبير", "كبير جداً"};

    private final SharedPreferences prefs;
    private final Map<TextView, Float> basePx = new WeakHashMap<>();
    private final Map<UiIcon, Boolean> icons = new WeakHashMap<>();
    private final Map<View, Box> boxes = new WeakHashMap<>();
    private int selected;

    AppearanceText(Context context, SharedPreferences channels) {
        prefs = context.getSharedPreferences("turk_live_appearance", Context.MODE_PRIVATE);
        if (prefs.contains(KEY)) {
            selected = valid(prefs.getInt(KEY, NORMAL));
        } else {
            // On first run with no stored preset, a true legacy compact flag maps to preset 0,
            // otherwise to NORMAL. The result is written back at once, so this migration runs only
            // once.
            selected = channels.contains(LEGACY_CHANNEL_COMPACT)
                    && channels.getBoolean(LEGACY_CHANNEL_COMPACT, false)
                    ? 0
                    : NORMAL;
            prefs.edit().putInt(KEY, selected).apply();
        }
    }

    static float factor(int preset) {
        return PERCENT[valid(preset)] / 100f;
    }

    /**
     * Never shrinks a size: at preset 0, 40 dp gives round(35.2) = 35, and max keeps 40; at preset
     * 3 it gives 53. Zero or negative values come back unchanged.
     */
    static int grow(int dp, int preset) {
        return dp <= 0
                ? dp
                : Math.max(dp, Math.round(dp * factor(preset)));
    }

    static float iconScale(int preset, boolean large) {
        // Presets 0 and 1 leave icons at their normal scale; only the two larger presets enlarge
        // them, large icons more.
        switch (valid(preset)) {
            case 2:
                return large ? 1.20f : 1.10f;
            case 3:
                return large ? 1.36f : 1.22f;
            default:
                return 1f;
        }
    }

    String[] labels() {
        // A copy is returned so callers cannot change the shared label table.
        return LABELS.clone();
    }

    String label() {
        return LABELS[selected];
    }

    int selected() {
        return selected;
    }

    int height(int dp) {
        return grow(dp, selected);
    }

    /**
     * Out-of-range input falls back to NORMAL, and picking the current preset does nothing.
     * Otherwise the choice is saved and every tracked text view, icon and box is resized from its
     * stored base.
     */
    void choose(int preset) {
        int safe = valid(preset);
        if (safe == selected) return;
        selected = safe;
        prefs.edit().putInt(KEY, safe).apply();
        for (Map.Entry<TextView, Float> entry : basePx.entrySet()) {
            TextView view = entry.getKey();
            if (view != null) apply(view, entry.getValue());
        }
        for (Map.Entry<UiIcon, Boolean> entry : icons.entrySet()) {
            UiIcon icon = entry.getKey();
            if (icon != null) icon.setAppearanceScale(iconScale(selected, entry.getValue()));
        }
        for (Map.Entry<View, Box> entry : boxes.entrySet()) {
            View view = entry.getKey();
            if (view != null) applyBox(view, entry.getValue());
        }
    }

    void size(TextView view, float sp) {
        float raw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                view.getResources().getDisplayMetrics());
        // Replaces any earlier base, so a later call to size resets the view's reference size.
        basePx.put(view, raw);
        apply(view, raw);
    }

    /**
     * Gives the factor that turns the base text size into dp, e.g. 24 dp at density 2 is 48 px;
     * over a 32 px base that is 1.5. Untracked views use their current size, and the 1 px floor
     * avoids dividing by zero.
     */
    float ratio(TextView view, float dp) {
        float target = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics());
        Float base = basePx.get(view);
        float initial = base == null ? view.getTextSize() : base;
        return target / Math.max(1f, initial);
    }

    void track(TextView view) {
        Float base = basePx.get(view);
        // Only the first call records the current size as the base, so calling track again does
        // not scale an already-scaled view twice.
        if (base == null) {
            base = view.getTextSize();
            basePx.put(view, base);
        }
        apply(view, base);
    }

    UiIcon trackIcon(UiIcon icon, boolean hero) {
        icons.put(icon, hero);
        icon.setAppearanceScale(iconScale(selected, hero));
        return icon;
    }

    void trackBox(View view, int baseWidthDp, int baseHeightDp) {
        Box box = new Box(baseWidthDp, baseHeightDp);
        boxes.put(view, box);
        applyBox(view, box);
    }

    void trackDialog(View view) {
        // Walks the whole view tree recursively, so every nested TextView in a dialog is tracked.
        if (view instanceof TextView) track((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) trackDialog(group.getChildAt(i));
        }
    }

    private void apply(TextView view, float base) {
        float target = base * factor(selected);
        // Skips setTextSize when the size already matches, avoiding a needless relayout.
        if (Math.abs(view.getTextSize() - target) > 0.01f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
        }
    }

    private void applyBox(View view, Box box) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        // A base dimension of zero or less keeps whatever the layout params already hold; positive
        // ones are grown by the current preset and turned from dp into pixels.
        float density = view.getResources().getDisplayMetrics().density;
        int width = box.width > 0 ? Math.round(height(box.width) * density) : params.width;
        int height = box.height > 0 ? Math.round(height(box.height) * density) : params.height;
        if (width == params.width && height == params.height) return;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    static int valid(int preset) {
        // Any value outside 0 to 3, e.g. 7, maps to NORMAL (1).
        return preset >= 0 && preset < 4 ? preset : NORMAL;
    }

    /**
     * Holds the unscaled dp sizes for a tracked view, so every preset change resizes from those
     * sizes.
     */
    private static final class Box {
        final int width;
        final int height;

        Box(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
