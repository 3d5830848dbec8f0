package com.lorvolor.engine;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

/**
 * The game activity. SDL owns the surface and runs the native engine;
 * this subclass overlays the DS touch pad, the FPS badge and the Menu,
 * drives the second display, and keeps the screen on with the system
 * bars hidden.
 */
public class NtrGameActivity extends SDLActivity {

    static final String EXTRA_MIGRATE_ROM = "migrate_rom";
    static final String EXTRA_MIGRATE_SLOT = "migrate_slot";
    /** Asks the engine to continue from the resume point. */
    static final String EXTRA_CONTINUE = "continue";
    /**
     * Static, so it is set once per process when the class first loads, and screen log times keep
     * counting across re-created activities.
     */
    private static final long T0 = SystemClock.uptimeMillis();

    /** Where the screen ended up (geometry, bars, insets, windowing,
     *  focus), as text, timestamped from process start. */
    private static final StringBuilder SCREEN_LOG = new StringBuilder();
    private GameConfig cfg;
    /**
     * Built on first use, so getArguments, portrait() and onCreate share one instance whichever of
     * them runs first.
     */
    private GameConfig config() {
        if (cfg == null) cfg = GameConfig.of(this);
        return cfg;
    }
    private DsPad pad;
    private GameMenu menu;
    private DualDisplay dual;
    private FpsBadge fps;
    /** Last direction of the stick while the Menu is open (-1/0/1). */
    private int menuStickDirection;
    /** Start / Select held on the controller (Start+Select toggles the menu). */
    private boolean startDown, selectDown;

    DualDisplay dualDisplay() { return dual; }

    @Override
    protected String[] getLibraries() { return new String[] { "main" }; }

    @Override
    protected String[] getArguments() {
        GameConfig c = config();
        File root = getFilesDir();
        android.content.SharedPreferences prefs = getSharedPreferences(c.prefsName, MODE_PRIVATE);
        boolean gpu = prefs.getBoolean("gpu", c.gpuDefault);
        // The compute renderer needs the GPU option; otherwise OpenGL
        // or software.
        boolean compute = gpu && prefs.getBoolean("compute", true);
        // GPU off gives "software"; GPU on with compute off gives "opengl"; both on give
        // "compute".
        String renderer = !compute ? (gpu ? "opengl" : "software") : "compute";
        // The stored scale is capped at 4 (a stored 6 becomes 4); without the GPU it is always 1.
        int scale = gpu ? Math.min(4, prefs.getInt("scale", 2)) : 1;
        // Index 0 must stay the ROM path, because the migration branch below replaces it by
        // position.
        java.util.ArrayList<String> args = new java.util.ArrayList<>(Arrays.asList(
                // The ROM, the save file and the data directory live in
                // the app's files.
                new File(root, c.romRelPath).getAbsolutePath(),
                "--save-file", new File(root, c.saveRelPath).getAbsolutePath(),
                "--data-dir", root.getAbsolutePath(),
                "--renderer", renderer,
                "--scale", String.valueOf(scale)));
        if (getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_CONTINUE, false))
            args.add("--continue");
        // Migration: the given ROM with the migration module, started
        // from the given slot.
        int migrateSlot = getIntent() != null
                ? getIntent().getIntExtra(EXTRA_MIGRATE_SLOT, 0) : 0;
        if (migrateSlot > 0) {
            // Swaps only the ROM; the save file and data directory arguments stay the app's own.
            args.set(0, getIntent().getStringExtra(EXTRA_MIGRATE_ROM));
            args.addAll(Arrays.asList(
                    "--module", Migrate.module(root, c).getAbsolutePath(),
                    "--start-slot", String.valueOf(migrateSlot)));
        }
        // Benchmarking options.
        if (getIntent() != null
                && getIntent().getBooleanExtra("fps_probe", false))
            args.add("--fps-probe");
        if (getIntent() != null
                && getIntent().getBooleanExtra("unpaced", false))
            args.add("--unpaced");
        // Developer mode, from the intent or the preference.
        if (getIntent() != null && (getIntent().getBooleanExtra("dev",
                false) || prefs.getBoolean("dev", false)))
            args.add("--dev");
        // Developer: start from a saved state.
        if (getIntent() != null
                && getIntent().getStringExtra("load_state") != null) {
            args.add("--load-state");
            args.add(getIntent().getStringExtra("load_state"));
        }
        // Developer: quit after N emulated frames.
        if (getIntent() != null
                && getIntent().getIntExtra("exit_after", 0) > 0) {
            args.add("--exit-after-frames");
            args.add(String.valueOf(
                    getIntent().getIntExtra("exit_after", 0)));
        }
        // Widescreen only with the GPU renderer.
        if (gpu && prefs.getBoolean("wide", false))
            args.add("--wide");
        // Developer: the two screens joined.
        if (getIntent() != null
                && getIntent().getBooleanExtra("join_screens", false))
            args.add("--join-screens");
        // Wider aspect ratios: 2 = 21:9, 3 = 16:10.
        if (gpu && prefs.getInt("wide_mode", 1) == 2) args.add("--wide21");
        // These two flags follow only the GPU option and wide_mode, not the "wide" switch; the
        // default 1 adds neither.
        if (gpu && prefs.getInt("wide_mode", 1) == 3) args.add("--wide1610");
        // Texture mode, clamped to the known ones.
        String[] texModes = { "pixels", "smooth", "sharp", "xbr" };
        int tex = prefs.getInt("textures", 0);
        args.add("--textures");
        // A stored value outside 0..3 is clamped: 7 gives "xbr", -2 gives "pixels".
        args.add(texModes[Math.max(0, Math.min(3, tex))]);
        // No behavior-changing fixes.
        args.add("--fixes");
        args.add("0");
        // In-game language.
        args.add("--language");
        // Passed through unchanged; "auto" when nothing is stored.
        args.add(prefs.getString("language", "auto"));
        if (prefs.getBoolean("hd_text", false)) args.add("--hd-text");
        if (prefs.getBoolean("interpolate", false))
            args.add("--interpolate");
        // Performance values in the log.
        if (prefs.getBoolean("perf_log", false)) args.add("--perf-log");
        return args.toArray(new String[0]);
    }

    /** Shows or hides the FPS badge (Menu option). */
    void setFpsShown(boolean on) { if (fps != null) fps.setShown(on); }

    /** Portrait mode; default landscape. */
    boolean portrait() {
        return getSharedPreferences(config().prefsName, MODE_PRIVATE)
                .getBoolean("portrait", false);
    }
    void setPortrait(boolean on) {
        // apply() updates the in-memory preferences at once, so the portrait() read inside
        // applyOrientation already sees the new value.
        getSharedPreferences(config().prefsName, MODE_PRIVATE)
                .edit().putBoolean("portrait", on).apply();
        applyOrientation();
        if (pad != null) pad.setScreen(on ? NativeInput.SCREEN_BOTH : NativeInput.SCREEN_TOUCH);
    }

    private void applyOrientation() {
        setRequestedOrientation(portrait()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** The orientation SDL asks for is ignored: the player's choice
     *  applies. */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // runOnUiThread runs this at once when already on the UI thread and posts it otherwise.
        runOnUiThread(() -> applyOrientation());
    }

    /** Prefers a display mode whose refresh rate is a multiple of 60 Hz
     *  (the highest one), else the mode closest to 60 Hz, at the
     *  current resolution. */
    private void prefer60Hz() {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        android.view.Display.Mode current = display.getMode();
        android.view.Display.Mode best = null;
        android.view.Display.Mode closest = null;
        for (android.view.Display.Mode m : display.getSupportedModes()) {
            // Only modes at the current physical resolution are considered, so switching mode
            // never changes resolution.
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight())
                continue;
            float hz = m.getRefreshRate();
            // The ratio to 60 must be at least 0.99 and within 0.01 of a whole number: 120 gives
            // 2.0 and 59.94 gives 0.999, both accepted; 90 gives 1.5 and 144 gives 2.4, both
            // rejected.
            boolean of60 = hz / 60f >= 0.99f
                    && Math.abs(hz / 60f - Math.round(hz / 60f)) < 0.01f;
            // The highest accepted rate wins, so 120 is chosen over 60.
            if (of60 && (best == null
                    || hz > best.getRefreshRate())) best = m;
            // Fallback by distance to 60: with 90 and 48 the 48 Hz mode wins (12 against 30); on a
            // tie the mode seen first is kept.
            if (closest == null || Math.abs(hz - 60f)
                    < Math.abs(closest.getRefreshRate() - 60f)) closest = m;
        }
        if (best == null) best = closest;
        if (best == null) return;
        android.view.WindowManager.LayoutParams lp =
                getWindow().getAttributes();
        lp.preferredDisplayModeId = best.getModeId();
        // The attributes are written back; changing the returned object alone is not applied to a
        // window that is already set up.
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GameConfig c = config();
        // Initial orientation: the player's choice (Portrait/Landscape).
        setRequestedOrientation(portrait()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Keep the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefer60Hz();
        // Set on the attributes before super.onCreate, ahead of the window being shown, so the
        // content can extend into a cutout on the short edges.
        if (Build.VERSION.SDK_INT >= 28)
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        super.onCreate(savedInstanceState);
        // Without SDL's layout none of the overlays below can be attached.
        if (mLayout == null) return;
        // Without the ROM in the app's files there is nothing to run.
        if (!new File(getFilesDir(), c.romRelPath).isFile()) {
            finish();
            return;
        }
        // Controls over the SDL surface.
        pad = new DsPad(this, c);
        // Added after SDL's surface, so the pad draws above it.
        mLayout.addView(pad, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        android.content.SharedPreferences prefs = getSharedPreferences(
                c.prefsName, MODE_PRIVATE);
        fps = new FpsBadge(this, prefs);
        mLayout.addView(fps, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The badge is placed again on every layout.
        mLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                fps.place());
        menu = new GameMenu(this, pad, prefs, c);
        pad.setMenu(menu);
        NativeInput.nativeSetSmooth(prefs.getBoolean("smooth", false));
        NativeInput.nativeSetHdText(prefs.getBoolean("hd_text", false));
        NativeInput.nativeSetSubtitles(prefs.getBoolean("subtitles", false));
        NativeInput.nativeSetPadPlay(prefs.getBoolean("pad_play", true));
        NativeInput.nativeSetPadMode(prefs.getInt("pad_mode", 0));
        // The same stored pad_mode goes to the engine and to the pad, so they agree.
        pad.setMode(prefs.getInt("pad_mode", 0));
        // When the last controller is unplugged, the pad is told.
        android.hardware.input.InputManager im =
                (android.hardware.input.InputManager)
                getSystemService(INPUT_SERVICE);
        // A null handler delivers the callbacks on this thread's looper.
        if (im != null) im.registerInputDeviceListener(
                new android.hardware.input.InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) {}
            @Override public void onInputDeviceChanged(int id) {}
            @Override public void onInputDeviceRemoved(int id) {
                // Removing one of several controllers leaves the pad alone; it is told only when
                // none remain.
                if (pad != null && !controllerConnected())
                    pad.controllerGone();
            }
        }, null);
        // Controller mapping from the saved setting.
        NativeInput.nativeSetPadMap(
                PadMap.parse(prefs.getString("pad_map", null)).toString());
        // The engine's own FPS display stays off; the badge is the
        // Menu option.
        NativeInput.nativeSetFps(false);
        setFpsShown(prefs.getBoolean("fps", false));
        NativeInput.nativeSetStretch(prefs.getBoolean("stretch", false));
        NativeInput.nativeSetStickMode(pad.stickMode());
        // Widescreen only with the GPU renderer:
        // 0 = 4:3, 1 = 16:9, 2 = 21:9, 3 = 16:10.
        boolean gpuWide = prefs.getBoolean("gpu",
                c.gpuDefault);
        // Wide on with the GPU clamps wide_mode to 1..3 (0 becomes 1, 5 becomes 3); otherwise 0.
        // The pad and the engine receive the same value.
        int effWide = (prefs.getBoolean("wide", false) && gpuWide)
                ? Math.max(1, Math.min(3, prefs.getInt("wide_mode", 1))) : 0;
        pad.setWide(effWide);
        NativeInput.nativeSetWide(effWide);
        // Matches setPortrait, which also moves the pad to screen 2 in portrait.
        if (portrait()) pad.setScreen(NativeInput.SCREEN_BOTH);
        dual = new DualDisplay(this, prefs);
        clearBarBackgrounds();
        hideSystemBars();
        // Hide the bars again shortly after the start, then re-hide at
        // a few later points only if they still cover the display.
        View decor = getWindow().getDecorView();
        // Timeline: unconditional hides at onCreate, 0.5 s and 1.5 s, then conditional checks at
        // 2, 4 and 7 s.
        decor.postDelayed(this::hideSystemBars, 500);
        decor.postDelayed(this::hideSystemBars, 1500);
        for (int ms : new int[] { 2000, 4000, 7000 })
            decor.postDelayed(this::rehideIfCovered, ms);
        // The screen's geometry: one line at start and another whenever
        // the window or the surface changes size.
        screenLog("start");
        decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only size changes are logged; a move with the same size is not.
            if (r - l != orr - ol || b - t != ob - ot) screenLog("layout");
        });
        if (mSurface != null)
            mSurface.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                if (r - l != orr - ol || b - t != ob - ot)
                    screenLog("surface");
            });
        // If the navigation bar shows while the game has focus, hide it
        // again after a moment.
        if (Build.VERSION.SDK_INT >= 30)
            decor.setOnApplyWindowInsetsListener((v, ins) -> {
                screenLog("insets");
                if (hasWindowFocus() && ins.isVisible(
                        WindowInsets.Type.navigationBars())) {
                    // Removing before posting collapses a burst of insets changes into a single
                    // re-hide 2.5 s after the last one.
                    v.removeCallbacks(rehide);
                    v.postDelayed(rehide, 2500);
                }
                // Passes the insets on to the view's default handling.
                return v.onApplyWindowInsets(ins);
            });
    }

    /** The screen log collected so far. */
    public static synchronized String screenLog() { return SCREEN_LOG.toString(); }

    private void screenLog(String title) {
        StringBuilder sb = new StringBuilder();
        // Example: 12.34 s after T0 with title "start" gives "  12.3 s start   ".
        sb.append(String.format(java.util.Locale.US, "%6.1f s %-8s",
                (SystemClock.uptimeMillis() - T0) / 1000.0, title));
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        sb.append(" display ").append(dm.widthPixels).append('x')
                .append(dm.heightPixels);
        View dv = getWindow().getDecorView();
        sb.append(", window ").append(dv.getWidth()).append('x')
                .append(dv.getHeight());
        if (Build.VERSION.SDK_INT >= 30) {
            Rect wb = getWindowManager().getCurrentWindowMetrics().getBounds();
            sb.append(" at ").append(wb.toShortString());
        }
        if (mSurface != null) sb.append(", surface ")
                .append(mSurface.getWidth()).append('x')
                .append(mSurface.getHeight());
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets ins = dv.getRootWindowInsets();
            if (ins != null) {
                boolean v = ins.isVisible(WindowInsets.Type.navigationBars());
                sb.append(", nav ").append(v ? "shown " : "hidden ")
                        .append(ins.getInsets(WindowInsets.Type.navigationBars()))
                        .append(", status ").append(ins.isVisible(
                                WindowInsets.Type.statusBars()) ? "shown" : "hidden")
                        .append(", taskbar-ish ").append(ins.getInsets(
                                WindowInsets.Type.tappableElement()));
            }
        }
        sb.append(", ui flags 0x").append(Integer.toHexString(
                dv.getSystemUiVisibility()));
        sb.append(", window flags 0x").append(Integer.toHexString(
                getWindow().getAttributes().flags));
        if (isInMultiWindowMode()) sb.append(", multi-window");
        if (hasWindowFocus()) sb.append(", focused");
        // Same lock as the static synchronized reader, so a reader never sees a half-appended
        // line.
        synchronized (NtrGameActivity.class) {
            // Lines are dropped once the log reaches 24 KiB of characters; the last accepted line
            // may run slightly past that.
            if (SCREEN_LOG.length() < 24 * 1024)
                SCREEN_LOG.append(sb).append("\n");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
    }

    /** Re-hides the bars (posted from the insets listener). */
    private final Runnable rehide = this::hideSystemBars;

    @Override
    protected void onStart() {
        super.onStart();
        // Started and stopped with visibility; stop runs before super.onStop.
        if (dual != null) dual.start();
    }

    @Override
    protected void onStop() {
        if (dual != null) dual.stop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        screenLog(hasFocus ? "focus" : "unfocus");
        // Re-hide when focus comes back.
        if (hasFocus) hideSystemBars();
        // On losing focus the pad may never see the release of held
        // keys, so release them now.
        else if (pad != null) pad.releaseAll();
    }

    /** Transparent system bars. */
    private void clearBarBackgrounds() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Colour 0 is fully transparent; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the bar
        // colours to apply.
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            // Turns off the contrast scrim the system may draw behind the transparent bars.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    /** Does anything cover the physical display? Compares the real
     *  size of the display with the decor view's and the surface's,
     *  and on Android 11+ checks whether the navigation bar is
     *  visible. */
    private boolean barsCover() {
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        View dv = getWindow().getDecorView();
        // A height of 0 means no layout has happened yet; without this check the unlaid view would
        // read as smaller than the display.
        if (dv.getHeight() > 0 && (dv.getWidth() < dm.widthPixels
                || dv.getHeight() < dm.heightPixels)) return true;
        if (mSurface != null && mSurface.getHeight() > 0
                && (mSurface.getWidth() < dm.widthPixels
                    || mSurface.getHeight() < dm.heightPixels)) return true;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets ins = dv.getRootWindowInsets();
            return ins != null && ins.isVisible(
                    WindowInsets.Type.navigationBars());
        }
        return false;
    }

    /** Re-hide only if something still covers the display (see
     *  barsCover): shows the bars briefly, then hides them again. */
    private void rehideIfCovered() {
        // Skipped in multi-window, where a window smaller than the display is expected, and when
        // unfocused or finishing.
        if (isFinishing() || !hasWindowFocus()
                || isInMultiWindowMode() || !barsCover()) return;
        screenLog("covered");
        android.util.Log.i(config().logTagGame,
                "screen: still covered after the start: showing and hiding the bars again");
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController ic =
                    getWindow().getInsetsController();
            // Showing the bars first makes the following hide a real change that the system
            // applies again.
            if (ic != null) ic.show(WindowInsets.Type.systemBars());
        } else {
            // Below Android 11, leaving only LAYOUT_STABLE clears the hide flags, which shows the
            // bars.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // A short show and the re-hide.
        getWindow().getDecorView().postDelayed(this::hideSystemBars, 150);
    }

    private void hideSystemBars() {
        // Immersive + sticky: the bars come back only transiently by swipe.
        if (Build.VERSION.SDK_INT >= 30) {
            // Lets the content lay out behind the bars instead of being inset by them.
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController ic =
                    getWindow().getInsetsController();
            if (ic != null) {
                ic.setSystemBarsBehavior(android.view.WindowInsetsController
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ic.hide(WindowInsets.Type.systemBars());
            }
        }
        // The legacy flags are set on every version, including alongside the controller on Android
        // 11+.
        getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Includes physical alphabetic keyboards, so their keys also hide the touch pad and count
        // toward Start+Select.
        boolean fromPad = fromController(event);
        // A controller key (other than Back) hides the touch pad.
        if (pad != null && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && fromPad)
            pad.hideForController();
        // Start+Select opens/closes the Menu.
        if (fromPad && menu != null) {
            int code = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            boolean isStart = code == KeyEvent.KEYCODE_BUTTON_START;
            boolean isSelect = code == KeyEvent.KEYCODE_BUTTON_SELECT;
            // Both downs and ups are tracked, so each flag reflects whether that button is held
            // now.
            if (isStart) startDown = down;
            if (isSelect) selectDown = down;
            // Whichever of the two is pressed second triggers; held-key repeats are ignored so the
            // Menu toggles once per press.
            if (down && event.getRepeatCount() == 0
                    && ((isStart && selectDown) || (isSelect && startDown))) {
                if (menu.isOpen()) menu.close(); else menu.open();
                // The key still reaches SDL, so the game also sees this Start or Select press.
                return super.dispatchKeyEvent(event);
            }
            // The left stick button swaps the screens while the Menu is
            // closed.
            if (code == KeyEvent.KEYCODE_BUTTON_THUMBL && down
                    && event.getRepeatCount() == 0 && !menu.isOpen()
                    && pad != null) pad.swapScreens();
            // While open, key-downs never reach the game; ups do, and Start/Select are consumed
            // here rather than passed to the Menu.
            if (menu.isOpen()) {
                // Keys navigate the menu, not the game; releases still
                // go to SDL so its key state stays consistent.
                if (!down) super.dispatchKeyEvent(event);
                if (!isStart && !isSelect) return menu.onControllerKey(event);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad != null && event.isFromSource(
                InputDevice.SOURCE_JOYSTICK))
            pad.hideForController();
        // While the Menu is open, the D-pad hat or the left stick moves
        // through it, one step per push.
        if (menu != null && menu.isOpen() && event.isFromSource(
                InputDevice.SOURCE_JOYSTICK)) {
            // The hat wins when pushed past 0.5; otherwise the left stick is read.
            float y = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.5f
                    ? event.getAxisValue(MotionEvent.AXIS_HAT_Y)
                    : event.getAxisValue(MotionEvent.AXIS_Y);
            float x = Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.5f
                    ? event.getAxisValue(MotionEvent.AXIS_HAT_X)
                    : event.getAxisValue(MotionEvent.AXIS_X);
            // Dominant axis only.
            float dominant = Math.abs(y) >= Math.abs(x) ? y : x;
            // Dead zone 0.5: y = 0.7, x = 0.3 gives 1; y = 0.4, x = 0.2 gives 0.
            int dir = dominant > 0.5f ? 1 : (dominant < -0.5f ? -1 : 0);
            // Edge-triggered: the stick must return to centre (0) before the same direction moves
            // again.
            if (dir != menuStickDirection) {
                menuStickDirection = dir;
                menu.onControllerMove(dir);
            }
            // Consumed, so joystick motion does not reach the game while the Menu is open.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** A physical gamepad or joystick is connected. */
    private static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // All bits of the gamepad or joystick source must be present; virtual devices never
            // count.
            if (d != null && !d.isVirtual()
                    && ((d.getSources() & InputDevice.SOURCE_GAMEPAD)
                        == InputDevice.SOURCE_GAMEPAD
                    || (d.getSources()
                        & InputDevice.SOURCE_JOYSTICK)
                        == InputDevice.SOURCE_JOYSTICK))
                return true;
        }
        return false;
    }

    /** Did this key come from a controller? Gamepad and joystick
     *  sources count, as does a physical alphabetic keyboard. */
    private static boolean fromController(KeyEvent e) {
        if (e.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || e.isFromSource(InputDevice.SOURCE_JOYSTICK))
            return true;
        InputDevice d = e.getDevice();
        return d != null && !d.isVirtual()
                && d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /** Quit with resume: asks the engine for the resume point, then
     *  finishes. */
    private void quitWithResume() {
        quitWithResume(this::finish);
    }

    /** Restart with resume: the same quit, but relaunches the launcher. */
    void restartWithResume() {
        quitWithResume(() -> {
            // With CLEAR_TOP and SINGLE_TOP an existing launcher below this activity receives the
            // intent instead of a new instance being created.
            startActivity(new android.content.Intent(this,
                    config().launcherActivityClass)
                    .putExtra("relaunch", true)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    /** Requests the resume save and waits (at most 6 s) for the engine
     *  to confirm it, then runs the callback on the UI thread. */
    private void quitWithResume(Runnable next) {
        NativeInput.nativeRequestResume();
        new Thread(() -> {
            // Wall-clock deadline polled every 30 ms, so at most about 200 checks.
            long until = System.currentTimeMillis() + 6000;
            while (!NativeInput.nativeResumeDone()
                    && System.currentTimeMillis() < until) {
                try { Thread.sleep(30); } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the callback still runs.
                    break;
                }
            }
            // Runs whether the engine confirmed or the 6 s ran out.
            runOnUiThread(next);
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back closes the Menu first, then ends pad editing, and only then asks to quit.
        if (menu != null && menu.isOpen()) {
            menu.close();
            return;
        }
        if (pad != null && pad.isEditing()) {
            pad.stopEditing();
            return;
        }
        // Keys held when the dialog takes focus would otherwise stick.
        if (pad != null) pad.releaseAll();
        // A migration run keeps no Continue point, so the message differs.
        boolean migrated = getIntent() != null
                && getIntent().getIntExtra(EXTRA_MIGRATE_SLOT, 0) > 0;
        new AlertDialog.Builder(this)
                .setTitle("Quit " + config().shortTitle + "?")
                .setMessage(migrated
                        ? "Did you save in the game (Menu, Save)? "
                            + "That save is what carries over to your "
                            + "current ROM: Start game loads it. "
                            + "(No Continue point is kept from this "
                            + "migration.)"
                        : "Continue on the start screen picks up from "
                            + "here next time. (The game's own save "
                            + "holds only what you saved in the game.)")
                .setPositiveButton("Quit", (d, w) -> quitWithResume())
                .setNegativeButton("Keep playing", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a real exit the whole process goes down, native engine
        // included.
        if (isFinishing()) System.exit(0);
    }

}
