/*
 * Turns a long press on a list row into a call on MainActivity. Thirteen values captured at
 * construction go first, among them the entries list, the group array, the item holder array,
 * three Runnables and the adapter. The AdapterView callback's parent, view, position and id
 * follow. The boolean that method returns goes back to Android unchanged: true marks the long
 * press as consumed, and false lets it fall through to normal handling.
 */
package live.turknet.player;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

public final class BrowserItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final List entries;
    public final ProviderCatalog.Group[] groups;
    public final boolean tv;
    /**
     * Shared by reference as an array, so the activity method can read or replace its element
     * across presses.
     */
    public final ProviderCatalog.Item[] itemHolder;
    public final Runnable refreshOverlay;
    public final MainActivity.BrowserGroupSelection groupSelection;
    public final LinearLayout layout;
    public final ProviderCatalog catalog;
    public final LiveCategoryRemote remote;
    public final ArrayAdapter adapter;
    public final Runnable announceSaved;
    public final MainActivity.BrowserRowFocus markRow;
    public final Runnable showControls;

    public BrowserItemLongClickListener(MainActivity activity, List entries, ProviderCatalog.Group[] groups, boolean tv, ProviderCatalog.Item[] itemHolder, Runnable refreshOverlay, MainActivity.BrowserGroupSelection groupSelection, LinearLayout layout, ProviderCatalog catalog, LiveCategoryRemote remote, ArrayAdapter adapter, Runnable announceSaved, MainActivity.BrowserRowFocus markRow, Runnable showControls) {
        this.activity = activity;
        this.entries = entries;
        this.groups = groups;
        this.tv = tv;
        this.itemHolder = itemHolder;
        this.refreshOverlay = refreshOverlay;
        this.groupSelection = groupSelection;
        this.layout = layout;
        this.catalog = catalog;
        this.remote = remote;
        this.adapter = adapter;
        this.announceSaved = announceSaved;
        this.markRow = markRow;
        this.showControls = showControls;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return activity.toggleFavoriteChannel(entries, groups, tv, itemHolder, refreshOverlay, groupSelection, layout, catalog, remote, adapter, announceSaved, markRow, showControls, parent, view, position, id);
    }
}
