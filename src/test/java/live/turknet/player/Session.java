package live.turknet.player;

import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ProviderStub;

/** A provider stand-in and MainActivity signed in to it by typing, as a user does. */
final class Session {
    final ProviderStub provider;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Session() throws Exception {
        provider = ProviderStub.start(0);
        start();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    void type(String address, String user, String password) {
        Ui.field(screen(), "عنوان الخادم (http://…)").setText(address);
        Ui.field(screen(), "اسم المستخدم").setText(user);
        Ui.field(screen(), "كلمة المرور").setText(password);
        Ui.click(screen(), "دخول");
    }

    Session signIn() {
        type(provider.address(), provider.user(), provider.password());
        Ui.waitFor(activity, "أحدث الأفلام");
        return this;
    }

    /** Waits until the provider was asked for a path containing the given part. */
    void requested(String part) {
        Ui.waitUntil("a request for " + part, () -> provider.requests.stream().anyMatch(path -> path.contains(part)));
    }

    void close() {
        controller.pause().stop().destroy();
        provider.stop();
    }
}
