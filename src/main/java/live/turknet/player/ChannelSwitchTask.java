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
    public final Runnable filled;
    public final List loaded;
    public final ProviderCatalog.Group group;
    public final List labels;
    public final ProviderCatalog.Group[] shown;
    public final ProviderCatalog.Group[] wanted;
    public final int[] selection;
    public final List channels;
    public final LiveCategoryRemote remote;
    public final Runnable empty;
    public final ArrayAdapter adapter;

    public ChannelSwitchTask(MainActivity activity, Runnable filled, List loaded, ProviderCatalog.Group group, List labels, ProviderCatalog.Group[] shown, ProviderCatalog.Group[] wanted, int[] selection, List channels, LiveCategoryRemote remote, Runnable empty, ArrayAdapter adapter) {
        this.activity = activity;
        this.filled = filled;
        this.loaded = loaded;
        this.group = group;
        this.labels = labels;
        this.shown = shown;
        this.wanted = wanted;
        this.selection = selection;
        this.channels = channels;
        this.remote = remote;
        this.empty = empty;
        this.adapter = adapter;
    }

    /**
     * Does no work itself; timing and thread are decided by whoever runs this task.
     */
    @Override
    public final void run() {
        activity.favoriteChannelIndexes(filled, loaded, group, labels, shown, wanted, selection, channels, remote, empty, adapter);
    }
}
