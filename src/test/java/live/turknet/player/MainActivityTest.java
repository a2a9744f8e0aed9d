package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ProviderStub provider;

    @Before
    public void startProvider() throws Exception {
        provider = ProviderStub.start(0);
    }

    @After
    public void stopProvider() {
        provider.stop();
    }

    @Test
    public void startsOnTheSignInScreenWithItsBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.shows(activity, "تسجيل الدخول"));
        ViewGroup root = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(0).getBackground() instanceof AmbientArtwork);
    }

    @Test
    public void signsInThenStartsSignedInAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        android.view.View screen = activity.getWindow().getDecorView();
        Ui.field(screen, "عنوان الخادم (http://…)").setText(provider.address());
        Ui.field(screen, "اسم المستخدم").setText(provider.user());
        Ui.field(screen, "كلمة المرور").setText(provider.password());
        Ui.click(screen, "دخول");
        Ui.waitFor(activity, "أحدث الأفلام");
        Ui.tap(screen, "الحساب");
        assertTrue(Ui.text(Ui.dialogView(), "نشط") != null);
        assertTrue(Ui.text(Ui.dialogView(), "الأجهزة: 1 / 2") != null);
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(again, "أحدث الأفلام");
        assertEquals(null, Ui.text(again.getWindow().getDecorView(), "تسجيل الدخول"));
    }
}
