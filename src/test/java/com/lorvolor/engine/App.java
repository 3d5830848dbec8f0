package com.lorvolor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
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

    /** The first shown text starting with the given one, below root. */
    static TextView text(View root, String start) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), start);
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

    /** The activity the app started last. */
    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }
}
