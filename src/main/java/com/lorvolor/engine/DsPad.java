package com.lorvolor.engine;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The on-screen DS controls over SDL's surface: the D-pad (or an analog
 * stick), A B X Y, L R, Start, Select, the blow-sample button, the menu
 * button and the upright button. Every finger holds the control under it
 * and the engine gets the new buttons on every change; a touch that meets
 * no control is left to the surface below, the DS stylus. The choices
 * (screen, stick, groups, opacity, size, places) live in the game's prefs.
 */
final class DsPad extends View {
    /** The groups of controls the menu shows or hides: {id, label}. */
    static final String[][] GROUPS = {
            {"dpad", "D-pad or stick"},
            {"face", "A B X Y"},
            {"shoulder", "L and R"},
            {"start_select", "Start and Select"},
            {"mic_sample", "Blow sample button"},
    };

    /** setMode: the menu's Controls chips. */
    static final int MODE_AUTO = 0, MODE_CONTROLLER = 1, MODE_TOUCH = 2;

    private static final int BUTTON = 0, DPAD = 1, MIC = 2, MENU = 3, ROTATE = 4;
    private static final int[] OPACITY = {25, 40, 60, 80, 100};
    private static final String[] SIZES = {"Small", "Medium", "Large"};
    private static final float[] SIZE_SCALE = {0.8f, 1f, 1.25f};
    /** Width per height of one DS screen for setWide's modes: 4:3, 16:9, 21:9, 16:10. */
    private static final float[] ASPECT = {4f / 3, 16f / 9, 21f / 9, 16f / 10};
    private static final int FILL = 0xFF3C3C46, HELD = 0xFF8AB4FF;

    /** One control: its default place, its current place (px) and what it does. */
    static final class Control {
        final String id, label, group;
        final int kind, bits;
        /** Default place: the side (0 left, 1 right), a point in that side's area (fractions)
         *  and an offset from it in units of the layout's base. */
        final int side;
        final float fx, fy, ox, oy;
        /** Radius in base units; a wide control is twice as wide as high. */
        final float size;
        final boolean wide;
        float cx, cy, r, scale = 1;

        Control(String id, String label, String group, int kind, int bits, int side,
                float fx, float fy, float ox, float oy, float size, boolean wide) {
            this.id = id;
            this.label = label;
            this.group = group;
            this.kind = kind;
            this.bits = bits;
            this.side = side;
            this.fx = fx;
            this.fy = fy;
            this.ox = ox;
            this.oy = oy;
            this.size = size;
            this.wide = wide;
        }

        boolean contains(float x, float y) {
            float dx = Math.abs(x - cx), dy = Math.abs(y - cy);
            if (wide) return dx <= 2 * r && dy <= r;
            if (kind == DPAD) return dx <= r && dy <= r;
            return dx * dx + dy * dy <= r * r * 1.3f;
        }
    }

    /** A finger on a control, where it is now. */
    private static final class Touch {
        Control control;
        float x, y;
    }

    final List<Control> controls = new ArrayList<>();
    private final NtrGameActivity activity;
    private final SharedPreferences prefs;
    private final SparseArray<Touch> touches = new SparseArray<>();
    /** The finger that went down off the controls while others held theirs: SDL's stylus. */
    private int stylus = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GameMenu menu;
    private int screen, wide, mode, opacity, size;
    private boolean stick, autoHidden, editing;
    /** What the engine was last told. */
    private int sentMask;
    private float sentX, sentY;
    private boolean sentMic;
    /** Editing: the control being moved, the finger's offset from its centre, the pinch. */
    private Control grabbed;
    private float grabX, grabY, pinch0, scale0;

    DsPad(NtrGameActivity activity, GameConfig cfg) {
        super(activity);
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(cfg.prefsName, android.content.Context.MODE_PRIVATE);
        screen = prefs.getInt("pad_screen", NativeInput.SCREEN_TOUCH);
        stick = prefs.getBoolean("pad_stick", false);
        opacity = Math.max(0, Math.min(OPACITY.length - 1, prefs.getInt("pad_opacity", 2)));
        size = Math.max(0, Math.min(SIZES.length - 1, prefs.getInt("pad_size", 1)));
        NativeInput.nativeShowScreen(screen);
        controls.add(new Control("l", "L", "shoulder", BUTTON, NativeInput.L, 0, .5f, .1f, 0, 0, .035f, true));
        controls.add(new Control("r", "R", "shoulder", BUTTON, NativeInput.R, 1, .5f, .1f, 0, 0, .035f, true));
        controls.add(new Control("dpad", "", "dpad", DPAD, 0, 0, .5f, .45f, 0, 0, .19f, false));
        controls.add(new Control("x", "X", "face", BUTTON, NativeInput.X, 1, .5f, .45f, 0, -.14f, .07f, false));
        controls.add(new Control("y", "Y", "face", BUTTON, NativeInput.Y, 1, .5f, .45f, -.14f, 0, .07f, false));
        controls.add(new Control("a", "A", "face", BUTTON, NativeInput.A, 1, .5f, .45f, .14f, 0, .07f, false));
        controls.add(new Control("b", "B", "face", BUTTON, NativeInput.B, 1, .5f, .45f, 0, .14f, .07f, false));
        controls.add(new Control("select", "Select", "start_select", BUTTON, NativeInput.SELECT, 0, .5f, .76f, .09f, 0, .04f, true));
        controls.add(new Control("start", "Start", "start_select", BUTTON, NativeInput.START, 1, .5f, .76f, -.09f, 0, .04f, true));
        controls.add(new Control("mic", "Blow", "mic_sample", MIC, 0, 0, .5f, .76f, -.1f, 0, .05f, false));
        controls.add(new Control("rotate", "⟳", null, ROTATE, 0, 0, .5f, .92f, 0, 0, .05f, false));
        controls.add(new Control("menu", "≡", null, MENU, 0, 1, .5f, .92f, 0, 0, .05f, false));
    }

    void setMenu(GameMenu menu) { this.menu = menu; }

    // ---- the choices -------------------------------------------------------

    int screen() { return screen; }

    /** 0 touch screen, 1 top screen, 2 both (NativeInput.SCREEN_*). */
    void setScreen(int s) {
        screen = s;
        prefs.edit().putInt("pad_screen", s).apply();
        NativeInput.nativeShowScreen(s);
        relayout();
    }

    /** Shows the other single screen (the controller's left stick button). */
    void swapScreens() {
        setScreen(screen == NativeInput.SCREEN_TOUCH ? NativeInput.SCREEN_TOP : NativeInput.SCREEN_TOUCH);
    }

    /** 0 = 4:3, 1 = 16:9, 2 = 21:9, 3 = 16:10: the DS picture's width. */
    void setWide(int mode) {
        wide = Math.max(0, Math.min(ASPECT.length - 1, mode));
        relayout();
    }

    boolean stickMode() { return stick; }

    void setStickMode(boolean on) {
        releaseAll();
        stick = on;
        prefs.edit().putBoolean("pad_stick", on).apply();
        NativeInput.nativeSetStickMode(on);
        invalidate();
    }

    boolean groupOn(String id) { return prefs.getBoolean("pad_group_" + id, true); }

    void setGroup(String id, boolean on) {
        releaseAll();
        prefs.edit().putBoolean("pad_group_" + id, on).apply();
        invalidate();
    }

    int opacityPercent() { return OPACITY[opacity]; }

    void cycleOpacity() {
        opacity = (opacity + 1) % OPACITY.length;
        prefs.edit().putInt("pad_opacity", opacity).apply();
        invalidate();
    }

    String sizeName() { return SIZES[size]; }

    void cycleSize() {
        size = (size + 1) % SIZES.length;
        prefs.edit().putInt("pad_size", size).apply();
        relayout();
    }

    /** 0 Auto, 1 Controller (always hidden), 2 Touch (never hidden). */
    void setMode(int m) {
        mode = m;
        autoHidden = false;
        invalidate();
    }

    /** A controller is in use: in Auto the controls step aside until a touch. */
    void hideForController() {
        if (mode != MODE_AUTO || autoHidden) return;
        autoHidden = true;
        releaseAll();
    }

    /** The last controller is gone: in Auto the controls come back. */
    void controllerGone() {
        autoHidden = false;
        invalidate();
    }

    private boolean hidden() {
        return !editing && (mode == MODE_CONTROLLER || mode == MODE_AUTO && autoHidden);
    }

    /** Every control let go, the stick centred, the engine told. */
    void releaseAll() {
        touches.clear();
        sentMask = 0;
        sentX = sentY = 0;
        sentMic = false;
        NativeInput.nativeSetButtons(0);
        NativeInput.nativeSetStick(0, 0);
        NativeInput.nativeSetMicSample(false);
        invalidate();
    }

    // ---- move and resize ---------------------------------------------------

    void startEditing() {
        releaseAll();
        editing = true;
        invalidate();
    }

    boolean isEditing() { return editing; }

    void stopEditing() {
        editing = false;
        grabbed = null;
        invalidate();
    }

    /** The prefs key of a control's own place, one per orientation. */
    private String placeKey(Control c) {
        return "pad_place_" + (getHeight() > getWidth() ? "upright_" : "sideways_") + c.id;
    }

    private boolean edit(MotionEvent e) {
        int i = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                grabbed = at(e.getX(), e.getY());
                if (grabbed != null) {
                    grabX = e.getX() - grabbed.cx;
                    grabY = e.getY() - grabbed.cy;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (grabbed != null && e.getPointerCount() == 2) {
                    pinch0 = spread(e);
                    scale0 = grabbed.scale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (grabbed == null) break;
                if (e.getPointerCount() >= 2 && pinch0 > 0) {
                    grabbed.scale = Math.max(.5f, Math.min(2.5f, scale0 * spread(e) / pinch0));
                    place(grabbed);
                } else {
                    grabbed.cx = e.getX(0) - grabX;
                    grabbed.cy = e.getY(0) - grabY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pinch0 = 0;
                // The finger left on the screen goes on moving it.
                if (grabbed != null) {
                    int rest = i == 0 ? 1 : 0;
                    grabX = e.getX(rest) - grabbed.cx;
                    grabY = e.getY(rest) - grabbed.cy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed != null && getWidth() > 0)
                    prefs.edit().putString(placeKey(grabbed), String.format(Locale.US, "%f,%f,%f",
                            grabbed.cx / getWidth(), grabbed.cy / getHeight(), grabbed.scale)).apply();
                grabbed = null;
                pinch0 = 0;
                break;
        }
        invalidate();
        // Nothing reaches the engine while editing.
        return true;
    }

    private static float spread(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    // ---- layout ------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        relayout();
    }

    /** Beside the DS picture when sideways, under the stacked screens when upright; a control
     *  that was moved keeps its own place. */
    private void relayout() {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        boolean upright = h > w;
        int shown = screen == NativeInput.SCREEN_BOTH ? 2 : 1;
        RectF[] areas;
        if (upright) {
            float top = Math.min(shown * w / ASPECT[wide], h * .6f);
            areas = new RectF[] {new RectF(0, top, w / 2f, h), new RectF(w / 2f, top, w, h)};
        } else {
            float side = Math.max((w - Math.min(w, shown * h * ASPECT[wide])) / 2, h * .45f);
            areas = new RectF[] {new RectF(0, 0, side, h), new RectF(w - side, 0, w, h)};
        }
        for (Control c : controls) {
            RectF a = areas[c.side];
            float base = Math.min(w, h);
            c.cx = a.left + a.width() * c.fx + base * c.ox;
            c.cy = a.top + a.height() * c.fy + base * c.oy;
            c.scale = 1;
            String own = prefs.getString(placeKey(c), null);
            if (own != null) {
                String[] v = own.split(",");
                c.cx = Float.parseFloat(v[0]) * w;
                c.cy = Float.parseFloat(v[1]) * h;
                c.scale = Float.parseFloat(v[2]);
            }
            place(c);
        }
        invalidate();
    }

    private void place(Control c) {
        c.r = Math.min(getWidth(), getHeight()) * c.size * SIZE_SCALE[size] * c.scale;
    }

    private boolean visible(Control c) { return c.group == null || groupOn(c.group); }

    /** The shown control under a point, the nearest one where two meet. */
    private Control at(float x, float y) {
        Control best = null;
        float bestD = Float.MAX_VALUE;
        for (Control c : controls) {
            float d = (float) Math.hypot(x - c.cx, y - c.cy);
            if (visible(c) && c.contains(x, y) && d < bestD) {
                best = c;
                bestD = d;
            }
        }
        return best;
    }

    // ---- touch -------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (editing) return edit(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (hidden()) {
                // A touch brings the controls back in Auto; the touch itself goes to the game.
                if (mode == MODE_AUTO) controllerGone();
                return false;
            }
            // Off every control: the stylus, for SDL's surface below.
            if (at(e.getX(), e.getY()) == null) return false;
        }
        Control released = null;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    if (id == stylus) {
                        if (action == MotionEvent.ACTION_MOVE) toSurface(e, i, MotionEvent.ACTION_MOVE);
                        continue;
                    }
                    Touch t = touches.get(id);
                    if (t == null) {
                        // A finger that went down off the controls stays unheld.
                        if (action == MotionEvent.ACTION_MOVE) continue;
                        if (action == MotionEvent.ACTION_POINTER_DOWN && i != e.getActionIndex()) continue;
                        // The layout hands the pad every later finger: the first off the controls
                        // goes on to SDL's surface as the stylus.
                        if (action == MotionEvent.ACTION_POINTER_DOWN && stylus < 0 && at(e.getX(i), e.getY(i)) == null) {
                            toSurface(e, i, MotionEvent.ACTION_DOWN);
                            stylus = id;
                            continue;
                        }
                        touches.put(id, t = new Touch());
                    }
                    t.x = e.getX(i);
                    t.y = e.getY(i);
                    // The stick keeps its finger to the rim; anything else follows the finger.
                    if (t.control == null || t.control.kind != DPAD || !stick) t.control = at(t.x, t.y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                int id = e.getPointerId(e.getActionIndex());
                if (id == stylus) {
                    toSurface(e, e.getActionIndex(), MotionEvent.ACTION_UP);
                    stylus = -1;
                }
                Touch t = touches.get(id);
                if (t != null) released = t.control;
                touches.remove(id);
                // The last finger up ends the whole gesture.
                if (action == MotionEvent.ACTION_UP) touches.clear();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (stylus >= 0) toSurface(e, e.findPointerIndex(stylus), MotionEvent.ACTION_CANCEL);
                stylus = -1;
                touches.clear();
                break;
        }
        send();
        if (released != null && released.kind == MENU && menu != null) menu.open();
        if (released != null && released.kind == ROTATE) activity.setPortrait(!activity.portrait());
        return true;
    }

    /** Gives SDL's surface, the layout's first child below the pad, the stylus finger at its place. */
    private void toSurface(MotionEvent e, int i, int action) {
        View surface = ((ViewGroup) getParent()).getChildAt(0);
        MotionEvent s = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), action,
                e.getX(i) + getLeft() - surface.getLeft(), e.getY(i) + getTop() - surface.getTop(), e.getMetaState());
        surface.dispatchTouchEvent(s);
        s.recycle();
    }

    /** The D-pad's directions for a finger at an offset from its centre: eight ways. */
    private static int directions(Control c, float x, float y) {
        float dx = x - c.cx, dy = y - c.cy, len = (float) Math.hypot(dx, dy);
        if (len < c.r * .2f) return 0;
        int bits = 0;
        if (dx / len > .38f) bits |= NativeInput.RIGHT;
        if (dx / len < -.38f) bits |= NativeInput.LEFT;
        if (dy / len > .38f) bits |= NativeInput.DOWN;
        if (dy / len < -.38f) bits |= NativeInput.UP;
        return bits;
    }

    /** Tells the engine what changed: the buttons' mask, the stick, the blow sample. */
    private void send() {
        int mask = 0;
        float sx = 0, sy = 0;
        boolean mic = false;
        for (int i = 0; i < touches.size(); i++) {
            Touch t = touches.valueAt(i);
            Control c = t.control;
            if (c == null) continue;
            if (c.kind == BUTTON) mask |= c.bits;
            else if (c.kind == MIC) mic = true;
            else if (c.kind == DPAD && !stick) mask |= directions(c, t.x, t.y);
            else if (c.kind == DPAD) {
                // Like a circle pad: full at the rim.
                sx = (t.x - c.cx) / c.r;
                sy = (t.y - c.cy) / c.r;
                float len = (float) Math.hypot(sx, sy);
                if (len > 1) {
                    sx /= len;
                    sy /= len;
                }
            }
        }
        if (mask != sentMask) NativeInput.nativeSetButtons(sentMask = mask);
        if (sx != sentX || sy != sentY) NativeInput.nativeSetStick(sentX = sx, sentY = sy);
        if (mic != sentMic) NativeInput.nativeSetMicSample(sentMic = mic);
        invalidate();
    }

    // ---- drawing -----------------------------------------------------------

    private boolean held(Control c) {
        for (int i = 0; i < touches.size(); i++) if (touches.valueAt(i).control == c) return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hidden()) return;
        int alpha = OPACITY[opacity] * 255 / 100;
        paint.setTextAlign(Paint.Align.CENTER);
        for (Control c : controls) {
            if (!visible(c)) continue;
            boolean down = held(c);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(down ? HELD : FILL);
            paint.setAlpha(alpha);
            float r = c.r;
            if (c.kind == DPAD && stick) {
                canvas.drawCircle(c.cx, c.cy, r, paint);
                paint.setColor(down ? HELD : 0xFF6A6A78);
                paint.setAlpha(alpha);
                canvas.drawCircle(c.cx + sentX * r, c.cy + sentY * r, r * .45f, paint);
            } else if (c.kind == DPAD) {
                // One path, so that the cross's middle is not drawn twice.
                Path cross = new Path();
                cross.addRoundRect(c.cx - r, c.cy - r / 3, c.cx + r, c.cy + r / 3, r / 8, r / 8, Path.Direction.CW);
                cross.addRoundRect(c.cx - r / 3, c.cy - r, c.cx + r / 3, c.cy + r, r / 8, r / 8, Path.Direction.CW);
                canvas.drawPath(cross, paint);
            } else if (c.wide) {
                canvas.drawRoundRect(c.cx - 2 * r, c.cy - r, c.cx + 2 * r, c.cy + r, r, r, paint);
            } else {
                canvas.drawCircle(c.cx, c.cy, r, paint);
            }
            paint.setColor(down ? 0xFF000000 : 0xFFFFFFFF);
            paint.setAlpha(alpha);
            paint.setTextSize(c.kind == MIC ? r * .6f : c.wide ? r * .8f : r);
            canvas.drawText(c.label, c.cx, c.cy + paint.getTextSize() * .35f, paint);
            if (editing) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(c == grabbed ? HELD : 0xFFFFFFFF);
                canvas.drawCircle(c.cx, c.cy, c.wide ? 2 * r : r * 1.1f, paint);
            }
        }
        if (editing) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(Math.min(getWidth(), getHeight()) * .04f);
            canvas.drawText("Drag a control to move it, a second finger resizes it. Back: done.",
                    getWidth() / 2f, paint.getTextSize() * 2, paint);
        }
    }
}
