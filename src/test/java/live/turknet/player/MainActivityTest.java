/*
 * Runs the activity from a signed-out state. Before each test the saved login is cleared and a new
 * Session starts, and after each test the session is closed. The tests cover the sign-in screen,
 * signing in and keeping the login across a restart, refusing bad input before any request, the
 * saved servers picker, and falling back to stored content when the provider is down.
 */
package live.turknet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, sign-in, the server picker, saved login, sign-out and saved content offline. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Session session;

    @Before
    public void start() throws Exception {
        // Clearing before the session is built makes every test start on the sign-in screen, not
        // signed in from an earlier run.
        new SavedLogin(RuntimeEnvironment.getApplication()).clear();
        session = new Session();
    }

    @After
    public void stop() {
        session.close();
    }

    @Test
    public void startsOnTheSignInScreenWithItsBackground() {
        assertTrue(Ui.shows(session.activity, "تسجيل الدخول"));
        ViewGroup root = session.activity.findViewById(android.R.id.content);
        // The first child of the content root's first child must have an AmbientArtwork drawable
        // as its background.
        assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(0).getBackground() instanceof AmbientArtwork);
    }

    @Test
    public void signsInThenStartsSignedInAgainAndSignsOut() {
        session.signIn();
        Ui.tap(session.screen(), "الحساب");
        assertNotNull(Ui.text(Ui.dialogView(), "demo · نشط"));
        assertNotNull(Ui.text(Ui.dialogView(), "الأجهزة: 1 / 2"));
        Ui.dialog().dismiss();
        // Destroying the activity and starting it again checks that the login was saved: home
        // shows without another sign-in.
        session.controller.pause().stop().destroy();

        session.start();
        Ui.waitFor(session.activity, "أحدث الأفلام");
        Ui.tap(session.screen(), "تسجيل الخروج");
        assertTrue(Ui.shows(session.activity, "تسجيل الدخول"));
        // Signing out also clears the saved login, so read returns null.
        assertNull(new SavedLogin(session.activity).read());
    }

    @Test
    public void refusesAWrongPasswordAndAnEmptyFieldBeforeAnyRequest() {
        session.type(session.provider.address(), "demo", "");
        assertTrue(Ui.shows(session.activity, "عبّي عنوان الخادم واسم المستخدم وكلمة المرور."));
        // An empty password is refused locally, so the provider has recorded no request.
        assertTrue(session.provider.requests.isEmpty());

        session.type(session.provider.address(), "demo", "wrong");
        Ui.waitFor(session.activity, "اسم المستخدم أو كلمة المرور غير صحيحة.");
    }

    @Test
    public void pickerRefusesABadAddressAndSavesAGoodOneInOrder() {
        Ui.click(session.screen(), "الخوادم المحفوظة");
        Ui.click(Ui.dialogView(), "إضافة");
        AlertDialog add = (AlertDialog) Ui.dialog();
        Ui.field(Ui.dialogView(), "اسم الخادم").setText("منزل");
        Ui.field(Ui.dialogView(), "عنوان الخادم").setText("ftp://x");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(Ui.text(Ui.dialogView(), "http://"));
        assertEquals("[]", session.activity.getSharedPreferences("channels", Context.MODE_PRIVATE).getString("servers", "[]"));

        // Saved with a trailing slash, the entry must still hold the id manualId gives for the
        // bare address.
        Ui.field(Ui.dialogView(), "عنوان الخادم").setText(session.provider.address() + "/");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = session.activity.getSharedPreferences("channels", Context.MODE_PRIVATE).getString("servers", "");
        assertTrue(saved, saved.contains(ServerPickerOrder.manualId(session.provider.address())));
    }

    @Test
    public void offersSavedContentWhenTheProviderCannotBeReached() {
        session.signIn();
        Ui.waitFor(session.activity, "رحلة إلى الشمال");
        session.controller.pause().stop().destroy();
        // Stopping the provider after a successful sign-in leaves only stored content for the
        // restart.
        session.provider.stop();

        session.start();
        Ui.waitForDialog("المحتوى المحفوظ");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(session.activity, "رحلة إلى الشمال");
    }
}
