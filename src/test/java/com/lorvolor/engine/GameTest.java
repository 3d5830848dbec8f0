/*
 * Drives GameActivity against the engine stubs: start-up arguments, the in-game menu by touch and
 * by controller, save-state slots, controller mapping, the FPS badge, a second display, quitting
 * and a relaunch after a renderer change. setUp installs a BKIE ROM for every test. Each check
 * reads either Engine.arguments, the last value given to a native setter, the preferences, or the
 * intent the activity started. menu() opens the menu through the pad's menu control, and push
 * sends one full key press from a gamepad and then idles.
 */
package com.lorvolor.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sytaza.st.GameActivity;
import com.sytaza.st.LauncherActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Engine;

import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game: its start, the in-game menu, the controller, the second display, quitting. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Before
    public void setUp() throws Exception {
        installRom("BKIE", 0);
    }

    /**
     * Absolute path of a file relative to the app's files directory, as the engine's arguments
     * spell it.
     */
    private static String rom(String rel) { return file(rel).getAbsolutePath(); }

    @Test
    public void theEngineStartsWithTheSettingsAndTheIntent() {
        // These preferences and extras are chosen so that every optional flag turns up in the
        // expected argument list.
        prefs().edit().putBoolean("compute", false).putInt("scale", 6).putBoolean("wide", true)
                .putInt("wide_mode", 2).putInt("textures", 7).putString("language", "fr")
                .putBoolean("hd_text", true).putBoolean("perf_log", true).apply();
        game(new Intent(app(), GameActivity.class).putExtra("continue", true).putExtra("unpaced", true)
                .putExtra("exit_after", 600).putExtra("migrate_slot", 4).putExtra("migrate_rom", "/old.nds"));
        // The expected order: the migrate ROM first, then save and data paths; compute=false gives
        // the opengl renderer, the stored scale 6 arrives as "4", the module comes from migrate/
        // because of migrate_slot, wide_mode 2 adds --wide21, textures 7 gives "xbr", and
        // language, hd_text and perf_log follow.
        assertEquals(Arrays.asList("/old.nds", "--save-file", rom("saves/bkie.sav"),
                "--data-dir", app().getFilesDir().getAbsolutePath(), "--renderer", "opengl", "--scale", "4",
                "--continue", "--module", rom("migrate/libst_game.so"), "--start-slot", "4", "--unpaced",
                "--exit-after-frames", "600", "--wide", "--wide21", "--textures", "xbr", "--fixes", "0",
                "--language", "fr", "--hd-text", "--perf-log"), Arrays.asList(Engine.arguments()));
        assertEquals(2, engine("nativeSetWide"));
    }

    @Test
    public void withoutARomTheGameFinishes() {
        // With the ROM deleted the activity must finish straight away instead of starting the
        // engine.
        file(cfg().romRelPath).delete();
        assertTrue(game().isFinishing());
    }

    private static KeyEvent key(int action, int code) {
        // A repeat count of 0, device id 1 and SOURCE_GAMEPAD, so the activity handles these as
        // controller keys.
        return new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static void push(GameActivity g, int code) {
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code));
        // Idling lets the menu handle the press before the next key or assertion.
        idle();
    }

    @Test
    public void startSelectOpensTheMenuWhoseSettingsReachTheEngine() {
        GameActivity g = game();
        // Start and Select held together open the menu; only the down events are sent here.
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        assertNotNull(text(g, "Menu"));
        // Each toggle is checked both in preferences and at the engine, and the language goes
        // through the Game tab.
        tap(g, "Smooth");
        assertTrue(prefs().getBoolean("smooth", false));
        assertEquals(true, engine("nativeSetSmooth"));
        tap(g, "HD text");
        assertEquals(true, engine("nativeSetHdText"));
        tap(g, "Controls");
        tap(g, "Analog stick");
        assertTrue(pad(g).stickMode());
        tap(g, "Game");
        tap(g, "FR");
        assertEquals("fr", prefs().getString("language", null));
    }

    @Test
    public void aControllerWalksTheMenuAndBackClosesIt() {
        GameActivity g = game();
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
        // Three steps down and then A must land on the page that shows "Renderer"; reordering the
        // menu's items changes this count.
        for (int i = 0; i < 3; i++) push(g, KeyEvent.KEYCODE_DPAD_DOWN);
        push(g, KeyEvent.KEYCODE_BUTTON_A);
        assertNotNull(text(g, "Renderer"));
        // B on a page closes the whole menu; Back during the Start+Select chord must leave neither
        // the menu nor a dialog open.
        push(g, KeyEvent.KEYCODE_BUTTON_B);
        assertNull(text(g, "Menu"));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        g.onBackPressed();
        assertNull(text(g, "Menu"));
        assertNull(dialog());
    }

    private static GameActivity menu() {
        GameActivity g = game();
        DsPad.Control menu = control(pad(g), "menu");
        // Down then up on the pad's menu control, the same full tap a finger makes.
        touch(pad(g), MotionEvent.ACTION_DOWN, menu.cx, menu.cy);
        touch(pad(g), MotionEvent.ACTION_UP, menu.cx, menu.cy);
        return g;
    }

    @Test
    public void theSaveStatesPageSavesToAndLoadsThePickedSlot() throws Exception {
        GameActivity g = menu();
        tap(g, "States");
        // Picking an empty slot stores it as "slot", and its Load button must not be clickable.
        tap(g, "5  empty");
        assertEquals(5, prefs().getInt("slot", 0));
        assertFalse(text(g, "Load 5").isClickable());
        // Saving passes the slot number to the engine and closes the menu.
        tap(g, "Save to 5");
        assertEquals(5, engine("nativeSaveState"));
        assertNull(text(g, "Menu"));
        // These are the files a save leaves behind: the .txt holds the label the slot list shows
        // next to the number.
        write("states/slot-05.state", "state");
        write("states/slot-05.txt", "12-24 18:30");
        g = menu();
        tap(g, "States");
        assertNotNull(text(g, "5  12-24 18:30"));
        tap(g, "Load 5");
        assertEquals(5, engine("nativeLoadState"));
    }

    @Test
    public void controllerButtonPresetsAndACapturedButton() {
        GameActivity g = menu();
        tap(g, "Controls");
        tap(g, "Nintendo");
        // The preset is stored as the comma-joined PadMap.NINTENDO and sent to the engine in the
        // same form.
        assertEquals(String.join(",", PadMap.NINTENDO), prefs().getString("pad_map", null));
        assertEquals(String.join(",", PadMap.NINTENDO), engine("nativeSetPadMap"));
        tap(g, "A:  Right face button");
        AlertDialog capture = dialog();
        // Pressing Y while the capture dialog is up closes it and assigns that button to A.
        capture.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        idle();
        assertFalse(capture.isShowing());
        PadMap map = PadMap.parse(prefs().getString("pad_map", null));
        // A now maps to north and pad[2] to east; the map no longer matches any preset, so
        // "Custom" shows and layout() must return 2.
        assertEquals("north", map.pad[0]);
        assertEquals("east", map.pad[2]);
        assertEquals(map.toString(), engine("nativeSetPadMap"));
        assertNotNull(text(g, "Custom"));
        assertEquals(2, map.layout());
    }

    @Test
    public void theFpsCounterIsShownDraggedAndKeepsItsPlace() {
        GameActivity g = menu();
        // The badge only appears once the menu is closed with Back and the activity has idled.
        tap(g, "FPS counter");
        g.onBackPressed();
        idle();
        FpsBadge badge = find(g.getWindow().getDecorView(), FpsBadge.class);
        assertTrue(badge.isShown());
        assertEquals("60.0", badge.getText().toString());
        float x = badge.getX(), y = badge.getY();
        // Pressing at +5,+5 and releasing at -95,+105 is a drag of (-100, +100), so the badge is
        // expected at x-100, y+100 in the next game.
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 5, y + 5, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 95, y + 105, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 95, y + 105, 0));
        GameActivity again = game();
        idle();
        FpsBadge kept = find(again.getWindow().getDecorView(), FpsBadge.class);
        assertTrue(kept.isShown());
        assertEquals(x - 100, kept.getX(), 1);
        assertEquals(y + 100, kept.getY(), 1);
    }

    @Test
    public void aSecondDisplayShowsOneDsScreen() {
        // A virtual display with the presentation flag, so the game is expected to show a
        // Presentation on it as soon as it starts.
        app().getSystemService(DisplayManager.class).createVirtualDisplay("Lower screen", 640, 480, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        GameActivity g = menu();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof Presentation);
        assertTrue(second.isShowing());
        assertTrue(((String) engine("nativeSecondLog")).startsWith("second display: on #"));
        // By default the second display shows the touch screen, and turning "Dual screen" off
        // stores false, logs "second display: off" and dismisses the Presentation.
        assertEquals(DualDisplay.SHOWS_TOUCH, engine("nativeSetSecondShows"));
        tap(g, "Dual screen");
        assertFalse(prefs().getBoolean("dual_screen", true));
        assertEquals("second display: off", engine("nativeSecondLog"));
        assertFalse(second.isShowing());
    }

    @Test
    public void quitAsksThenSavesTheResumePointAndEnds() throws Exception {
        GameActivity g = game();
        g.onBackPressed();
        AlertDialog ask = dialogSaying("Continue on the start screen picks up from here next time.");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // The save and finish happen after the dialog returns, so the test polls until the
        // activity is finishing.
        until(g::isFinishing);
        assertNotNull(Engine.given("nativeRequestResume"));
    }

    @Test
    public void aRendererChangeRestartsThroughTheLauncherAndContinues() throws Exception {
        // A built module and a resume state are present so the relaunched launcher can start the
        // game with "continue".
        write("game/" + cfg().moduleLibName, "module");
        write("states/resume.state", "state");
        GameActivity g = menu();
        tap(g, "Graphics");
        tap(g, "OpenGL");
        // Switching to OpenGL stores compute=false and finishes the game, which restarts the
        // launcher with "relaunch".
        until(g::isFinishing);
        assertFalse(prefs().getBoolean("compute", true));
        Intent relaunch = started();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("relaunch", false));
        launcher(relaunch);
        Intent next = started();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("continue", false));
    }

    @Test
    public void theGameTabReportsAchievementsQuitsAndRunsUnpaced() throws Exception {
        GameActivity g = menu();
        tap(g, "Game");
        tap(g, "Unpaced");
        assertTrue(NativeInput.unpacedOn);
        assertEquals(true, engine("nativeSetUnpaced"));
        // The second tap turns unpaced off again, because NativeInput.unpacedOn is static and
        // would carry into later tests.
        tap(g, "Unpaced");
        tap(g, "Achievements (coming soon)");
        assertEquals("Coming soon: achievements for Spirit Tracks are on the way.", message(dialog()));
        tap(g, "Report a bug");
        // The chooser for the bug report starts only after a delay, so the test polls the started
        // activities first.
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        tap(g, "Quit the game");
        assertEquals("Quit Spirit Tracks?", shadowOf(dialog()).getTitle().toString());
    }
}
