/*
 * Runnable that hands a ListView, a position array, three buttons and a favorites list to the
 * static MainActivity.updateFavoriteOrderButtons when run, so it needs no activity instance.
 */
package live.turknet.player;

import android.widget.Button;
import android.widget.ListView;

import java.util.List;

public final class FavoriteOrderTask implements Runnable {
    public final ListView listView;
    /**
     * Shared int array, so a value written to it by either side is visible to the other.
     */
    public final int[] position;
    public final Button up;
    public final Button down;
    public final Button remove;
    public final List favorites;

    public FavoriteOrderTask(ListView listView, int[] position, Button up, Button down, Button remove, List favorites) {
        this.listView = listView;
        this.position = position;
        this.up = up;
        this.down = down;
        this.remove = remove;
        this.favorites = favorites;
    }

    @Override
    public final void run() {
        MainActivity.updateFavoriteOrderButtons(listView, position, up, down, remove, favorites);
    }
}
