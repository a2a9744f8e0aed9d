/*
 * Implements MainActivity.BrowserRowFocus by forwarding each accept(item, position) to
 * MainActivity.lambda$switchLiveChannel$263, together with seven values captured at construction,
 * including another BrowserRowFocus and two ListViews.
 */
package live.turknet.player;

import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public final class BrowserRowConsumer implements MainActivity.BrowserRowFocus {
    public final MainActivity activity;
    public final boolean flag;
    public final ProviderCatalog.Group[] groups;
    public final LinearLayout layout;
    public final List entries;
    public final MainActivity.BrowserRowFocus rowFocus;
    public final ListView firstListView;
    public final ListView secondListView;

    public BrowserRowConsumer(MainActivity activity, boolean flag, ProviderCatalog.Group[] groups, LinearLayout layout, List entries, MainActivity.BrowserRowFocus rowFocus, ListView firstListView, ListView secondListView) {
        this.activity = activity;
        this.flag = flag;
        this.groups = groups;
        this.layout = layout;
        this.entries = entries;
        this.rowFocus = rowFocus;
        this.firstListView = firstListView;
        this.secondListView = secondListView;
    }

    @Override
    public final void accept(Object item, int position) {
        // The item arrives as Object and is cast to ProviderCatalog.Item, so any other type throws
        // ClassCastException before the activity method runs; null passes the cast.
        activity.lambda$switchLiveChannel$263(flag, groups, layout, entries, rowFocus, firstListView, secondListView, (ProviderCatalog.Item) item, position);
    }
}
