package com.sytaza.st;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The opt-in frame rate counter, refreshed twice a second. Draggable; its centre is saved as a
 * fraction of the parent's size (st_pad, fps_x/fps_y).
 */
class FpsBadge extends TextView {
	private final SharedPreferences prefs;
	private boolean shown;
	private float grabX, grabY; // pointer-minus-view at grab time, so the badge doesn't snap to it
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			// Locale.US keeps the decimal point a dot.
			setText(String.format(Locale.US, "%.1f", StInput.nativeGameFps()));
			// Reposts only while shown. setShown() also removes any pending tick.
			if(shown) postDelayed(this, 500);
		}
	};

	FpsBadge(Context context, SharedPreferences prefs) {
		super(context);
		this.prefs = prefs;
		setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		setTextColor(0xFFFFFFFF);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setGravity(Gravity.CENTER);

		float dp = getResources().getDisplayMetrics().density;
		setPadding(Math.round(8 * dp), Math.round(3 * dp), Math.round(8 * dp), Math.round(3 * dp));
		GradientDrawable back = new GradientDrawable();
		back.setColor(0xA0000000);
		back.setCornerRadius(6 * dp);
		setBackground(back);

		setText("00.0"); // placeholder text, so the first layout has a width
		setVisibility(GONE);

		// place() on every change of the badge's own size. A rotation changes the parent's size,
		// and the game screen, which watches its layout, re-applies the saved fraction then.
		addOnLayoutChangeListener((v, l, t, r, b, ol, ot, ort, ob) -> {
			// Only a change in size calls place(); other layout passes leave a dragged badge where
			// it is.
			if(r - l != ort - ol || b - t != ob - ot) place();
		});
	}

	void setShown(boolean on) {
		shown = on;
		setVisibility(on ? VISIBLE : GONE);
		// Removing first means a repeated setShown(true) never runs two ticks at once.
		removeCallbacks(tick);
		if(on) {
			bringToFront();
			post(tick);
			requestLayout();
			// Posted so it runs after the layout requested above has given the badge a width.
			post(this::place);
		}
	}

	private View parentView() {
		return (View)getParent();
	}

	/** Saved fraction onto the bounds. */
	void place() {
		View p = parentView();
		// With the defaults, on a 2000×1000 parent a 100×40 badge gets its corner at (1750, 40).
		// It waits while either width is still 0.
		if(p == null || p.getWidth() == 0 || getWidth() == 0) return;
		// The saved fraction is the badge's centre.
		moveTo(prefs.getFloat("fps_x", 0.90f) * p.getWidth() - getWidth() / 2f,
			prefs.getFloat("fps_y", 0.06f) * p.getHeight() - getHeight() / 2f);
	}

	/** Moves the top-left corner there, kept inside the parent. */
	private void moveTo(float x, float y) {
		View p = parentView();
		// A badge wider than its parent is placed at 0.
		setX(Math.max(0, Math.min(x, p.getWidth() - getWidth())));
		setY(Math.max(0, Math.min(y, p.getHeight() - getHeight())));
	}

	@Override public boolean onTouchEvent(MotionEvent e) {
		View p = parentView();
		switch(e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				grabX = e.getRawX() - getX();
				grabY = e.getRawY() - getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				moveTo(e.getRawX() - grabX, e.getRawY() - grabY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(p != null && p.getWidth() > 0) // fractions of the current parent size
					prefs.edit().putFloat("fps_x", (getX() + getWidth() / 2f) / p.getWidth())
						.putFloat("fps_y", (getY() + getHeight() / 2f) / p.getHeight()).apply();
				return true;
		}
		return true; // own every gesture on the counter
	}
}
