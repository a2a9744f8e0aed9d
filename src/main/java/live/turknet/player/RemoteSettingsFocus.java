/*
 * Fixed focus moves between the tab, the update button and the reset button on a remote settings
 * screen.
 */
package live.turknet.player;

final class RemoteSettingsFocus {
    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int UP = 2;
    static final int DOWN = 3;
    static final int TAB = 0;
    static final int UPDATE = 1;
    static final int RESET = 2;

    // Next focus target per origin (TAB, UPDATE, RESET) and direction; -1 keeps focus.
    private static final int[][] TARGETS = {
            {UPDATE, -1, -1, -1},
            {-1, TAB, -1, RESET},
            {-1, TAB, UPDATE, -1}
    };

    /**
     * origin must be TAB, UPDATE or RESET; movement must be LEFT to DOWN. Other values throw
     * ArrayIndexOutOfBoundsException.
     */
    static int target(int origin, int movement) {
        return TARGETS[origin][movement];
    }

    private RemoteSettingsFocus() {
    }
}
