/*
 * Runnable that stores a MainActivity and ten values (dialog, catalog, flag and counter arrays,
 * search field, shelves, two maps and a follow-up Runnable), then calls
 * activity.searchShelves with them when run.
 */
package live.turknet.player;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Map;

public final class HomeSearchTask implements Runnable {
    public final int[] loadedShelves;
    public final Map loaded;
    public final Map ranked;
    public final int[] failedShelves;
    public final EditText searchField;
    public final ProviderCatalog.Shelf[] shelves;
    public final AlertDialog dialog;
    public final boolean[] requested;
    public final ProviderCatalog catalog;
    public final Runnable refresh;
    public final MainActivity activity;

    public HomeSearchTask(MainActivity activity, AlertDialog dialog, ProviderCatalog catalog, boolean[] requested, EditText searchField, int[] failedShelves, ProviderCatalog.Shelf[] shelves, int[] loadedShelves, Map loaded, Map ranked, Runnable refresh) {
        this.activity = activity;
        this.dialog = dialog;
        this.catalog = catalog;
        this.requested = requested;
        this.searchField = searchField;
        this.failedShelves = failedShelves;
        this.shelves = shelves;
        this.loadedShelves = loadedShelves;
        this.loaded = loaded;
        this.ranked = ranked;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        // Argument order follows the constructor, not the field declarations. Keep the two matched
        // when either changes: failedShelves and loadedShelves share a type, so a swap would still
        // compile.
        activity.searchShelves(dialog, catalog, requested, searchField, failedShelves, shelves, loadedShelves, loaded, ranked, refresh);
    }
}
