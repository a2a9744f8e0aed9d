/*
 * Implements MainActivity.BrowserRowFocus by forwarding each accept(item, position) to
 * MainActivity.chooseLiveChannel, together with seven values captured at construction,
 * including another BrowserRowFocus and two ListViews.
 */
package live.turknet.player;

import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public final class BrowserRowConsumer implements MainActivity.BrowserRowFocus {
    public final MainActivity activity;
    public final boolean tv;
    public final ProviderCatalog.Group[] groups;
    public final LinearLayout layout;
    public final List entries;
    public final MainActivity.BrowserRowFocus rowFocus;
    public final ListView groupList;
    public final ListView channelList;

    public BrowserRowConsumer(MainActivity activity, boolean tv, ProviderCatalog.Group[] groups, LinearLayout layout, List entries, MainActivity.BrowserRowFocus rowFocus, ListView groupList, ListView channelList) {
        this.activity = activity;
        this.tv = tv;
        this.groups = groups;
        this.layout = layout;
        this.entries = entries;
        this.rowFocus = rowFocus;
        this.groupList = groupList;
        this.channelList = channelList;
    }

    @Override
    public final void accept(Object item, int position) {
        // The item arrives as Object and is cast to ProviderCatalog.Item, so any other type throws
        // ClassCastException before the activity method runs; null passes the cast.
        activity.chooseLiveChannel(tv, groups, layout, entries, rowFocus, groupList, channelList, (ProviderCatalog.Item) item, position);
    }
}
