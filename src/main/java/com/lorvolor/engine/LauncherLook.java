/*
 * Builds the launcher's full-screen screens and settings dialogs on one FrameLayout that every
 * rebuild clears and refills. A rebuild picks a backdrop from the user's imported picture, the
 * resume screenshot or a bundled cover, lays a scrim over it, and returns a scrollable column that
 * the helper methods fill with focusable, state-tinted entries. The settings dialogs flip
 * SharedPreferences keys, run the caller's changed callback and reopen the list so its labels show
 * the new values. An imported picture is copied into the files dir, checked by decoding, and
 * decoded again on every rebuild. A gamepad A press is turned into a click on the focused view,
 * and the ROM header decides which language list is offered.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Look and settings screens of the ROM launcher: the background
 * composition, themed buttons and dialogs, gamepad click handling, the
 * settings menu, the background picker/importer and the region-aware
 * language list.
 */
final class LauncherLook {
    /** A user-imported menu picture (optional file in the files dir). */
    private static final String BG_FILE = "launcher_bg.img";

    /** Activity result code for a picked background image. */
    static final int REQUEST_BACKGROUND = 41;

    /** Width of the options column when held sideways (dp). */
    private static final int MENU_WIDTH_DP = 440;

    /**
     * Supplies views, resources, the files dir and dialog context; cfg supplies the version text,
     * commit, ROM path and Europe game code read below.
     */
    private final Activity activity;
    private final GameConfig cfg;
    /** The full-screen root the screens are built on. */
    final FrameLayout root;
    /** The cover card's listener on the root, dropped with the card when the screen is rebuilt. */
    private View.OnLayoutChangeListener cardLayout;

    LauncherLook(Activity activity, GameConfig cfg) {
        this.activity = activity;
        this.cfg = cfg;
        // Created once and reused: each begin() call empties and refills this same view.
        this.root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);
    }

    /**
     * Rounds the density-scaled value to whole pixels; at density 2.0, dp(24) gives 48 px, and at
     * density 1.0, dp(0.4) rounds to 0.
     */
    int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    void hideSystemBars() {
        // Below API 30 the legacy visibility flags are used; from 30 on, the insets controller
        // hides the bars and lets a swipe show them only for a moment.
        if (Build.VERSION.SDK_INT < 30) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            // getInsetsController can return null, in which case the bars are left as they are.
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /** The gamepad's A button clicks the focused view (on release). */
    boolean onKey(KeyEvent event) {
        // Other keys return false so the caller's normal key handling still runs.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) return false;
        View focused = activity.getCurrentFocus();
        // Only ACTION_UP clicks, yet true is also returned for ACTION_DOWN, so a whole press is
        // consumed and gives exactly one click.
        if (focused != null && event.getAction() == KeyEvent.ACTION_UP) focused.performClick();
        return true;
    }

    private boolean portrait() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Decided from the current pixel size, not the configuration; a square screen counts as
        // sideways.
        return dm.heightPixels > dm.widthPixels;
    }

    /**
     * Rebuilds the screen and returns its options column. The backdrop
     * is the cover composition, the edge-faded picture, or the given
     * fallback drawable when there is no picture; a scrim keeps the
     * menu readable over it.
     */
    LinearLayout begin(String title, String subtitle, Drawable placeholder) {
        root.removeAllViews();
        // The previous cover card's listener must go with its views, or it would keep resizing a
        // card that is no longer on screen.
        root.removeOnLayoutChangeListener(cardLayout);
        boolean portrait = portrait();
        Bitmap art = background();
        // fit is true only when the picture is not the user's own, so a screenshot or bundled
        // picture is fitted to the screen height while a wide custom picture covers the space
        // beside the menu.
        if (art != null && isCover(art)) addCover(art);
        else if (art != null) addPicture(art, !hasCustomBackground());
        else if (placeholder != null) {
            // No picture: the fallback drawable fills the screen.
            View bg = new View(activity);
            bg.setBackground(placeholder);
            root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        }
        // A scrim darkens the menu side (bottom when upright, left when sideways).
        View scrim = new View(activity);
        // Each gradient starts at its darkest alpha (0xF0) on the menu side, bottom when upright
        // and left when sideways, and thins to 0x30 at the far side.
        scrim.setBackground(new GradientDrawable(
                portrait ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0000000, 0xB0000000, 0x30000000}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // No panel: the options float over the backdrop.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        // Upright, the options sit at the bottom under the cover card; sideways, they are centred
        // in the left column.
        col.setGravity(portrait ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        if (portrait) col.setPadding(dp(24), dp(24), dp(24), dp(40));
        else col.setPadding(dp(56), dp(24), dp(24), dp(24));
        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport stretches the column to the scroll view's height so its gravity can take
        // effect; otherwise a short menu would just wrap at the top.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(col);
        // -1 is MATCH_PARENT. Sideways on a 2400 px wide screen at density 2.75, dp(440) is 1210
        // px; the min keeps the column no wider than a narrow screen.
        int width = portrait ? -1
                : Math.min(dp(MENU_WIDTH_DP), activity.getResources().getDisplayMetrics().widthPixels);
        root.addView(scroll, new FrameLayout.LayoutParams(width, -1, Gravity.START));

        TextView ver = text("v" + cfg.versionName + " (" + cfg.commit + ")", 11, 0x99FFFFFF, false);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        vp.setMargins(0, 0, dp(16), dp(10));
        // Added after the scroll view, so the version label is drawn above it in the bottom-right
        // corner.
        root.addView(ver, vp);

        col.addView(text(title, 28, 0xFFFFFFFF, true));
        TextView sub = text(subtitle, 14, 0xFFB8C7E0, false);
        sub.setPadding(0, dp(2), 0, dp(16));
        col.addView(sub);
        // Title and subtitle are already the first children; callers append their entries after
        // them.
        return col;
    }

    TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(s);
        // The size is in sp, the unit setTextSize(float) uses.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return tv;
    }

    /**
     * Appends a small muted line at the current end of the column and returns it for later edits.
     */
    TextView note(LinearLayout col, String s) {
        TextView tv = text(s, 12, 0xFF9FB0CC, false);
        col.addView(tv);
        return tv;
    }

    /**
     * Focusable so D-pad or gamepad focus can land here and onKey's A press clicks it; the state
     * background shows focus and press. Each button spans the column with an 8 dp gap below.
     */
    View button(LinearLayout col, String label, String hint, Runnable action) {
        LinearLayout btn = new LinearLayout(activity);
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setPadding(dp(20), dp(10), dp(20), dp(10));
        btn.addView(text(label, 19, 0xFFFFFFFF, true));
        if (hint != null) btn.addView(text(hint, 13, 0xFFC8D2E6, false));
        btn.setBackground(states());
        btn.setFocusable(true);
        btn.setClickable(true);
        // A null action would throw only when the button is clicked.
        btn.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        col.addView(btn, lp);
        return btn;
    }

    /**
     * An empty horizontal strip that small() fills with buttons sharing its width.
     */
    LinearLayout row(LinearLayout col) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    View small(LinearLayout row, String label, Runnable action) {
        TextView tv = text(label, 15, 0xFFFFFFFF, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(6), dp(10), dp(6), dp(10));
        tv.setBackground(states());
        tv.setFocusable(true);
        tv.setClickable(true);
        tv.setOnClickListener(v -> action.run());
        // Width 0 with weight 1 splits the row evenly, e.g. three buttons each take a third; only
        // the second and later get a left margin, so the row has no leading gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.bottomMargin = dp(8);
        if (row.getChildCount() > 0) lp.leftMargin = dp(8);
        row.addView(tv, lp);
        return tv;
    }

    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /**
     * StateListDrawable uses the first entry that matches, so pressed beats focused, and the empty
     * state set is the catch-all that must stay last.
     */
    private StateListDrawable states() {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_pressed}, rounded(0xCC3D6FD6, 0xFFFFFFFF));
        sl.addState(new int[]{android.R.attr.state_focused}, rounded(0xB0284C9C, 0xFFFFFFFF));
        sl.addState(new int[]{}, rounded(0x80101828, 0x60FFFFFF));
        return sl;
    }

    private GradientDrawable rounded(int fill, int stroke) {
        // A new drawable per call, so no two states or views share one instance.
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Whether the imported ROM is the Europe version: the header's
     * game code (bytes 12-15) matches the given Europe game code.
     */
    static boolean isEuropeRom(File filesDir, String romRelPath, String europeGameCode) {
        // Without a four-character Europe code there is nothing to compare.
        if (europeGameCode == null || europeGameCode.length() != 4) return false;
        // The path is relative to the files dir; a file under 16 bytes cannot hold the game code.
        File rom = new File(filesDir, romRelPath);
        if (!rom.isFile() || rom.length() < 16) return false;
        try (FileInputStream in = new FileInputStream(rom)) {
            byte[] hdr = new byte[16];
            // One read must fill all 16 bytes; any shorter read counts as not Europe.
            if (in.read(hdr) != 16) return false;
            // Raw header bytes are compared to characters, which matches for ASCII codes such as
            // byte 0x41 against 'A'.
            return hdr[12] == europeGameCode.charAt(0)
                    && hdr[13] == europeGameCode.charAt(1)
                    && hdr[14] == europeGameCode.charAt(2)
                    && hdr[15] == europeGameCode.charAt(3);
        } catch (IOException e) {
            // A read error counts as not Europe, so the USA list is shown.
            return false;
        }
    }

    // The region-aware language list. USA offers EN/FR/ES; the Europe
    // version adds DE and IT.
    private static final String[] USA_LANG_VALUES = {"auto", "en", "fr", "es"};
    /**
     * Each labels array lines up with its values array by index; settings() shows labels[i] and
     * stores values[i].
     */
    private static final String[] USA_LANG_LABELS = {"Auto (system)", "English", "Français", "Español"};
    private static final String[] EUR_LANG_VALUES = {"auto", "en", "fr", "de", "it", "es"};
    private static final String[] EUR_LANG_LABELS = {"Auto (system)", "English", "Français",
            "Deutsch", "Italiano", "Español"};

    private static int langIndex(String[] values, String code) {
        // An unknown code, such as "de" kept from a Europe ROM after a USA ROM is imported, shows
        // as index 0 (auto); the stored value stays until the user picks again.
        for (int i = 0; i < values.length; i++) if (values[i].equals(code)) return i;
        return 0; // auto
    }

    /** One-line state readout for the main menu. */
    static String summary(SharedPreferences p, boolean defaultGpu) {
        // Example: gpu on, scale 3, smooth on, portrait off, language "fr" gives "GPU · 3× ·
        // smooth · sideways · FR".
        boolean gpu = p.getBoolean("gpu", defaultGpu);
        StringBuilder s = new StringBuilder(gpu ? "GPU" : "Software");
        // Clamped to 1..4 as in settings(), so a stored 7 reads as 4×.
        if (gpu) s.append(" · ").append(Math.max(1, Math.min(4, p.getInt("scale", 2)))).append("×");
        if (p.getBoolean("smooth", false)) s.append(" · smooth");
        if (p.getBoolean("hd_text", false)) s.append(" · HD text");
        if (p.getBoolean("stretch", false)) s.append(" · stretched");
        s.append(p.getBoolean("portrait", false) ? " · upright" : " · sideways");
        String lang = p.getString("language", "auto");
        if (!"auto".equals(lang)) s.append(" · ").append(lang.toUpperCase(Locale.US));
        return s.toString();
    }

    /**
     * Advanced settings: the performance-log diagnostic.
     */
    void developer(SharedPreferences prefs, Runnable changed) {
        boolean perfLog = prefs.getBoolean("perf_log", false);
        String[] items = {"Performance log (frame timing in the log, for slowdown reports)"};
        boolean[] checks = {perfLog};
        // Each tick is saved at once; Done or cancel runs changed, which settings() passes as a
        // callback that reopens itself.
        dialog().setTitle("Developer (testing only)")
                .setMultiChoiceItems(items, checks, (d, which, on) ->
                        prefs.edit().putBoolean("perf_log", on).apply())
                .setPositiveButton("Done", (d, w) -> changed.run())
                .setOnCancelListener(d -> changed.run())
                .show();
    }

    void settings(SharedPreferences prefs, boolean defaultGpu, Runnable changed) {
        // Every reopen rebuilds all labels from the preferences, which is how a toggle shows its
        // new state.
        boolean gpu = prefs.getBoolean("gpu", defaultGpu);
        int scale = Math.max(1, Math.min(4, prefs.getInt("scale", 2)));
        // The header is read on each open, so the language list follows whichever ROM is imported
        // now.
        boolean eur = isEuropeRom(activity.getFilesDir(), cfg.romRelPath, cfg.europeGameCode);
        String[] langValues = eur ? EUR_LANG_VALUES : USA_LANG_VALUES;
        String[] langLabels = eur ? EUR_LANG_LABELS : USA_LANG_LABELS;
        int lang = langIndex(langValues, prefs.getString("language", "auto"));
        String[] items = {
                "Renderer: " + (gpu ? "GPU" : "Software"),
                "Resolution: " + scale + "×" + (gpu ? "" : " (GPU only)"),
                "Language: " + langLabels[lang],
                (prefs.getBoolean("smooth", false) ? "✓ " : "   ") + "Smooth picture",
                (prefs.getBoolean("hd_text", false) ? "✓ " : "   ")
                        + "HD dialogue text",
                (prefs.getBoolean("stretch", false) ? "✓ " : "   ") + "Stretch to fill the screen",
                (prefs.getBoolean("portrait", false) ? "✓ " : "   ")
                        + "Hold the phone upright (both screens stacked)",
                !UpdateCheck.supported(cfg) ? "   App updates: not for this build (made on a PC)"
                        : (UpdateCheck.enabled(cfg, prefs) ? "✓ " : "   ")
                        + "Check GitHub for app updates",
                "Choose background image…",
                hasCustomBackground() ? "Use the game's cover again" : null,
        };
        // Drop the "use cover" entry when it doesn't apply.
        int n = items[9] == null ? 9 : 10;
        // Entries 0 to 9 keep fixed places that match the switch cases; trimming the null leaves
        // no blank row when there is no custom picture.
        items = Arrays.copyOf(items, n);
        // The dual-screen entry only appears when a second display is found.
        String secondFound = DualDisplay.found(activity);
        // -1 never equals a clicked index, so with no second display the dual branch can never
        // run.
        int dualItem = secondFound != null ? items.length : -1;
        if (secondFound != null) {
            items = Arrays.copyOf(items, items.length + 1);
            items[dualItem] = "Dual screen: " + (!DualDisplay.enabled(prefs) ? "off"
                    : DualDisplay.shows(prefs) == DualDisplay.SHOWS_TOP ? "top screen on the second display"
                    : "touch screen on the second display");
        }
        // Always the highest index, so it stays last whether the list has 9, 10 or 11 fixed
        // entries before it.
        int devItem = items.length; // Developer options, always last
        items = Arrays.copyOf(items, items.length + 1);
        items[devItem] = "Developer options…";
        dialog().setTitle("Settings")
                .setItems(items, (d, which) -> {
                    // These index checks run before the switch because the added entries can land
                    // on 9: with no custom picture the dual entry is at 9, where case 9 would
                    // otherwise clear the background.
                    if (which == devItem) {
                        developer(prefs, () -> settings(prefs, defaultGpu, changed));
                        return;
                    }
                    if (which == dualItem) {
                        String[] modes = {"Off (one screen)",
                                "Touch screen on the second display (AYN Thor)",
                                "Top screen on the second display"};
                        // Mode index: 0 off, 1 touch screen, 2 top screen, in the order of the
                        // modes array.
                        int current = !DualDisplay.enabled(prefs) ? 0
                                : DualDisplay.shows(prefs) == DualDisplay.SHOWS_TOP ? 2 : 1;
                        dialog().setTitle("Dual screen (" + secondFound + ")")
                                .setSingleChoiceItems(modes, current, (dd, mode) -> {
                            dd.dismiss();
                            // Picking Off only clears dual_screen and leaves second_shows as it
                            // was.
                            SharedPreferences.Editor ed = prefs.edit()
                                    .putBoolean("dual_screen", mode != 0);
                            if (mode != 0) ed.putInt("second_shows", mode == 2 ? DualDisplay.SHOWS_TOP : DualDisplay.SHOWS_TOUCH);
                            ed.apply();
                            changed.run();
                            settings(prefs, defaultGpu, changed);
                        }).setNegativeButton("Back", null).show();
                        return;
                    }
                    // Plain toggles break out to run changed and reopen below; sub-dialogs return
                    // and do both in their own callbacks.
                    switch (which) {
                        case 0: prefs.edit().putBoolean("gpu", !gpu).apply(); break;
                        case 1: {
                            String[] scales = {"1× (DS original)", "2×", "3×", "4×"};
                            // scale - 1 preselects the current entry (scale 2 gives index 1,
                            // "2×"); picking index sc stores sc + 1.
                            dialog().setTitle("Resolution").setSingleChoiceItems(scales, scale - 1, (dd, sc) -> {
                                dd.dismiss();
                                prefs.edit().putInt("scale", sc + 1).apply();
                                changed.run();
                                settings(prefs, defaultGpu, changed);
                            }).setNegativeButton("Back", null).show();
                            return;
                        }
                        case 2: {
                            dialog().setTitle("Language")
                                    .setSingleChoiceItems(langLabels, lang, (dd, code) -> {
                                dd.dismiss();
                                prefs.edit().putString("language", langValues[code]).apply();
                                changed.run();
                                settings(prefs, defaultGpu, changed);
                            }).setNegativeButton("Back", null).show();
                            return;
                        }
                        case 3: prefs.edit().putBoolean("smooth", !prefs.getBoolean("smooth", false)).apply(); break;
                        case 4: prefs.edit().putBoolean("hd_text", !prefs.getBoolean("hd_text", false)).apply(); break;
                        case 5: prefs.edit().putBoolean("stretch", !prefs.getBoolean("stretch", false)).apply(); break;
                        case 6:
                            prefs.edit().putBoolean("portrait", !prefs.getBoolean("portrait", false)).apply();
                            break;
                        case 7:
                            // For builds without update support the tap just closes the list
                            // without saving anything.
                            if (!UpdateCheck.supported(cfg)) return;
                            prefs.edit().putBoolean("update_check", !UpdateCheck.enabled(cfg, prefs)).apply();
                            break;
                        // The picker's result goes back to the activity under REQUEST_BACKGROUND;
                        // nothing is reopened here.
                        case 8: pickBackground(); return;
                        // The backdrop reverts to the screenshot or cover; settings is not
                        // reopened.
                        case 9: clearBackground(); changed.run(); return;
                        // Covers any index not handled above, such as 9 when there is no custom
                        // picture but a dual entry was caught earlier.
                        default: return;
                    }
                    changed.run();
                    settings(prefs, defaultGpu, changed);
                }).setNegativeButton("Done", null).show();
    }

    // ----------------------------------------------- background picture

    boolean hasCustomBackground() {
        // Only whether the file exists counts, not whether it still decodes.
        return new File(activity.getFilesDir(), BG_FILE).isFile();
    }

    void clearBackground() {
        // With the file gone, background() falls through to the screenshot or the cover.
        new File(activity.getFilesDir(), BG_FILE).delete();
    }

    void pickBackground() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // The openable category limits the picker to documents that can be opened as a stream; the
        // type limits it to images.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            // Throws when no app handles the intent; that case shows a notice instead.
            activity.startActivityForResult(i, REQUEST_BACKGROUND);
        } catch (Exception e) {
            dialog().setMessage("No file picker available")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Copies the picked image into the files dir (at most 40 MB) and
     * checks that it decodes; null on success, else the user-facing
     * error text.
     */
    String importBackground(Uri uri) {
        File dst = new File(activity.getFilesDir(), BG_FILE);
        // The copy goes to a temp file and replaces the picture only after it is copied and
        // decodes, so a failed import leaves the old picture.
        File tmp = new File(activity.getFilesDir(), BG_FILE + ".tmp");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            // A null stream becomes an IOException so it reaches the same error message path.
            if (in == null) throw new IOException("can't open the file");
            byte[] buf = new byte[65536];
            long total = 0;
            // Stops when read returns -1 at the end of the stream (or 0).
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // 40 << 20 is 41,943,040 bytes; the check runs after each write, so up to one
                // buffer past the limit is written before the temp file is deleted.
                if ((total += n) > 40 << 20) throw new IOException("the picture is too big (over 40 MB)");
            }
        } catch (IOException e) {
            tmp.delete();
            return "Could not use that picture: " + e.getMessage();
        }
        // A full decode proves the file is a picture this device can read.
        if (decode(tmp) == null) {
            tmp.delete();
            return "That file isn't a picture this phone can read.";
        }
        tmp.renameTo(dst);
        return null;
    }

    /** File → bitmap (subsampled by powers of two towards the screen's long edge). */
    private Bitmap decode(File f) {
        // A missing file gives null, so background() can move on to its next source.
        if (!f.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The bounds-only pass reads the size without allocating pixels; a file that is not an
        // image leaves width or height at -1 or 0.
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int edge = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= edge) sample *= 2;
        // Fresh options so the bounds-only flag is cleared for the real decode.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /**
     * The background source, highest priority first: the user's own
     * picture, the resume screenshot (states/resume.png), then the
     * 'launcher_cover' drawable if the APK has one. null when there is
     * none of them.
     */
    private Bitmap background() {
        // Decoded from disk on every begin(); the first source that decodes wins.
        Bitmap custom = decode(new File(activity.getFilesDir(), BG_FILE));
        if (custom != null) return custom;
        Bitmap shot = decode(new File(activity.getFilesDir(), "states/resume.png"));
        if (shot != null) return shot;
        // The lookup by name returns 0 when the APK has no such drawable.
        int id = activity.getResources().getIdentifier("launcher_cover", "drawable",
                activity.getPackageName());
        return id != 0 ? BitmapFactory.decodeResource(activity.getResources(), id) : null;
    }

    /**
     * Does this source get the cover composition (a card over a blurred
     * wash) rather than the edge-faded picture? A custom picture only
     * when it isn't wide; otherwise only the built-in cover, when there
     * is no resume screenshot.
     */
    private boolean isCover(Bitmap bg) {
        // A custom picture narrower than 1.2 times its height gets the card: 1000×900 passes (1000
        // < 1080), 1920×1080 does not (1920 ≥ 1296).
        if (hasCustomBackground()) return bg.getWidth() < bg.getHeight() * 1.2f;
        // Mirrors background()'s order: no custom file and no screenshot file means the bundled
        // cover was the source.
        return !new File(activity.getFilesDir(), "states/resume.png").isFile()
                && activity.getResources().getIdentifier("launcher_cover", "drawable",
                        activity.getPackageName()) != 0;
    }

    /**
     * Cover backdrop: a blurred wash filling the screen and the real
     * picture as a rounded card, centred in the space beside the menu
     * (above it when upright). The card is only re-laid out when its
     * size or place changes.
     */
    private void addCover(Bitmap bg) {
        ImageView wash = new ImageView(activity);
        if (Build.VERSION.SDK_INT >= 31) {
            // RenderEffect blur (API 31+) over a small copy of the picture.
            wash.setImageBitmap(Bitmap.createScaledBitmap(bg, 256, Math.max(1,
                    bg.getHeight() * 256 / bg.getWidth()), true));
            wash.setRenderEffect(RenderEffect.createBlurEffect(dp(18), dp(18), Shader.TileMode.CLAMP));
        } else {
            // 40 px wide, then four doublings make it 640 wide, e.g. 1000×1500 goes 40×60 to
            // 640×960.
            Bitmap b = Bitmap.createScaledBitmap(bg, 40, Math.max(1, bg.getHeight() * 40 / bg.getWidth()), true);
            for (int i = 0; i < 4; i++) // upscaling a tiny bitmap smears the pixels (software blur)
                b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
            wash.setImageBitmap(b);
        }
        wash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(wash, new FrameLayout.LayoutParams(-1, -1));

        // The menu width only matters sideways; upright the card uses the full width.
        boolean portrait = portrait();
        final int menuWidth = portrait ? 0 : dp(MENU_WIDTH_DP);
        ImageView card = new ImageView(activity);
        card.setImageBitmap(bg);
        card.setScaleType(ImageView.ScaleType.FIT_XY);
        // Rounded corners through a clipped outline.
        GradientDrawable cardClip = new GradientDrawable();
        cardClip.setCornerRadius(dp(10));
        cardClip.setColor(0xFF000000);
        card.setBackground(cardClip);
        card.setClipToOutline(true);
        card.setElevation(dp(24));
        // Starts at 0×0; the layout listener below gives it its real size and place.
        root.addView(card, new FrameLayout.LayoutParams(0, 0));
        root.addOnLayoutChangeListener(cardLayout = (v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            // Skipped until the root has a real width.
            if (w == 0) return;
            // Upright: the card is centred in the top 45% of the screen;
            // sideways: in the space right of the menu.
            float areaX = portrait ? 0 : menuWidth, areaW = portrait ? w : Math.max(1, w - menuWidth), areaH = portrait ? h * 0.45f : h;
            // Height is capped both by a share of the area's height and by 80% of its width
            // converted through the aspect. Sideways 2400×1080 with a 1210 px menu and a 1000×1500
            // picture: areaW 1190, caps 799.2 and 1428, so cardH 799 and cardW 532.
            int cardH = Math.round(Math.min(areaH * (portrait ? 0.80f : 0.74f),
                    areaW * 0.80f * bg.getHeight() / bg.getWidth()));
            int cardW = bg.getWidth() * cardH / bg.getHeight();
            FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) card.getLayoutParams();
            // Same example: targetX = (1190 − 532) / 2 + 1210 = 1539, targetY = round(140.5) =
            // 141.
            int targetX = Math.round((areaW - cardW) / 2f + areaX);
            int targetY = Math.round((areaH - cardH) / 2f);
            // Setting the params triggers another layout and so this listener again; unchanged
            // values end that cycle here.
            if (cp.width == cardW && cp.height == cardH
                    && cp.leftMargin == targetX && cp.topMargin == targetY) return;
            cp.width = cardW;
            cp.height = cardH;
            cp.leftMargin = targetX;
            cp.topMargin = targetY;
            // Deferred out of the layout callback.
            card.post(() -> card.setLayoutParams(cp));
        });
    }

    /**
     * Picture backdrop: the picture centred in the space right of the
     * menu — fitted to the screen height when fit is set, else covering
     * that space — with black fades at its left and right edges so it
     * blends into the dark ground.
     */
    private void addPicture(Bitmap bg, boolean fit) {
        boolean portrait = portrait();
        final int menuWidth = portrait ? 0 : dp(MENU_WIDTH_DP);
        final View left = new View(activity);
        final View right = new View(activity);
        left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF000000, 0x00000000}));
        right.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xFF000000, 0x00000000}));
        ImageView img = new ImageView(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                int w = r - l, h = b - t;
                // The area is the screen right of the menu, or the whole width when upright.
                float areaX = portrait ? 0 : menuWidth, areaW = Math.max(1, w - areaX);
                // Fit scales to the screen height; otherwise the larger factor fills both the
                // area's width and the height. A 1920×1080 picture on 2400×1080 with a 1210 px
                // menu gets scale 1 either way, with drawnX = 1210 + 595 − 960 = 845.
                float scale = fit ? (float) h / bg.getHeight()
                        : Math.max(areaW / bg.getWidth(), (float) h / bg.getHeight());
                float cx = areaX + areaW / 2f;
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                float drawnX = cx - bg.getWidth() * scale / 2f;
                m.postTranslate(drawnX, (h - bg.getHeight() * scale) / 2f);
                setImageMatrix(m);
                // The edge fades (64dp strips at the picture's drawn
                // edges) are placed after this layout pass.
                final int strip = dp(64);
                final int lLeft = Math.round(drawnX), lRight = Math.round(drawnX + bg.getWidth() * scale);
                post(() -> {
                    // The left fade sits on the picture's left edge while that edge is on screen;
                    // otherwise its width is 0.
                    place(left, lLeft > 0 ? lLeft : 0, lLeft > 0 ? strip : 0);
                    // The right fade ends at the picture's right edge and gets width 0 once that
                    // edge reaches the screen's right side; in the example above lRight is 2765,
                    // so it is hidden.
                    place(right, lRight - strip, lRight < w ? strip : 0);
                });
            }
        };
        img.setImageBitmap(bg);
        img.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // Both fades start at width 0 and are only placed by margin after the first picture
        // layout.
        root.addView(left, new FrameLayout.LayoutParams(0, -1, Gravity.START));
        root.addView(right, new FrameLayout.LayoutParams(0, -1, Gravity.START));
    }

    /** Moves/resizes a fade strip only when its bounds actually changed. */
    private static void place(View v, int x, int w) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // These calls come from every picture layout; skipping unchanged bounds avoids a fresh
        // layout request and another round of posts.
        if (lp.leftMargin == x && lp.width == w) return;
        lp.leftMargin = x;
        lp.width = w;
        v.setLayoutParams(lp);
    }
}
