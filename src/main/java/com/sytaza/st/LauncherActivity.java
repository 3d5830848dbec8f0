package com.sytaza.st;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: imports the game ROM and the save file (through the system
 * picker), builds the game from the ROM, and migrates save states.
 */
public final class LauncherActivity extends Activity {

    /**
     * Request codes for onActivityResult. Each must stay distinct.
     */
    private static final int PICK_ROM = 1;
    private static final int PICK_SAVE = 2;
    private static final int EXPORT_SAVE = 3;
    private static final int PICK_MODULE = 4;
    private static final int PICK_OLD_ROM = 5;
    /**
     * 2^20 bytes, the only save size importSave accepts.
     */
    private static final int SAVE_SIZE = 1048576;
    private static final String SAVE_NAME = "SpiritTracks.sav";
    static final String EXTRA_RELAUNCH = "relaunch";

    /** Spirit Tracks USA dumps: clean and patched. */
    private static final String[] USA = {
        "1f0921b5e99db9d92d24710f1b004e4f3c997b73",  // clean
        "6a63d88702c34da626e273dfca4931d52ac4551b",  // D-pad patch
        "6896c1db2b3a725cb991f711a875fc2228b7620e",  // D-pad + QoL v0.9c
    };

    /** Europe dumps, per revision. */
    private static final String[] EUROPE = {
        "9e99cc803a14ce038eb908db585431f8254f09ee",
        "25754d08acf6d38b1faf79d2817a798e740dacd1",
    };
    private static final String[] EUROPE_REV1 = {
        "dcb221a89acb894503a461c2c7d4cfdad9a06b68",
        "b9096f46e9163750a9e3f6c2fc0758e6094b6135",
        "b0288a880498c12508e53f4373085eb88955e14b",
        "4efbff9a263fe622f3f7e7cfb7bea8046b86e57d",
        "52d7f22255d5d86fc40d3a43c7de969e0365ff7d",
    };
    /**
     * KNOWN must stay declared after USA, EUROPE and EUROPE_REV1, because static fields initialise
     * in source order. ROM_HELP further down calls release(), which reads KNOWN, so KNOWN must
     * also come before it.
     */
    private static final String[] KNOWN = known();

    /** The hash list this build accepts: a Europe list holding an empty entry, else USA. */
    private static String[] known() {
        // The first of EUROPE and EUROPE_REV1 that holds an empty entry becomes the accepted list.
        // If neither does, USA is used. The array itself is returned, not a copy.
        for (String[] set : new String[][]{EUROPE, EUROPE_REV1})
            for (String sha : set)
                if (sha.equals("")) return set;
        return USA;
    }

    /**
     * Compares by reference, which works only because known() hands back one of the three arrays
     * unchanged.
     */
    private static String release() {
        if (KNOWN == USA) return "USA: clean, D-pad patch, or D-pad + QoL patch v0.9c";
        return KNOWN == EUROPE ? "Europe, Revision 0" : "Europe, Revision 1";
    }

    private static final String TITLE = "The Legend of Zelda\nSpirit Tracks";
    private static final String SUBTITLE = "Nintendo DS \u00b7 native Android port";
    private static final boolean GPU_DEFAULT = true;

    private LauncherLook look;

    private File rom() { return new File(getFilesDir(), "rom/bkie.nds"); }

    /** The native game build for this phone, built from the imported ROM. */
    private File module() { return new File(getFilesDir(), "game/libst_game.so"); }

    private File moduleStamp() { return new File(getFilesDir(), "game/built-for.txt"); }

    private String appStamp() { return GameBuilder.appStamp(this); }

    private void stampModule() {
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(moduleStamp()))
        { o.write(appStamp().getBytes("UTF-8")); } catch (IOException ignored) {}
    }

    /** The recompiled build is tied to this app build: an update must rebuild it. */
    private boolean moduleStale() {
        // A missing module or stamp, or a stamp that cannot be read, never counts as stale. An
        // empty stamp file, or one whose first line, trimmed, differs from appStamp(), does.
        if (!module().isFile() || !moduleStamp().isFile()) return false;
        try (BufferedReader in = new BufferedReader(new FileReader(moduleStamp())))
        { String s = in.readLine(); return s == null || !s.trim().equals(appStamp()); }
        catch (IOException e) { return false; }
    }
    private File save() { return new File(getFilesDir(), "saves/bkie.sav"); }

    /** The resume state the game leaves when it quits, and its companion files. */
    private File resume(String ext) { return new File(getFilesDir(), "states/resume." + ext); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads its extras from getIntent(), so the new intent must replace the old one
        // here.
        setIntent(intent);
    }

    /** Waits until the :game process is gone (or the deadline passes), then
     *  continues the game. */
    private void relaunchWhenGameGone(long deadline) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean gameRunning = false;
        // A null process list is treated as the game not running.
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) for (ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName.equals(getPackageName() + ":game")) gameRunning = true;
        // Rechecks every 100 ms. Once the deadline passes, the game starts even if :game is still
        // alive.
        if (gameRunning && System.currentTimeMillis() < deadline) {
            getWindow().getDecorView().postDelayed(
                    () -> relaunchWhenGameGone(deadline), 100);
            return;
        }
        // Continues from the resume state.
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("continue", true));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        look = new LauncherLook(this);
        setContentView(look.root);
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        look.hideSystemBars();
        refresh();
        UpdateCheck.maybeCheck(this, prefs(), this::refresh);
        // The optimising build finished (or is still running) in the
        // background: pick the result up here.
        if (!building && OptimizeService.running()) buildGame(false);
        // Nothing is being built: free the migration's build tree.
        if (!building && !migrationReady)
            GameBuilder.deleteTree(Migrate.module(getFilesDir()).getParentFile());
        // Benchmark hook: a launch carrying bench_frames starts the game
        // unpaced and has it exit after that many frames.
        if (getIntent() != null && getIntent().getIntExtra("bench_frames", 0) > 0) {
            int n = getIntent().getIntExtra("bench_frames", 0);
            boolean cont = getIntent().getBooleanExtra("bench_continue", false);
            // Only bench_frames gates the benchmark, so removing it alone keeps it from running on
            // every resume.
            getIntent().removeExtra("bench_frames");
            boolean paced = getIntent().getBooleanExtra("bench_paced", false);
            startActivity(new Intent(this, GameActivity.class)
                    .putExtra("unpaced", !paced)
                    .putExtra("exit_after", n)
                    .putExtra("continue", cont));
        }
        // "The game closed, let me back in": wait until the :game process is
        // really gone, then chain straight into the game.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RELAUNCH, false)) {
            // Cleared before use, so a later onResume does not relaunch again.
            getIntent().removeExtra(EXTRA_RELAUNCH);
            if (resume("state").isFile()) relaunchWhenGameGone(
                    System.currentTimeMillis() + 4000);
        }
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // The system bars can come back while focus is lost, so they are hidden again on every
        // regain.
        if (focus) look.hideSystemBars();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The launcher look gets each key first; a true result consumes it.
        return look.onKey(event) || super.dispatchKeyEvent(event);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("st_pad", MODE_PRIVATE);
    }

    private void refresh() {
        LinearLayout col = look.begin(TITLE, SUBTITLE, new LauncherArt());
        View focus = null;

        if (!rom().isFile()) {
            col.addView(look.text("First-time setup", 20, 0xFFFFFFFF, true));
            TextView msg = look.text(ROM_HELP, 15, 0xFFDDDDDD, false);
            msg.setPadding(0, look.dp(8), 0, look.dp(20));
            col.addView(msg);
            focus = look.button(col, "Choose game ROM (.nds)\u2026", null, () -> pick(PICK_ROM));
            focus.requestFocus();
            return;
        }
        if (!module().isFile()) {
            col.addView(look.text("One more step: build the game", 20, 0xFFFFFFFF, true));
            TextView msg = look.text(MODULE_HELP, 15, 0xFFDDDDDD, false);
            msg.setPadding(0, look.dp(8), 0, look.dp(20));
            col.addView(msg);
            focus = look.button(col, "Build the game", null, () -> buildGame(false));
            focus.requestFocus();
            look.button(col, "Use a game module built on a PC\u2026", "libst_game.so",
                    () -> pick(PICK_MODULE));
            return;
        }
        // Posted rather than called, so the build starts only after this refresh has laid out the
        // column. The building check keeps each refresh from queuing another build.
        if (moduleStale() && !building) col.post(() -> buildGame(true));

        if (resume("state").isFile()) {
            focus = look.button(col, "Continue", "Where you last quit \u00b7 " + resumeTime(),
                    () -> startActivity(new Intent(this, GameActivity.class)
                            .putExtra("continue", true)));
            look.button(col, "Start game", "From the title screen (in-game saves)",
                    () -> startActivity(new Intent(this, GameActivity.class)));
        } else {
            focus = look.button(col, "Start game", "From the title screen",
                    () -> startActivity(new Intent(this, GameActivity.class)));
        }

        // Counts the save states made with a ROM other than the current one.
        int foreign = Migrate.foreign(getFilesDir(), rom()).size();
        if (foreign > 0)
            look.button(col, "Migrate save states",
                    foreign + (foreign == 1 ? " state" : " states") +
                    " made with another ROM: open one with it, then save in the game",
                    this::migrate);

        String upd = UpdateCheck.available(prefs());
        if (upd != null)
            look.button(col, "Update to " + upd, "A new version is out: download it from GitHub (saves stay)",
                    () -> UpdateCheck.install(this, prefs()));

        LinearLayout mini = look.row(col);
        look.small(mini, "Save file", this::saveFile);
        look.small(mini, "Settings", () -> look.settings(prefs(), true, this::refresh));
        look.small(mini, "Game ROM", this::gameRom);
        look.small(look.row(col), "Report a bug", () -> BugReport.share(this));

        look.note(col, LauncherLook.summary(prefs(), true) + "  \u00b7  Save states: in the game's \u2261 menu");
        // focus is always set by this point: both branches above assign it.
        focus.requestFocus();
    }

    private static final String ROM_HELP =
            "Choose your Spirit Tracks ROM (" + release() + "), the release this "
            + "app was built for (the PC scripts copy it in for you). Nothing from "
            + "the game is downloaded. A save from melonDS (.sav) can be imported "
            + "afterwards under Save file.";

    private static final String MODULE_HELP =
            "The game is built on this phone from your ROM: nothing from the game "
            + "is downloaded. It takes a few minutes, once.";

    private void saveFile() {
        String info = save().isFile()
                ? "Last saved: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date(save().lastModified()))
                : "No save yet (the game makes one when you save in it).";
        look.dialog().setTitle("Save file")
                .setMessage(info + "\n\n"
                        + "Import a save from melonDS (.sav): the save already here "
                        + "is kept as a dated backup. Export copies the save out.")
                .setPositiveButton("Import\u2026", (d, w) -> pick(PICK_SAVE))
                .setNeutralButton("Export\u2026", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, SAVE_NAME);
                    startActivityForResult(i, EXPORT_SAVE);
                })
                .setNegativeButton("Back", null).show();
    }

    private void gameRom() {
        // Sizes are shown in whole MB, rounded down: a shift by 20 turns 134217728 bytes into 128.
        AlertDialog.Builder b = look.dialog()
                .setTitle("Game ROM")
                .setMessage("Ready: " + rom().getName() + " (" + (rom().length() >> 20)
                        + " MB)\n\nChoose the ROM again to replace it. Saves and "
                        + "save states stay.\n\nGame module: " + (module().isFile()
                        ? (module().length() >> 20) + " MB, "
                          + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                          .format(new Date(module().lastModified()))
                        : "none")
                        + ". Rebuild it after an app update."
                        + optimisedText())
                .setPositiveButton("Choose ROM\u2026", (d, w) -> pick(PICK_ROM))
                .setNegativeButton("Back", null);
        b.setNeutralButton("Rebuild game", (d, w) -> buildGame(false));
        b.show();
    }

    private String optimisedText() {
        if (!GameOptimizer.available(this)) return "";
        if (OptimizeService.running())
            return "\n\nBuilding: " + OptimizeService.progress() + "%";
        File stamp = new File(getFilesDir(), "game/optimised.txt");
        if (stamp.isFile()) {
            try (BufferedReader in = new BufferedReader(new FileReader(stamp)))
            { return "\n\nBuilt with " + in.readLine(); } catch (IOException ignored) {}
        }
        return module().isFile() ? "\n\nBuilt with the quick compiler (TinyCC)." : "";
    }

    private String resumeTime() {
        try (BufferedReader in = new BufferedReader(new FileReader(resume("txt"))))
        { String s = in.readLine(); if (s != null && !s.isEmpty()) return s.trim(); }
        catch (IOException ignored) {}
        // Falls back to the state file's modification time when resume.txt is missing or its first
        // line is empty.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US)
                .format(new Date(resume("state").lastModified()));
    }

    private void pick(int code) {
        // Any file type can be picked; each import checks the content after copying.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(i, code);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker does nothing. After a cancelled PICK_OLD_ROM, migrating stays set.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Request code 41 is handled on the UI thread: the launcher is refreshed first, then any
        // error is shown.
        if (req == 41) {
            String error = look.importBackground(uri);
            refresh();
            if (error != null)
                look.dialog().setMessage(error).setPositiveButton("OK", null).show();
            return;
        }
        // File copies run off the UI thread.
        new Thread(() -> {
            String msg;
            // Any request code not matched here falls through to exportSave, so every new picker
            // code needs its own branch.
            try {
                if (req == PICK_OLD_ROM) msg = importOldRom(uri);
                else if (req == PICK_ROM) msg = importRom(uri);
                else if (req == PICK_MODULE) msg = importModule(uri);
                else if (req == PICK_SAVE) msg = importSave(uri);
                else msg = exportSave(uri);
            } catch (IOException e) {
                msg = "That did not work: " + e.getMessage();
            }
            // A migration ROM was kept silently: continue straight into it.
            if (req == PICK_OLD_ROM && msg == null) {
                // A null result from importOldRom means the ROM was kept. The migration goes on
                // straight away, with no message dialog.
                Migrate.Foreign f = migrating;
                runOnUiThread(() -> migrateSlot(f));
                return;
            }
            final String m = msg;
            // Rebuilding depends on the exact wording importRom returns on success. Change that
            // message and a freshly imported ROM just shows a dialog instead of building.
            final boolean rebuild = req == PICK_ROM && m.startsWith("Game ROM ready");
            runOnUiThread(() -> {
                refresh();
                if (rebuild) buildGame(false);
                else new AlertDialog.Builder(this).setMessage(m)
                        .setPositiveButton("OK", null).show();
            });
        }).start();
    }

    /** True while a build is running. */
    private boolean building;

    /** Compile the imported ROM into libst_game.so, showing the progress. */
    private void buildGame(boolean afterUpdate) {
        if (building) return;
        building = true;
        boolean optimise = GameOptimizer.available(this);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        box.setPadding(pad, pad / 2, pad, 0);
        final TextView text = new TextView(this);
        text.setText("Recompiling your ROM\u2026");
        final ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView note = new TextView(this);
        note.setText(optimise
                ? "Built once on this phone with clang, for the best speed: "
                        + "several minutes on most phones. You can leave the app: "
                        + "the notification shows the progress."
                : "");
        note.setAlpha(0.7f);
        box.addView(text); box.addView(bar); box.addView(note);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(afterUpdate ? "App updated: building the game again"
                                      : "Building the game")
                .setView(box).setCancelable(false).show();
        final long start = System.currentTimeMillis();
        // A clang build already running in OptimizeService is joined rather than restarted. Its
        // output is kept, so nothing below is deleted in that case.
        final boolean attach = optimise && OptimizeService.running();
        if (!attach) {
            module().delete();
            new File(getFilesDir(), "game/optimised.txt").delete();
        }
        if (optimise && !attach) {
            // The clang build runs in OptimizeService; its notification shows the progress.
            if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS}, 3);
            OptimizeService.start(this);
        }

        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                // The service's result string is the error. Null or empty counts as success.
                if (optimise && !OptimizeService.running()) {
                    finishBuild(dialog, OptimizeService.result != null
                            && !OptimizeService.result.isEmpty()
                            ? OptimizeService.result : null, OptimizeService.millis);
                    return;
                }
                int p = optimise ? OptimizeService.progress()
                                 : GameBuilder.progressSafe();
                // Elapsed time is shown as m:ss, e.g. 125 s gives "2:05".
                long sec = (System.currentTimeMillis() - start) / 1000;
                text.setText((optimise ? OptimizeService.stage
                        : (p < 20 ? "Recompiling your ROM\u2026"
                                  : "Compiling the game\u2026"))
                        + " " + p + "%   (" + (sec / 60) + ":"
                        + String.format(Locale.US, "%02d", sec % 60) + ")");
                bar.setProgress(p);
                // Polls every 300 ms until the dialog is gone. finishBuild dismisses it, which
                // ends the loop.
                getWindow().getDecorView().postDelayed(this, 300);
            }
        };
        tick.run();
        // On the clang path, the tick above calls finishBuild once the service stops. Only the
        // TinyCC path needs the thread below.
        if (optimise) return;   // the tick finishes once the service has stopped

        new Thread(() -> {
            String err = GameBuilder.run(this, rom(), module(), true);
            if (err == null) GameBuilder.stamp(this);
            long ms = System.currentTimeMillis() - start;
            BugReport.buildLog(this,
                    "TinyCC build " + (err == null ? "done" : "failed: " + err) +
                    " in " + ms + " ms");
            runOnUiThread(() -> finishBuild(dialog, err, ms));
        }).start();
    }

    private Migrate.Foreign migrating;
    private boolean migrationReady;

    // ---- Save-state migration ----------------------------------------------
    // Save states come from any ROM; one opens with the ROM it was made from.
    // "Migrate" lists them, asks for that ROM once (kept afterwards), builds it,
    // and opens the game there so the player saves and takes the state over.

    private void migrate() {
        List<Migrate.Foreign> list = Migrate.foreign(getFilesDir(), rom());
        if (list.isEmpty()) return;
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = "Slot " + list.get(i).slot + " (" + list.get(i).when + ")";
        look.dialog().setTitle("Migrate a save state")
            .setItems(labels, (d, i) -> migrateSlot(list.get(i)))
            .setNegativeButton("Back", null).show();
    }

    private void migrateSlot(Migrate.Foreign f) {
        File kept = Migrate.romFor(getFilesDir(), f.id, rom());
        if (kept != null) { buildMigration(f, kept); return; }   // one-tap after first use
        migrating = f;
        look.dialog()
            .setTitle("Slot " + f.slot)
            .setMessage("Select the ROM slot " + f.slot + " was made with (for example "
                + "your D-pad + QoL patched dump). A copy is kept for next time.")
            .setPositiveButton("Select ROM\u2026", (d, w) -> pick(PICK_OLD_ROM))
            .setNegativeButton("Back", null).show();
    }

    /** Keep the chosen old ROM, verified against the state's ROM id. */
    private String importOldRom(Uri uri) throws IOException {
        Migrate.Foreign f = migrating;
        // After a process restart or a cleared selection, there is no slot to check the ROM
        // against.
        if (f == null) return "Pick the save state again.";
        File dir = Migrate.previousDir(getFilesDir());
        File part = new File(dir, "picked.tmp");
        dir.mkdirs();
        String sha1 = copy(uri, part);
        // The copy is checked against the state's ROM id, not against KNOWN, so any dump the state
        // came from is accepted.
        if (Migrate.romId(part) != f.id) {
            part.delete();
            return "That is not the ROM slot " + f.slot + " was made with.";
        }
        // Kept under its SHA-1, so the same ROM picked twice ends up in the same file.
        if (!part.renameTo(new File(dir, sha1 + ".nds"))) throw new IOException("cannot keep that ROM");
        return null;
    }

    private void buildMigration(Migrate.Foreign f, File old) {
        // A state from another game code is refused before any build starts.
        if (!Migrate.gameCode(old).equals(Migrate.gameCode(rom()))) {
            look.dialog().setMessage("Slot " + f.slot + " is from another region ("
                + Migrate.gameCode(old) + ", your ROM is " + Migrate.gameCode(rom())
                + "): its save would not be yours.").setPositiveButton("OK", null).show();
            return;
        }
        // Shares the building flag with buildGame, so only one build of either kind runs at a
        // time.
        if (building) return;
        building = true;
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView status = new TextView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = look.dp(20);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(status); box.addView(bar);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Building that ROM for slot " + f.slot)
                .setView(box).setCancelable(false).show();
        final long start = System.currentTimeMillis();
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                int p = GameBuilder.progressSafe();
                long sec = (System.currentTimeMillis() - start) / 1000;
                status.setText((p < 20 ? "Recompiling\u2026" : "Compiling (the quick build)\u2026")
                        + " " + p + "%   (" + (sec / 60) + ":"
                        + String.format(Locale.US, "%02d", sec % 60) + ")");
                bar.setProgress(p);
                getWindow().getDecorView().postDelayed(this, 300);
            }
        };
        tick.run();
        new Thread(() -> {
            File module = Migrate.module(getFilesDir());
            File migDir = module.getParentFile();
            // One migration tree at a time, always.
            GameBuilder.deleteTree(migDir);
            // The tree was just deleted, so the directory is recreated before GameBuilder writes
            // the module into it.
            migDir.mkdirs();
            String err = GameBuilder.run(this, old, module, true);
            runOnUiThread(() -> {
                building = false;
                dialog.dismiss();
                if (err != null) {
                    look.dialog().setMessage(err).setPositiveButton("OK", null).show();
                    return;
                }
                // Back up the resume files, then offer to open the game in migrate mode.
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                // The resume files are renamed with a timestamp suffix, never deleted. For
                // example, resume.state becomes resume.state.bak-20240101-120000.
                for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
                    File r = resume(ext);
                    if (r.isFile()) r.renameTo(new File(r.getPath() + ".bak-" + stamp));
                }
                // While this dialog is showing, onResume leaves the migration build tree in place.
                migrationReady = true;   // cleared when this dialog is dismissed
                look.dialog().setTitle("Slot " + f.slot)
                    .setOnDismissListener(d -> migrationReady = false)
                    .setMessage("The game now opens at slot " + f.slot + " with that "
                        + "ROM (a quick build: it may run slower). Save in the game "
                        + "(Menu, Save), then quit. Your save file then has that "
                        + "progress, for your current ROM: load it with Start game.")
                    .setPositiveButton("Open slot " + f.slot, (d, w) ->
                        startActivity(new Intent(this, GameActivity.class)
                            .putExtra("migrate_slot", f.slot)
                            .putExtra("migrate_rom", old.getAbsolutePath())))
                    .setNegativeButton("Back", null).show();
                refresh();
            });
        }).start();
    }

    /** Show a finished build and fold it into the launcher. */
    private void finishBuild(AlertDialog dialog, String error, long ms) {
        // Clearing building is what lets onResume, refresh and the migration start another build.
        building = false;
        dialog.dismiss();
        refresh();
        // A result starting with "Built" is a success note, not an error: it gets the ready text
        // and no bug-report button.
        new AlertDialog.Builder(this)
                .setMessage(error == null
                        ? "The game is ready (built in " + (ms / 1000) + " s). Press Start game."
                        : error.startsWith("Built") ? error + "\n\nThe game is ready. Press Start game."
                        : error)
                .setPositiveButton("OK", null)
                .setNeutralButton(error == null || error.startsWith("Built") ? null : "Report a bug",
                        (d, w) -> BugReport.share(this))
                .show();
    }

    /** Accepts any recognised dump and keeps the file untouched. */
    private String importRom(Uri uri) throws IOException {
        File dst = rom(), tmp = new File(dst.getPath() + ".tmp");
        dst.getParentFile().mkdirs();
        String sha1 = copy(uri, tmp);
        // The copy is kept only if its SHA-1 is in KNOWN. Otherwise the temporary file is deleted
        // and the hash is shown.
        for (String known : KNOWN) if (known.equals(sha1)) {
            if (dst.exists() && !dst.delete()) throw new IOException("cannot replace the ROM");
            if (dst.isFile())
                Migrate.keepPrevious(getFilesDir(), dst, sha1);   // for save-state migration
            if (!tmp.renameTo(dst)) throw new IOException("cannot store the ROM");
            return "Game ROM ready. Press Play.";
        }
        tmp.delete();
        return "That file is not a Spirit Tracks dump this app was built for ("
                + release() + ").\nThis file's SHA-1: " + sha1;
    }

    /** libst_game.so built on a PC: checked for the ELF magic, a 64-bit
     *  little-endian shared object, and the arm64 machine type. */
    private String importModule(Uri uri) throws IOException {
        File dst = module(), tmp = new File(dst.getPath() + ".tmp");
        dst.getParentFile().mkdirs();
        copy(uri, tmp);
        // Reads the first 20 ELF header bytes. A short read clears the first byte so the magic
        // check fails.
        byte[] head = new byte[20];
        try (java.io.InputStream in = new java.io.FileInputStream(tmp))
        { if (in.read(head) != head.length) head[0] = 0; }
        // Byte 4 is the class (2 = 64-bit) and byte 5 the data encoding (1 = little-endian). Bytes
        // 16 and 18–19 are e_type and e_machine, read little-endian: 0xB7 0x00 is 183.
        boolean elf = head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F'
                && head[4] == 2 && head[5] == 1                                 // 64-bit little-endian
                && head[16] == 3                                               // ET_DYN
                && (head[18] & 0xff) == 0xB7 && head[19] == 0;                 // EM_AARCH64
        if (!elf) {
            tmp.delete();
            return "That file is not a game module: choose the libst_game.so"
                    + " the PC build made for Android (arm64).";
        }
        if (dst.exists() && !dst.delete()) throw new IOException("cannot replace the game module");
        if (!tmp.renameTo(dst)) throw new IOException("cannot store the game module");
        // Stamped with this app build, so moduleStale() does not rebuild over an imported module.
        stampModule();
        return "Game module ready (" + (dst.length() >> 20) + " MB). Press Start game.";
    }

    private String importSave(Uri uri) throws IOException {
        File dst = save(), tmp = new File(dst.getPath() + ".tmp");
        dst.getParentFile().mkdirs();
        copy(uri, tmp);
        // Only exact 1 MiB files are accepted. Anything larger or smaller is deleted and reported
        // with its size.
        if (tmp.length() != SAVE_SIZE) {
            long n = tmp.length(); tmp.delete();
            return "That save is " + n + " bytes; a Spirit Tracks save is "
                    + SAVE_SIZE + " bytes (melonDS's .sav).";
        }
        // The save already here is backed up, not overwritten without a trace.
        if (dst.isFile()) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(new Date());
            // The old save is moved aside first. If that fails, the new save is not stored.
            if (!dst.renameTo(new File(dst.getPath() + ".bak-" + stamp)))
                throw new IOException("cannot back up the old save");
        }
        if (!tmp.renameTo(dst)) throw new IOException("cannot store the save");
        // The resume state belongs to the old save: back it up like the save, never delete.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // A state made on the old save would undo the import, so the resume files are renamed
        // aside too.
        for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
            File r = resume(ext);
            if (r.isFile()) r.renameTo(new File(r.getPath() + ".bak-" + stamp));
        }
        return "Save imported (the previous one, if any, is kept as a backup).";
    }

    private String exportSave(Uri uri) throws IOException {
        if (!save().isFile()) return "There is no save yet.";
        try (java.io.InputStream in = new java.io.FileInputStream(save());
             java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("cannot write there");
            // Copies in 64 KiB chunks until the end of the stream.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return "Save exported.";
    }

    /** Copies the picked file to {@code to} and returns its SHA-1 in hex. */
    private String copy(Uri uri, File to) throws IOException {
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(to)) {
            if (in == null) throw new IOException("cannot open the file");
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536]; int n;
            // The hash covers exactly the bytes written, so it describes the stored copy.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); sha.update(buf, 0, n); }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, e.g. byte -1 gives "ff". This makes 40
            // characters, in the same form as the lists above.
            for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
    }
}
