/*
 * Declares button bit masks and screen codes, plus the JNI entry points through which the app
 * pushes live input, display and runtime settings into the native engine and reads a few results
 * back. Every method is native, so the engine's library must be loaded before the first call;
 * otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.lorvolor.engine;

import android.view.Surface;

/** Live input and runtime controls passed to the native engine. */
public final class NativeInput {
    private NativeInput() {}

    /**
     * Each button owns one distinct bit, so held buttons combine by OR into a single int. For
     * example, A | RIGHT is 0x11, and all twelve buttons together fill bits 0 to 11 (0xFFF).
     */
    public static final int RIGHT = 1 << 4;
    public static final int LEFT = 1 << 5;
    public static final int UP = 1 << 6;
    public static final int DOWN = 1 << 7;
    public static final int A = 1 << 0;
    public static final int B = 1 << 1;
    public static final int X = 1 << 10;
    public static final int Y = 1 << 11;
    public static final int L = 1 << 9;
    public static final int R = 1 << 8;
    public static final int START = 1 << 3;
    public static final int SELECT = 1 << 2;

    /**
     * These are consecutive codes, not bits, so they cannot be combined: 1 | 2 gives 3, which
     * matches none of them.
     */
    public static final int SCREEN_TOUCH = 0;
    public static final int SCREEN_TOP = 1;
    public static final int SCREEN_BOTH = 2;

    public static native void nativeSetButtons(int buttons);

    public static native void nativeSetStick(float x, float y);

    public static native void nativeSetStickMode(boolean circle);

    public static native void nativeSetWide(int mode);

    public static native void nativeSetSecondWindow(Surface surface, int w, int h);

    public static native void nativeSecondTouch(float x, float y, boolean down);

    public static native void nativeSetSecondShows(int which);

    /** forward a line to the engine's log */
    public static native void nativeSecondLog(String line);

    public static native void nativeSetMic(boolean down);

    public static native void nativeSetLid(boolean closed);

    public static native void nativeSetFps(boolean show);

    public static native void nativeSetFpsCorner(int corner);

    public static native void nativeSetSmooth(boolean on);

    public static native void nativeSetTextures(int mode);

    public static native void nativeSetPadPlay(boolean on);

    public static native void nativeSetPadMap(String stamp);

    public static native void nativeSetPadMode(int mode);

    public static native void nativeSetMicSample(boolean on);

    public static native void nativeSetMap(int id, int idx, int off, int hidden);

    /**
     * The non-void methods read state back from the engine rather than setting it, so each call
     * returns its value at that moment.
     */
    public static native int nativeMapOffset();

    public static native boolean nativeMapHidden();

    public static native boolean nativeGpuFailed();

    public static native boolean nativeComputeFailed();

    public static native void nativeSetUnpaced(boolean on);

    public static native void nativeRequestResume();

    public static native boolean nativeResumeDone();

    public static native void nativeSetHdText(boolean on);

    public static native void nativeSetSubtitles(boolean on);

    public static native void nativeSetVideo(boolean enable, int mode);

    public static native void nativeSetStretch(boolean on);

    public static native void nativeSetInterpolate(boolean on);

    public static native void nativeSetCompute(boolean gpu);

    public static native void nativeShowScreen(int screen);

    public static native void nativeSaveState(int slot);

    public static native void nativeLoadState(int slot);

    public static native String nativeAchievementsData();

    public static native void nativeResetAchievements();

    public static native float nativeGameFps();

    /** unpaced mode flag, shared across threads */
    public static volatile boolean unpacedOn;
}
