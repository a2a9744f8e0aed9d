/*
 * Launcher example: does the host's part and no more. It starts the provider stand-in, builds
 * MainActivity in Robolectric (the stand-in for Android here) and saves a screenshot of its first
 * screen, sign-in, to target/app-start.png. Run: mvn -B test -Dtest=AppStart
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import live.turknet.player.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ProviderStub provider = ProviderStub.start(0);
        System.out.println("Provider stand-in at " + provider.address() + ", user " + provider.user()
                + ", password " + provider.password());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File target = new File(System.getProperty("stubs.out", "target"), "app-start.png");
        try (FileOutputStream output = new FileOutputStream(target)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Sign-in screen saved to " + target.getAbsolutePath());
        provider.stop();
    }
}
