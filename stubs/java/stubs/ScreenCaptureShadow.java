/*
 * Stand-in for Android's screen capture in Robolectric, which has none: a shadow of
 * MediaProjectionManager that, for an accepted consent, hands out a MediaProjection over a local
 * projection allowing video and audio, and (Audio) a shadow of AudioManager that registers the
 * playback-capture audio policy as the platform's audio service would. Tests that record apply
 * both with @Config(shadows = ...).
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(MediaProjectionManager.class)
public class ScreenCaptureShadow {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent consent) {
        if (resultCode != Activity.RESULT_OK || consent == null) return null;
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (self, method, arguments) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "applyVirtualDisplayFlags": return arguments[0];
                        case "getTaskId": return -1;
                        default: return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), projection);
    }

    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("stand-in-capture");
            return AudioManager.SUCCESS;
        }
    }
}
