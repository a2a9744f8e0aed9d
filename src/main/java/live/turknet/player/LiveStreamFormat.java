/*
 * Playback format preference with display labels, stored by constant name; a null or unknown name
 * falls back to AUTO.
 */
package live.turknet.player;

enum LiveStreamFormat {
    AUTO("تلقائي (موصى به)"),
    TS("TS فقط"),
    HLS("HLS فقط");

    final String label;
    LiveStreamFormat(String label) { this.label = label; }

    static LiveStreamFormat fromPreference(String value) {
        if (value != null) {
            try { return valueOf(value); } catch (IllegalArgumentException ignored) {}
        }
        return AUTO;
    }

    /**
     * AUTO and TS start with TS; only TS retries with it.
     */
    boolean startsWithTs() { return this != HLS; }
    boolean retryWithTs() { return this == TS; }
}
