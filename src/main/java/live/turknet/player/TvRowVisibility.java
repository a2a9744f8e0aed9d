/*
 * Keeps the chosen row of a list fully visible while layouts change. capture records a row's
 * offset below the top padding, together with the list width and the row height. restore later
 * reapplies that offset with setSelectionFromTop, then adds a one-shot pre-draw listener that
 * corrects the position once layout settles. select scrolls just enough to reveal a row and checks
 * it again after layout. The restores map holds, for each list, the token of the latest pending
 * restore, so only the newest listener acts, and select cancels it.
 */
package live.turknet.player;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.WeakHashMap;

// Keeps the focused row of a list on-screen across layout changes.
final class TvRowVisibility {
    /**
     * Weak keys let detached lists be collected. The value is compared only by identity.
     */
    private static final WeakHashMap<AbsListView, Object> restores = new WeakHashMap<>();

    private TvRowVisibility() {}

    static final class Anchor {
        final int offset; final int width; final int height;
        Anchor(int offset, int width, int height) {
            this.offset = offset; this.width = width; this.height = height;
        }
    }

    static Anchor capture(AbsListView list, int position) {
        if (list == null || position < 0) return null;
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The position check rejects a child view that now shows a different item, and a zero
        // height means the row has not been measured.
        if (row == null || row.getHeight() == 0 || list.getPositionForView(row) != position) return null;
        return new Anchor(row.getTop() - list.getListPaddingTop(), list.getWidth(), row.getHeight());
    }

    static void restore(AbsListView list, final int position, final Anchor anchor) {
        if (list == null || position < 0 || position >= list.getCount()) return;
        // After a width change the captured offset may no longer fit, so the row is revealed
        // instead. A width of 0 means the list is not laid out yet, so the anchor is still used.
        if (anchor == null || (list.getWidth() > 0 && list.getWidth() != anchor.width)) {
            select(list, position);
            return;
        }
        int wanted = restoreOffset(list, anchor);
        Anchor top = capture(list, position);
        // The row is already settled in place, so the older pending token is dropped and any
        // listener that holds it does nothing.
        if (!list.isInTouchMode() && !list.isLayoutRequested()
                && list.getSelectedItemPosition() == position
                && top != null && top.offset == wanted) {
            restores.remove(list);
            return;
        }
        list.setSelectionFromTop(position, wanted);
        // Replacing the token makes any earlier listener for this list ignore its callback.
        final Object token = new Object();
        restores.put(list, token);
        final ViewTreeObserver tree = list.getViewTreeObserver();
        if (!tree.isAlive()) return;
        tree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself first so it runs once. If the captured observer has
                // died, it uses the list's current observer.
                if (tree.isAlive()) tree.removeOnPreDrawListener(this);
                else list.getViewTreeObserver().removeOnPreDrawListener(this);
                if (restores.get(list) != token) return true;
                restores.remove(list);
                if (!list.isAttachedToWindow() || list.getSelectedItemPosition() != position
                        || list.getWidth() != anchor.width) return true;
                Anchor current = capture(list, position);
                int correct = restoreOffset(list, anchor);
                if (current != null && current.offset == correct) return true;
                list.setSelectionFromTop(position, correct);
                // Returning false skips this frame, so the corrected position is drawn on the next
                // one.
                return false;
            }
        });
    }

    /**
     * When the list has no height yet, the offset is only kept from going negative.
     */
    private static int restoreOffset(AbsListView list, Anchor anchor) {
        int available = list.getHeight() - list.getListPaddingTop() - list.getListPaddingBottom();
        if (available > 0) return revealOffset(anchor.offset, anchor.height, available);
        return Math.max(0, anchor.offset);
    }

    /**
     * Clamps the row top so the whole row fits. For example, with height 100 and available space
     * 500, a top of -20 becomes 0 and a top of 450 becomes 400. A row taller than the space gets
     * 0.
     */
    static int revealOffset(int rowTop, int rowHeight, int available) {
        int limit = Math.max(0, available - rowHeight);
        return Math.min(Math.max(rowTop, 0), limit);
    }

    static void select(AbsListView list, int position) {
        if (position < 0 || position >= list.getCount()) return;
        // A new selection supersedes any pending restoration.
        restores.remove(list);
        // Only ListView gets offset handling, and other AbsListView types just select the
        // position.
        if (list instanceof ListView && list.getChildCount() > 0) {
            int index = position - list.getFirstVisiblePosition(), viewTop = list.getListPaddingTop();
            int available = list.getHeight() - list.getListPaddingBottom() - viewTop;
            View row = list.getChildAt(index);
            if (row != null) {
                list.setSelectionFromTop(position, revealOffset(row.getTop() - viewTop, row.getHeight(), available));
            } else if (index == list.getChildCount()) {
                list.setSelectionFromTop(position, Math.max(0, available - list.getChildAt(index - 1).getHeight()));
            } else list.setSelectionFromTop(position, 0);
        } else list.setSelection(position);
        // A new layout can change row heights, so visibility is checked again before the next
        // draw.
        checkAfterLayout(list, position);
    }

    private static void checkAfterLayout(final AbsListView list, final int position) {
        final ViewTreeObserver tree = list.getViewTreeObserver();
        if (!list.isAttachedToWindow() || !tree.isAlive()) return;
        tree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (tree.isAlive()) tree.removeOnPreDrawListener(this);
                else list.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!list.hasFocus() || list.getSelectedItemPosition() != position) return true;
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row == null) return true;
                int top = list.getListPaddingTop(), bottom = list.getHeight() - list.getListPaddingBottom();
                int height = row.getHeight();
                // Nothing is done if the row is fully visible, not measured, or too tall to fit.
                if ((row.getTop() >= top && row.getBottom() <= bottom) || height <= 0
                        || height > bottom - top) return true;
                list.setSelectionFromTop(position, revealOffset(row.getTop() - top, height, bottom - top));
                return false;
            }
        });
    }
}
