/*
 * Covers favourites and search in the signed-in app through the shared UI helpers. heart opens an
 * item from the home recent rows, marks it from its detail dialog and closes the dialog. rows
 * copies a list's adapter items so whole lists can be compared. The first test hearts two items,
 * checks the shelf-prefixed labels on the favourites screen, then drives the order dialog. The
 * second types queries into the search dialog and checks ranking, normalisation, the empty query
 * and opening a result.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Favourites from the heart, their shelf and order, and the search across the shelves. */
public class FavoritesSearchTest extends SignedIn {
    /**
     * recent is a title shown on home; detail is text that appears only once that item's dialog is
     * open, so the heart tap is made on the right dialog.
     */
    private void heart(String recent, String detail) {
        Ui.waitFor(session.activity, recent);
        Ui.click(session.screen(), recent);
        Ui.waitForDialog(detail);
        Ui.tap(Ui.dialogView(), "المفضلة");
        Ui.dialog().dismiss();
    }

    private List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // Reads adapter items rather than child views, so rows outside the visible area are still
        // counted.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void favouritesAreListedAndReorderedWithOnlyTheButtonsThatCanAct() {
        heart("رحلة إلى الشمال", "عائلة تسافر إلى الشمال.");
        heart("بيت العائلة", "حكاية ثلاثة أجيال في بيت واحد.");
        Ui.click(session.screen(), "قائمتي");
        assertEquals(List.of("مكتبة الأفلام · رحلة إلى الشمال", "عالم المسلسلات · بيت العائلة"),
                rows(Ui.first(session.screen(), ListView.class)));

        Ui.tap(session.screen(), "الترتيب");
        ListView order = Ui.first(Ui.dialogView(), ListView.class);
        Button up = (Button) Ui.text(Ui.dialogView(), "لفوق");
        Button down = (Button) Ui.text(Ui.dialogView(), "لتحت");
        Button remove = (Button) Ui.text(Ui.dialogView(), "حذف");
        // With no selection all three buttons are disabled. Selecting the first row enables down
        // and remove but not up; selecting the last row enables up and remove but not down.
        assertFalse(up.isEnabled() || down.isEnabled() || remove.isEnabled());
        Ui.choose(order, 0);
        assertFalse(up.isEnabled());
        assertTrue(down.isEnabled() && remove.isEnabled());
        Ui.choose(order, 1);
        assertTrue(up.isEnabled() && remove.isEnabled());
        assertFalse(down.isEnabled());
        up.performClick();
        // After moving the second row up, the selection follows it to position 0.
        assertEquals(0, order.getCheckedItemPosition());
        Ui.dialog().dismiss();
        // The favourites screen refreshes on the main looper after the dialog closes, so the
        // looper is drained before the list is read again.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("عالم المسلسلات · بيت العائلة", "مكتبة الأفلام · رحلة إلى الشمال"),
                rows(Ui.first(session.screen(), ListView.class)));
        Ui.choose(Ui.first(session.screen(), ListView.class), 0);
        // The entry now at the top is the series, and choosing it opens a detail dialog with a
        // season line.
        Ui.waitForDialog("الموسم 1");
    }

    private List<Object> search(String query, int count) {
        EditText field = Ui.first(Ui.dialogView(), EditText.class);
        field.setText(query);
        ListView results = Ui.first(Ui.dialogView(), ListView.class);
        // Results arrive after a delay, so each poll advances the main looper by 300 ms until at
        // least count rows are shown. count is only a lower bound, so extra rows would still pass
        // this wait.
        Ui.waitUntil("results for " + query, () -> {
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            return results.getCount() >= count;
        });
        return rows(results);
    }

    @Test
    public void searchRanksChannelsAndMoviesAcrossShelvesAndOpensAResult() {
        Ui.tap(session.screen(), "بحث");
        List<Object> found = search("news", 2);
        // Both titles have a word starting with the query: same rank, then by title.
        assertEquals(List.of("مكتبة الأفلام · The News Desk", "شاهد مباشر · أخبار News 24"), found);
        // Upper case and a diacritic in the query give the same two results in the same order.
        assertEquals(found, search("NËWS", 2));
        // An Arabic spelling without the hamza still finds the channel whose title is written with
        // it.
        assertEquals("شاهد مباشر · أخبار News 24", search("اخبار", 1).get(0));

        int asked = session.provider.requests.size();
        EditText field = Ui.first(Ui.dialogView(), EditText.class);
        field.setText("");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, Ui.first(Ui.dialogView(), ListView.class).getCount());
        // Clearing the field empties the results without any new request to the provider.
        assertEquals(asked, session.provider.requests.size());

        search("desk", 1);
        Ui.choose(Ui.first(Ui.dialogView(), ListView.class), 0);
        Ui.waitForDialog("صحفيون يلاحقون قصة كبيرة.");
        assertTrue(((AlertDialog) Ui.dialog()).isShowing());
    }
}
