/*
 * Runnable that stores a MainActivity and ten values (dialog, catalog, flag and index arrays,
 * search field, shelves, two maps and a follow-up Runnable), then calls
 * activity.lambda$openHomeSearch$64 with them when run.
 */
package live.turknet.player;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Map;

public final class HomeSearchTask implements Runnable {
    public final int[] secondIndexes;
    public final Map firstMap;
    public final Map secondMap;
    public final int[] firstIndexes;
    public final EditText searchField;
    public final ProviderCatalog.Shelf[] shelves;
    public final AlertDialog dialog;
    public final boolean[] flags;
    public final ProviderCatalog catalog;
    public final Runnable action;
    public final MainActivity activity;

    public HomeSearchTask(MainActivity activity, AlertDialog dialog, ProviderCatalog catalog, boolean[] flags, EditText searchField, int[] firstIndexes, ProviderCatalog.Shelf[] shelves, int[] secondIndexes, Map firstMap, Map secondMap, Runnable action) {
        this.activity = activity;
        this.dialog = dialog;
        this.catalog = catalog;
        this.flags = flags;
        this.searchField = searchField;
        this.firstIndexes = firstIndexes;
        this.shelves = shelves;
        this.secondIndexes = secondIndexes;
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.action = action;
    }

    @Override
    public final void run() {
        // Argument order follows the constructor, not the field declarations. Keep the two matched
        // when either changes: firstIndexes and secondIndexes share a type, so a swap would still
        // compile.
        activity.lambda$openHomeSearch$64(dialog, catalog, flags, searchField, firstIndexes, shelves, secondIndexes, firstMap, secondMap, action);
    }
}
