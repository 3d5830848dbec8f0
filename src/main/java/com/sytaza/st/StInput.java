/*
 * Declares the Java side of the native game module's controls: constants for screen modes and
 * button bits, plus static native setters and queries for input, display, microphone, a second
 * window and save-state slots, all called straight through JNI.
 */
package com.sytaza.st;

import android.view.Surface;

/**
 * Calls into the native game module.
 * <p>
 * Buttons are passed as a bit mask of the constants below.
 */
public final class StInput {

	public static final int SCREEN_TOUCH = 0;
	public static final int SCREEN_TOP = 1;
	public static final int SCREEN_BOTH = 2;

	/**
	 * Each button is its own bit, so a held set is their OR: A and START together give 1 | 8 = 9,
	 * and all twelve give 4095.
	 */
	public static final int A = 1;
	public static final int B = 2;
	public static final int SELECT = 4;
	public static final int START = 8;
	public static final int RIGHT = 16;
	public static final int LEFT = 32;
	public static final int UP = 64;
	public static final int DOWN = 128;
	public static final int R = 256;
	public static final int L = 512;
	public static final int X = 1024;
	public static final int Y = 2048;

	/**
	 * The class has only static members, so no instance is ever made.
	 */
	private StInput() {
	}

	/**
	 * Takes the OR of the button bits above. Each native method binds through JNI to a function in
	 * a loaded library, and calling one before that library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void nativeSetButtons(int mask);

	public static native void nativeSetTextures(int mode);

	public static native void nativeSetPadMap(String mapping);

	public static native void nativeSetPadMode(int mode);

	public static native void nativeSetPadPlay(boolean on);

	public static native void nativeSetWide(int mode);

	public static native void nativeSetStretch(boolean on);

	public static native void nativeSetCompute(boolean gpu);

	public static native void nativeSetVideo(boolean enable, int mode);

	public static native void nativeSetSubtitles(boolean on);

	public static native void nativeSetHdText(boolean on);

	public static native void nativeSetLid(boolean on);

	public static native void nativeSetStickMode(boolean on);

	public static native void nativeSetMap(int x, int y, int w, int h);

	public static native void nativeSetStick(float x, float y);

	public static native boolean nativeMapHidden();

	public static native int nativeMapOffset();

	static boolean unpacedOn;

	public static native void nativeSetUnpaced(boolean on);

	public static native void nativeSetSmooth(boolean on);

	public static native void nativeSetInterpolate(boolean on);

	public static native void nativeSetFps(boolean on);

	public static native void nativeSetFpsCorner(int corner);

	public static native boolean nativeGpuFailed();

	public static native boolean nativeResumeDone();

	public static native void nativeRequestResume();

	public static native boolean nativeComputeFailed();

	public static native float nativeGameFps();

	public static native void nativeSetMicSample(boolean on);

	public static native void nativeSetMic(boolean on);

	public static native void nativeShowScreen(int which);

	public static native void nativeSetSecondWindow(Surface surface, int w, int h);

	public static native void nativeSetSecondShows(int screen);

	public static native void nativeSecondTouch(float x, float y, boolean down);

	public static native void nativeSecondLog(String text);

	/**
	 * Save and load take a slot number, which the Java side passes on unchanged.
	 */
	public static native void nativeSaveState(int slot);

	public static native void nativeLoadState(int slot);
}
