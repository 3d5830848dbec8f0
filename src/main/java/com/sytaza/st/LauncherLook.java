/*
 * Builds the launcher's menu screens and settings dialogs in code on one root FrameLayout, and
 * manages the background picture behind them. A screen is made by calling begin, which clears the
 * root and stacks art, a darkening scrim, a scrolling menu column and a version label, then adding
 * buttons, rows and notes to the returned column. The background comes from an imported image, the
 * resume-state screenshot or a bundled drawable, and is shown either as a cropped picture or as a
 * card over a blurred copy; both place themselves from layout callbacks. Settings are read from
 * and written straight to the given SharedPreferences, and every change reruns the caller's
 * callback and reopens the dialog.
 */
package com.sytaza.st;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.UpdateCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher's menu screens, built from system widgets over a background picture, and its
 * settings dialogues.
 */
final class LauncherLook {

    /**
     * Used for resources, the window, storage, the content resolver and as the context of every
     * view and dialog built here.
     */
    private final Activity activity;
    /** The view holding the current screen. */
    final FrameLayout root;
    /** The cover card's listener on the root, dropped with the card when the screen is rebuilt. */
    private View.OnLayoutChangeListener cardLayout;

    /**
     * Builds only the empty black root; nothing is shown until the caller attaches root and calls
     * begin.
     */
    LauncherLook(Activity activity) {
        this.activity = activity;
        this.root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
    }

    /**
     * Converts density-independent pixels to whole device pixels, e.g. 14 dp on a 3.0-density
     * screen gives 42 px; every size and margin in this class goes through it.
     */
    int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }

    /**
     * Full-screen immersive mode; on API 30 and later the bars come back briefly after a swipe and
     * hide again on their own.
     */
    void hideSystemBars() {
        // Before API 30 there is no WindowInsetsController, so the older decor-view visibility
        // flags are used.
        if (Build.VERSION.SDK_INT < 30) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            // The controller is checked for null, and then nothing is hidden.
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /** BUTTON_A acts like a touch, so a controller can drive the menus. */
    boolean onKey(KeyEvent e) {
        // Only BUTTON_A is handled; returning false for other keys leaves them, including D-pad
        // focus moves, to the default handling.
        if (e.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) return false;
        View f = activity.getCurrentFocus();
        // Both the down and the up event are consumed, but the click fires only on the up, so one
        // press gives one click; with nothing focused the key is still swallowed.
        if (f != null && e.getAction() == KeyEvent.ACTION_UP) f.performClick();
        return true;
    }

    /** Taller than wide: the device is held upright. */
    private boolean portrait() {
        // Uses the current display metrics, so the answer follows rotation each time a screen is
        // built.
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return m.heightPixels > m.widthPixels;
    }

    /** Clears the screen and starts a screen of menus, which the caller fills. Returns the
     *  column to add the menu items to. */
    LinearLayout begin(String title, String subtitle, Drawable fallbackArt) {
        // Every screen starts from an empty root; old views and their listeners are discarded, not
        // reused.
        root.removeAllViews();
        // The previous cover card's layout listener is removed with its card, otherwise it would
        // keep running and resizing a card that is no longer shown.
        root.removeOnLayoutChangeListener(cardLayout);
        Bitmap pic = background();
        // Three cases: a cover-style picture becomes a card over a blur, any other picture is
        // drawn full-size, and only when no picture exists at all is the fallback drawable used.
        if (pic != null && isCover(pic)) {
            addCover(pic);
        } else if (pic != null) {
            // A picture that is not a custom image is treated as a screenshot and fitted to the
            // height rather than cropped to fill.
            addPicture(pic, !hasCustomBackground());
        } else if (fallbackArt != null) {
            // No picture available at all: fall back to the given drawable.
            View art = new View(activity);
            art.setBackground(fallbackArt);
            root.addView(art, new FrameLayout.LayoutParams(-1, -1));
        }
        // Read once here so the scrim, padding and column width agree for the whole screen.
        boolean upright = portrait();
        // The scrim darks the art behind the menu to keep the menu text readable: from the left
        // in landscape, from the bottom in portrait.
        View scrim = new View(activity);
        // The gradient runs from nearly opaque black at the menu edge to faint at the far edge.
        scrim.setBackground(new GradientDrawable(
                upright ? GradientDrawable.Orientation.BOTTOM_TOP
                        : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xF0000000, 0xB0000000, 0x30000000}));
        // Added after the art and before the menu, so it lies between them.
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Landscape: the menu is centred vertically at the left edge. Portrait: at the bottom.
        column.setGravity(upright ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        if (upright) {
            // Portrait leaves extra room at the bottom; landscape leaves extra room at the left.
            column.setPadding(dp(24), dp(24), dp(24), dp(40));
        } else {
            column.setPadding(dp(56), dp(24), dp(24), dp(24));
        }
        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport lets the column be as tall as the screen, so its vertical gravity can
        // centre or bottom-align a short menu, while a long menu still scrolls.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(column);
        // In landscape the menu is capped at MENU_WIDTH_DP but never wider than the screen, e.g.
        // 440 dp at density 3 is 1320 px, so a 1200 px screen gives 1200.
        int width = upright ? -1
                : Math.min(dp(MENU_WIDTH_DP), activity.getResources().getDisplayMetrics().widthPixels);
        root.addView(scroll, new FrameLayout.LayoutParams(width, -1, Gravity.START));

        // Version label pinned to the bottom-right corner; added after the menu, so it draws on
        // top of everything else.
        TextView version = text("v0.5.7 (905dd15)", 11, 0x99FFFFFF, false);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        vlp.setMargins(0, 0, dp(16), dp(10));
        root.addView(version, vlp);

        // Title and subtitle are the first two children of the column, so the caller's items
        // always follow them.
        column.addView(text(title, 28, Color.WHITE, true));
        TextView sub = text(subtitle, 14, 0xFFB8C7E0, false);
        sub.setPadding(0, dp(2), 0, dp(16));
        column.addView(sub);
        return column;
    }

    /**
     * Size is in scaled pixels, so text follows the user's font-size setting.
     */
    TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    /**
     * Secondary text added straight to the column, in the order the caller makes the calls.
     */
    TextView note(LinearLayout column, String s) {
        TextView t = text(s, 12, 0xFF9FB0CC, false);
        column.addView(t);
        return t;
    }

    /** A full-width menu button with an optional second line. Returns the view. */
    View button(LinearLayout parent, String label, String detail, Runnable click) {
        // Returns the whole tappable block, not the label, so callers can focus or change it as
        // one view.
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        b.addView(text(label, 19, Color.WHITE, true));
        // With a null detail the button has just one line.
        if (detail != null) b.addView(text(detail, 13, 0xFFC8D2E6, false));
        b.setBackground(states());
        // Focusable so a controller can move to it and onKey can click it.
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        parent.addView(b, lp);
        return b;
    }

    /**
     * A horizontal strip spanning the column, meant for small buttons side by side.
     */
    LinearLayout row(LinearLayout column) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        column.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    View small(LinearLayout row, String label, Runnable click) {
        TextView t = text(label, 15, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(6), dp(10), dp(6), dp(10));
        t.setBackground(states());
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(v -> click.run());
        // Width 0 with weight 1 makes all buttons in a row share its width equally, however long
        // their labels are.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.bottomMargin = dp(8);
        // Only buttons after the first get a left gap, so the row's outer edges line up with
        // full-width buttons.
        if (row.getChildCount() > 0) lp.leftMargin = dp(8);
        row.addView(t, lp);
        return t;
    }

    /**
     * Every dialog here uses the device's default alert theme.
     */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /**
     * Order matters: the drawable shows the first entry whose states match, so pressed must come
     * before focused and the empty catch-all must be last.
     */
    private StateListDrawable states() {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_pressed}, rounded(0xCC3D6FD6, 0xFFFFFFFF));
        bg.addState(new int[] {android.R.attr.state_focused}, rounded(0xB0284C9C, 0xFFFFFFFF));
        bg.addState(new int[] {}, rounded(0x80101828, 0x60FFFFFF));
        return bg;
    }

    /**
     * Each call makes a new drawable, so no state is shared between buttons.
     */
    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), stroke);
        return d;
    }

    // ----------------- Settings -----------------

    /** The menu languages offered; a European ROM offers more of them. */
    private static final String[] USA_LANG_VALUES = {"auto", "en", "fr", "es"};
    /**
     * Labels match values by index; the value is what gets stored, the label what is shown.
     */
    private static final String[] USA_LANG_LABELS = {"Auto (system)", "English", "Français", "Español"};
    /**
     * Unlike the other list, this one adds Deutsch and Italiano.
     */
    private static final String[] EUR_LANG_VALUES = {"auto", "en", "fr", "de", "it", "es"};
    private static final String[] EUR_LANG_LABELS =
            {"Auto (system)", "English", "Français", "Deutsch", "Italiano", "Español"};

    /** The game code in the installed ROM's header says which lists apply, nothing is stored extra. */
    static boolean isEuropeRom(java.io.File filesDir) {
        // The ROM path is fixed under the app's files directory; a missing file or one shorter
        // than the 16-byte prefix counts as not European.
        java.io.File f = new java.io.File(filesDir, "rom/bkie.nds");
        if (!f.isFile() || f.length() < 16) return false;
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            byte[] hdr = new byte[16];
            // A short read is treated like a missing header rather than retried.
            if (in.read(hdr) != 16) return false;
            // Compares header bytes 12 to 15, the game code, with a fixed four-letter code.
            return hdr[12] == 'B' && hdr[13] == 'K' && hdr[14] == 'I' && hdr[15] == 'P';
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * An unknown code falls back to index 0, Auto; for example a stored "de" with a non-European
     * ROM shows as Auto.
     */
    private static int langIndex(String[] values, String code) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(code)) return i;
        return 0;
    }

    /** A one-line summary of the current settings. */
    static String summary(SharedPreferences p, boolean gpuDefault) {
        // The renderer default comes from the caller, so the summary matches what settings shows.
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        StringBuilder b = new StringBuilder(gpu ? "GPU" : "Software");
        // The scale appears only for the GPU renderer and is clamped to 1..4 as in settings; e.g.
        // GPU, scale 3, smooth, sideways, language "fr" gives "GPU · 3× · smooth · sideways · FR".
        if (gpu) b.append(" · ").append(Math.max(1, Math.min(4, p.getInt("scale", 2)))).append("×");
        if (p.getBoolean("smooth", false)) b.append(" · smooth");
        if (p.getBoolean("hd_text", false)) b.append(" · HD text");
        if (p.getBoolean("stretch", false)) b.append(" · stretched");
        b.append(p.getBoolean("portrait", false) ? " · upright" : " · sideways");
        String lang = p.getString("language", "auto");
        if (!"auto".equals(lang)) b.append(" · ").append(lang.toUpperCase(java.util.Locale.US));
        return b.toString();
    }

    /** Testing options. */
    void developer(SharedPreferences p, Runnable back) {
        // One check item; each tick is saved immediately, not when Done is pressed.
        String[] items = {"Performance log (frame timing in the log, for slowdown reports)"};
        boolean[] on = {p.getBoolean("perf_log", false)};
        // Done and cancelling both run back, so the caller always gets control again.
        dialog().setTitle("Developer (testing only)")
                .setMultiChoiceItems(items, on, (d, which, checked) ->
                        p.edit().putBoolean("perf_log", checked).apply())
                .setPositiveButton("Done", (d, w) -> back.run())
                .setOnCancelListener(d -> back.run()).show();
    }

    void settings(SharedPreferences p, boolean gpuDefault, Runnable changed) {
        // Every value is read when the dialog opens; each change reopens the dialog through a
        // fresh call, so labels never go stale.
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        // A stored scale outside 1..4 is clamped, e.g. 7 shows as 4 and 0 as 1.
        int scale = Math.max(1, Math.min(4, p.getInt("scale", 2)));
        // The ROM header is read each time the dialog opens, so the language list follows the
        // installed ROM.
        boolean eur = isEuropeRom(activity.getFilesDir());
        String[] langValues = eur ? EUR_LANG_VALUES : USA_LANG_VALUES;
        String[] langLabels = eur ? EUR_LANG_LABELS : USA_LANG_LABELS;
        int lang = langIndex(langValues, p.getString("language", "auto"));
        // The current value is part of the label of the item that changes it.
        String[] items = {
                "Renderer: " + (gpu ? "GPU" : "Software"),
                "Resolution: " + scale + "×" + (gpu ? "" : " (GPU only)"),
                "Language: " + langLabels[lang],
                (p.getBoolean("smooth", false) ? "✓ " : "   ") + "Smooth picture",
                (p.getBoolean("hd_text", false) ? "✓ " : "   ") + "HD dialogue text",
                (p.getBoolean("stretch", false) ? "✓ " : "   ") + "Stretch to fill the screen",
                (p.getBoolean("portrait", false) ? "✓ " : "   ")
                        + "Hold the phone upright (both screens stacked)",
                (UpdateCheck.supported(GameConfig.of(activity))
                        ? (UpdateCheck.enabled(GameConfig.of(activity), p) ? "✓ " : "   ")
                                + "Check GitHub for app updates"
                        : "   App updates: not for this build (made on a PC)"),
                "Choose background image…",
                hasCustomBackground() ? "Use the game's cover again" : null,
        };
        // The clear-background item is null without a custom image; copying to nine items drops
        // it, so the item positions stay contiguous.
        int n = items[9] == null ? 9 : 10;
        items = java.util.Arrays.copyOf(items, n);

        // A null result means no second display, and then there is no dual-screen item.
        String secondFound = DualDisplay.found(activity);
        // The dual item takes the next free position, 9 or 10, and -1 keeps it from matching any
        // click.
        int dualItem = secondFound != null ? items.length : -1;
        if (secondFound != null) {
            items = java.util.Arrays.copyOf(items, items.length + 1);
            items[dualItem] = "Dual screen: " + (!DualDisplay.enabled(p) ? "off"
                    : DualDisplay.shows(p) == DualDisplay.SHOWS_TOP ? "top screen on the second display"
                    : "touch screen on the second display");
        }

        // Always the last item, so its position is 10 or 11 depending on the two optional items.
        int devItem = items.length;
        items = java.util.Arrays.copyOf(items, items.length + 1);
        items[devItem] = "Developer options…";
        dialog().setTitle("Settings")
                .setItems(items, (d, w) -> {
                    // The extra items come first: their positions can overlap the fixed ones below
                    if (w == devItem) {
                        // Opening developer options replaces this dialog; its back action calls
                        // settings again with the same arguments.
                        developer(p, () -> settings(p, gpuDefault, changed));
                        return;
                    }
                    if (w == dualItem) {
                        String[] dual = {"Off (one screen)",
                                "Touch screen on the second display (AYN Thor)",
                                "Top screen on the second display"};
                        // Maps stored state to the choice: off is 0, touch screen 1, top screen 2.
                        int current = !DualDisplay.enabled(p) ? 0
                                : DualDisplay.shows(p) == DualDisplay.SHOWS_TOP ? 2 : 1;
                        dialog().setTitle("Dual screen (" + secondFound + ")")
                                .setSingleChoiceItems(dual, current, (dd, s) -> {
                                    dd.dismiss();
                                    SharedPreferences.Editor editor = p.edit()
                                            .putBoolean("dual_screen", s != 0);
                                    // The shown screen is written only when turning on, so
                                    // switching off keeps the last choice for next time.
                                    if (s != 0) editor.putInt("second_shows", s == 2 ? DualDisplay.SHOWS_TOP : DualDisplay.SHOWS_TOUCH);
                                    editor.apply();
                                    // The caller is told of the change before the settings dialog
                                    // reopens.
                                    changed.run();
                                    settings(p, gpuDefault, changed);
                                })
                                .setNegativeButton("Back", null).show();
                        return;
                    }
                    switch (w) {
                        case 0:
                            // Uses the value read when the dialog opened, which is current because
                            // the dialog is rebuilt after each change.
                            p.edit().putBoolean("gpu", !gpu).apply();
                            break;
                        case 1: {
                            String[] scales = {"1× (DS original)", "2×", "3×", "4×"};
                            dialog().setTitle("Resolution")
                                    .setSingleChoiceItems(scales, scale - 1, (dd, s) -> {
                                        dd.dismiss();
                                        p.edit().putInt("scale", s + 1).apply();
                                        changed.run();
                                        settings(p, gpuDefault, changed);
                                    })
                                    .setNegativeButton("Back", null).show();
                            return;
                        }
                        case 2: {
                            dialog().setTitle("Language")
                                    .setSingleChoiceItems(langLabels, lang, (dd, s) -> {
                                        dd.dismiss();
                                        p.edit().putString("language", langValues[s]).apply();
                                        changed.run();
                                        settings(p, gpuDefault, changed);
                                    })
                                    .setNegativeButton("Back", null).show();
                            return;
                        }
                        case 3:
                            // Each toggle rereads the stored value and flips it, then falls
                            // through to the notify-and-reopen step below.
                            p.edit().putBoolean("smooth", !p.getBoolean("smooth", false)).apply();
                            break;
                        case 4:
                            p.edit().putBoolean("hd_text", !p.getBoolean("hd_text", false)).apply();
                            break;
                        case 5:
                            p.edit().putBoolean("stretch", !p.getBoolean("stretch", false)).apply();
                            break;
                        case 6:
                            p.edit().putBoolean("portrait", !p.getBoolean("portrait", false)).apply();
                            break;
                        case 7:
                            // In builds without update checks the item only shows a note; clicking
                            // it closes the dialog without saving.
                            if (!UpdateCheck.supported(GameConfig.of(activity))) return;
                            p.edit().putBoolean("update_check", !UpdateCheck.enabled(GameConfig.of(activity), p)).apply();
                            break;
                        case 8:
                            // The picked image arrives later in an activity result, so the dialog
                            // is not reopened.
                            pickBackground();
                            return;
                        case 9:
                            // Reached only when a custom image exists, because only then does
                            // position 9 hold this item.
                            clearBackground();
                            changed.run();
                            return;
                        // Any other position closes the dialog without changes.
                        default:
                            return;
                    }
                    // Shared ending for the simple toggles: tell the caller, then show the dialog
                    // again with new labels.
                    changed.run();
                    settings(p, gpuDefault, changed);
                })
                .setNegativeButton("Done", null).show();
    }

    // ----------------- Background art -----------------

    private static final String BG_FILE = "launcher_bg.img";
    /**
     * Landscape menu width in dp, used by begin and by both background layouts so the art starts
     * where the menu ends.
     */
    private static final int MENU_WIDTH_DP = 440;
    /**
     * Request code sent with the picker intent; the result comes back to the activity's
     * onActivityResult with this code.
     */
    static final int REQUEST_BACKGROUND = 41;

    /**
     * Only the existence of the file is checked; importBackground keeps anything it cannot decode
     * out of this path.
     */
    boolean hasCustomBackground() {
        return new File(activity.getFilesDir(), BG_FILE).isFile();
    }

    void clearBackground() {
        new File(activity.getFilesDir(), BG_FILE).delete();
    }

    /**
     * The system document picker, limited to openable images; a device without one gets a message
     * instead of a crash.
     */
    void pickBackground() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            activity.startActivityForResult(i, REQUEST_BACKGROUND);
        } catch (Exception e) {
            dialog().setMessage("No file picker available")
                    .setPositiveButton("OK", null).show();
        }
    }

    /** Copies the picked image into app storage. Returns an error message, or null on success. */
    String importBackground(Uri uri) {
        // The copy goes to a temporary file first, so a failed import leaves the current
        // background in place.
        File tmp = new File(activity.getFilesDir(), BG_FILE + ".tmp");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            // openInputStream can return null; throwing here sends that case to the same cleanup
            // and message as read errors.
            if (in == null) throw new IOException("can't open the file");
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            // Copies in 64 KB blocks until read reports the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                total += n;
                // The limit is checked while copying, so the copy stops once 40 MB (41,943,040
                // bytes) is passed without reading the rest.
                if (total > 40L * 1024 * 1024)
                    throw new IOException("the picture is too big (over 40 MB)");
            }
        } catch (IOException e) {
            tmp.delete();
            return "Could not use that picture: " + e.getMessage();
        }
        // Test-decodes the copy so that only files the device can read as images become the
        // background.
        if (decode(tmp) == null) {
            tmp.delete();
            return "That file isn't a picture this phone can read.";
        }
        // The rename puts the new picture in place over any previous one only after it has been
        // checked.
        tmp.renameTo(new File(activity.getFilesDir(), BG_FILE));
        return null;
    }

    /** Decodes a file, scaled down by powers of two to about the size of the screen. */
    private Bitmap decode(File f) {
        if (!f.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the size, so choosing a sample size costs no pixel memory.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        // Unreadable or non-image files report no size and give null.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // The target is the longer screen side, so the image fits in either orientation.
        int want = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= want) sample *= 2;
        // New options so the bounds-only flag of the first pass is not kept.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /**
     * The picture to show in the background: the custom one if there is one, else the screenshot
     * taken when the resume state was saved, else the app's "launcher_cover" drawable, else null
     * (the caller decides what to show instead, if anything).
     */
    private Bitmap background() {
        // Order of priority: imported image, then resume screenshot, then bundled drawable.
        Bitmap b = decode(new File(activity.getFilesDir(), BG_FILE));
        if (b != null) return b;
        b = decode(new File(activity.getFilesDir(), "states/resume.png"));
        if (b != null) return b;
        // The drawable is looked up by name at run time, so id 0 means the app has none.
        int id = activity.getResources()
                .getIdentifier("launcher_cover", "drawable", activity.getPackageName());
        return id != 0 ? BitmapFactory.decodeResource(activity.getResources(), id) : null;
    }

    /**
     * Whether the picture is shown as a card over a blurred copy of itself rather than full-bleed:
     * a custom image less than 1.2 times as wide as it is high, or the app's cover drawable when
     * there is no resume screenshot.
     */
    private boolean isCover(Bitmap pic) {
        if (hasCustomBackground()) {
            // Compares width with 1.2 times the height, e.g. a 1000×1500 portrait image becomes a
            // card while a 1920×1080 one is shown full-size.
            return pic.getWidth() < pic.getHeight() * 1.2f;
        }
        // Without a custom image, only the bundled drawable counts as a cover, and only when no
        // resume screenshot exists.
        return !new File(activity.getFilesDir(), "states/resume.png").isFile()
                && activity.getResources()
                        .getIdentifier("launcher_cover", "drawable", activity.getPackageName())
                != 0;
    }

    private void addCover(Bitmap pic) {
        // The backdrop is a blurred copy of the picture
        {
            ImageView back = new ImageView(activity);
            // From API 31 the system blurs the view itself, so a 256-pixel-wide copy is enough to
            // blur.
            if (Build.VERSION.SDK_INT >= 31) {
                back.setImageBitmap(Bitmap.createScaledBitmap(pic, 256,
                        Math.max(1, pic.getHeight() * 256 / pic.getWidth()), true));
                back.setRenderEffect(RenderEffect.createBlurEffect(
                        dp(18), dp(18), Shader.TileMode.CLAMP));
            } else {
                // Without render effects, get the blur by shrinking hard and scaling back up
                Bitmap b = Bitmap.createScaledBitmap(pic, 40,
                        Math.max(1, pic.getHeight() * 40 / pic.getWidth()), true);
                // Four doublings scale 40 pixels back to 640 with filtering, e.g. 1000×1500
                // becomes 40×60 and then 640×960, which blurs it.
                for (int i = 0; i < 4; i++)
                    b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
                back.setImageBitmap(b);
            }
            // Center-crop fills the whole root with the blur whatever its shape.
            back.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(back, new FrameLayout.LayoutParams(-1, -1));
        }
        // In landscape the cover sits right of the menu, in portrait above it.
        boolean upright = portrait();
        int menuWidth = dp(MENU_WIDTH_DP);
        ImageView card = new ImageView(activity);
        card.setImageBitmap(pic);
        // FIT_XY is safe because the card's size below keeps the picture's aspect ratio.
        card.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(10));
        shape.setColor(Color.BLACK);
        card.setBackground(shape);
        // Clipping to the outline rounds the picture's corners to match the background shape.
        card.setClipToOutline(true);
        card.setElevation(dp(24));
        // Starts at size zero; the layout listener gives it its real size once the root has been
        // measured.
        root.addView(card, new FrameLayout.LayoutParams(0, 0));

        root.addOnLayoutChangeListener(cardLayout = (v, l, t, r, b, ol, ot, or, ob) -> {
            int w = r - l;
            int h = b - t;
            // A root of zero width is not laid out yet, so nothing is computed.
            if (w == 0) return;
            // The area the card may fill: the whole width in portrait, the part right of the
            // menu in landscape.
            float fx = upright ? 0 : menuWidth;
            float fw = upright ? w : Math.max(1, w - menuWidth);
            // In portrait only the upper part of the screen is used
            float fh = upright ? h * .45f : h;
            // The height is capped by the area's height and by 80% of its width at the picture's
            // aspect; e.g. landscape 2400×1080 px, menu 1320 px, picture 1000×1500: min(799.2,
            // 1296) gives 799.
            int ch = Math.round(Math.min(
                    (upright ? .8f : .74f) * fh,
                    .8f * fw * pic.getHeight() / pic.getWidth()));
            // Width follows from the height at the picture's aspect, 799×1000/1500 = 532 in the
            // same example.
            int cw = ch * pic.getWidth() / pic.getHeight();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
            // Centres the card in the area, giving left 1594 and top 141 in the example.
            int left = Math.round(fx + (fw - cw) / 2);
            int top = Math.round((fh - ch) / 2);
            // Only real changes are applied; without this check each applied change would trigger
            // a new layout and this listener again, without end.
            if (lp.width != cw || lp.height != ch
                    || lp.leftMargin != left || lp.topMargin != top) {
                lp.width = cw;
                lp.height = ch;
                lp.leftMargin = left;
                lp.topMargin = top;
                // Posted so the new parameters are applied after the current layout pass, not in
                // the middle of it.
                card.post(() -> card.setLayoutParams(lp));
            }
        });
    }

    /**
     * Shows the picture centred in the space right of the menu: fitted to the height for
     * screenshots, filling the free area otherwise. Its left and right edges fade into black.
     */
    private void addPicture(Bitmap pic, boolean screenshot) {
        // In portrait the menu sits below the art, so no width is reserved at the left.
        final int menuWidth = portrait() ? 0 : dp(MENU_WIDTH_DP);
        final View left = new View(activity);
        final View right = new View(activity);
        left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFF000000, 0x00000000}));
        right.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {0xFF000000, 0x00000000}));
        // The matrix depends on the final size, so it is computed in onLayout each time the view
        // is laid out.
        ImageView bg = new ImageView(activity) {
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                int w = r - l, h = b - t;
                // The width right of the menu, at least 1 so the scale below never divides by
                // zero.
                float free = Math.max(1, w - menuWidth);
                // Screenshots are fitted to the height; other pictures use the larger scale so
                // they cover both the free width and the full height, cropping the rest.
                float scale = screenshot
                        ? h / (float) pic.getHeight()
                        : Math.max(free / pic.getWidth(), h / (float) pic.getHeight());
                // Centres the picture in the free area; e.g. width 2400, menu 1320, a 256×192
                // screenshot at height 1080 gets scale 5.625, width 1440 and left edge 1140.
                float targetX = menuWidth + free / 2;
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                float x0 = targetX - pic.getWidth() * scale / 2;
                m.postTranslate(x0, (h - pic.getHeight() * scale) / 2);
                setImageMatrix(m);
                int edgeL = Math.round(x0);
                int edgeR = Math.round(x0 + pic.getWidth() * scale);
                // The fades are placed after layout is done, because changing their parameters
                // asks for another layout.
                post(() -> {
                    // A fade is given width only when its picture edge is on screen; in the
                    // example the left fade sits at 1140 and the right edge at 2580 is beyond
                    // 2400, so the right fade gets width 0.
                    place(left, edgeL > 0 ? edgeL : 0, edgeL > 0 ? dp(64) : 0);
                    place(right, edgeR - dp(64), edgeR < w ? dp(64) : 0);
                });
            }
        };
        bg.setImageBitmap(pic);
        bg.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        // Both fades use START gravity so their left margin acts as an x-position set by place.
        root.addView(left, new FrameLayout.LayoutParams(0, -1, Gravity.START));
        root.addView(right, new FrameLayout.LayoutParams(0, -1, Gravity.START));
    }

    /**
     * Sets the parameters only when they differ, so repeated layouts do not ask for another layout
     * each time.
     */
    private static void place(View v, int left, int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp.leftMargin != left || lp.width != width) {
            lp.leftMargin = left;
            lp.width = width;
            v.setLayoutParams(lp);
        }
    }
}
