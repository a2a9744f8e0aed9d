/*
 * Works out focus moves and edge checks on a row-major grid of total items with a given number of
 * columns. It holds no state, and a column count below 1 is treated as 1.
 */
package live.turknet.player;

// Pure grid focus transitions for the VOD card grid.
final class TvVodNavigation {
    private TvVodNavigation() {}

    // Moves by rowStep rows if non-zero, otherwise by columnStep columns (mirrored
    // for right-to-left); stays on the current item when the move leaves the grid.
    static int step(int current, int total, int columns, int columnStep, int rowStep,
                    boolean rightToLeft) {
        // An empty grid has no focus, and an invalid current index resets to the first item.
        if (total <= 0) return -1;
        if (current < 0 || current >= total) return 0;
        int safeColumns = Math.max(1, columns), row = current / safeColumns,
                column = current % safeColumns;
        if (rowStep != 0) {
            int targetRow = row + rowStep;
            int lastRow = (total - 1) / safeColumns;
            if (targetRow >= 0 && targetRow <= lastRow)
                return Math.min(total - 1, targetRow * safeColumns + column);
            return current;
        }
        // In right-to-left, the step is negated so that visual direction is kept.
        int targetColumn = column + (rightToLeft ? -columnStep : columnStep);
        if (targetColumn < 0 || targetColumn >= safeColumns) return current;
        int target = row * safeColumns + targetColumn;
        // Stepping past the last item of a partial row keeps the current item.
        return target < total ? target : current;
    }

    static boolean atTop(int current, int total, int columns) {
        return current >= 0 && current < total && current < Math.max(1, columns);
    }

    // Handles a right-to-left grid by checking the painted right edge.
    static boolean atRightEdge(int current, int total, int columns,
                               boolean rightToLeft) {
        if (current < 0 || current >= total) return false;
        int safeColumns = Math.max(1, columns);
        // In right-to-left, column 0 is drawn rightmost. Otherwise the last column, or the final
        // item of a partial row, is the edge.
        return rightToLeft ? current % safeColumns == 0
                : (current + 1) % safeColumns == 0 || current == total - 1;
    }
}
