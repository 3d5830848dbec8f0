package com.sytaza.st;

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
 * One of the game's two screens on a second (presentation) display when the phone has one. The
 * window is a single SurfaceView: its surface and its touches are handed to the native side.
 * Nothing here is required: with no second display, or one that can't be shown on, the game
 * carries on as before.
 */
final class DualDisplay implements DisplayManager.DisplayListener{

	// Settings, on st_pad with the rest. On by default.
	static final String PREF_ON = "dual_screen";
	static final String PREF_SHOWS = "second_shows";
	/**
	 * These are the stored values of PREF_SHOWS.
	 */
	static final int SHOWS_TOUCH = 0, SHOWS_TOP = 1; // what goes on the second screen

	private final Activity activity;
	private final SharedPreferences prefs;
	private final DisplayManager displays;
	private final Handler handler = new Handler(Looper.getMainLooper()); // listener stays on main
	private String logged; // the last display list logged, so each change is logged once
	private Screen screen;
	/**
	 * update() shows a window only between start() and stop(), even if a display event arrives at
	 * another time.
	 */
	private boolean started;

	DualDisplay(Activity activity, SharedPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
		displays = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
	}

	static boolean enabled(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_ON, true);
	}

	static int shows(SharedPreferences prefs) {
		// Any other stored value, including a missing one, reads as SHOWS_TOUCH.
		return prefs.getInt(PREF_SHOWS, SHOWS_TOUCH) == SHOWS_TOP ? SHOWS_TOP : SHOWS_TOUCH;
	}

	/** The id of the display this context's window manager uses by default. */
	private static int ownDisplayId(Context c) {
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		// With no window manager, the default display is assumed.
		return wm!=null ? wm.getDefaultDisplay().getDisplayId() : Display.DEFAULT_DISPLAY;
	}

	/** A presentation display other than the game's own: valid, and not off. */
	static Display findDisplay(Context c) {
		DisplayManager dm = (DisplayManager)c.getSystemService(Context.DISPLAY_SERVICE);
		if(dm==null) return null;
		int own = ownDisplayId(c);
		// The first match wins, in the order DisplayManager returns them.
		for(Display d: dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
			if(d.getDisplayId()!=own && d.isValid() && d.getState()!=Display.STATE_OFF) return d;
		return null;
	}

	private static String describe(Display d) {
		Point size = new Point();
		d.getRealSize(size);
		return d.getName()+" "+size.x+"\u00d7"+size.y;
	}

	/** Name and size of the second display, null if there isn't one. */
	static String found(Context c) {
		Display d = findDisplay(c);
		return d!=null ? describe(d) : null;
	}

	/**
	 * Every display, spelled out: id, name, size, refresh rate, and whether it's off, the game's
	 * own, or a presentation display.
	 */
	static String list(Context c) {
		DisplayManager dm = (DisplayManager)c.getSystemService(Context.DISPLAY_SERVICE);
		if(dm==null) return "no DisplayManager";
		StringBuilder b = new StringBuilder();
		int own = ownDisplayId(c);
		// The ids of presentation displays, so each display in the full list can be marked with
		// one lookup.
		Set<Integer> presentation = new HashSet<>();
		for(Display d: dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
			presentation.add(d.getDisplayId());
		for(Display d: dm.getDisplays()) {
			if(b.length()>0) b.append("; ");
			b.append('#').append(d.getDisplayId()).append(' ').append(describe(d))
				.append(String.format(Locale.US, " %.0f Hz", d.getRefreshRate()))
				.append(d.getState()==Display.STATE_OFF ? " off" : "")
				.append(d.getDisplayId()==own ? " (the game's)" : "")
				.append(presentation.contains(d.getDisplayId()) ? " (presentation)" : "");
		}
		return b.toString();
	}

	void start() {
		// started is set first so that the update() below can show the window.
		started = true;
		// The listener runs on the main looper, the same thread as start(), stop() and the dismiss
		// listener.
		if(displays!=null) displays.registerDisplayListener(this, handler);
		update();
	}

	void stop() {
		// Cleared first, so any update() after this shows nothing.
		started = false;
		if(displays!=null) displays.unregisterDisplayListener(this);
		dismiss();
	}

	// The native library may not be loaded: fall back to logcat then.
	private void log(String line) {
		try{ StInput.nativeSecondLog(line); }
		catch(UnsatisfiedLinkError nope) { Log.i("DualDisplay", line); }
	}

	/** (Re)decide: show, hide or retarget the window. Called on every event that could have
	 *  changed the answer. */
	void update() {
		String all = list(activity);
		if(!all.equals(logged)) log("displays: "+(logged=all));

		// The mode follows the setting whether or not a second display is showing.
		StInput.nativeSetSecondShows(shows(prefs)==SHOWS_TOP ? 1 : 0);
		// d is null when stopped, when switched off in the settings, or when no display qualifies;
		// the window is then dismissed.
		Display d = started && enabled(prefs) ? findDisplay(activity) : null;
		// A window on a different display than the one chosen is dismissed here and rebuilt on the
		// new one below.
		if(screen!=null && (d==null || screen.getDisplay().getDisplayId()!=d.getDisplayId()))
			dismiss();
		if(screen==null && d!=null) {
			Screen s = new Screen(activity, d);
			// Only clear it if it's still the current one.
			s.setOnDismissListener(x -> { if(screen==s) screen = null; });
			try{
				s.show();
				// Stored only after show() succeeds, so a failed show leaves no window recorded.
				screen = s;
				log("second display: on #"+d.getDisplayId()+" "+describe(d)
					+", showing the "+(shows(prefs)==SHOWS_TOP ? "top screen" : "touch screen"));
			}catch(WindowManager.InvalidDisplayException e) { // gone between find and show
				screen = null;
				log("second display: could not show on #"+d.getDisplayId()+": "+e.getMessage());
			}
		}
	}

	private void dismiss() {
		if(screen==null) return;
		Screen s = screen;
		screen = null; // before dismiss(), so its listener finds nothing to clear
		s.dismiss();
		log("second display: off");
	}

	@Override public void onDisplayAdded(int id) { update(); }
	@Override public void onDisplayRemoved(int id) {
		// The window is dropped first if it was on the removed display; update() then looks for
		// another.
		if(screen!=null && screen.getDisplay().getDisplayId()==id) dismiss();
		update();
	}
	@Override public void onDisplayChanged(int id) { update(); }

	/**
	 * The window on the second display: one SurfaceView filling it, whose surface is handed to
	 * nativeSetSecondWindow.
	 */
	private static final class Screen extends Presentation implements SurfaceHolder.Callback {
		Screen(Context c, Display d) {
			super(c, d);
		}

		@Override protected void onCreate(Bundle state) {
			super.onCreate(state);
			// Don't take focus from the game's window, and keep the second screen on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SurfaceView view = new SurfaceView(getContext());
			view.getHolder().addCallback(this);
			// Primary finger only; up and cancel both lift it.
			view.setOnTouchListener((v, e) -> {
				switch(e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// Coordinates are in the SurfaceView's pixels, for pointer index 0 only.
						StInput.nativeSecondTouch(e.getX(0), e.getY(0), true); break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						StInput.nativeSecondTouch(e.getX(0), e.getY(0), false); break;
				}
				// Every event is consumed; events from other pointers are ignored.
				return true;
			});
			setContentView(view);
			hideBars(getWindow().getDecorView());
		}

		// Full screen: immersive, with the status and navigation bars hidden.
		private static void hideBars(View decor) {
			decor.setSystemUiVisibility(0
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}

		@Override public void surfaceCreated(SurfaceHolder h) {} // the size call follows

		/** Called on resize too: the native side gets the surface with its current size. */
		@Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
			// Width and height go with the surface on every change, so the native side never holds
			// a stale size.
			StInput.nativeSetSecondWindow(h.getSurface(), w, ht);
		}

		@Override public void surfaceDestroyed(SurfaceHolder h) {
			// A finger may have been down when it was torn away; don't leave the game holding one.
			StInput.nativeSecondTouch(0, 0, false);
			// After this, the native side holds no surface for the second screen.
			StInput.nativeSetSecondWindow(null, 0, 0);
		}
	}
}
