package com.lorvolor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytaza.st.GameActivity;
import com.sytaza.st.LauncherActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Engine;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app as a player reaches it: its files, screens and dialogs (tests' helper). */
final class App {
    private App() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static GameConfig cfg() { return GameConfig.of(app()); }

    static SharedPreferences prefs() { return app().getSharedPreferences(cfg().prefsName, Context.MODE_PRIVATE); }

    /** A file in the app's files, its folder made. */
    static File file(String rel) {
        File f = new File(app().getFilesDir(), rel);
        f.getParentFile().mkdirs();
        return f;
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    static File write(String rel, String text) throws IOException {
        return write(file(rel), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A DS ROM header: the game code at 12, the revision's halfword at 350. */
    static byte[] rom(String code, int revision) {
        byte[] b = new byte[0x400];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, b, 12, 4);
        b[350] = (byte) revision;
        b[351] = (byte) (revision >> 8);
        return b;
    }

    /** The ROM in place, as after the ROM check (no accepted dump can be made here). */
    static File installRom(String code, int revision) throws IOException {
        return write(file(cfg().romRelPath), rom(code, revision));
    }

    /** A save state in a slot, made with the ROM of the given id. */
    static File state(int slot, int romId) throws IOException {
        byte[] s = new byte[12];
        System.arraycopy("NRTS".getBytes(StandardCharsets.US_ASCII), 0, s, 0, 4);
        for (int i = 0; i < 4; i++) s[8 + i] = (byte) (romId >> (8 * i));
        return write(file(String.format("states/slot-%02d.state", slot)), s);
    }

    /** A picked file: its content at a file URI, as a picker hands it back. */
    static Intent picked(String name, byte[] data) throws IOException {
        File dir = new File(app().getCacheDir(), "picked");
        return new Intent().setData(Uri.fromFile(write(new File(dir, name), data)));
    }

    static LauncherActivity launcher(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    static LauncherActivity launcher() { return launcher(new Intent(app(), LauncherActivity.class)); }

    static GameActivity game(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    static GameActivity game() { return game(new Intent(app(), GameActivity.class)); }

    /** Runs what is due on the UI thread, the clock a little on. */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /** Idles until done (background work posts back to the UI thread). */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; the last dialog: " + (dialog() == null ? null : message(dialog())));
            idle();
            Thread.sleep(5);
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Taps a dialog's button (its listener runs from the UI thread's queue). */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    /** Waits for a dialog whose message starts with the given text. */
    static AlertDialog dialogSaying(String start) throws InterruptedException {
        until(() -> dialog() != null && dialog().isShowing() && message(dialog()).startsWith(start));
        return dialog();
    }

    /** The shown text that is the given one, or else the first that starts with it, below root. */
    static TextView text(View root, String start) {
        TextView exact = first(root, start, true);
        return exact != null ? exact : first(root, start, false);
    }

    private static TextView first(View root, String s, boolean exact) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            String t = ((TextView) root).getText().toString();
            if (exact ? t.equals(s) : t.startsWith(s)) return (TextView) root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = first(((ViewGroup) root).getChildAt(i), s, exact);
                if (t != null) return t;
            }
        return null;
    }

    static TextView text(Activity a, String start) { return text(a.getWindow().getDecorView(), start); }

    /** Taps the text's control: the text itself or the row or button it is on. */
    static void tap(View root, String start) {
        View v = text(root, start);
        assertNotNull("no " + start, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void tap(Activity a, String start) { tap(a.getWindow().getDecorView(), start); }

    /** The view of a type below root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static DsPad pad(Activity game) { return find(game.getWindow().getDecorView(), DsPad.class); }

    static DsPad.Control control(DsPad pad, String id) {
        for (DsPad.Control c : pad.controls) if (c.id.equals(id)) return c;
        throw new AssertionError(id);
    }

    /** A touch event on v: action (with the pointer's index) and x, y for each finger. */
    static boolean touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean used = v.dispatchTouchEvent(e);
        e.recycle();
        return used;
    }

    /** What the engine stand-in was last given by a native (its first argument). */
    static Object engine(String nativeName) {
        Object[] given = Engine.given(nativeName);
        return given == null ? null : given[0];
    }

    /** The activity the app started last. */
    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }
}
