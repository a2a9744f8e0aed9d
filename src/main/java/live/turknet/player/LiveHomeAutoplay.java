/*
 * Runs a one-shot autoplay in two steps: after arm(), nextGroup returns the first selectable group
 * index once, then firstChannel returns the first selectable channel and disarms.
 */
package live.turknet.player;

final class LiveHomeAutoplay {
    interface Allowed { boolean at(int index); }

    private boolean armed;
    private boolean groupChosen;

    void arm() {
        armed = true;
        groupChosen = false;
    }

    void cancel() { armed = false; }
    boolean pending() { return armed; }

    int nextGroup(int count, Allowed selectable) {
        if (!armed || groupChosen) return -1;
        for (int i = 0; i < count; i++) {
            if (selectable.at(i)) {
                groupChosen = true;
                return i;
            }
        }
        // No selectable group disarms, so firstChannel then also returns -1.
        cancel();
        return -1;
    }

    int firstChannel(int count, Allowed selectable) {
        if (!armed || !groupChosen) return -1;
        cancel();
        for (int i = 0; i < count; i++) if (selectable.at(i)) return i;
        return -1;
    }
}
