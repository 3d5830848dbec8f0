/*
 * Shows a launcher screen whose content depends on files in app storage: no ROM means setup, a
 * shell config without a module means a build step, and otherwise it shows play, migration, update
 * and tool buttons. Every document pick comes back through onActivityResult, which does the
 * copying on a background thread and then refreshes on the UI thread. Builds, either clang in
 * OptimizeService or TinyCC on a local thread, are polled every 300 ms by a runnable on the decor
 * view and end in finishBuild. The building flag allows one build at a time. The migrating and
 * migrationReady fields carry a save-state migration across the ROM picker and the final dialog.
 */
package com.lorvolor.engine;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The game's launcher: ROM setup, building the game module on the phone,
 * save file import and export, and migration of save states made with
 * another ROM.
 */
public class NtrLauncherActivity extends Activity {
    /**
     * Request codes that onActivityResult dispatches on. LauncherLook.REQUEST_BACKGROUND is
     * checked before these, so they must differ from it. Any other code, EXPORT_SAVE included,
     * falls through to exportSave.
     */
    private static final int PICK_ROM = 1;
    private static final int PICK_SAVE = 2;
    private static final int EXPORT_SAVE = 3;
    private static final int PICK_MODULE = 4;   // a PC-built .so for sideload
    private static final int PICK_OLD_ROM = 5;  // the ROM a state was made with

    /**
     * Read and removed in onResume. If a resume state exists, the game is started again in
     * continue mode once its old process is gone.
     */
    static final String EXTRA_RELAUNCH = "relaunch";

    private static final String MODULE_HELP = "The game is compiled from your ROM on this phone once, so nothing from the game is downloaded. It takes a few minutes, once.";

    private GameConfig cfg;
    private LauncherLook look;

    /**
     * All paths below resolve under getFilesDir(), so each call builds a fresh File from the
     * current cfg.
     */
    private File rom() { return new File(getFilesDir(), cfg.romRelPath); }
    private File module() { return new File(getFilesDir(), "game/" + cfg.moduleLibName); }
    private File moduleStamp() { return new File(getFilesDir(), "game/built-for.txt"); }
    /**
     * The first line of game/built-for.txt is compared with this value to tell whether the module
     * was built by this app version.
     */
    private String appStamp() { return GameBuilder.appStamp(this); }

    /** True when the module was built by another version of the app. */
    private boolean moduleStale() {
        // A missing module or stamp, or a non-shell config, never counts as stale. Only a stamp
        // that is present but different triggers the automatic rebuild in refresh.
        if (!cfg.shell || !module().isFile() || !moduleStamp().isFile()) return false;
        try (BufferedReader r = new BufferedReader(new FileReader(moduleStamp()))) {
            String s = r.readLine();
            // An empty stamp file, where readLine returns null, counts as stale. A read error
            // below counts as not stale, so a broken stamp cannot start rebuilds on every refresh.
            return s == null || !s.trim().equals(appStamp());
        } catch (IOException e) {
            return false;
        }
    }
    private File save() { return new File(getFilesDir(), cfg.saveRelPath); }
    /**
     * The resume snapshot is a group of files sharing the base name states/resume: .state, .png,
     * .txt and .hdtext. The imports rename them as a group.
     */
    private File resume(String ext) { return new File(getFilesDir(), "states/resume." + ext); }

    /**
     * Replaces the stored intent so that onResume sees the bench and relaunch extras of an intent
     * delivered to this already running instance.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

    /** Start the game again (continuing) once the game's process is gone, or the time is up. */
    private void relaunchWhenGameGone(long until) {
        // Polls itself every 100 ms. With until set to now + 4000, that is about 40 checks before
        // it gives up waiting and starts the game anyway.
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean alive = false;
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // If the process list is unavailable (null), the game counts as gone and is continued at
        // once.
        if (procs != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                // The game runs in its own process, named after the package with the ":game"
                // suffix.
                if (p.processName.equals(getPackageName() + ":game")) alive = true;
            }
        }
        if (!alive || System.currentTimeMillis() >= until) {
            startActivity(new Intent(this, cfg.gameActivityClass).putExtra("continue", true));
            return;
        }
        // Still running: check again shortly.
        getWindow().getDecorView().postDelayed(() -> relaunchWhenGameGone(until), 100);
    }

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // cfg must be set before look and refresh, since every path helper and the layout read it.
        cfg = GameConfig.of(this);
        look = new LauncherLook(this, cfg);
        setContentView(look.root);
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        // Entering other apps can bring the system bars back, so they are hidden again on every
        // resume.
        look.hideSystemBars();  // back from Settings etc.
        refresh();
        // UpdateCheck gets refresh as its callback, so an update found later shows its button
        // without a new resume.
        UpdateCheck.maybeCheck(this, cfg, prefs(), this::refresh);
        // A clang build still running in the service: show its progress again.
        if (cfg.shell && !building && OptimizeService.running()) buildGame(false);
        // No migration in progress: remove the migration build.
        if (!building && !migrationReady) GameBuilder.deleteTree(Migrate.module(getFilesDir(), cfg).getParentFile());
        // The overlay's Bench: start the game with the benchmark extras.
        if (getIntent() != null && getIntent().getIntExtra("bench_frames", 0) > 0) {
            // The frame count is read before the extra is removed. Removing it stops the benchmark
            // from starting again when the user comes back from the game.
            int frames = getIntent().getIntExtra("bench_frames", 0);
            boolean resume = getIntent().getBooleanExtra("bench_continue", false);
            getIntent().removeExtra("bench_frames");
            // Benchmarks run unpaced unless the intent asks for pacing with bench_paced=true.
            boolean unpaced = !getIntent().getBooleanExtra("bench_paced", false);
            startActivity(new Intent(this, cfg.gameActivityClass)
                    .putExtra("unpaced", unpaced).putExtra("exit_after", frames)
                    .putExtra("continue", resume));
        }
        // The relaunch extra is removed first, so a later resume does not relaunch again. Without
        // a resume state there is nothing to continue, and nothing happens.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RELAUNCH, false)) {
            getIntent().removeExtra(EXTRA_RELAUNCH);
            if (resume("state").isFile()) {
                // Wait (up to 4 s) for the game process to go, then continue in a new one.
                relaunchWhenGameGone(System.currentTimeMillis() + 4000);
            }
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) look.hideSystemBars();  // every trip that returns to us
    }

    /** The look handles keys first; the rest reaches the view tree. */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // The key event reaches the normal view tree only when LauncherLook.onKey returns false.
        return look.onKey(e) || super.dispatchKeyEvent(e);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(cfg.prefsName, MODE_PRIVATE);
    }

    /**
     * This flag stops a second build from starting. buildGame and buildMigration set it, and
     * finishBuild or the migration's UI callback clear it.
     */
    private boolean building;       // a game or migration build is running
    /**
     * Set in migrateSlot before the picker opens, and read back by importOldRom and
     * onActivityResult after the picker returns.
     */
    private Migrate.Foreign migrating; // the state being migrated, while its ROM is picked
    /**
     * While this is true, onResume does not delete the migration build. The dismiss listener of
     * the migration dialog clears it.
     */
    private boolean migrationReady; // the migration build is ready and its dialog is open

    /**
     * The column is built again from scratch on each call. Everything below is recomputed from the
     * files on disk, so calling refresh after any file change keeps the screen correct.
     */
    private void refresh() {
        LinearLayout column = look.begin(cfg.title, cfg.subtitle,
                cfg.backgroundFactory != null ? cfg.backgroundFactory.create(this) : null);
        // First state: with no ROM, only the setup text and the ROM picker are shown, and the
        // method returns early.
        if (!rom().isFile()) {
            column.addView(look.text("First-time setup", 20, 0xFFFFFFFF, true));
            TextView info = look.text(cfg.romHelpText(), 15, 0xFFDDDDDD, false);
            info.setPadding(0, look.dp(8), 0, look.dp(20));
            column.addView(info);
            look.button(column, "Choose game ROM (.nds)…", null, () -> pick(PICK_ROM)).requestFocus();
            return;
        }
        // Second state, for shell configs only: the ROM is present but there is no module yet. The
        // user can build the module here or import one built on a PC.
        if (cfg.shell && !module().isFile()) {
            column.addView(look.text("One more step: build the game", 20, 0xFFFFFFFF, true));
            TextView info = look.text(MODULE_HELP, 15, 0xFFDDDDDD, false);
            info.setPadding(0, look.dp(8), 0, look.dp(20));
            column.addView(info);
            look.button(column, "Build the game", null, () -> buildGame(false)).requestFocus();
            look.button(column, "Use a game module built on a PC…", cfg.moduleLibName,
                    () -> pick(PICK_MODULE));
            return;
        }
        // Module from another app version: rebuild it, once the screen is up.
        if (moduleStale() && !building) column.post(() -> buildGame(true));
        // play holds the main button, which gets focus at the end so that D-pad and controller
        // users start on it.
        View play;
        // Continue appears only while resume.state exists. Importing a save or starting a
        // migration renames that file, which removes this button.
        if (resume("state").isFile()) {
            play = look.button(column, "Continue", "Where you last quit · " + resumeTime(),
                    () -> startActivity(new Intent(this, cfg.gameActivityClass).putExtra("continue", true)));
            look.button(column, "Start game", "From the title screen (in-game saves)",
                    () -> startActivity(new Intent(this, cfg.gameActivityClass)));
        } else {
            play = look.button(column, "Start game", "From the title screen",
                    () -> startActivity(new Intent(this, cfg.gameActivityClass)));
        }
        // Save states made with another ROM: offer to migrate them.
        int foreign = Migrate.foreign(getFilesDir(), rom()).size();
        // The plural is chosen here: 1 gives "1 state" and 3 gives "3 states".
        if (foreign > 0)
            look.button(column, "Migrate save states",
                    foreign + (foreign == 1 ? " state" : " states") + " made with another ROM: open one with it, then save in the game",
                    this::migrate);
        // A non-null result from UpdateCheck.available is a version label, and only then is the
        // update button added.
        String update = UpdateCheck.available(cfg, prefs());
        if (update != null)
            look.button(column, "Update to " + update, "A new version is out: download it from GitHub (saves stay)",
                    () -> UpdateCheck.install(this, cfg, prefs()));
        // Two rows of small buttons hold the tools. Each one opens a dialog or screen that calls
        // refresh again when it is done, if it changes anything.
        LinearLayout row = look.row(column);
        look.small(row, "Save file", this::saveFile);
        // The Trophies button does nothing when the config has no achievements handler.
        look.small(row, "Trophies", () -> { if (cfg.achievementsHandler != null) cfg.achievementsHandler.show(this, new File(getFilesDir(), "saves/achievements.txt"), false, this::refresh); });
        look.small(row, "Settings", () -> look.settings(prefs(), cfg.gpuDefault, this::refresh));
        look.small(row, "Game ROM", this::gameRom);
        look.small(look.row(column), "Report a bug", () -> BugReport.share(this));
        // The footer note is built from the saved settings, using the config's GPU default when
        // nothing is set.
        look.note(column, LauncherLook.summary(prefs(), cfg.gpuDefault) + "  ·  Save states: in the game's ≡ menu");
        play.requestFocus();
    }

    /** The save file: import a melonDS .sav, export the current one. */
    private void saveFile() {
        // The save's modification time stands for the time of the last in-game save.
        String when = save().isFile()
                ? "Last saved: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(save().lastModified()))
                : "No save yet (the game makes one when you save in it).";
        look.dialog().setTitle("Save file")
                .setMessage(when + "\n\nImport a save from melonDS (.sav): the save already here is kept as a dated backup. Export copies the save out.")
                .setPositiveButton("Import…", (d, w) -> pick(PICK_SAVE))
                .setNeutralButton("Export…", (d, w) -> {
                    // CREATE_DOCUMENT lets the user choose where the file goes, with
                    // cfg.exportSaveName offered as the name. The URI comes back as EXPORT_SAVE
                    // and reaches exportSave through the fallback branch.
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/octet-stream");
                    i.putExtra(Intent.EXTRA_TITLE, cfg.exportSaveName);
                    startActivityForResult(i, EXPORT_SAVE);
                })
                .setNegativeButton("Back", null).show();
    }

    private void gameRom() {
        // Sizes are whole MiB rounded down by the >> 20 shift. For example, 134,217,728 bytes
        // shows as 128 MB, and a file under 1 MiB shows as 0.
        AlertDialog.Builder b = look.dialog().setTitle("Game ROM")
                .setMessage("Ready: " + rom().getName() + " (" + (rom().length() >> 20) + " MB)"
                        + "\n\nChoose the ROM again to replace it. Saves and save states stay."
                        + (cfg.shell ? "\n\nGame module: "
                        + (module().isFile() ? (module().length() >> 20) + " MB, "
                          + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(module().lastModified())) : "none")
                        + "." + optimisedText() : ""))
                .setPositiveButton("Choose ROM…", (d, w) -> pick(PICK_ROM))
                .setNegativeButton("Back", null);
        // Rebuild calls buildGame(false), which deletes the current module first unless a clang
        // build is already running.
        if (cfg.shell) b.setNeutralButton("Rebuild game", (d, w) -> buildGame(false));
        b.show();
    }

    /**
     * Checks run in this order: no clang gives an empty string, a running service gives its
     * percentage, game/optimised.txt gives its first line, and otherwise a present module is
     * reported as a TinyCC build.
     */
    private String optimisedText() {
        if (!GameOptimizer.available(this)) return "";
        if (OptimizeService.running()) return "\n\nBuilding: " + OptimizeService.progress() + "%";
        File done = new File(getFilesDir(), "game/optimised.txt");
        if (done.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(done))) {
                return "\n\nBuilt with " + r.readLine();
            } catch (IOException ignored) {}
        }
        return module().isFile() ? "\n\nBuilt with the quick compiler (TinyCC)." : "";
    }

    /**
     * The text the game wrote into resume.txt is preferred. If that file is missing or empty, the
     * state file's modification time is used, for example "03-14 18:05".
     */
    private String resumeTime() {
        try (BufferedReader r = new BufferedReader(new FileReader(resume("txt")))) {
            String s = r.readLine();
            if (s != null && !s.isEmpty()) return s.trim();
        } catch (IOException ignored) {}
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(resume("state").lastModified()));
    }

    /**
     * Any MIME type is accepted. Each import checks the file itself: SHA-1 for ROMs, size for
     * saves, ELF header for modules.
     */
    private void pick(int request) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or a result without a URI, is ignored, so no dialog appears.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The background picture is handled on the UI thread because LauncherLook imports it and
        // redraws right away.
        if (request == LauncherLook.REQUEST_BACKGROUND) {
            String error = look.importBackground(uri);
            refresh();
            if (error != null)
                look.dialog().setMessage(error).setPositiveButton("OK", null).show();
            return;
        }
        // Copying and hashing a ROM can take a while, so all other requests run off the UI thread.
        // Each import returns the message shown afterwards.
        new Thread(() -> {
            String message;
            try {
                if (request == PICK_OLD_ROM) message = importOldRom(uri);
                else if (request == PICK_ROM) message = importRom(uri);
                else if (request == PICK_MODULE) message = importModule(uri);
                else if (request == PICK_SAVE) message = importSave(uri);
                else message = exportSave(uri);
            } catch (IOException e) {
                // Any IOException from copy, rename or the checks ends up as this one message
                // dialog.
                message = "That did not work: " + e.getMessage();
            }
            // Migration: the old ROM is verified and stored, go on with the slot.
            if (request == PICK_OLD_ROM && message == null) {
                // migrating is copied into a local before the post, so the lambda uses the state
                // for which this ROM was checked.
                Migrate.Foreign f = migrating;
                runOnUiThread(() -> migrateSlot(f));
                return;
            }
            String m = message;
            // A successful ROM import on a shell config goes straight into a build instead of the
            // OK dialog. The check depends on importRom's success text starting with "Game ROM
            // ready".
            boolean relaunchBuild = cfg.shell && request == PICK_ROM && m.startsWith("Game ROM ready");
            runOnUiThread(() -> {
                refresh();
                if (relaunchBuild) buildGame(false);
                else new AlertDialog.Builder(NtrLauncherActivity.this)
                        .setMessage(m).setPositiveButton("OK", null).show();
            });
        }).start();
    }

    /** Builds the game module from the ROM: with clang in OptimizeService
     *  when available, else with TinyCC on a thread here. A dialog shows
     *  the progress. */
    private void buildGame(boolean afterUpdate) {
        // A second call while a build runs returns at once. This also covers onResume reattaching
        // while a build started here is still running.
        if (building) return;
        building = true;
        // clang is fixed once for this build. The poller and the TinyCC thread below both branch
        // on it.
        final boolean clang = GameOptimizer.available(this);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, for example 60 px at a density of 3.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        box.setPadding(pad, pad / 2, pad, 0);
        final TextView text = new TextView(this);
        text.setText("Recompiling your ROM…");
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView hint = new TextView(this);
        hint.setText(clang
                ? "Built once on this phone with clang, for the best speed: several minutes on most phones. You can leave the app: the notification shows the progress."
                : "");
        hint.setAlpha(0.7f);
        box.addView(text);
        box.addView(bar);
        box.addView(hint);
        // The dialog cannot be cancelled. Only finishBuild dismisses it, and that also stops the
        // poller below.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(afterUpdate ? "App updated: building the game again" : "Building the game")
                .setView(box).setCancelable(false).show();

        final long start = System.currentTimeMillis();
        // A fresh build deletes the previous module first; reattaching to a
        // build already running in the service keeps it.
        boolean reattach = clang && OptimizeService.running();
        // When a fresh build starts, the old module and the optimised.txt marker are removed
        // first. A failed build therefore leaves no module, and refresh shows the build step
        // again.
        if (!reattach) {
            module().delete();
            new File(getFilesDir(), "game/optimised.txt").delete();
        }
        if (clang && !reattach) {
            // On API 33 and later, notifications need a runtime permission to show the service's
            // progress notification. The request uses code 3.
            if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3);
            OptimizeService.start(this);
        }

        // Poll the progress of the service (clang) or of the TinyCC build.
        new Runnable() {
            // The poller stops when the dialog is gone. In clang mode it also stops when the
            // service has stopped, and it then hands over the service's result and time.
            @Override public void run() {
                if (!dialog.isShowing()) return;
                if (clang && !OptimizeService.running()) {
                    // An empty service result counts as success (null). Other results pass through
                    // as they are, including those that finishBuild treats as success because they
                    // start with "Built".
                    finishBuild(dialog, OptimizeService.result != null && !OptimizeService.result.isEmpty()
                            ? OptimizeService.result : null, OptimizeService.millis);
                    return;
                }
                int p = clang ? OptimizeService.progress() : GameBuilder.progressSafe();
                long secs = (System.currentTimeMillis() - start) / 1000;
                // The elapsed time shows as m:ss. For example, 125 s gives "2:05". Without clang,
                // the label switches from recompiling to compiling at 20%.
                text.setText((clang ? OptimizeService.stage
                        : (p < 20 ? "Recompiling your ROM…" : "Compiling the game…")) + " " + p + "%   "
                        + "(" + (secs / 60) + ":" + String.format(Locale.US, "%02d", secs % 60) + ")");
                bar.setProgress(p);
                getWindow().getDecorView().postDelayed(this, 300);
            }
        }.run();
        // In clang mode the poller alone tracks the service, so no local thread is started.
        if (clang) return; // the service does the build
        // The TinyCC path (no clang on this phone): the build runs here.
        new Thread(() -> {
            // GameBuilder.run returns null on success or an error text. The module is stamped only
            // on success, so moduleStale compares with this app version.
            String error = GameBuilder.run(NtrLauncherActivity.this, rom(), module(), true);
            if (error == null) GameBuilder.stamp(NtrLauncherActivity.this);
            final long ms = System.currentTimeMillis() - start;
            BugReport.buildLog(NtrLauncherActivity.this, "TinyCC build "
                    + (error == null ? "done" : "failed: " + error) + " in " + ms + " ms");
            // finishBuild touches views and dialogs, so it runs back on the UI thread.
            runOnUiThread(() -> finishBuild(dialog, error, ms));
        }).start();
    }

    // ---- save-state migration --------------------------------------

    /** Lists the save states made with another ROM, to pick one. */
    private void migrate() {
        // The list can empty between refresh and the click, in which case the method does nothing.
        List<Migrate.Foreign> states = Migrate.foreign(getFilesDir(), rom());
        if (states.isEmpty()) return;
        // Each list entry shows the slot number and its time, and the chosen index maps straight
        // back into states.
        String[] items = new String[states.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = "Slot " + states.get(i).slot + " (" + states.get(i).when + ")";
        look.dialog().setTitle("Migrate a save state")
                .setItems(items, (d, which) -> migrateSlot(states.get(which)))
                .setNegativeButton("Back", null).show();
    }

    /** Builds the slot's ROM if a copy is kept, else asks for that ROM. */
    private void migrateSlot(Migrate.Foreign f) {
        // Migrate.romFor looks for a kept copy of the ROM this state was made with. When one is
        // found, the picker is skipped.
        File old = Migrate.romFor(getFilesDir(), f.id, rom());
        if (old != null) {
            buildMigration(f, old);
            return;
        }
        // Stored before the picker opens, because the result arrives later in onActivityResult and
        // importOldRom reads it there.
        migrating = f;
        look.dialog().setTitle("Slot " + f.slot)
                .setMessage("Select the ROM slot " + f.slot + " was made with (for example " + cfg.migrateRomExample
                        + "). A copy is kept for next time.")
                .setPositiveButton("Select ROM…", (d, w) -> pick(PICK_OLD_ROM))
                .setNegativeButton("Back", null).show();
    }

    /** Stores the picked ROM if it is the one the state was made with; null on success. */
    private String importOldRom(Uri uri) throws IOException {
        // This runs on the onActivityResult thread. If migrating is unset, there is no state to
        // match and the user is asked to start again.
        Migrate.Foreign f = migrating;
        if (f == null) return "Pick the save state again.";
        File dir = Migrate.previousDir(getFilesDir());
        File tmp = new File(dir, "picked.tmp");
        dir.mkdirs();
        // The copy goes to a temporary file first. A ROM whose id differs from the state's id is
        // deleted and never kept.
        String sha1 = copy(uri, tmp);
        if (Migrate.romId(tmp) != f.id) {
            tmp.delete();
            return "That is not the ROM slot " + f.slot + " was made with.";
        }
        // A matching ROM is kept as <sha1>.nds in the previous-ROM folder. The null result makes
        // onActivityResult call migrateSlot again, and that call can now find the ROM through
        // Migrate.romFor.
        if (!tmp.renameTo(new File(dir, sha1 + ".nds"))) throw new IOException("cannot keep that ROM");
        return null;
    }

    /** Builds the old ROM with TinyCC, sets the resume files aside and offers to open the slot. */
    private void buildMigration(Migrate.Foreign f, File old) {
        // The region check runs before building is set, so a refused slot never blocks a later
        // build.
        if (!Migrate.gameCode(old).equals(Migrate.gameCode(rom()))) {
            look.dialog()
                    .setMessage("Slot " + f.slot + " is from another region (" + Migrate.gameCode(old)
                            + ", your ROM is " + Migrate.gameCode(rom()) + "): its save would not be yours.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        if (building) return;
        building = true;
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        final TextView text = new TextView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Same padding as the buildGame dialog, taken from LauncherLook.dp.
        int pad = look.dp(20);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(text);
        box.addView(bar);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Building that ROM for slot " + f.slot)
                .setView(box).setCancelable(false).show();
        final long start = System.currentTimeMillis();
        // This poller has no end condition of its own. It stops once the UI callback below
        // dismisses the dialog.
        new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                int p = GameBuilder.progressSafe();
                long secs = (System.currentTimeMillis() - start) / 1000;
                text.setText((p < 20 ? "Recompiling…" : "Compiling (the quick build)…") + " " + p + "%   "
                        + "(" + (secs / 60) + ":" + String.format(Locale.US, "%02d", secs % 60) + ")");
                bar.setProgress(p);
                getWindow().getDecorView().postDelayed(this, 300);
            }
        }.run();
        new Thread(() -> {
            // The migration build lives in its own folder, which is emptied before each build.
            // onResume deletes that folder whenever no migration is building or waiting in its
            // dialog.
            File module = Migrate.module(getFilesDir(), cfg);
            GameBuilder.deleteTree(module.getParentFile());
            module.getParentFile().mkdirs();
            String error = GameBuilder.run(NtrLauncherActivity.this, old, module, true);
            runOnUiThread(() -> {
                // building is cleared on success and on failure alike, before either dialog shows.
                building = false;
                dialog.dismiss();
                if (error != null) {
                    look.dialog().setMessage(error).setPositiveButton("OK", null).show();
                    return;
                }
                // The current resume state is kept as a dated backup.
                String aside = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                // The current resume files get one shared timestamp suffix. This keeps the four as
                // a matching group and removes Continue until the game writes a new state.
                for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
                    File r = resume(ext);
                    if (r.isFile()) r.renameTo(new File(r.getPath() + ".bak-" + aside));
                }
                // Set before the dialog shows. Its dismiss listener clears the flag when any
                // button is pressed or the dialog closes, so the next onResume removes the
                // migration build.
                migrationReady = true;
                look.dialog().setTitle("Slot " + f.slot).setOnDismissListener(d -> migrationReady = false)
                        .setMessage("The game now opens at slot " + f.slot
                                + " with that ROM (a quick build: it may run slower). Save in the game (Menu, Save), then quit. Your save file then has that progress, for your current ROM: load it with Start game.")
                        .setPositiveButton("Open slot " + f.slot,
                                (d, w) -> startActivity(new Intent(this, cfg.gameActivityClass)
                                        .putExtra("migrate_slot", f.slot)
                                        .putExtra("migrate_rom", old.getAbsolutePath())))
                        .setNegativeButton("Back", null).show();
                // refresh runs after the renames, so the screen no longer offers Continue.
                refresh();
            });
        }).start();
    }

    /**
     * A null error means success, and the time is shown in whole seconds. For example, 187,500 ms
     * shows as "built in 187 s". Errors starting with "Built" are notes on a build that did work.
     */
    private void finishBuild(AlertDialog dialog, String error, long ms) {
        building = false;
        dialog.dismiss();
        refresh();
        new AlertDialog.Builder(this)
                .setMessage(error == null ? "The game is ready (built in " + ms / 1000 + " s). Press Start game."
                        : error.startsWith("Built") ? error + "\n\nThe game is ready. Press Start game." : error)
                .setPositiveButton("OK", null)
                .setNeutralButton(error != null && !error.startsWith("Built") ? "Report a bug" : null,
                        (d, w) -> BugReport.share(this))
                .show();
    }

    /** Stores a PC-built module if it is an arm64 ELF shared object. */
    private String importModule(Uri uri) throws IOException {
        // The file is copied next to the module as .tmp and checked there, so a bad file never
        // replaces a working module.
        File dest = module();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        copy(uri, tmp);
        // 20 bytes covers the 16-byte ELF ident, the 2-byte object type and the 2-byte machine
        // field checked below.
        byte[] h = new byte[20];
        try (InputStream in = new FileInputStream(tmp)) {
            // A read that returns fewer than 20 bytes sets h[0] to 0, so the header check fails
            // and the file is rejected.
            if (in.read(h) != h.length) h[0] = 0;
        }
        // ELF, 64-bit, little-endian, shared object (ET_DYN), machine AArch64 (183)
        if (h[0] == 127 && h[1] == 'E' && h[2] == 'L' && h[3] == 'F' && h[4] == 2 && h[5] == 1 && h[16] == 3
                && (h[18] & 0xff) == 183 && h[19] == 0) {
            // The old module is deleted before the rename. Stamping marks the imported module as
            // belonging to this app version, so moduleStale does not rebuild over it.
            if (dest.exists() && !dest.delete()) throw new IOException("cannot replace the game module");
            if (!tmp.renameTo(dest)) throw new IOException("cannot store the game module");
            GameBuilder.stamp(this);
            return "Game module ready (" + (dest.length() >> 20) + " MB). Press Start game.";
        }
        tmp.delete();
        return "That file is not a game module: choose the " + cfg.moduleLibName
                + " the PC build made for Android (arm64).";
    }

    /**
     * The ROM's SHA-1, computed during the copy, decides whether it is supported. An unsupported
     * file is deleted, and the config explains why.
     */
    private String importRom(Uri uri) throws IOException {
        File dest = rom();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        String sha1 = copy(uri, tmp);
        if (cfg.isSupportedRom(sha1)) {
            // The outgoing ROM is passed to Migrate.keepPrevious before it is replaced, so states
            // made with it can be migrated later.
            if (dest.isFile()) Migrate.keepPrevious(getFilesDir(), dest, sha1);
            if (dest.exists() && !dest.delete()) throw new IOException("cannot replace the ROM");
            if (!tmp.renameTo(dest)) throw new IOException("cannot store the ROM");
            // onActivityResult checks for the "Game ROM ready" start of this text to begin a
            // build. Changing the wording breaks that.
            return "Game ROM ready. Press Play.";
        }
        tmp.delete();
        return cfg.unsupportedRomMessage(sha1);
    }

    private String importSave(Uri uri) throws IOException {
        File dest = save();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        copy(uri, tmp);
        // Only a file of exactly cfg.saveSize bytes is accepted. Anything else is deleted, and its
        // size is reported.
        if (tmp.length() != cfg.saveSize) {
            long n = tmp.length();
            tmp.delete();
            return "That save is " + n + " bytes; a " + cfg.shortTitle + " save is " + cfg.saveSize
                    + " bytes (melonDS's .sav).";
        }
        // If the backup rename fails, the import stops before the new save is stored, so the old
        // save is never lost.
        if (dest.isFile()) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            if (!dest.renameTo(new File(dest.getPath() + ".bak-" + stamp)))
                throw new IOException("cannot back up the old save");
        }
        if (!tmp.renameTo(dest)) throw new IOException("cannot store the save");
        // The resume state is set aside too.
        String aside = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // The resume files are renamed like those in buildMigration, so no Continue is offered
        // until the game saves a new state. Their timestamp can be a second later than the save
        // backup's.
        for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
            File f = resume(ext);
            if (f.isFile()) f.renameTo(new File(f.getPath() + ".bak-" + aside));
        }
        return "Save imported (the previous one, if any, is kept as a backup).";
    }

    private String exportSave(Uri uri) throws IOException {
        // Exporting with no save reports this message instead of creating an empty file.
        if (!save().isFile()) return "There is no save yet.";
        try (InputStream in = new FileInputStream(save());
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            // The content resolver may return no stream for the chosen location, and this is
            // reported as an IOException.
            if (out == null) throw new IOException("cannot write there");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return "Save exported.";
    }

    /** Copies the picked file to {@code to}; returns its SHA-1 in hex. */
    private String copy(Uri uri, File to) throws IOException {
        // One pass both writes the file and feeds the digest, so large ROMs are read only once.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(to)) {
            if (in == null) throw new IOException("cannot open the file");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            // Copying stops at end of stream, when read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, for example -1 gives "ff". The
            // 20-byte SHA-1 gives a 40-character string.
            for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 algorithm becomes an IOException, so callers show it through their
            // usual "That did not work" message.
            throw new IOException(e);
        }
    }
}
