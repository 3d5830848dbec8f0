/*
 * Drives the launcher's build flows under Robolectric and checks what each one leaves on disk and
 * on screen. Each test installs a ROM, points the app's native library directory at a clang where
 * one is needed, taps through LauncherActivity, then reads the result dialog, the module file and
 * the built-for.txt stamp. The clang tests need runStartedService, because there the launcher
 * starts OptimizeService and Robolectric does not run a started service by itself. The migration
 * test follows the launcher's state migration through to the GameActivity intent it starts.
 */
package com.lorvolor.engine;

import android.app.AlertDialog;
import android.content.Intent;

import com.sytaza.st.GameActivity;
import com.sytaza.st.LauncherActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Building the game on the phone: the builder, TinyCC, the bundled clang, the migration build. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * Where the built module is expected, under game/ with the configured library name; both the
     * build checks and the failure checks read it.
     */
    private static File module() { return file("game/" + cfg().moduleLibName); }

    @Test
    public void buildTheGameWithTinyCC() throws Exception {
        // Only revision 0 of the BKIE ROM is present and no clang is reachable, so the builder is
        // expected to take the TinyCC path.
        installRom("BKIE", 0);
        LauncherActivity l = launcher();
        tap(l, "Build the game");
        dialogSaying("The game is ready (built in ");
        assertTrue(Files.readString(module().toPath()).startsWith("game module for BKIE, built with TinyCC"));
        // The stamp must equal the current app stamp, or the next launch would treat the module as
        // stale and rebuild it (see the LauncherTest rebuild check).
        assertEquals(GameBuilder.appStamp(l), Files.readString(file("game/built-for.txt").toPath()));
        assertNotNull(text(l, "Start game"));
    }

    /** Runs the service the launcher started, as Android would. */
    private static void runStartedService() {
        // Robolectric only records the intent, so the test takes it from the shadow application,
        // checks that it targets OptimizeService, and then runs onCreate and onStartCommand (flags
        // 0, start id 1) by hand.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(OptimizeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OptimizeService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void buildWithTheBundledClang() throws Exception {
        // Pointing nativeLibraryDir at stubs/llvm is what makes the launcher find a clang and hand
        // the build to the service.
        app().getApplicationInfo().nativeLibraryDir = new File("stubs/llvm").getAbsolutePath();
        installRom("BKIE", 0);
        LauncherActivity l = launcher();
        tap(l, "Build the game");
        runStartedService();
        dialogSaying("The game is ready (built in ");
        String module = Files.readString(module().toPath());
        assertTrue(module.startsWith("object of "));
        assertTrue(module.contains("func_table"));
        // optimised.txt records how the module was compiled, and the work directory from
        // GameOptimizer.dir must be removed once the build is done.
        assertTrue(Files.readString(file("game/optimised.txt").toPath()).startsWith("clang -O2"));
        assertFalse(GameOptimizer.dir(l).exists());
        assertEquals(GameBuilder.appStamp(l), Files.readString(file("game/built-for.txt").toPath()));
    }

    @Test
    public void aClangFailureFallsBackToTinyCC() throws Exception {
        File bin = new File(app().getCacheDir(), "lib");
        // A shell script named libllvm.so that prints one line and exits with status 3;
        // setExecutable is needed so the launcher can run it at all.
        File clang = write(new File(bin, "libllvm.so"), "#!/bin/sh\necho clang crashed\nexit 3\n".getBytes());
        clang.setExecutable(true);
        app().getApplicationInfo().nativeLibraryDir = bin.getPath();
        installRom("BKIE", 0);
        LauncherActivity l = launcher();
        tap(l, "Build the game");
        runStartedService();
        // The fallback dialog must carry clang's output, "clang crashed", and still end with the
        // ready line, and the module must be the TinyCC one.
        AlertDialog done = dialogSaying("Built with the quick compiler (clang failed: Compiling ");
        assertTrue(message(done).contains("clang crashed"));
        assertTrue(message(done).endsWith("The game is ready. Press Start game."));
        assertTrue(Files.readString(module().toPath()).contains("built with TinyCC\n"));
        assertFalse(GameOptimizer.dir(l).exists());
    }

    @Test
    public void aBuilderFailureShowsItsMessageAndReportABug() throws Exception {
        // A 100-byte file of zeros in the ROM's place makes the builder fail on length before
        // anything is compiled.
        write(file(cfg().romRelPath), new byte[100]);
        LauncherActivity l = launcher();
        tap(l, "Build the game");
        AlertDialog failed = dialogSaying("The ROM is too short to be a DS game (100 bytes).");
        // The failure dialog offers "Report a bug" on its neutral button, no module is left
        // behind, and the launcher still offers "Build the game".
        assertEquals("Report a bug", failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(module().exists());
        assertNotNull(text(l, "Build the game"));
    }

    /** A state made with revision 1 while revision 0 is installed; revision 1's ROM is kept. */
    @Test
    public void theMigrationBuildOpensTheSlot() throws Exception {
        installRom("BKIE", 0);
        // A one-byte module file is written so the launcher treats the game as built and offers
        // migration without building first.
        write(module(), new byte[] {1});
        File old = write(file("rom/previous/kept.nds"), rom("BKIE", 1));
        // The state in slot 3 carries the id of the kept revision 1 ROM, which differs from the
        // installed revision 0, so slot 3 is the one that needs migrating.
        state(3, Migrate.romId(old));
        LauncherActivity l = launcher();
        tap(l, "Migrate save states");
        // Item 0 of the migration list is the slot 3 state; confirming it must start GameActivity
        // with the slot number and the kept ROM's absolute path, and a migration module must exist
        // by then.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog open = dialogSaying("The game now opens at slot 3");
        press(open, AlertDialog.BUTTON_POSITIVE);
        Intent game = started();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("migrate_slot", 0));
        assertEquals(old.getAbsolutePath(), game.getStringExtra("migrate_rom"));
        assertTrue(Migrate.module(l.getFilesDir(), cfg()).isFile());
    }
}
