/*
 * Helpers that let Robolectric tests drive screens by what they show: text, field hints and
 * content descriptions. all() flattens a view tree, and text, tap, field and first search that
 * list, with all but field skipping views that are not shown. Waiting is a poll: waitUntil idles
 * the main looper, checks the condition and sleeps, so work posted to the UI thread runs between
 * checks; waitFor and waitForDialog build on it. click, tap and choose idle the looper after
 * acting, so effects posted by the click are visible to the next assertion.
 */
package live.turknet.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: waiting on the UI thread and finding views by what they show. */
final class Ui {
    private Ui() {
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // There is a 15-second wall-clock deadline. The 15 ms sleep between passes lets other
        // threads progress while the main looper is idled each time.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException interrupted) {
                // An interruption becomes an AssertionError, so the test fails instead of going on
                // with the condition unchecked.
                throw new AssertionError(interrupted);
            }
        }
        fail("Timed out waiting for " + what);
    }

    static List<View> all(View root) {
        // The order is pre-order, root first, so views earlier in the tree win every search built
        // on this list.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The view showing exactly this text, else the first one containing it. */
    static TextView text(View root, String part) {
        // Two passes are made, so an exact match anywhere beats an earlier view that merely
        // contains the text.
        for (View view : all(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(part)) {
                return (TextView) view;
            }
        }
        for (View view : all(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) {
                return (TextView) view;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String part) {
        return text(activity.getWindow().getDecorView(), part) != null;
    }

    static void waitFor(Activity activity, String part) {
        try {
            waitUntil("\"" + part + "\"", () -> shows(activity, part));
        } catch (AssertionError missing) {
            // The timeout message is extended with every shown text, so a failure tells what the
            // screen held instead.
            StringBuilder shown = new StringBuilder();
            for (View view : all(activity.getWindow().getDecorView())) {
                if (view instanceof TextView && view.isShown()) shown.append(" | ").append(((TextView) view).getText());
            }
            throw new AssertionError(missing.getMessage() + "; shown:" + shown);
        }
    }

    static void waitForDialog(String part) {
        // Only the latest dialog is searched. Text in an older dialog beneath it never satisfies
        // the wait.
        waitUntil("a dialog showing " + part, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && text(dialogView(), part) != null);
    }

    static void click(View root, String part) {
        View view = text(root, part);
        assertNotNull("No view showing " + part, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view whose content description (the icon's label) is the given one. */
    static void tap(View root, String label) {
        for (View view : all(root)) {
            if (label.equals(view.getContentDescription()) && view.isShown()) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No control labelled " + label);
    }

    static EditText field(View root, String hint) {
        for (View view : all(root)) {
            // String.valueOf turns a missing hint into "null". Visibility is not checked here, so
            // hidden fields are found too.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        }
        throw new AssertionError("No field " + hint);
    }

    static Dialog dialog() {
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull("No dialog", shown);
        return shown;
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static <T extends View> T first(View root, Class<T> type) {
        for (View view : all(root)) if (type.isInstance(view) && view.isShown()) return type.cast(view);
        throw new AssertionError("No " + type.getSimpleName());
    }

    static void choose(AdapterView<?> list, int position) {
        // performItemClick needs a view, so a fresh one is made from the adapter. It is not
        // attached to the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static void chooseIn(AlertDialog dialog, String part) {
        AdapterView<?> list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their toString text containing the given part, and the first
            // match is chosen.
            if (String.valueOf(list.getItemAtPosition(i)).contains(part)) {
                choose(list, i);
                return;
            }
        }
        fail("No entry " + part);
    }
}
