/*
 * Stand-in for the native engine (the library "main" that SDL loads: SDL_main and NativeInput's
 * natives), which can't be had here. Under Robolectric (robolectric.properties: shadows and
 * instrumentedPackages) this shadow gives NativeInput's natives the answers of a plain engine: the
 * resume point is done once requested, the GPU never fails, the game runs at 60 fps. It keeps
 * what each native was last given, and the arguments main was started with, so that a test can
 * see that a setting or a button reached the engine.
 */
package stubs;

import android.util.Log;
import android.view.Surface;

import com.lorvolor.engine.NativeInput;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeInput.class)
public class Engine {
    private static final Map<String, Object[]> GIVEN = new ConcurrentHashMap<>();
    private static volatile String[] arguments;
    private static volatile boolean resumeRequested;

    /** What the native was last given, or null when it was not called. */
    public static Object[] given(String nativeName) { return GIVEN.get(nativeName); }

    /** The arguments main was started with, or null. */
    public static String[] arguments() { return arguments; }

    /** SDL_main: the engine starts with the arguments. */
    static void main(String[] args) {
        arguments = args;
        Log.i("engine", "main: " + String.join(" ", args));
    }

    @Resetter
    public static void reset() {
        GIVEN.clear();
        arguments = null;
        resumeRequested = false;
    }

    private static void keep(String name, Object... args) { GIVEN.put(name, args); }

    @Implementation protected static void nativeSetButtons(int buttons) { keep("nativeSetButtons", buttons); }
    @Implementation protected static void nativeSetStick(float x, float y) { keep("nativeSetStick", x, y); }
    @Implementation protected static void nativeSetStickMode(boolean circle) { keep("nativeSetStickMode", circle); }
    @Implementation protected static void nativeSetWide(int mode) { keep("nativeSetWide", mode); }
    @Implementation protected static void nativeSetSecondWindow(Surface surface, int w, int h) { keep("nativeSetSecondWindow", surface, w, h); }
    @Implementation protected static void nativeSecondTouch(float x, float y, boolean down) { keep("nativeSecondTouch", x, y, down); }
    @Implementation protected static void nativeSetSecondShows(int which) { keep("nativeSetSecondShows", which); }
    @Implementation protected static void nativeSecondLog(String line) { keep("nativeSecondLog", line); }
    @Implementation protected static void nativeSetMic(boolean down) { keep("nativeSetMic", down); }
    @Implementation protected static void nativeSetLid(boolean closed) { keep("nativeSetLid", closed); }
    @Implementation protected static void nativeSetFps(boolean show) { keep("nativeSetFps", show); }
    @Implementation protected static void nativeSetFpsCorner(int corner) { keep("nativeSetFpsCorner", corner); }
    @Implementation protected static void nativeSetSmooth(boolean on) { keep("nativeSetSmooth", on); }
    @Implementation protected static void nativeSetTextures(int mode) { keep("nativeSetTextures", mode); }
    @Implementation protected static void nativeSetPadPlay(boolean on) { keep("nativeSetPadPlay", on); }
    @Implementation protected static void nativeSetPadMap(String stamp) { keep("nativeSetPadMap", stamp); }
    @Implementation protected static void nativeSetPadMode(int mode) { keep("nativeSetPadMode", mode); }
    @Implementation protected static void nativeSetMicSample(boolean on) { keep("nativeSetMicSample", on); }
    @Implementation protected static void nativeSetMap(int id, int idx, int off, int hidden) { keep("nativeSetMap", id, idx, off, hidden); }
    @Implementation protected static int nativeMapOffset() { keep("nativeMapOffset"); return 0; }
    @Implementation protected static boolean nativeMapHidden() { keep("nativeMapHidden"); return false; }
    @Implementation protected static boolean nativeGpuFailed() { keep("nativeGpuFailed"); return false; }
    @Implementation protected static boolean nativeComputeFailed() { keep("nativeComputeFailed"); return false; }
    @Implementation protected static void nativeSetUnpaced(boolean on) { keep("nativeSetUnpaced", on); }
    @Implementation protected static void nativeRequestResume() { keep("nativeRequestResume"); resumeRequested = true; }
    @Implementation protected static boolean nativeResumeDone() { keep("nativeResumeDone"); return resumeRequested; }
    @Implementation protected static void nativeSetHdText(boolean on) { keep("nativeSetHdText", on); }
    @Implementation protected static void nativeSetSubtitles(boolean on) { keep("nativeSetSubtitles", on); }
    @Implementation protected static void nativeSetVideo(boolean enable, int mode) { keep("nativeSetVideo", enable, mode); }
    @Implementation protected static void nativeSetStretch(boolean on) { keep("nativeSetStretch", on); }
    @Implementation protected static void nativeSetInterpolate(boolean on) { keep("nativeSetInterpolate", on); }
    @Implementation protected static void nativeSetCompute(boolean gpu) { keep("nativeSetCompute", gpu); }
    @Implementation protected static void nativeShowScreen(int screen) { keep("nativeShowScreen", screen); }
    @Implementation protected static void nativeSaveState(int slot) { keep("nativeSaveState", slot); }
    @Implementation protected static void nativeLoadState(int slot) { keep("nativeLoadState", slot); }
    @Implementation protected static String nativeAchievementsData() { keep("nativeAchievementsData"); return null; }
    @Implementation protected static void nativeResetAchievements() { keep("nativeResetAchievements"); }
    @Implementation protected static float nativeGameFps() { keep("nativeGameFps"); return 60f; }
}
