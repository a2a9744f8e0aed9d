/*
 * Loads one live category's channels from the provider on a background thread and hands them back
 * on the UI thread. Every request replaces the one before it: a reply that arrives after a newer
 * request was made is dropped, and latest tells a deferred task whether its group is still the one
 * asked for.
 */
package live.turknet.player;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LiveCategoryRemote {
    interface Reply {
        void loaded(List<ProviderCatalog.Item> channels);
        void failed(Exception error);
    }

    private final ProviderCatalog catalog;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ProviderCatalog.Group requested;

    LiveCategoryRemote(ProviderCatalog catalog) {
        this.catalog = catalog;
    }

    void load(ProviderCatalog.Group group, Reply reply) {
        requested = group;
        worker.execute(() -> {
            if (requested != group) return;
            List<ProviderCatalog.Item> channels = null;
            Exception error = null;
            try {
                channels = catalog.liveCategoryItems(group.id);
            } catch (Exception failure) {
                error = failure;
            }
            List<ProviderCatalog.Item> result = channels;
            Exception problem = error;
            ui.post(() -> {
                if (requested != group) return;
                if (problem != null) reply.failed(problem);
                else reply.loaded(result);
            });
        });
    }

    boolean latest(ProviderCatalog.Group group) {
        return requested == group;
    }

    /** Drops any reply still to come and ends the worker; the screen that used it is gone. */
    void cancel() {
        requested = null;
        worker.shutdown();
    }
}
