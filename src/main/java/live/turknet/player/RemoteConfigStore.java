/*
 * Keeps one process-wide copy of the active config and saves the accepted raw envelope in private
 * SharedPreferences. On startup it re-verifies that saved envelope. sync runs at most one fetch at
 * a time on a single background thread, throttles attempts and reports an Outcome on the main
 * thread. restoreDefaults raises epoch so that any in-flight result is dropped, and sets local,
 * which makes active return DEFAULT.
 */
package live.turknet.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemoteConfigStore {
    interface Callback {
        void done(Outcome outcome);
    }

    enum Outcome { SAVED, FAILED, BUSY, CANCELLED }
    private static RemoteConfigStore instance;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private volatile RemoteConfig checked = RemoteConfig.DEFAULT;
    private volatile boolean local;
    /**
     * running, epoch, highest and lastAttempt are read and written only while holding this
     * object's lock.
     */
    private boolean running;
    private long epoch;
    private long highest;
    private volatile long lastSync;
    private long lastAttempt = -1L;

    static synchronized RemoteConfigStore of(Context context) {
        if (instance == null) {
            instance = new RemoteConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    private RemoteConfigStore(Context context) {
        prefs = context.getSharedPreferences("rc_220_stable", Context.MODE_PRIVATE);
        local = prefs.getBoolean("local", false);
        highest = prefs.getLong("highest", 0);
        // The stored envelope is trusted only if it verifies again and its revision equals the
        // saved highest; otherwise checked stays DEFAULT and lastSync stays 0, so the next sync is
        // not skipped.
        try {
            RemoteConfig accepted = RemoteConfig.verify(
                    prefs.getString("accepted", "").getBytes(StandardCharsets.UTF_8));
            if (accepted.revision == highest) {
                checked = accepted;
                lastSync = prefs.getLong("lastSync", 0);
            }
        } catch (Exception ignored) {
        }
    }

    RemoteConfig active() {
        return local ? RemoteConfig.DEFAULT : checked;
    }

    boolean local() { return local; }
    long lastSync() { return lastSync; }

    synchronized boolean restoreDefaults() {
        epoch++;
        // commit writes synchronously, and the in-memory flag changes only if the write succeeded,
        // so memory and storage agree.
        boolean saved = prefs.edit().putBoolean("local", true).commit();
        if (saved) local = true;
        return saved;
    }

    synchronized void sync(boolean force, Callback callback) {
        if (running) {
            if (callback != null) ui.post(() -> callback.done(Outcome.BUSY));
            return;
        }
        long attempt = SystemClock.elapsedRealtime();
        long current = System.currentTimeMillis();
        // A sync that is not forced returns silently, with no callback, when defaults are forced
        // or the last sync was under six hours ago. A clock that is behind lastSync disables this
        // skip.
        if (!force && (local || lastSync > 0 && current >= lastSync
                && current - lastSync < 6 * RemoteConfig.HOUR)) return;
        // Throttling uses elapsedRealtime, so wall-clock changes cannot bypass it. The gap is 2 s
        // for a forced sync and 30 min otherwise, and -1 means no earlier attempt.
        if (lastAttempt >= 0 && attempt - lastAttempt < (force ? 2000L : 30L * 60_000L)) {
            if (callback != null) ui.post(() -> callback.done(Outcome.BUSY));
            return;
        }
        lastAttempt = attempt;
        running = true;
        // Results from a sync started before restoreDefaults() are discarded.
        long generation = epoch;
        executor.execute(() -> {
            Outcome outcome;
            try {
                byte[] raw = RemoteConfig.fetch();
                outcome = accept(raw, RemoteConfig.verify(raw), generation);
            } catch (Exception ignored) {
                outcome = Outcome.FAILED;
            }
            synchronized (RemoteConfigStore.this) {
                // A reset that happened during the fetch turns the outcome into CANCELLED; running
                // is cleared under the lock so that a new sync can start.
                if (epoch != generation) outcome = Outcome.CANCELLED;
                running = false;
            }
            if (callback != null) {
                Outcome result = outcome;
                ui.post(() -> callback.done(result));
            }
        });
    }

    private synchronized Outcome accept(
            byte[] raw, RemoteConfig candidate, long generation
    ) {
        if (epoch != generation) return Outcome.CANCELLED;
        // Rejects an older revision, and rejects the same revision unless its payload is identical
        // to the current one.
        if (candidate.revision < highest
                || (candidate.revision == highest && !candidate.follows(checked))) {
            return Outcome.FAILED;
        }
        long now = System.currentTimeMillis();
        if (!prefs.edit()
                .putString("accepted", new String(raw, StandardCharsets.UTF_8))
                .putLong("highest", candidate.revision)
                .putLong("lastSync", now)
                .putBoolean("local", false)
                .commit()) return Outcome.FAILED;
        // Fields are updated only after commit succeeds, so a failed write leaves both memory and
        // storage on the previous config.
        highest = candidate.revision;
        checked = candidate;
        lastSync = now;
        local = false;
        return Outcome.SAVED;
    }
}
