/*
 * Stand-in for SDL's native side (part of the engine stand-in, see Engine): SDLActivity's
 * nativeRunMain hands the arguments to the engine's main.
 */
package stubs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class SdlMain extends ShadowActivity {
    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        Engine.main((String[]) arguments);
        return 0;
    }
}
