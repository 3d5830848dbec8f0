package com.lorvolor.engine;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The in-game menu panel: a scrolling overlay over the touch console with
// tabs for display, graphics, controls, save states and game options.
final class GameMenu {
  /**
   * Tab indices match the branches in build(): 0 Display through 4 Game.
   */
  private static final String[] TABS = {"Display", "Graphics", "Controls", "States", "Game"};
  private static final int SLOTS = 12;
  private static final int COLUMNS = 3;
  private static final int PANEL = 0xF0181820; // panel background
  private static final int ACCENT = 0xFF8AB4FF;
  private static final int ROW = 0xFF2A2A34;
  private static final int HINT = 0xFF9090A0;

  private final NtrGameActivity activity;
  private final DsPad pad;
  private final SharedPreferences prefs;
  private final GameConfig cfg;
  private final float dp;
  private FrameLayout root;
  private LinearLayout list;
  private ScrollView scroll;
  private View selected; // the focused choice (a controller's d-pad/stick walks these)
  /**
   * Set in open() before build(), because the save-state grid sizes its cards from it.
   */
  private int panelW;
  private int tab = 0;

  GameMenu(NtrGameActivity activity, DsPad pad, SharedPreferences prefs, GameConfig cfg) {
    this.activity = activity;
    this.pad = pad;
    this.prefs = prefs;
    this.cfg = cfg;
    this.dp = activity.getResources().getDisplayMetrics().density;
  }

  boolean isOpen() {
    return root != null;
  }

  void close() {
    if (root == null) return;
    // Takes the ring off the focused view and drops the reference before the views are removed.
    select(null);
    ((ViewGroup) root.getParent()).removeView(root);
    root = null;
  }

  void open() {
    if (root != null) return;
    // If the pad has no parent there is nowhere to attach the overlay, and the menu stays closed.
    ViewGroup host = (ViewGroup) pad.getParent(); // the touch console's layout
    if (host == null) return;
    pad.releaseAll(); // buttons held mid-touch must not stick under the panel
    root = new FrameLayout(activity);
    root.setBackgroundColor(0x55000000); // dim: the panel, not the console, is in front
    root.setOnClickListener(v -> close()); // tap outside the panel closes it

    scroll = new ScrollView(activity);
    scroll.setBackgroundColor(PANEL);
    scroll.setOnClickListener(v -> {}); // swallow taps so they don't reach close()
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(px(16), px(10), px(16), px(24));
    scroll.addView(list);
    int sw = activity.getResources().getDisplayMetrics().widthPixels;
    // 340dp or 46% of the screen, whichever is wider, but never wider than the screen.
    panelW = Math.min(sw, Math.max(px(340), (int) (sw * 0.46f)));
    build(list);
    root.addView(
        scroll, new FrameLayout.LayoutParams(panelW, -1, Gravity.END)); // pinned to the end edge
    host.addView(root, new ViewGroup.LayoutParams(-1, -1));
  }

  // Rebuilds the page, restoring the scroll position after the next layout pass.
  private void refresh() {
    if (root == null) return;
    int y = scroll.getScrollY();
    list.removeAllViews();
    build(list);
    scroll.post(() -> scroll.scrollTo(0, y));
  }

  private void build(LinearLayout list) {
    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("Menu", 22f, 0xFFFFFFFF);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    // live game speed
    TextView fps = text(String.format(Locale.US, "%.1f fps", NativeInput.nativeGameFps()), 13f, HINT);
    fps.setPadding(0, 0, px(8), 0);
    head.addView(fps);
    TextView x = text("✕", 24f, 0xFFFFFFFF);
    x.setPadding(px(12), px(4), px(4), px(4));
    x.setOnClickListener(v -> close());
    head.addView(x);
    list.addView(head);

    chips(
        list,
        TABS,
        tab,
        picked -> {
          if (picked == tab) return;
          tab = picked;
          refresh();
          // Posted after refresh() has posted its own scroll restore, so it runs second and the
          // new page ends at its top rather than at the old page's offset.
          scroll.post(() -> scroll.scrollTo(0, 0)); // a new page starts at its top
        },
        null);

    if (tab == 0) { // Display
      section(list, "Screen");
      chips(
          list,
          new String[] {"Touch screen", "Top screen", "Both"},
          pad.screen(),
          picked -> {
            pad.setScreen(picked);
            refresh();
          },
          null);
      toggle(
          list,
          "Portrait",
          "Hold the phone upright: both screens stacked, like a DS held open, the controls under them (also the ⟳ button).",
          activity.portrait(),
          on -> {
            close(); // close before the layout switches
            activity.setPortrait(on);
          });
      section(list, "Display");
      list.addView(label("Picture", "Sharp keeps the DS's pixels crisp; smooth softens them when they are scaled up."));
      boolean smooth = prefs.getBoolean("smooth", false);
      chips(
          list,
          new String[] {"Sharp", "Smooth"},
          smooth ? 1 : 0,
          picked -> {
            // Saved, applied to the engine, then the page is rebuilt so the highlight follows the
            // pick.
            prefs.edit().putBoolean("smooth", picked == 1).apply();
            NativeInput.nativeSetSmooth(picked == 1);
            refresh();
          },
          null);
      toggle(
          list,
          "HD text",
          "Renders dialogue text with a smooth vector font at screen resolution.",
          prefs.getBoolean("hd_text", false),
          on -> {
            prefs.edit().putBoolean("hd_text", on).apply();
            NativeInput.nativeSetHdText(on);
          });
      toggle(
          list,
          "Top text on touch",
          "With only the touch screen shown, dialogue written on the top screen appears as subtitles at the bottom of the touch screen.",
          prefs.getBoolean("subtitles", false),
          on -> {
            prefs.edit().putBoolean("subtitles", on).apply();
            NativeInput.nativeSetSubtitles(on);
          });
      list.addView(label("Picture size", "Fit keeps the DS's shape; Stretch fills the whole screen (the controls sit over the picture)."));
      chips(
          list,
          new String[] {"Fit", "Stretch"},
          prefs.getBoolean("stretch", false) ? 1 : 0,
          picked -> {
            prefs.edit().putBoolean("stretch", picked == 1).apply();
            NativeInput.nativeSetStretch(picked == 1);
            refresh();
          },
          null);
      toggle(
          list,
          "FPS counter",
          "The game's frames per second. Drag it anywhere on the screen.",
          prefs.getBoolean("fps", false),
          on -> {
            prefs.edit().putBoolean("fps", on).apply();
            activity.setFpsShown(on);
          });
      // The second display section shows only when one is found.
      final DualDisplay dual = activity.dualDisplay();
      final String found = DualDisplay.found(activity);
      if (found != null) {
        section(list, "Second display");
        toggle(
            list,
            "Dual screen",
            "One DS screen on each display (found: " + found + "). Off leaves the second display to other apps.",
            DualDisplay.enabled(prefs),
            on -> {
              // The pref is saved even when there is no DualDisplay object; dual is asked to
              // update only when it exists.
              prefs.edit().putBoolean("dual_screen", on).apply();
              if (dual != null) dual.update();
              refresh();
            });
        // The "shows" choice appears only while dual screen is on; the toggle's refresh() adds or
        // removes it.
        if (DualDisplay.enabled(prefs)) {
          list.addView(label("Second display shows",
              "AYN Thor: Touch screen (its lower screen is Android's second display; touching it works). Devices whose lower screen is the main one, or a TV: Top screen."));
          chips(
              list,
              new String[] {"Touch screen", "Top screen"},
              DualDisplay.shows(prefs),
              picked -> {
                prefs.edit().putInt("second_shows", picked).apply();
                if (dual != null) dual.update();
                refresh();
              },
              null);
        }
      }
    } else if (tab == 1) { // Graphics
      section(list, "Graphics");
      final boolean failed = NativeInput.nativeGpuFailed(); // the hardware renderer could not start
      final boolean computeNoted = !failed && NativeInput.nativeComputeFailed();
      boolean gpu = prefs.getBoolean("gpu", true) && !failed;
      final boolean softwareRenderer = !gpu;
      // True when the OpenGL chip is current: gpu is on and either the "compute" pref is off or
      // compute is unavailable.
      boolean opengl = gpu && (computeNoted || !prefs.getBoolean("compute", true));
      final int scale = Math.min(4, prefs.getInt("scale", 2));
      // One row picks the renderer: software, OpenGL or compute.
      list.addView(label("Renderer",
          failed
              ? "Hardware rendering could not start; the DS software renderer is active."
              : computeNoted
                  ? "Compute is unavailable on this phone; the standard GPU renderer is drawing the game."
                  : cfg.openglNote));
      // The chip index comes from the flags: 0 Software, 1 OpenGL, 2 Compute.
      final int current = softwareRenderer ? 0 : opengl ? 1 : 2;
      chips(
          list,
          new String[] {"Software", "OpenGL", "Compute"},
          current,
          picked -> {
            // Picking the current renderer again returns before any pref write or restart.
            if (picked == current) return;
            boolean wantGpu = picked > 0, wantCompute = picked == 2;
            // The stored scale is clamped to 4 as it is written back with the new renderer.
            int s = Math.min(4, prefs.getInt("scale", 2));
            prefs
                .edit()
                .putBoolean("gpu", wantGpu)
                .putBoolean("compute", wantCompute)
                .putInt("scale", s)
                .putBoolean("wide", wantGpu && prefs.getBoolean("wide", false))
                .apply();
            if (wantGpu) {
              // the hardware renderer takes effect after a restart that resumes the game
              close();
              activity.restartWithResume();
            } else {
              // software: native resolution and 4:3
              NativeInput.nativeSetCompute(false);
              NativeInput.nativeSetVideo(false, 1);
              // Widescreen needs the hardware renderer, so switching to software drops back to 4:3
              // in both the engine and the on-screen pad.
              NativeInput.nativeSetWide(0);
              pad.setWide(0);
              refresh();
            }
          },
          new boolean[] {true, true, true});
      // The internal-resolution row describes the hardware renderer; under the
      // software one it says so instead of vanishing.
      list.addView(label("Internal resolution", gpu ? "Higher resolution; up to 4× on Android." : "Software runs at the DS's native resolution."));
      int[] values = {1, 2, 4};
      int idx = 0;
      // The loop starts at 1 and runs only under gpu. The software renderer always shows 1×, and a
      // stored scale of 3, which is not offered, also leaves 1× shown.
      for (int i = 1; i < values.length; i++) if (gpu && values[i] == scale) idx = i;
      chips(
          list,
          new String[] {"1×", "2×", "4×"},
          idx,
          picked -> {
            // 1× is enabled only under the software renderer, where it is already the scale, so
            // picking it changes nothing.
            if (picked == 0) return;
            prefs.edit().putInt("scale", values[picked]).apply();
            NativeInput.nativeSetVideo(true, values[picked]);
            refresh();
          },
          new boolean[] {softwareRenderer, gpu, gpu});
      // Texture filtering, offered while the OpenGL renderer draws the game.
      if (opengl) {
        list.addView(label("3D textures",
            (computeNoted ? "Compute is unavailable, so the standard GPU renderer is active. " : "")
            + "Pixels keeps the DS's blocky texels; Smooth blends them; Sharp "
            + "keeps them crisp with soft edges between; xBR redraws their edges as smooth lines, like an "
            + "emulator's xBRZ (more work for the GPU)."));
        // A stored value outside 0..3 is clamped to one of the four chips.
        int tex = Math.max(0, Math.min(3, prefs.getInt("textures", 0)));
        chips(
            list,
            new String[] {"Pixels", "Smooth", "Sharp", "xBR"},
            tex,
            picked -> {
              prefs.edit().putInt("textures", picked).apply();
              NativeInput.nativeSetTextures(picked);
              refresh();
            },
            new boolean[] {true, true, true, true});
      }
      toggle(
          list,
          "3D at 60 fps (test)",
          "Smoother 3D motion: the game's 30 fps 3D is blended up to 60. Adds one frame of delay and some work each frame; on phones that already drop below 60 fps it can slow the game down.",
          prefs.getBoolean("interpolate", false),
          on -> {
            prefs.edit().putBoolean("interpolate", on).apply();
            NativeInput.nativeSetInterpolate(on);
          });
      // Widescreen needs the hardware renderer, so the wide chips are live
      // only while that is on.
      final boolean wideReady = prefs.getBoolean("gpu", true) && !NativeInput.nativeGpuFailed();
      // 0 when widescreen is off, otherwise the stored mode clamped to 1..3.
      int wideMode = prefs.getBoolean("wide", false) ? Math.max(1, Math.min(3, prefs.getInt("wide_mode", 1))) : 0;
      // Chip order is 4:3, 16:10, 16:9, 21:9; the stored mode numbers are
      // 0 for 4:3, 3 for 16:10, 1 for 16:9 and 2 for 21:9.
      int[] wideModes = {0, 3, 1, 2};
      int wideIdx = 0;
      for (int i = 0; i < wideModes.length; i++) if (wideModes[i] == wideMode) wideIdx = i;
      list.addView(label("Widescreen", cfg.wideHelp));
      chips(
          list,
          new String[] {"4:3", "16:10", "16:9", "21:9"},
          wideIdx,
          picked -> {
            // Without the hardware renderer only 4:3 is enabled, so m is 0 here.
            int m = wideReady ? wideModes[picked] : 0;
            // Picking the current ratio again returns early, so it never triggers a restart.
            if (m == wideMode) return;
            prefs.edit()
                .putBoolean("wide", m != 0)
                .putInt("wide_mode", m != 0 ? m : 1)
                .apply();
            if (wideReady) {
              // with the hardware renderer a new width takes a restart
              close();
              activity.restartWithResume();
            } else {
              // applied live; the controls re-flow around the screen
              NativeInput.nativeSetWide(m);
              pad.setWide(m);
              refresh();
            }
          },
          new boolean[] {true, wideReady, wideReady, wideReady});
    } else if (tab == 2) { // Controls
      section(list, "Controls");
      toggle(
          list,
          "Analog stick",
          "In place of the D-pad, like the 3DS's circle pad: Link walks the way you push it, running at the rim. A controller's left stick does the same.",
          pad.stickMode(),
          on -> pad.setStickMode(on));
      row(list, "Move and resize controls", () -> {
        close();
        pad.startEditing();
      });
      for (String[] g : DsPad.GROUPS) {
        String id = g[0];
        // the mic sample group takes the game's own label
        String groupLabel = "mic_sample".equals(id) ? cfg.micSampleLabel : g[1];
        toggle(list, groupLabel, null, pad.groupOn(id), on -> pad.setGroup(id, on));
      }
      row(list, "Opacity: " + pad.opacityPercent() + "%", () -> {
        pad.cycleOpacity();
        refresh();
      });
      row(list, "Size: " + pad.sizeName(), () -> {
        pad.cycleSize();
        refresh();
      });
      padEditor(list);
    } else if (tab == 3) { // States
      states(list);
    } else { // Game
      section(list, "Game");
      list.addView(label("Language", "Takes effect next time you start from the title screen (not Continue)."));
      // European ROMs also offer German and Italian.
      boolean eur = LauncherLook.isEuropeRom(activity.getFilesDir(), cfg.romRelPath, cfg.europeGameCode);
      String[] langs = eur ? new String[] {"auto", "en", "fr", "de", "it", "es"} : new String[] {"auto", "en", "fr", "es"};
      String[] langChips = eur ? new String[] {"Auto", "EN", "FR", "DE", "IT", "ES"} : new String[] {"Auto", "EN", "FR", "ES"};
      String lang = prefs.getString("language", "auto");
      int langIdx = 0;
      // A stored code this ROM does not offer, such as "de" on a non-European ROM, shows Auto as
      // selected but stays stored until another chip is picked.
      for (int i = 0; i < langs.length; i++) if (langs[i].equals(lang)) langIdx = i;
      chips(
          list,
          langChips,
          langIdx,
          picked -> {
            prefs.edit().putString("language", langs[picked]).apply();
            refresh();
          },
          null);
      // the achievement list, labeled and shown by the game's own handler.
      // Games without an achievements handler omit the row.
      if (cfg.achievementsHandler != null) {
        File achFile = new File(activity.getFilesDir(), "saves/achievements.txt");
        row(list, cfg.achievementsHandler.menuLabel(achFile, true),
            () -> cfg.achievementsHandler.show(activity, achFile, true, this::refresh));
      }
      row(list, "Report a bug", () -> BugReport.share(activity));
      row(list, "Quit the game", () -> {
        close();
        activity.onBackPressed();
      }); // quits the way the back key does
      // Test-only switches: their labels say so, the hint repeats it, and the
      // flag behind them is not saved.
      section(list, "Developer (testing only)");
      list.addView(label("For testing only",
          "These options help measure and test the game. Gameplay bugs may happen while they are on, and they are not saved: the next start is back to normal."));
      toggle(
          list,
          "Unpaced",
          "No 60 fps limit: the game runs as fast as this device can, without sound. The FPS counter shows how much headroom there is.",
          NativeInput.unpacedOn, // mirrors the flag; it has no pref
          on -> {
            // Updates the field the switch is built from, so the page shows the change on its next
            // rebuild.
            NativeInput.unpacedOn = on;
            NativeInput.nativeSetUnpaced(on);
          });
    }

    TextView about =
        text(
            "The game's own code runs natively (recompiled for this phone); melonDS provides the DS hardware. Touch the picture: it is the stylus.",
            12f, HINT);
    about.setPadding(0, px(20), 0, 0);
    list.addView(about);
  }

  /**
   * For example, slot 7 with "png" gives states/slot-07.png.
   */
  private File slotFile(int n, String ext) {
    return new File(new File(activity.getFilesDir(), "states"), String.format(Locale.US, "slot-%02d.%s", n, ext));
  }

  // A slot is occupied when its state file exists; its txt sidecar holds when
  // it was saved.
  private String slotTime(int n) {
    // No state file means the slot is empty. The txt's first line is the time; an absent,
    // unreadable or blank one reads as "saved".
    if (!slotFile(n, "state").isFile()) return null;
    try (BufferedReader r = new BufferedReader(new FileReader(slotFile(n, "txt")))) {
      String s = r.readLine();
      return s == null || s.isEmpty() ? "saved" : s;
    } catch (IOException e) {
      return "saved";
    }
  }

  // The saved picture holds both screens (256x384); the card shows the top one
  // when only the top screen is shown, the touch screen otherwise.
  private Bitmap slotPicture(int n) {
    Bitmap full = BitmapFactory.decodeFile(slotFile(n, "png").getAbsolutePath());
    // A file of any other size, or one that cannot be decoded, gives no picture, and the card
    // keeps its plain background.
    if (full == null || full.getWidth() != 256 || full.getHeight() != 384) return null;
    // screen() 1 is the "Top screen" chip, so that takes rows 0-191. The touch screen and "Both"
    // take rows 192-383.
    return Bitmap.createBitmap(full, 0, pad.screen() == NativeInput.SCREEN_TOP ? 0 : 192, 256, 192);
  }

  // The Save States page: a 3-column grid of slot cards (picture on top, the
  // number and when underneath) over the save/load actions for the current
  // slot; a tap on a card selects its slot.
  private void states(LinearLayout list) {
    section(list, "Save states");
    // A stored slot outside 1..12 is clamped, so the highlight and the actions always name a real
    // slot.
    int cur = Math.max(1, Math.min(SLOTS, prefs.getInt("slot", 1)));
    // Three cards share the width left after the list's 16dp side paddings and two 6dp gaps. At
    // density 3 with panelW 1020: (1020 - 96 - 36) / 3 = 296 px.
    int cardW = (panelW - px(32) - px(6) * (COLUMNS - 1)) / COLUMNS;
    LinearLayout line = null;
    for (int i = 1; i <= SLOTS; i++) {
      // A new row starts at slots 1, 4, 7 and 10. Slot 1 creates the first row, so line is never
      // null when a card is added.
      if ((i - 1) % COLUMNS == 0) {
        line = new LinearLayout(activity);
        list.addView(line);
      }
      final int n = i;
      final String when = slotTime(n);
      final boolean sel = n == cur;
      LinearLayout card = new LinearLayout(activity);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(px(3), px(3), px(3), px(3));
      card.setBackground(rounded(sel ? ACCENT : 0xFF202028));
      ImageView shot = new ImageView(activity);
      shot.setScaleType(ImageView.ScaleType.FIT_XY);
      shot.setBackgroundColor(when == null ? 0xFF121218 : ROW);
      Bitmap pic = when == null ? null : slotPicture(n);
      if (pic != null) shot.setImageBitmap(pic);
      // The picture fills the card's inner width at 4:3. With cardW 296 at density 3: (296 - 18) *
      // 3 / 4 = 208 px high.
      card.addView(shot, new LinearLayout.LayoutParams(-1, (cardW - px(6)) * 3 / 4)); // 4:3
      TextView name =
          text(n + (when == null ? "  empty" : "  " + when), 11f, sel ? 0xFF000000 : when == null ? 0xFF707078 : 0xFFFFFFFF);
      name.setSingleLine(true);
      name.setPadding(px(2), px(2), 0, 0);
      card.addView(name);
      card.setOnClickListener(
          v -> {
            prefs.edit().putInt("slot", n).apply();
            refresh();
          });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, -2);
      // The first card in each row has no left margin, so three cards and two gaps fill the width
      // cardW was computed from.
      lp.setMargins((i - 1) % COLUMNS == 0 ? 0 : px(6), px(6), 0, 0);
      line.addView(card, lp);
    }
    final int slot = cur;
    // Load is enabled only when the slot's state file exists.
    boolean hasSave = slotTime(slot) != null;
    chips(
        list,
        new String[] {"Save to " + slot, "Load " + slot},
        -1,
        picked -> {
          if (picked == 0) NativeInput.nativeSaveState(slot);
          else NativeInput.nativeLoadState(slot);
          close();
        },
        new boolean[] {true, hasSave});
    TextView h =
        text(
            "A state is the whole game at that moment. Loading one never changes your save in the game itself.",
            12f, HINT);
    h.setPadding(px(4), px(4), 0, 0);
    list.addView(h);
  }

  private int px(float v) {
    // Rounds to the nearest pixel: at density 1.5, 3dp is 4.5, plus 0.5 gives 5 px.
    return (int) (dp * v + 0.5f);
  }

  private TextView text(String s, float sp, int color) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextColor(color);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    return t;
  }

  private GradientDrawable rounded(int color) {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(color);
    bg.setCornerRadius(px(10));
    return bg;
  }

  // Button remapping: Nintendo and Xbox presets plus a per-button capture,
  // stored in the pad_map pref and handed to the engine.
  private void padEditor(LinearLayout list) {
    PadMap map = PadMap.parse(prefs.getString("pad_map", null));
    section(list, "Controller buttons");
    toggle(list, "Button actions", cfg.buttonActionsHelp,
        prefs.getBoolean("pad_play", true),
        on -> {
          prefs.edit().putBoolean("pad_play", on).apply();
          NativeInput.nativeSetPadPlay(on);
        });
    // The mode is saved and applied live to the engine and the on-screen pad.
    list.addView(label("Controls", "Auto: a controller in use brings the pointer for menus and hides the on-screen buttons; a touch brings them back. Controller: always (Select + Start opens this menu). Touch: never."));
    chips(
        list,
        new String[] {"Auto", "Controller", "Touch"},
        prefs.getInt("pad_mode", 0),
        picked -> {
          prefs.edit().putInt("pad_mode", picked).apply();
          NativeInput.nativeSetPadMode(picked);
          pad.setMode(picked);
          refresh();
        },
        null);
    list.addView(
        label("Layout",
            "Nintendo: the right face button is the DS's A (by position). Xbox: the button labeled A is the DS's A. Or tap a button below to change it."));
    chips(
        list,
        new String[] {"Nintendo", "Xbox", "Custom"},
        map.layout(),
        picked -> {
          if (picked == 2) return; // custom only shows that the map matches no preset
          // Copies the preset into map.pad in place; the preset must hold at least map.pad.length
          // entries.
          System.arraycopy(picked == 0 ? PadMap.NINTENDO : PadMap.XBOX, 0, map.pad, 0, map.pad.length);
          savePadMap(map);
        },
        new boolean[] {true, true, false});
    for (int i = 0; i < PadMap.DS_NAMES.length; i++) {
      final int ds = i;
      row(list, PadMap.DS_NAMES[i] + ":  " + PadMap.label(map.pad[i]),
          () -> capturePad(map, ds));
    }
  }

  private void savePadMap(PadMap map) {
    prefs.edit().putString("pad_map", map.toString()).apply();
    NativeInput.nativeSetPadMap(map.toString()); // applied live
    refresh();
  }

  // Asks for a controller button and binds it to the chosen DS button.
  private void capturePad(PadMap map, int ds) {
    final AlertDialog dialog =
        new AlertDialog.Builder(
                activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("DS " + PadMap.DS_NAMES[ds])
            .setMessage("Press the controller button for the DS's "
                + PadMap.DS_NAMES[ds] + ".\n\nA button another DS button had swaps places with this one. L3, R3 and Home keep their own uses.")
            .setNegativeButton("Cancel", null)
            .create();
    dialog.setOnKeyListener(
        (d, keyCode, ev) -> {
          // A back key that is not from a gamepad cancels; every other key
          // belongs to the capture alone.
          if (keyCode == KeyEvent.KEYCODE_BACK && !ev.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false;
          // Key-ups and auto-repeats are swallowed without binding, so holding a key binds it once
          // and its release goes nowhere.
          if (ev.getAction() != KeyEvent.ACTION_DOWN || ev.getRepeatCount() > 0) return true;
          String shortcut = PadMap.fromKeyCode(keyCode);
          if (shortcut == null) return true; // not a bindable button: ignore it
          map.bind(ds, shortcut);
          // Dismissed before savePadMap, whose refresh() rebuilds the row that shows the new
          // binding.
          d.dismiss();
          savePadMap(map);
          return true;
        });
    dialog.show();
  }

  private void section(LinearLayout list, String s) {
    TextView t = text(s.toUpperCase(Locale.US), 13f, ACCENT);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, px(18), 0, px(4));
    list.addView(t);
  }

  private void row(LinearLayout list, String s, Runnable action) {
    TextView t = text(s, 17f, 0xFFFFFFFF);
    t.setPadding(px(12), 0, px(12), 0);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setBackground(rounded(ROW));
    t.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(48));
    lp.topMargin = px(6);
    list.addView(t, lp);
  }

  private LinearLayout label(String s, String hint) {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(0, px(10), 0, 0);
    box.addView(text(s, 17f, 0xFFFFFFFF));
    if (hint != null) box.addView(text(hint, 12f, HINT));
    return box;
  }

  interface OnToggle {
    void set(boolean on);
  }

  private void toggle(LinearLayout list, String s, String hint, boolean on, OnToggle onToggle) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(label(s, hint), new LinearLayout.LayoutParams(0, -2, 1));
    Switch sw = new Switch(activity);
    // Paint both states explicitly: accent when checked, grey otherwise.
    ColorStateList track =
        new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {ACCENT, 0xFF44444F});
    // Own track and thumb shapes in place of the platform's.
    GradientDrawable tr = new GradientDrawable();
    tr.setCornerRadius(px(13));
    tr.setSize(px(46), px(26));
    tr.setColor(track);
    GradientDrawable thumb = new GradientDrawable();
    thumb.setShape(GradientDrawable.OVAL);
    thumb.setSize(px(26), px(26));
    thumb.setColor(0xFFFFFFFF);
    // The thumb's ring uses the same state list, so it turns to the accent colour with the track
    // when checked.
    thumb.setStroke(px(3), track);
    sw.setTrackDrawable(tr);
    sw.setThumbDrawable(thumb);
    sw.setShowText(false);
    sw.setText(null);
    // Set before the listener is attached, so the initial state does not run onToggle and write
    // the pref back.
    sw.setChecked(on);
    sw.setOnCheckedChangeListener((b, checked) -> onToggle.set(checked));
    row.addView(sw);
    // tapping the whole row should toggle, like any Android setting
    row.setOnClickListener(v -> sw.toggle());
    list.addView(row);
  }

  // -- D-pad navigation: a controller walks the same page --

  // The first step lands on the first (or, going back, the last) choice; from
  // then on up/down steps choice by choice and A chooses, exactly where a
  // fingertip would have tapped.

  // A controller's keys walk the page's choices; Back/B closes. Returns false
  // only while the menu is closed, so the host can swallow every key while it is up.
  boolean onControllerKey(KeyEvent e) {
    if (root == null) return false;
    boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_BUTTON_B:
      {
        // Closes on key-up and swallows the down. Once the menu is closed this method returns
        // false, so closing on the down would let the matching up reach the game.
        if (!down) close();
        return true;
      }
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A:
        // choose on key-up
        if (!down && e.getRepeatCount() == 0) choose();
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Steps on key-down, repeats included, so holding the key keeps walking.
        if (down) step(-1);
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (down) step(1);
        return true;
      default:
        return true; // nothing else reaches the game under the menu
    }
  }

  // The left stick steps like the d-pad.
  void onControllerMove(int dir) {
    // dir is used as the step count and clamped like any step; 0 does nothing.
    if (root == null || dir == 0) return;
    step(dir);
  }

  // A on a menu row taps it, like a fingertip would (chips fire their own picks).
  private void choose() {
    // refresh() replaces every view and leaves the old selection detached. step(1) then cannot
    // find it on the new page and lands on the first choice.
    if (selected != null && selected.isAttachedToWindow()) selected.performClick();
    else step(1); // nothing focused yet: focus the first choice
  }

  // Collects the page's choices in document order: visible, clickable, enabled.
  private void choices(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    // A clickable view counts as one choice and its children are not searched, so a toggle row
    // counts once and its switch does not. Disabled chips have no click listener and are skipped.
    // The list itself is never a choice.
    if (v != list && v.isClickable() && v.isEnabled()) {
      out.add(v);
      return;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) choices(g.getChildAt(i), out);
    }
  }

  private void step(int dir) {
    if (list == null) return;
    List<View> rows = new ArrayList<>();
    choices(list, rows);
    if (rows.isEmpty()) return;
    int i = selected == null ? -1 : rows.indexOf(selected);
    // Steps clamp at the first and last choice and do not wrap. With nothing selected, a forward
    // step starts at the first choice and a backward step at the last.
    int next = i < 0 ? (dir > 0 ? 0 : rows.size() - 1) : Math.max(0, Math.min(rows.size() - 1, i + dir));
    select(rows.get(next));
  }

  // Frame the choice (white ring, lives on the view's own foreground so the
  // chips' selected fill cannot hide it) and scroll it into view.
  private void select(View v) {
    if (selected != null) selected.setForeground(null);
    selected = v;
    if (v == null) return;
    GradientDrawable ring = new GradientDrawable();
    ring.setCornerRadius(px(8));
    ring.setStroke(px(3), 0xFFFFFFFF);
    v.setForeground(ring);
    Rect r = new Rect();
    v.getDrawingRect(r);
    // Moves the rect into the scroll view's content coordinates so it can be compared with
    // getScrollY().
    scroll.offsetDescendantRectToMyCoords(v, r);
    int top = scroll.getScrollY(), bottom = top + scroll.getHeight(), pad = px(24);
    // Scrolls only when the choice, with a 24dp margin, lies outside the visible band. The check
    // for above comes before the check for below.
    if (r.top - pad < top) scroll.smoothScrollTo(0, Math.max(0, r.top - pad));
    else if (r.bottom + pad > bottom) scroll.smoothScrollTo(0, r.bottom + pad - scroll.getHeight());
  }

  interface OnChoice {
    void pick(int index);
  }

  private void chips(LinearLayout list, String[] labels, int selected, OnChoice onChoice, boolean[] enabled) {
    LinearLayout row = new LinearLayout(activity);
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      // A null enabled array means every chip is enabled; otherwise the array needs one entry per
      // label.
      boolean on = enabled == null || enabled[i];
      boolean sel = i == selected;
      TextView chip = text(labels[i], 16f, sel ? 0xFF000000 : on ? 0xFFFFFFFF : 0xFF606068);
      chip.setGravity(Gravity.CENTER);
      chip.setTypeface(Typeface.DEFAULT_BOLD);
      chip.setMaxLines(1);
      // The equal-width boxes shrink with the screen: size the label to fit
      // its box instead of stretching the box to fit the label.
      chip.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
      chip.setBackground(rounded(sel ? ACCENT : on ? ROW : 0xFF202028));
      // Disabled chips get no listener, so they stay unclickable and controller navigation skips
      // them.
      if (on) chip.setOnClickListener(v -> onChoice.pick(index));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(44), 1);
      lp.setMargins(i == 0 ? 0 : px(6), px(6), 0, px(4));
      row.addView(chip, lp);
    }
    list.addView(row);
  }
}
