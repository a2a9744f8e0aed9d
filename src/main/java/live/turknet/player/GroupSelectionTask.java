/*
 * Runnable that captures a layout, a row list, a BrowserGroupSelection and a ListView, and passes
 * them to activity.selectLiveGroup when run.
 */
package live.turknet.player;

import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public final class GroupSelectionTask implements Runnable {
    public final List rows;
    public final LinearLayout layout;
    public final ListView listView;
    public final MainActivity.BrowserGroupSelection groupSelection;
    public final MainActivity activity;

    public GroupSelectionTask(MainActivity activity, LinearLayout layout, List rows, MainActivity.BrowserGroupSelection groupSelection, ListView listView) {
        this.activity = activity;
        this.layout = layout;
        this.rows = rows;
        this.groupSelection = groupSelection;
        this.listView = listView;
    }

    @Override
    public final void run() {
        // Argument order follows the constructor (layout before rows), not the field declarations.
        activity.selectLiveGroup(layout, rows, groupSelection, listView);
    }
}
