/*
 * Pure layout arithmetic for the login screen: bottom padding that covers the part hidden below
 * the visible area, and a scroll offset that keeps a child in view.
 */
package live.turknet.player;

final class LoginViewport {
    private LoginViewport() {}

    static int paddingBottom(int bottomPadding, int top, int bottom, int visible, int screenHeight, boolean keyboardCompact) {
        int visibleBottom = keyboardCompact ? screenHeight : visible - top;
        return bottomPadding + Math.max(0, bottom - visibleBottom);
    }

    static int keepVisible(int scroll, int viewport, int childTop, int childBottom) {
        if (viewport <= 0) return scroll;
        // A child taller than the viewport shows its top.
        if (childBottom - childTop > viewport) return Math.max(0, childTop);
        if (childTop < scroll) return Math.max(0, childTop);
        if (childBottom > scroll + viewport) return Math.max(0, childBottom - viewport);
        return scroll;
    }
}
