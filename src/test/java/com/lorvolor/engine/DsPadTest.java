/*
 * Exercises DsPad, the on-screen DS controls, inside a running GameActivity, checking each touch
 * by the last value the engine received through its native setters. setUp installs a ROM, starts
 * the game and idles it so the pad is laid out before any control's centre and radius are read.
 * Tests feed touches at control centres, for single and multi-pointer gestures, and check button
 * masks, stick offsets, the mic flag and the screen choice. Persistence is checked by starting a
 * fresh GameActivity and expecting screen, groups, opacity, size and edited positions to come
 * back.
 */
package com.lorvolor.engine;

import android.content.pm.ActivityInfo;
import android.view.SurfaceView;
import android.view.View;

import com.sytaza.st.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.view.MotionEvent.*;
import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;

/** The on-screen DS controls in the game, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DsPadTest {
    private GameActivity game;
    private DsPad pad;

    @Before
    public void setUp() throws Exception {
        installRom("BKIE", 0);
        game = game();
        // Without idling, the pad may not be laid out yet, and every control centre read below
        // would be wrong.
        idle();
        pad = pad(game);
    }

    /**
     * Packs a pointer index into a masked action the way MotionEvent does; the shift binds tighter
     * than the OR, so pointer(ACTION_POINTER_DOWN, 1) is 5 | 1 << 8 = 0x105.
     */
    private static int pointer(int action, int index) { return action | index << ACTION_POINTER_INDEX_SHIFT; }

    @Test
    public void touchingAndSlidingAcrossButtonsSendsTheMasks() {
        DsPad.Control a = control(pad, "a"), b = control(pad, "b"), dpad = control(pad, "dpad");
        assertTrue(touch(pad, ACTION_DOWN, a.cx, a.cy));
        assertEquals(NativeInput.A, engine("nativeSetButtons"));
        // A move with no lift from A's centre to B's must switch the mask from A to B, so sliding
        // a finger across buttons changes what is held.
        touch(pad, ACTION_MOVE, b.cx, b.cy);
        assertEquals(NativeInput.B, engine("nativeSetButtons"));
        // An offset of 0.7r on both axes puts the finger about 0.99r from the centre, still inside
        // the d-pad and on its up-left diagonal, so UP and LEFT are set together.
        float upLeft = dpad.r * .7f;
        touch(pad, pointer(ACTION_POINTER_DOWN, 1), b.cx, b.cy, dpad.cx - upLeft, dpad.cy - upLeft);
        assertEquals(NativeInput.B | NativeInput.UP | NativeInput.LEFT, engine("nativeSetButtons"));
        // Lifting pointer index 0, the finger on B, must drop B and leave the second finger's
        // UP|LEFT held.
        touch(pad, pointer(ACTION_POINTER_UP, 0), b.cx, b.cy, dpad.cx - upLeft, dpad.cy - upLeft);
        assertEquals(NativeInput.UP | NativeInput.LEFT, engine("nativeSetButtons"));
        touch(pad, ACTION_UP, dpad.cx - upLeft, dpad.cy - upLeft);
        assertEquals(0, engine("nativeSetButtons"));

        DsPad.Control blow = control(pad, "mic");
        // The mic control sends true while held and false on release, through nativeSetMicSample
        // rather than the button mask.
        touch(pad, ACTION_DOWN, blow.cx, blow.cy);
        assertEquals(true, engine("nativeSetMicSample"));
        touch(pad, ACTION_UP, blow.cx, blow.cy);
        assertEquals(false, engine("nativeSetMicSample"));
    }

    @Test
    public void theStickSendsItsOffsetFullAtTheRim() {
        pad.setStickMode(true);
        assertEquals(true, engine("nativeSetStickMode"));
        DsPad.Control stick = control(pad, "dpad");
        // In stick mode the offset is expected divided by the radius: half a radius to the right
        // gives (0.5, 0).
        touch(pad, ACTION_DOWN, stick.cx + stick.r / 2, stick.cy);
        assertStick(.5f, 0);
        // Three radii straight down is past the rim, and the expected value is clamped to (0, 1);
        // stick mode must also send no d-pad bits.
        touch(pad, ACTION_MOVE, stick.cx, stick.cy + stick.r * 3);
        assertStick(0, 1);
        assertEquals(0, engine("nativeSetButtons"));
        touch(pad, ACTION_UP, stick.cx, stick.cy + stick.r * 3);
        assertStick(0, 0);
    }

    private static void assertStick(float x, float y) {
        // Reads the last arguments the engine was given for nativeSetStick and compares both axes
        // within 1e-4.
        Object[] given = stubs.Engine.given("nativeSetStick");
        assertEquals(x, (float) given[0], 1e-4);
        assertEquals(y, (float) given[1], 1e-4);
    }

    @Test
    public void aTouchOffEveryControlReachesSdlsSurface() {
        List<String> stylus = new ArrayList<>();
        // The listener records every non-cancel event the SDL surface gets as "action x,y"; add
        // returns true, so those events count as handled.
        find(game.getWindow().getDecorView(), SurfaceView.class).setOnTouchListener((v, e) ->
                e.getActionMasked() != ACTION_CANCEL && stylus.add(e.getActionMasked() + " " + e.getX() + "," + e.getY()));
        View content = game.findViewById(android.R.id.content);
        float x = pad.getWidth() / 2f;
        // A touch near the top, off every control, is refused by the pad, so the content view is
        // expected to pass it on to the surface.
        assertFalse(touch(pad, ACTION_DOWN, x, 5));
        touch(content, ACTION_DOWN, x, 5);
        assertEquals(1, stylus.size());
        DsPad.Control a = control(pad, "a");
        // A touch on A through the content view is taken by the pad, so the stylus list must stay
        // at one entry.
        touch(content, ACTION_DOWN, a.cx, a.cy);
        assertEquals(1, stylus.size());

        // A second finger on the picture while R is held is the stylus; R stays held.
        stylus.clear();
        DsPad.Control r = control(pad, "r");
        touch(content, ACTION_DOWN, r.cx, r.cy);
        // The second finger, pointer index 1, goes down on the picture while the first stays on R.
        touch(content, pointer(ACTION_POINTER_DOWN, 1), r.cx, r.cy, x, 5);
        touch(content, ACTION_MOVE, r.cx, r.cy, x, 9);
        touch(content, pointer(ACTION_POINTER_UP, 1), r.cx, r.cy, x, 9);
        // The surface must see the second finger as a plain down, move and up with its own
        // coordinates, while R stays in the mask throughout.
        assertEquals(List.of(ACTION_DOWN + " " + x + ",5.0", ACTION_MOVE + " " + x + ",9.0", ACTION_UP + " " + x + ",9.0"), stylus);
        assertEquals(NativeInput.R, engine("nativeSetButtons"));
        touch(content, ACTION_UP, r.cx, r.cy);
        assertEquals(0, engine("nativeSetButtons"));
    }

    @Test
    public void screenSwapGroupsOpacityAndSizeAreKept() {
        // The swap tests start from the top screen; one swap must select the touch screen, and the
        // second swap restores the top screen before the other settings change.
        pad.setScreen(NativeInput.SCREEN_TOP);
        pad.swapScreens();
        assertEquals(NativeInput.SCREEN_TOUCH, engine("nativeShowScreen"));
        pad.swapScreens();
        pad.setGroup("face", false);
        pad.cycleOpacity();
        pad.cycleSize();
        String opacity = pad.opacityPercent() + "%", size = pad.sizeName();
        DsPad.Control a = control(pad, "a");
        // With the "face" group turned off, A no longer takes touches.
        assertFalse(touch(pad, ACTION_DOWN, a.cx, a.cy));

        // A fresh GameActivity and pad must restore the screen, the hidden group, the untouched
        // shoulder group, the opacity and the size from saved state.
        DsPad again = pad(game());
        assertEquals(NativeInput.SCREEN_TOP, again.screen());
        assertEquals(NativeInput.SCREEN_TOP, engine("nativeShowScreen"));
        assertFalse(again.groupOn("face"));
        assertTrue(again.groupOn("shoulder"));
        assertEquals(opacity, again.opacityPercent() + "%");
        assertEquals(size, again.sizeName());
    }

    @Test
    public void editingMovesAControlAndKeepsIt() {
        pad.startEditing();
        DsPad.Control a = control(pad, "a");
        float x = a.cx, y = a.cy, r = a.r;
        touch(pad, ACTION_DOWN, x, y);
        // While editing, the first finger drags A by (-40, -30).
        touch(pad, ACTION_MOVE, x - 40, y - 30);
        touch(pad, pointer(ACTION_POINTER_DOWN, 1), x - 40, y - 30, x - 40 + r, y - 30);
        // The second finger moves from r to 2r away from the moved centre; the radius expected
        // after restart is 2r, so the spread doubles the control.
        touch(pad, ACTION_MOVE, x - 40, y - 30, x - 40 + 2 * r, y - 30);
        touch(pad, pointer(ACTION_POINTER_UP, 1), x - 40, y - 30, x - 40 + 2 * r, y - 30);
        touch(pad, ACTION_UP, x - 40, y - 30);
        // Edit gestures must not press anything.
        assertEquals(0, engine("nativeSetButtons"));
        // Back must leave edit mode; the edited position is then expected back in a newly started
        // game.
        game.onBackPressed();
        assertFalse(pad.isEditing());

        GameActivity next = game();
        idle();
        DsPad.Control moved = control(pad(next), "a");
        assertEquals(x - 40, moved.cx, 1);
        assertEquals(y - 30, moved.cy, 1);
        assertEquals(2 * r, moved.r, 1);
    }

    @Test
    public void autoHidesTheControlsForAControllerAndATouchBringsThemBack() {
        DsPad.Control a = control(pad, "a");
        // After hideForController the first touch only brings the controls back, so it is refused
        // and presses nothing; the next touch on A presses it.
        pad.hideForController();
        assertFalse(touch(pad, ACTION_DOWN, a.cx, a.cy));
        assertEquals(0, engine("nativeSetButtons"));
        assertTrue(touch(pad, ACTION_DOWN, a.cx, a.cy));
        assertEquals(NativeInput.A, engine("nativeSetButtons"));
        touch(pad, ACTION_UP, a.cx, a.cy);

        // In MODE_CONTROLLER touches are refused outright; in MODE_TOUCH hideForController has no
        // effect; in MODE_AUTO controllerGone shows the controls again.
        pad.setMode(DsPad.MODE_CONTROLLER);
        assertFalse(touch(pad, ACTION_DOWN, a.cx, a.cy));
        pad.setMode(DsPad.MODE_TOUCH);
        pad.hideForController();
        assertTrue(touch(pad, ACTION_DOWN, a.cx, a.cy));
        touch(pad, ACTION_UP, a.cx, a.cy);
        pad.setMode(DsPad.MODE_AUTO);
        pad.hideForController();
        pad.controllerGone();
        assertTrue(touch(pad, ACTION_DOWN, a.cx, a.cy));
    }

    @Test
    public void theMenuButtonOpensTheMenuAndTheUprightButtonTurnsThePhone() {
        DsPad.Control menu = control(pad, "menu"), upright = control(pad, "rotate");
        // The menu control acts on a full tap, down then up, and opens the in-game menu; Back
        // closes it again.
        touch(pad, ACTION_DOWN, menu.cx, menu.cy);
        touch(pad, ACTION_UP, menu.cx, menu.cy);
        assertNotNull(text(game, "Menu"));
        game.onBackPressed();
        assertNull(text(game, "Menu"));
        touch(pad, ACTION_DOWN, upright.cx, upright.cy);
        touch(pad, ACTION_UP, upright.cx, upright.cy);
        // The upright control stores portrait=true, asks for sensor portrait and shows both DS
        // screens.
        assertTrue(prefs().getBoolean("portrait", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        assertEquals(NativeInput.SCREEN_BOTH, pad.screen());
    }
}
