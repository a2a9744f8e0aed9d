/*
 * Defers a call to MainActivity.favoriteChannelIndexes: the constructor captures the activity and
 * eleven arguments, and run() passes them unchanged, in the same order, when it is invoked. The
 * fields are final, but the lists, arrays, adapter and remote are stored by reference, so any
 * change made to them between construction and run() is what the call sees.
 */
package live.turknet.player;

import android.widget.ArrayAdapter;

import java.util.List;

public final class ChannelSwitchTask implements Runnable {
    public final MainActivity activity;
    public final Runnable firstAction;
    public final List firstList;
    public final ProviderCatalog.Group group;
    public final List secondList;
    public final ProviderCatalog.Group[] firstGroups;
    public final ProviderCatalog.Group[] secondGroups;
    public final int[] indexes;
    public final List thirdList;
    public final LiveCategoryRemote remote;
    public final Runnable secondAction;
    public final ArrayAdapter adapter;

    public ChannelSwitchTask(MainActivity activity, Runnable firstAction, List firstList, ProviderCatalog.Group group, List secondList, ProviderCatalog.Group[] firstGroups, ProviderCatalog.Group[] secondGroups, int[] indexes, List thirdList, LiveCategoryRemote remote, Runnable secondAction, ArrayAdapter adapter) {
        this.activity = activity;
        this.firstAction = firstAction;
        this.firstList = firstList;
        this.group = group;
        this.secondList = secondList;
        this.firstGroups = firstGroups;
        this.secondGroups = secondGroups;
        this.indexes = indexes;
        this.thirdList = thirdList;
        this.remote = remote;
        this.secondAction = secondAction;
        this.adapter = adapter;
    }

    /**
     * Does no work itself; timing and thread are decided by whoever runs this task.
     */
    @Override
    public final void run() {
        activity.favoriteChannelIndexes(firstAction, firstList, group, secondList, firstGroups, secondGroups, indexes, thirdList, remote, secondAction, adapter);
    }
}
