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
    public final boolean flag;
    /**
     * Shared by reference as an array, so the activity method can read or replace its element
     * across presses.
     */
    public final ProviderCatalog.Item[] itemHolder;
    public final Runnable firstAction;
    public final MainActivity.BrowserGroupSelection groupSelection;
    public final LinearLayout layout;
    public final ProviderCatalog catalog;
    public final LiveCategoryRemote remote;
    public final ArrayAdapter adapter;
    public final Runnable secondAction;
    public final MainActivity.BrowserRowFocus rowFocus;
    public final Runnable thirdAction;

    public BrowserItemLongClickListener(MainActivity activity, List entries, ProviderCatalog.Group[] groups, boolean flag, ProviderCatalog.Item[] itemHolder, Runnable firstAction, MainActivity.BrowserGroupSelection groupSelection, LinearLayout layout, ProviderCatalog catalog, LiveCategoryRemote remote, ArrayAdapter adapter, Runnable secondAction, MainActivity.BrowserRowFocus rowFocus, Runnable thirdAction) {
        this.activity = activity;
        this.entries = entries;
        this.groups = groups;
        this.flag = flag;
        this.itemHolder = itemHolder;
        this.firstAction = firstAction;
        this.groupSelection = groupSelection;
        this.layout = layout;
        this.catalog = catalog;
        this.remote = remote;
        this.adapter = adapter;
        this.secondAction = secondAction;
        this.rowFocus = rowFocus;
        this.thirdAction = thirdAction;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return activity.lambda$switchLiveChannel$286(entries, groups, flag, itemHolder, firstAction, groupSelection, layout, catalog, remote, adapter, secondAction, rowFocus, thirdAction, parent, view, position, id);
    }
}
