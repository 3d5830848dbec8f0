/*
 * Builds and runs an in-game settings overlay that sits over the parent view of the on-screen pad.
 * open() creates a dimmed full-screen layer with a scrolling panel on the right, and build() fills
 * that panel with the rows of the current tab. Most controls write a SharedPreferences key, send
 * the same value to a native StInput call, and then call refresh(), which clears and rebuilds the
 * whole list while keeping the scroll position. The root, scroll and list fields are set only
 * while the menu is open, and a non-null root is what marks it as open. Controller input reaches
 * the menu through onControllerKey and onControllerMove, which move a focus ring across the
 * clickable views that build() created.
 */
package com.sytaza.st;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game menu: a panel on the right over the game, with tabs for display, graphics, controls, save states
 * and game options.
 */
final class StMenu {

    /**
     * Callback for a switch row: it receives the new checked state each time the switch changes,
     * whether the switch itself or its row was tapped.
     */
    interface OnToggle { void set(boolean on); }

    /**
     * Callback for a row of chips: it receives the index of the tapped chip, counting from 0 in
     * the names array given to chips().
     */
    interface OnChoice { void pick(int index); }

    private static final int ROW = 0xFF2A2A34;
    private static final int PANEL = 0xF0181820;
    private static final int ACCENT = 0xFF8AB4FF;
    private static final int HINT = 0xFF9090A0;

    /**
     * Labels of the tab chips; the tab field indexes this array, and build() branches on that
     * index (0 to 3 explicitly, anything else falls to the Game tab).
     */
    private static final String[] TABS = {"Display", "Graphics", "Controls", "States", "Game"};

    private final GameActivity activity;
    private final DsPad pad;
    private final SharedPreferences prefs;
    /**
     * Display density, used by px() to turn dp sizes into pixels; it is read once, so every size
     * in the menu uses the density at construction.
     */
    private final float dp;
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout list;
    /**
     * tab survives close and reopen, so the menu reopens on the last tab; panelW is set in open()
     * before build() runs, because states() divides it into card widths.
     */
    private int tab = 0, panelW;

    /** The view the controller has selected, or null. */
    private View selected;

    /**
     * Only stores the collaborators; no views exist until open() is called.
     */
    StMenu(GameActivity activity, DsPad pad, SharedPreferences prefs) {
        this.activity = activity;
        this.pad = pad;
        this.prefs = prefs;
        dp = activity.getResources().getDisplayMetrics().density;
    }

    boolean isOpen() {
        return root != null;
    }

    /**
     * Clears the controller ring before detaching, so selected never keeps a view from a menu that
     * is gone; later calls do nothing until the menu is opened again.
     */
    void close() {
        if (root == null) return;
        select(null);
        ((ViewGroup) root.getParent()).removeView(root);
        root = null;
    }

    /**
     * Does nothing if the menu is already open or the pad is not attached to a parent, because the
     * overlay is added to that same parent.
     */
    void open() {
        if (root != null) return;
        ViewGroup host = (ViewGroup) pad.getParent();
        if (host == null) return;
        // Releases whatever the pad holds before the overlay starts taking the touches, so no
        // button stays held while the menu is up.
        pad.releaseAll();
        root = new FrameLayout(activity);
        root.setBackgroundColor(0x55000000);
        // The dimmed layer fills the host, so a tap anywhere outside the panel closes the menu.
        root.setOnClickListener(v -> close());

        scroll = new ScrollView(activity);
        scroll.setBackgroundColor(PANEL);
        // An empty listener makes the panel consume its own taps, so they never fall through to
        // the root's close listener.
        scroll.setOnClickListener(v -> {});
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(16), px(10), px(16), px(24));
        scroll.addView(list);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Takes 46% of the screen width but at least 340dp, and never more than the screen.
        // Example at 3x density: 2400px wide gives max(1020, 1104) = 1104px; 1080px wide gives
        // max(1020, 496) = 1020px.
        panelW = Math.min(dm.widthPixels, Math.max(px(340), (int) (dm.widthPixels * 0.46f)));
        build(list);
        root.addView(scroll, new FrameLayout.LayoutParams(
                panelW, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        host.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Rebuild in place (a toggle changed what the menu should show), keeping the scroll position. */
    private void refresh() {
        // Returns when the menu is closed, because callbacks from a dialog can arrive after
        // close().
        if (root == null) return;
        final int y = scroll.getScrollY();
        list.removeAllViews();
        build(list);
        // The restore is posted because the rebuilt list has not been laid out yet, and scrolling
        // at once would be clamped to the old or empty height.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    /**
     * Fills the list with the header, the tab chips, the rows of the current tab and a closing
     * note; open() and refresh() call it on an empty list, so it must add everything itself.
     */
    private void build(LinearLayout list) {
        // Title with the live frame rate and a close button.
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Menu", 22, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The frame rate is read once per build and does not update itself; it changes only when
        // the menu is rebuilt.
        TextView fps = text(String.format(java.util.Locale.US, "%.1f fps", StInput.nativeGameFps()), 13, HINT);
        fps.setPadding(0, 0, px(8), 0);
        head.addView(fps);
        TextView x = text("✕", 24, 0xFFFFFFFF);
        x.setPadding(px(12), px(4), px(4), px(4));
        x.setOnClickListener(v -> close());
        head.addView(x);
        list.addView(head);

        chips(list, TABS, tab, i -> {
            // Tapping the current tab does nothing, so the list is not rebuilt needlessly.
            if (i == tab) return;
            tab = i;
            refresh();
            // refresh() has already posted a restore of the old offset; this later post runs after
            // it, so a new tab always starts at the top.
            scroll.post(() -> scroll.scrollTo(0, 0));
        }, null);

        if (tab == 0) {
            section(list, "Screen");
            // The chip index is the pad's screen mode: 0 touch screen, 1 top screen, 2 both.
            // slotPicture reads the same value to choose which half of a thumbnail to show.
            chips(list, new String[]{"Touch screen", "Top screen", "Both"}, pad.screen(),
                    i -> {
                        pad.setScreen(i);
                        refresh();
                    }, null);
            toggle(list, "Portrait", "Hold the phone upright: both screens stacked, like a DS held open, the "
                            + "controls under them (also the ⟳ button).", activity.portrait(),
                    on -> {
                        // The menu is removed before the activity switches orientation, so the
                        // overlay is not left over the new layout.
                        close();
                        activity.setPortrait(on);
                    });
            section(list, "Display");
            list.addView(label("Picture", "Sharp keeps the DS's pixels crisp; smooth softens them when they are "
                    + "scaled up."));
            // Display choices are stored first and then sent to the native side; the preference is
            // what the next start reads back.
            boolean smooth = prefs.getBoolean("smooth", false);
            chips(list, new String[]{"Sharp", "Smooth"}, smooth ? 1 : 0, i -> {
                prefs.edit().putBoolean("smooth", i == 1).apply();
                StInput.nativeSetSmooth(i == 1);
                refresh();
            }, null);
            toggle(list, "HD text", "Renders dialogue text with a smooth vector font at screen resolution.",
                    prefs.getBoolean("hd_text", false), on -> {
                        prefs.edit().putBoolean("hd_text", on).apply();
                        StInput.nativeSetHdText(on);
                    });
            toggle(list, "Top text on touch", "With only the touch screen shown, dialogue written on the top screen appears as subtitles at the bottom of the touch screen.",
                    prefs.getBoolean("subtitles", false), on -> {
                        prefs.edit().putBoolean("subtitles", on).apply();
                        StInput.nativeSetSubtitles(on);
                    });
            list.addView(label("Picture size", "Fit keeps the DS's shape; Stretch fills the whole screen (the controls sit over the picture)."));
            // Index 1 means stretch; the chip index is turned into the boolean that is stored and
            // sent natively.
            chips(list, new String[]{"Fit", "Stretch"}, prefs.getBoolean("stretch", false) ? 1 : 0, i -> {
                prefs.edit().putBoolean("stretch", i == 1).apply();
                StInput.nativeSetStretch(i == 1);
                refresh();
            }, null);
            toggle(list, "FPS counter", "The game's frames per second. Drag it anywhere on the screen.",
                    prefs.getBoolean("fps", false), on -> {
                        prefs.edit().putBoolean("fps", on).apply();
                        activity.setFpsShown(on);
                    });
            // The second display, offered only when one is found.
            final DualDisplay dual = activity.dualDisplay();
            // found() returns a display name or null, and the whole Second display section depends
            // on it; dual may still be null, so each callback checks it before calling update().
            final String name = DualDisplay.found(activity);
            if (name != null) {
                section(list, "Second display");
                toggle(list, "Dual screen", "One DS screen on each display (found: " + name + "). Off leaves the "
                                + "second display to other apps.", DualDisplay.enabled(prefs),
                        on -> {
                            // The preference is written even when dual is null, so the choice
                            // still holds the next time a display controller exists.
                            prefs.edit().putBoolean("dual_screen", on).apply();
                            if (dual != null) dual.update();
                            refresh();
                        });
                // The choice of which screen goes to the second display is offered only while dual
                // screen is enabled; toggling it rebuilds the list so this row appears or goes
                // away.
                if (DualDisplay.enabled(prefs)) {
                    list.addView(label("Second display shows", "AYN Thor: Touch screen (its lower screen is Android's "
                            + "second display; touching it works). Devices whose lower screen is the main one, or a "
                            + "TV: Top screen."));
                    chips(list, new String[]{"Touch screen", "Top screen"}, DualDisplay.shows(prefs),
                            i -> {
                                prefs.edit().putInt("second_shows", i).apply();
                                if (dual != null) dual.update();
                                refresh();
                            }, null);
                }
            }

        } else if (tab == 1) {
            section(list, "Graphics");
            boolean gpuFailed = StInput.nativeGpuFailed();
            // A GPU failure hides any compute failure, because compute is reported as failed only
            // when the GPU itself started.
            boolean computeFailed = !gpuFailed && StInput.nativeComputeFailed();
            // The stored wish is overridden by a failure: with gpu stored true but the GPU failed,
            // the menu shows and acts as Software.
            boolean gpu = prefs.getBoolean("gpu", true) && !gpuFailed;
            boolean compute = gpu && !computeFailed && prefs.getBoolean("compute", true);
            // The stored scale is capped at 4 for display; the renderer callback applies the same
            // cap when it writes the value back.
            int scale = Math.min(4, prefs.getInt("scale", 2));
            list.addView(label("Renderer",
                    gpuFailed
                            ? "Hardware rendering could not start; the DS software renderer is active."
                            : computeFailed
                            ? "Compute is unavailable on this phone; the standard GPU renderer is drawing the game."
                            : "Compute draws the game at higher resolution with accurate 3D. OpenGL is much "
                            + "faster on older phones. Software uses the DS's native picture."));
            // Maps the state to a chip: no GPU gives 0 (Software), GPU with compute gives 2, GPU
            // without compute gives 1. Example: both prefs true but compute failed gives 1
            // (OpenGL).
            int sel = !gpu ? 0 : compute ? 2 : 1;
            final String[] names = {"Software", "OpenGL", "Compute"};
            OnChoice pickRenderer = i -> {
                // sel is the chip shown as current, so tapping it writes nothing and does not
                // restart.
                if (i == sel) return;
                boolean newGpu = i > 0;
                boolean newCompute = i == 2;
                int newScale = Math.min(4, prefs.getInt("scale", 2));
                // Chip 0 stores gpu=false, chip 1 gpu=true with compute=false, chip 2 both true;
                // the scale is written back with its cap of 4.
                prefs.edit().putBoolean("gpu", newGpu).putBoolean("compute", newCompute)
                        .putInt("scale", newScale).apply();
                // A hardware renderer takes effect on a restart.
                if (newGpu) {
                    // The menu is closed before the restart so it is not left on the screen while
                    // the activity restarts.
                    close();
                    activity.restartWithResume();
                    return;
                }
                // Software switches over without a restart.
                StInput.nativeSetCompute(false);
                StInput.nativeSetVideo(false, 1);
                StInput.nativeSetWide(0);
                pad.setWide(0);
                refresh();
            };
            chips(list, names, sel, i -> {
                pickRenderer.pick(i);
            }, new boolean[]{true, true, true});
            list.addView(label("Internal resolution", gpu
                    ? "Higher resolution; up to 4× on Android."
                    : "Software runs at the DS's native resolution."));
            int[] scales = {1, 2, 4};
            int s = 0;
            // The search starts at index 1, so without a GPU, or with a stored scale that is not 2
            // or 4, the 1× chip stays highlighted. Example: gpu on and scale 4 gives s = 2.
            for (int i = 1; i < scales.length; i++) if (gpu && scales[i] == scale) s = i;
            // The 1× chip returns at once and writes nothing; the 2× and 4× chips store the scale,
            // apply it natively with video on, and rebuild.
            chips(list, new String[]{"1×", "2×", "4×"}, s, i -> {
                if (i == 0) return;
                prefs.edit().putInt("scale", scales[i]).apply();
                StInput.nativeSetVideo(true, scales[i]);
                refresh();
            }, new boolean[]{!gpu, gpu, gpu});
            // Texture filtering is offered only for the OpenGL path, that is a GPU that is not
            // using compute.
            if (gpu && !compute) {
                // The stored value is clamped to 0 to 3, the indices of the four chips, so a bad
                // preference cannot point past them.
                int tex = Math.max(0, Math.min(3, prefs.getInt("textures", 0)));
                list.addView(label("3D textures", (computeFailed
                                ? "Compute is unavailable, so the standard GPU renderer is active. "
                                : "") + "Pixels keeps the DS's blocky texels; Smooth blends them; "
                                + "Sharp keeps them crisp with soft edges between; xBR redraws their edges as "
                                + "smooth lines, like an emulator's xBRZ (more work for the GPU)."));
                chips(list, new String[]{"Pixels", "Smooth", "Sharp", "xBR"}, tex, i -> {
                    prefs.edit().putInt("textures", i).apply();
                    StInput.nativeSetTextures(i);
                    refresh();
                }, new boolean[]{true, true, true, true});
            }
            toggle(list, "3D at 60 fps (test)", "Smoother 3D motion: the game's 30 fps 3D is blended up to 60. "
                            + "Adds one frame of delay and some work each frame; on phones that already drop below 60 fps "
                            + "it can slow the game down.",
                    prefs.getBoolean("interpolate", false), on -> {
                        prefs.edit().putBoolean("interpolate", on).apply();
                        StInput.nativeSetInterpolate(on);
                    });
            // Without a hardware renderer the wide choices stay visible but disabled.
            boolean wideAvailable = prefs.getBoolean("gpu", true) && !StInput.nativeGpuFailed();
            // Widescreen off gives mode 0; on gives wide_mode clamped to 1 to 3.
            int wide = prefs.getBoolean("wide", false)
                    ? Math.max(1, Math.min(3, prefs.getInt("wide_mode", 1))) : 0;
            // Maps chip index to native mode: 4:3 is 0, 16:10 is 3, 16:9 is 1, 21:9 is 2. Example:
            // stored wide_mode 3 is found at index 1, so 16:10 is highlighted.
            int[] wideModes = {0, 3, 1, 2};
            int wideSel = 0;
            for (int i = 0; i < wideModes.length; i++) if (wideModes[i] == wide) wideSel = i;
            list.addView(label("Widescreen", "With OpenGL or Compute, shows more of the world at the sides."));
            chips(list, new String[]{"4:3", "16:10", "16:9", "21:9"}, wideSel, i -> {
                // Without a hardware renderer every tap resolves to mode 0, so only 4:3 can be
                // stored.
                int m = wideAvailable ? wideModes[i] : 0;
                if (m == wide) return;
                // Mode 0 stores wide=false and resets wide_mode to 1, so turning widescreen on
                // later without a chosen mode starts at 16:9.
                prefs.edit().putBoolean("wide", m != 0).putInt("wide_mode", m != 0 ? m : 1).apply();
                if (wideAvailable) {
                    // With a hardware renderer a new aspect ratio needs the restart; the else
                    // branch only applies mode 0, live.
                    close();
                    activity.restartWithResume();
                } else {
                    StInput.nativeSetWide(m);
                    pad.setWide(m);
                    refresh();
                }
            }, new boolean[]{true, wideAvailable, wideAvailable, wideAvailable});

        } else if (tab == 2) {
            section(list, "Controls");
            // The method reference sends the switch state straight to the pad; no preference is
            // written here.
            toggle(list, "Analog stick", "In place of the D-pad, like the 3DS's circle pad: Link walks the way you push it, running at the rim. A controller's left stick does the same.",
                    pad.stickMode(), pad::setStickMode);
            // The menu closes so the controls can be edited.
            row(list, "Move and resize controls", () -> {
                close();
                pad.startEditing();
            });
            // One toggle per group of on-screen buttons.
            for (String[] g : DsPad.GROUPS) {
                // Each group entry holds its id first and its label second; the id is captured per
                // loop pass, so each switch changes its own group.
                String id = g[0];
                toggle(list, g[1], null, pad.groupOn(id), on -> pad.setGroup(id, on));
            }
            // Opacity and size step through the pad's own sequence on each tap; the rebuild shows
            // the new value in the row text.
            row(list, "Opacity: " + pad.opacityPercent() + "%", () -> {
                pad.cycleOpacity();
                refresh();
            });
            row(list, "Size: " + pad.sizeName(), () -> {
                pad.cycleSize();
                refresh();
            });
            padEditor(list);

        } else if (tab == 3) {
            // Save states have their own builder, because their grid is sized from panelW.
            states(list);

        } else {
            section(list, "Game");
            // The Europe ROM offers more languages.
            list.addView(label("Language", "Takes effect next time you start from the title screen (not Continue)."));
            // Checks the ROM in the app's files directory; langs and langNames must stay the same
            // length and order, because one index is used into both.
            final boolean europe = LauncherLook.isEuropeRom(activity.getFilesDir());
            final String[] langs = europe
                    ? new String[]{"auto", "en", "fr", "de", "it", "es"}
                    : new String[]{"auto", "en", "fr", "es"};
            final String[] langNames = europe
                    ? new String[]{"Auto", "EN", "FR", "DE", "IT", "ES"}
                    : new String[]{"Auto", "EN", "FR", "ES"};
            // A stored code not in the current list, for example de on a ROM without it, leaves li
            // at 0, so Auto is highlighted while the stored value is kept.
            String now = prefs.getString("language", "auto");
            int li = 0;
            for (int i = 0; i < langs.length; i++) if (langs[i].equals(now)) li = i;
            chips(list, langNames, li, i -> {
                prefs.edit().putString("language", langs[i]).apply();
                refresh();
            }, null);
            row(list, "Report a bug", () -> BugReport.share(activity));
            row(list, "Quit the game", () -> {
                close();
                // Quitting is sent through the activity's back handling after the menu is gone, so
                // back reaches the game rather than the menu.
                activity.onBackPressed();
            });

            // Not saved: it lives only in StInput.unpacedOn.
            section(list, "Developer (testing only)");
            list.addView(label("For testing only", "These options help measure and test the game. Gameplay bugs may "
                            + "happen while they are on, and they are not saved: the next start is back to normal."));
            // The switch starts from the static field, so within one run the menu shows the
            // setting that is currently in effect.
            toggle(list, "Unpaced", "No 60 fps limit: the game runs as fast as this device can, without sound. "
                            + "The FPS counter shows how much headroom there is.", StInput.unpacedOn,
                    on -> {
                        StInput.unpacedOn = on;
                        StInput.nativeSetUnpaced(on);
                    });
        }

        // Every tab ends with this note, added after the branch.
        TextView about = text("The game's own code runs natively (recompiled for this phone); melonDS provides "
                + "the DS hardware. Touch the picture: it is the stylus.", 12, HINT);
        about.setPadding(0, px(20), 0, 0);
        list.addView(about);
    }

    /** Number of save slots. */
    private static final int SLOTS = 12;
    /** Slot cards per row. */
    private static final int COLUMNS = 3;

    /**
     * Every slot file sits under the states directory of the app's files; the number is padded to
     * two digits. Example: slot 3 with png gives states/slot-03.png.
     */
    private java.io.File slotFile(int slot, String ext) {
        return new java.io.File(new java.io.File(activity.getFilesDir(), "states"),
                String.format(java.util.Locale.US, "slot-%02d.%s", slot, ext));
    }

    /** When a slot was written, or null for an empty one. */
    private String slotTime(int slot) {
        // A slot counts as written only if its .state file exists; a .txt or .png without it is
        // treated as empty.
        if (!slotFile(slot, "state").isFile()) return null;
        // The label is the first line of the .txt file; a missing or empty file, or any read error
        // including a missing file, falls back to saved.
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(slotFile(slot, "txt")))) {
            String t = r.readLine();
            return t != null && !t.isEmpty() ? t : "saved";
        } catch (java.io.IOException e) { return "saved"; }
    }

    /** The slot's thumbnail: one screen cut from the saved picture of both. */
    private android.graphics.Bitmap slotPicture(int slot) {
        android.graphics.Bitmap both = android.graphics.BitmapFactory.decodeFile(
                slotFile(slot, "png").getAbsolutePath());
        // Only a 256 by 384 image, the two 256 by 192 screens stacked, is used; any other size or
        // a failed decode gives no thumbnail.
        if (both == null || both.getWidth() != 256 || both.getHeight() != 384) return null;
        // The top screen when only it is shown, else the touch screen.
        int second = pad.screen() == 1 ? 0 : 192;
        // Cuts one 192-row band: rows 0 to 191 when the pad shows only the top screen (mode 1),
        // otherwise rows 192 to 383.
        return android.graphics.Bitmap.createBitmap(both, 0, second, 256, 192);
    }

    /**
     * Lays out the slots as a grid of cards, three per row, then one Save/Load line that acts on
     * the chosen slot only.
     */
    private void states(LinearLayout list) {
        section(list, "Save states");
        // The stored slot is clamped to 1 to 12, so a missing or bad value selects a real card.
        final int chosen = Math.max(1, Math.min(SLOTS, prefs.getInt("slot", 1)));
        // The panel's width, less its padding and the gaps, shared by the cards of one row; thumbnails are 4:3.
        final int cellW = (panelW - px(32) - px(6) * 2) / COLUMNS;
        // The card's 3dp padding on each side is removed before the 4:3 height is taken. Example:
        // (324 - 18) * 3 / 4 = 229px.
        final int thumbH = (cellW - px(6)) * 3 / 4;
        LinearLayout row = null;
        for (int slot = 1; slot <= SLOTS; slot++) {
            // A new row starts at slots 1, 4, 7 and 10, so row is never null when a card is added.
            if ((slot - 1) % COLUMNS == 0) {
                row = new LinearLayout(activity);
                list.addView(row);
            }
            final int n = slot;
            String when = slotTime(n);
            // The current slot gets the accent card and black text, so that text stays readable on
            // the light background.
            boolean current = n == chosen;

            // The card is the thumbnail with its name under it.
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(px(3), px(3), px(3), px(3));
            card.setBackground(rounded(current ? ACCENT : 0xFF202028));

            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.FIT_XY);
            art.setBackgroundColor(when != null ? ROW : 0xFF121218);
            // Only written slots are decoded, so empty slots read no image files.
            android.graphics.Bitmap picture = when != null ? slotPicture(n) : null;
            if (picture != null) art.setImageBitmap(picture);
            card.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbH));

            TextView name = text(n + (when != null ? "  " + when : "  empty"), 11,
                    current ? 0xFF000000 : (when != null ? 0xFFFFFFFF : 0xFF707078));
            name.setSingleLine(true);
            name.setPadding(px(2), px(2), 0, 0);
            card.addView(name);

            // Choosing a slot is the whole tap: the action is on the line under the grid, so browsing the pictures never
            // writes over anything.
            card.setOnClickListener(v -> {
                prefs.edit().putInt("slot", n).apply();
                refresh();
            });

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only cards after the first in a row get a left gap, which keeps the row width equal
            // to the panel width used for cellW.
            p.setMargins((slot - 1) % COLUMNS == 0 ? 0 : px(6), px(6), 0, 0);
            row.addView(card, p);
        }

        // Load is enabled only when the chosen slot has a .state file.
        boolean wrote = slotTime(chosen) != null;
        // Selected index -1 highlights neither chip; either action runs natively on the chosen
        // slot and then closes the menu.
        chips(list, new String[]{"Save to " + chosen, "Load " + chosen}, -1, i -> {
            if (i == 0) StInput.nativeSaveState(chosen);
            else StInput.nativeLoadState(chosen);
            close();
        }, new boolean[]{true, wrote});
        TextView h = text("A state is the whole game at that moment. Loading one never changes your save in the "
                + "game itself.", 12, HINT);
        h.setPadding(px(4), px(4), 0, 0);
        list.addView(h);
    }

    /**
     * Rounds to the nearest pixel. Example at density 2.625: px(16) is 42.0 + 0.5, which truncates
     * to 42.
     */
    private int px(float v) {
        return (int) (v * dp + 0.5f);
    }

    /**
     * Sizes are in sp, so text follows the user's font scale, while padding and widths use px().
     */
    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(10));
        return g;
    }

    /** Controller settings and the controller button bound to each DS button. */
    private void padEditor(LinearLayout list) {
        // The stored map is parsed on every build, so each rebuild shows the bindings as last
        // saved.
        PadMap map = PadMap.parse(prefs.getString("pad_map", null));
        section(list, "Controller buttons");
        toggle(list, "Button actions", "On the field the D-pad runs (Y + D-pad walks), A talks and picks up, A + a "
                + "direction rolls, B swings the sword. On the game's screens, in a conversation and on the train, "
                + "the D-pad or stick moves a pointer: A touches there (hold to drag), B taps the back arrow. Works "
                + "with a controller and the on-screen buttons. (A ROM with a D-pad patch keeps its own.)",
                prefs.getBoolean("pad_play", true), on -> {
                    prefs.edit().putBoolean("pad_play", on).apply();
                    StInput.nativeSetPadPlay(on);
                });
        list.addView(label("Controls", "Auto: a controller in use brings the pointer for menus and hides the "
                + "on-screen buttons; a touch brings them back. Controller: always (Select + Start opens this menu). "
                + "Touch: never."));
        // The mode index is stored, sent natively and given to the pad, so all three agree at
        // once.
        chips(list, new String[]{"Auto", "Controller", "Touch"}, prefs.getInt("pad_mode", 0), i -> {
            prefs.edit().putInt("pad_mode", i).apply();
            StInput.nativeSetPadMode(i);
            pad.setMode(i);
            refresh();
        }, null);
        list.addView(label("Layout", "Nintendo: the right face button is the DS's A (by position). Xbox: the "
                + "button labeled A is the DS's A. Or tap a button below to change it."));
        // layout() reports which preset the current map matches; Custom is disabled and only shown
        // as current, because it arises from single rebinds.
        chips(list, new String[]{"Nintendo", "Xbox", "Custom"}, map.layout(), i -> {
            if (i == 2) return;
            // Copies the preset into the existing array rather than replacing it, so the map the
            // rows refer to stays the same object.
            System.arraycopy(i == 0 ? PadMap.NINTENDO : PadMap.XBOX, 0, map.pad, 0, map.pad.length);
            savePadMap(map);
        }, new boolean[]{true, true, false});
        // One row per DS button; each row captures its own index, which capturePad rebinds.
        for (int ds = 0; ds < PadMap.DS_NAMES.length; ds++) {
            final int d = ds;
            row(list, PadMap.DS_NAMES[ds] + ":  " + PadMap.label(map.pad[ds]),
                    () -> capturePad(map, d));
        }
    }

    /**
     * Stores the text form, sends the same text natively, and rebuilds the menu so the rows show
     * the new labels.
     */
    private void savePadMap(PadMap map) {
        prefs.edit().putString("pad_map", map.toString()).apply();
        StInput.nativeSetPadMap(map.toString());
        refresh();
    }

    /** Waits for one controller button and binds it to the DS button; Back from a non-gamepad cancels. */
    private void capturePad(PadMap map, int ds) {
        AlertDialog d = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("DS " + PadMap.DS_NAMES[ds])
                .setMessage("Press the controller button for the DS's " + PadMap.DS_NAMES[ds] + ".\n\nA button "
                        + "another DS button had swaps places with this one. L3, R3 and Home keep their own uses.")
                .setNegativeButton("Cancel", null).create();
        d.setOnKeyListener((dialog, code, ev) -> {
            // Back from a device that is not a gamepad returns false, so the dialog handles it and
            // closes; Back from a gamepad falls through and can be bound.
            if (code == KeyEvent.KEYCODE_BACK && !ev.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false;
            // Only the first press is used: releases and auto-repeats are consumed so they cannot
            // bind a second button or close the dialog.
            if (ev.getAction() != KeyEvent.ACTION_DOWN || ev.getRepeatCount() > 0) return true;
            String id = PadMap.fromKeyCode(code);
            if (id == null) return true;   // not something a remap may take; keep listening
            map.bind(ds, id);
            // The dialog is dismissed before the save, because the save rebuilds the menu behind
            // it.
            dialog.dismiss();
            savePadMap(map);
            return true;
        });
        d.show();
    }

    private void section(LinearLayout list, String name) {
        // Locale.US keeps the upper-casing the same on every device language.
        TextView t = text(name.toUpperCase(java.util.Locale.US), 13, ACCENT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, px(18), 0, px(4));
        list.addView(t);
    }

    /**
     * A full-width 48dp row that runs action on a tap; being clickable, it is one stop for
     * controller navigation.
     */
    private void row(LinearLayout list, String name, Runnable action) {
        TextView t = text(name, 17, 0xFFFFFFFF);
        t.setPadding(px(12), 0, px(12), 0);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setBackground(rounded(ROW));
        t.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(48));
        p.topMargin = px(6);
        list.addView(t, p);
    }

    /**
     * A white name with an optional grey hint under it; a null hint gives the name alone.
     */
    private LinearLayout label(String name, String hint) {
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(0, px(10), 0, 0);
        left.addView(text(name, 17, 0xFFFFFFFF));
        if (hint != null) left.addView(text(hint, 12, HINT));
        return left;
    }

    /**
     * The whole row toggles the switch, and the switch's change listener is the only path to t, so
     * a tap on the row and a tap on the switch act the same way.
     */
    private void toggle(LinearLayout list, String name, String hint, boolean on, OnToggle t) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = label(name, hint);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A switch drawn in the menu's colours.
        Switch sw = new Switch(activity);
        // Checked shows the accent colour and unchecked a grey; the thumb's stroke uses the same
        // list, so its ring follows the track colour.
        ColorStateList track = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ACCENT, 0xFF44444F});
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setCornerRadius(px(13));
        trackBg.setSize(px(46), px(26));
        trackBg.setColor(track);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(px(26), px(26));
        thumb.setColor(0xFFFFFFFF);
        thumb.setStroke(px(3), track);
        sw.setTrackDrawable(trackBg);
        sw.setThumbDrawable(thumb);
        sw.setShowText(false);
        sw.setText(null);
        // The state is set before the listener is attached, so building the row does not fire the
        // callback.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((b, checked) -> t.set(checked));
        row.addView(sw);
        row.setOnClickListener(v -> sw.toggle());
        list.addView(row);
    }

    /** Collects the visible, clickable views under v in drawing order, for controller navigation. */
    private void choices(View v, List<View> into) {
        // Hidden views and everything inside them are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        // The first clickable, enabled view on each branch is taken and its children are not
        // searched, so a switch row is one stop rather than its switch and text. Disabled chips
        // have no listener and are never reached.
        if (v != list && v.isClickable() && v.isEnabled()) {
            into.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) choices(g.getChildAt(i), into);
        }
    }

    /** A controller walked it: one press, one notch. */
    void onControllerMove(int dir) {
        // Zero means no movement and is ignored; any other value, even one larger than 1, moves
        // exactly one stop in its sign's direction.
        if (root != null && dir != 0) step(dir);
    }

    /** Controller keys while the menu is open: the cursors move, A chooses, B or Back closes. Every key is consumed. */
    boolean onControllerKey(KeyEvent e) {
        // Returns false only when closed; while open every key is consumed, so none reaches the
        // game.
        if (root == null) return false;
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) step(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) step(1);
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Acts on release.
                if (!down && e.getRepeatCount() == 0) choose();
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                // Closes on release, so the matching release is not left to reach anything after
                // the menu is gone.
                if (!down) close();
                break;
            default:
                break;
        }
        return true;
    }

    private void choose() {
        // After a refresh the old selected view is detached, so confirming first selects the first
        // stop of the rebuilt list instead of clicking a removed view.
        if (selected != null && selected.isAttachedToWindow()) selected.performClick();
        else step(1);
    }

    /**
     * Rebuilds the list of stops on each move, so stops added or removed by a refresh are always
     * current.
     */
    private void step(int dir) {
        if (list == null) return;
        List<View> all = new ArrayList<>();
        choices(list, all);
        if (all.isEmpty()) return;
        // indexOf returns -1 for a detached or missing selection, which restarts at one end: the
        // first stop going down, the last going up.
        int i = selected == null ? -1 : all.indexOf(selected);
        if (i < 0) i = dir > 0 ? 0 : all.size() - 1;
        else i = Math.max(0, Math.min(all.size() - 1, i + dir));
        select(all.get(i));
    }

    /** A white ring marks the controller's choice, and the panel scrolls to keep it in view. */
    private void select(View v) {
        // Only one view carries the ring: the old one is cleared before the new one is marked.
        if (selected != null) selected.setForeground(null);
        selected = v;
        if (v == null) return;
        GradientDrawable ring = new GradientDrawable();
        ring.setCornerRadius(px(8));
        ring.setStroke(px(3), 0xFFFFFFFF);
        v.setForeground(ring);
        Rect r = new Rect();
        v.getDrawingRect(r);
        // Turns the view's bounds into the scroll content's coordinates, so they compare directly
        // with the scroll offset.
        scroll.offsetDescendantRectToMyCoords(v, r);
        int top = scroll.getScrollY(), bottom = top + scroll.getHeight();
        int margin = px(24);
        // Keeps 24dp of margin. Example at 3x: a view from 1900 to 2000 in a 1500px window at
        // offset 0 scrolls to 2000 + 72 - 1500 = 572.
        if (r.top - margin < top) scroll.smoothScrollTo(0, Math.max(0, r.top - margin));
        else if (r.bottom + margin > bottom) scroll.smoothScrollTo(0, r.bottom + margin - scroll.getHeight());
    }

    /**
     * selected may be -1 to highlight nothing; enabled may be null to enable all chips, and
     * otherwise must have at least as many entries as names.
     */
    private void chips(LinearLayout list, String[] names, int selected, OnChoice c, boolean[] enabled) {
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            boolean on = enabled == null || enabled[i];
            boolean sel = i == selected;
            TextView b = text(names[i], 16, sel ? 0xFF000000 : (on ? 0xFFFFFFFF : 0xFF606068));
            b.setGravity(Gravity.CENTER);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            // The text shrinks before it is cut.
            b.setMaxLines(1);
            // Autosize runs from 11 to 16sp in 1sp steps within the single line.
            b.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            b.setBackground(rounded(sel ? ACCENT : (on ? ROW : 0xFF202028)));
            // A disabled chip gets no listener, so it stays unclickable, ignores taps and is
            // skipped by controller navigation.
            if (on) b.setOnClickListener(v -> c.pick(idx));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, px(44), 1);
            // Chips share the row width equally by weight; only chips after the first get a 6dp
            // left gap.
            p.setMargins(i == 0 ? 0 : px(6), px(6), 0, px(4));
            row.addView(b, p);
        }
        list.addView(row);
    }
}
