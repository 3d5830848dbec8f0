/*
 * Shows the native frame rate in a rounded translucent label that can be dragged, saving its
 * position as fractions of the parent's size. setShown starts or stops a tick that reads
 * nativeGameFps every 500 ms while shown. place restores the saved centre from fps_x and fps_y,
 * and both it and dragging go through moveTo, which clamps the badge inside the parent. Placement
 * waits until badge and parent are laid out, hence the layout listener and the posted place call.
 */
package com.lorvolor.engine;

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
 * The FPS badge: a small draggable counter of the game's frame rate, updated twice a second.
 * Its place is saved in the settings.
 */
class FpsBadge extends TextView {
    private final SharedPreferences prefs;
    private boolean shown;
    /**
     * Finger-to-corner offset taken at ACTION_DOWN, so a drag moves the badge without jumping it
     * under the finger.
     */
    private float grabX, grabY;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            setText(String.format(Locale.US, "%.1f", NativeInput.nativeGameFps()));
            // Reschedules only while shown; setShown also removes any pending run.
            if (shown) postDelayed(this, 500);
        }
    };

    FpsBadge(Context c, SharedPreferences prefs) {
        super(c);
        this.prefs = prefs;
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.CENTER);
        float d = getResources().getDisplayMetrics().density;
        setPadding(Math.round(8 * d), Math.round(3 * d), Math.round(8 * d), Math.round(3 * d));
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xa0000000);
        back.setCornerRadius(6 * d);
        setBackground(back);
        setText("00.0");
        setVisibility(View.GONE);
        // Re-places only when the badge's own size changes, such as 9.9 widening to 10.0, so the
        // saved centre is kept.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot) place();
        });
    }

    void setShown(boolean on) {
        shown = on;
        setVisibility(on ? View.VISIBLE : View.GONE);
        removeCallbacks(tick);
        // removeCallbacks first keeps a repeated setShown(true) from starting two ticks; place is
        // posted so it runs after layout gives a width.
        if (on) { bringToFront(); post(tick); requestLayout(); post(this::place); }
    }

    private View parentView() { return (View) getParent(); }

    /** Restore it to its saved place, or the top-right corner the first time. */
    void place() {
        View p = parentView();
        if (p == null || p.getWidth() == 0 || getWidth() == 0) return;
        float fx = prefs.getFloat("fps_x", 0.9f);
        float fy = prefs.getFloat("fps_y", 0.06f);
        // Saved fractions are of the centre: defaults 0.9 and 0.06 in a 1000x500 parent with a
        // 60x30 badge give x 900-30 = 870, y 30-15 = 15.
        moveTo(fx * p.getWidth() - getWidth() / 2f, fy * p.getHeight() - getHeight() / 2f);
    }

    /** Keep it wholly on screen. */
    private void moveTo(float x, float y) {
        View p = parentView();
        // If the badge is wider than the parent, max wins and it sits at 0.
        setX(Math.max(0, Math.min(x, p.getWidth() - getWidth())));
        setY(Math.max(0, Math.min(y, p.getHeight() - getHeight())));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        View p = parentView();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, since the view's own coordinates shift as it moves.
                grabX = e.getRawX() - getX();
                grabY = e.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(e.getRawX() - grabX, e.getRawY() - grabY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Saved as centre fractions so the place survives a change of parent size; skipped
                // while the parent has no width, avoiding division by zero.
                if (p != null && p.getWidth() > 0)
                    prefs.edit()
                            .putFloat("fps_x", (getX() + getWidth() / 2f) / p.getWidth())
                            .putFloat("fps_y", (getY() + getHeight() / 2f) / p.getHeight())
                            .apply();
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }
}
