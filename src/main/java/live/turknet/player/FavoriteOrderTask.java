/*
 * Runnable that hands a ListView, a position array, three buttons and a favorites list to the
 * static MainActivity.lambda$showFavoriteOrder$170 when run, so it needs no activity instance.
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
    public final Button firstButton;
    public final Button secondButton;
    public final Button thirdButton;
    public final List favorites;

    public FavoriteOrderTask(ListView listView, int[] position, Button firstButton, Button secondButton, Button thirdButton, List favorites) {
        this.listView = listView;
        this.position = position;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.favorites = favorites;
    }

    @Override
    public final void run() {
        MainActivity.lambda$showFavoriteOrder$170(listView, position, firstButton, secondButton, thirdButton, favorites);
    }
}
