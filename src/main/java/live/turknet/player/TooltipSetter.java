/*
 * Static helper that passes tooltip text straight to the given UiIcon.
 */
package live.turknet.player;

public final class TooltipSetter {
    public static void setTooltip(UiIcon icon, CharSequence tooltip) {
        icon.setTooltipText(tooltip);
    }
}
