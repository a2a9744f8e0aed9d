package live.turknet.player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts signed in to a fresh provider stand-in from a cleared login. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedIn {
    Session session;

    @Before
    public void signIn() throws Exception {
        new SavedLogin(RuntimeEnvironment.getApplication()).clear();
        session = new Session().signIn();
    }

    @After
    public void close() {
        session.close();
    }
}
