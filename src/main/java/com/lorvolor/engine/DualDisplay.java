package com.lorvolor.engine;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The second screen of a dual-screen device: a Presentation on the second display whose surface
 * goes to the native side, showing either the touch screen or the top screen.
 *
 * On a single-screen phone findDisplay() is null and nothing is shown.
 * The settings: a switch ("dual_screen", on unless turned off) and which screen it shows
 * ("second_shows", 0 = touch, 1 = top).
 */
final class DualDisplay implements DisplayManager.DisplayListener {

    static final String PREF_ON = "dual_screen";          // boolean
    static final String PREF_SHOWS = "second_shows";      // int SHOWS_*
    static final int SHOWS_TOUCH = 0, SHOWS_TOP = 1;

    static boolean enabled(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_ON, true);
    }

    static int shows(SharedPreferences prefs) {
        // Any stored value other than SHOWS_TOP reads as the touch screen.
        return prefs.getInt(PREF_SHOWS, SHOWS_TOUCH) == SHOWS_TOP ? SHOWS_TOP : SHOWS_TOUCH;
    }

    /** The display this window is on, so that the second one can be told apart from it. */
    private static int ownDisplayId(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the default display is taken to be the game's.
        return wm != null ? wm.getDefaultDisplay().getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /** The second screen: a valid PRESENTATION display that is neither ours nor off. */
    static Display findDisplay(Context c) {
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return null;
        int own = ownDisplayId(c);
        // The first presentation display that is not the game's, is valid and is not off is
        // returned.
        for (Display d : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            if (d.getDisplayId() != own && d.isValid() && d.getState() != Display.STATE_OFF)
                return d;
        return null;
    }

    private static String describe(Display d) {
        Point size = new Point();
        d.getRealSize(size);
        return d.getName() + " " + size.x + "×" + size.y;
    }

    /** The second screen's name and resolution, or null. */
    static String found(Context c) {
        Display d = findDisplay(c);
        return d != null ? describe(d) : null;
    }

    /** Every display, for the bug report and the log. */
    static String list(Context c) {
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return "no DisplayManager";
        StringBuilder b = new StringBuilder();
        int own = ownDisplayId(c);
        Set<Integer> presentation = new HashSet<>();
        for (Display d : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            presentation.add(d.getDisplayId());
        for (Display d : dm.getDisplays()) {
            if (b.length() > 0) b.append("; ");
            b.append('#').append(d.getDisplayId()).append(' ').append(describe(d))
                    .append(String.format(Locale.US, " %.0f Hz", d.getRefreshRate()))
                    .append(d.getState() == Display.STATE_OFF ? " off" : "")
                    .append(d.getDisplayId() == own ? " (the game's)" : "")
                    .append(presentation.contains(d.getDisplayId()) ? " (presentation)" : "");
        }
        return b.toString();
    }

    private final Activity activity;
    private final DisplayManager displays;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Screen screen;
    private String logged;        // the last display list logged
    private boolean started;

    DualDisplay(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
        this.displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    void start() {
        started = true;
        // Display events arrive on the main looper, on the same thread as update().
        if (displays != null) displays.registerDisplayListener(this, handler);
        update();
    }

    void stop() {
        started = false;
        if (displays != null) displays.unregisterDisplayListener(this);
        dismiss();
    }

    /** Logs through the native side, or to logcat when the native library is not there. */
    private void log(String line) {
        try {
            NativeInput.nativeSecondLog(line);
        } catch (UnsatisfiedLinkError e) {
            Log.i("DualDisplay", line);
        }
    }

    /** Shows or hides the second screen window from the settings and the displays there are. */
    void update() {
        String all = list(activity);
        // The display list is logged only when it differs from the last one, so repeated display
        // events add no lines.
        if (!all.equals(logged)) {
            logged = all;
            log("displays: " + all);
        }
        int what = shows(prefs);
        // The native side is told what to show every time, even when there is no second display.
        NativeInput.nativeSetSecondShows(what);
        // Once stopped or switched off, d is null and any open window is dismissed.
        Display d = started && enabled(prefs) ? findDisplay(activity) : null;
        // A window on a different display than the one found now is dismissed, and reopened on the
        // new one below.
        if (screen != null && (d == null || screen.getDisplay().getDisplayId() != d.getDisplayId()))
            dismiss();
        if (screen == null && d != null) {
            Screen s = new Screen(activity, d);
            // Clears screen only if s is still the current window, so a late dismiss of an old
            // window cannot drop a newer one.
            s.setOnDismissListener(x -> { if (screen == s) screen = null; });
            // show() throws InvalidDisplayException when the display has gone between
            // findDisplay() and here.
            try {
                s.show();                       // the native window is set from the surface
                screen = s;
                log("second display: on #" + d.getDisplayId() + " " + describe(d)
                        + ", showing the " + (what == SHOWS_TOP ? "top" : "touch") + " screen");
            } catch (WindowManager.InvalidDisplayException e) {
                screen = null;                    // the next update() tries again
                log("second display: could not show on #" + d.getDisplayId() + ": " + e.getMessage());
            }
        }
    }

    private void dismiss() {
        if (screen == null) return;
        // screen is cleared first, so the dismiss listener sees screen != s and leaves it alone.
        Screen s = screen;
        screen = null;
        s.dismiss();                                 // surfaceDestroyed() lets go of the native window
        log("second display: off");
    }

    @Override public void onDisplayAdded(int id) { update(); }
    @Override public void onDisplayRemoved(int id) {
        // The window on the removed display is dismissed here, before update() looks for another
        // display.
        if (screen != null && screen.getDisplay().getDisplayId() == id) dismiss();
        update();
    }
    @Override public void onDisplayChanged(int id) { update(); }

    /** The window on the second display: its surface and its touches go to the native side. */
    private static final class Screen extends Presentation implements SurfaceHolder.Callback {

        Screen(Context c, Display d) { super(c, d); }

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // Keep the screen on, and leave the focus with the game's own window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            SurfaceView view = new SurfaceView(getContext());
            view.getHolder().addCallback(this);
            view.setOnTouchListener(Screen::touch);
            setContentView(view);
            hideBars(getWindow().getDecorView());
        }

        /** Hides the system bars on the second display. */
        private static void hideBars(View decor) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        private static boolean touch(View v, MotionEvent e) {
            // Only the first pointer is followed. The ACTION_POINTER_DOWN and ACTION_POINTER_UP of
            // other fingers fall through unhandled.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    NativeInput.nativeSecondTouch(e.getX(0), e.getY(0), true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    NativeInput.nativeSecondTouch(e.getX(0), e.getY(0), false);
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        /**
         * Left empty because surfaceChanged() follows every surfaceCreated() with the size, and
         * passes the surface then.
         */
        @Override public void surfaceCreated(SurfaceHolder h) { }

        @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hgt) {
            // Also called on every size or format change, so the native side always has the
            // current size.
            NativeInput.nativeSetSecondWindow(h.getSurface(), w, hgt);
        }

        @Override public void surfaceDestroyed(SurfaceHolder h) {
            NativeInput.nativeSecondTouch(0, 0, false);       // no finger keeps resting on a gone window
            // The native window is cleared before this returns, since the surface is released
            // afterwards.
            NativeInput.nativeSetSecondWindow(null, 0, 0);
        }
    }
}
