/*
 * Drives LauncherActivity through its user-facing jobs: first-time ROM setup, stale-module
 * rebuilds, taking a PC-built module, starting and continuing, save import and export, settings,
 * backdrop pictures, bug reports, bench runs and save-state migration. Pickers are answered
 * through pick, which takes the last activity the launcher started for a result and returns a
 * picked file in its place. installGame sets up a ROM and a module so the launcher opens in its
 * ready state. Each test reads the shown dialog, the launcher text, the files left under the app's
 * directories or the intent started next.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.ViewGroup;

import com.sytaza.st.GameActivity;
import com.sytaza.st.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's jobs, through LauncherActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Answers the picker the launcher opened last with a file. */
    private static Intent pick(Activity l, String name, byte[] data) throws Exception {
        // Must follow a tap that opened a picker; the launcher's own request intent is returned so
        // callers can check its action and extras.
        ShadowActivity.IntentForResult asked = shadowOf(l).getNextStartedActivityForResult();
        Intent result = picked(name, data);
        shadowOf(l).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    /**
     * A BKIE revision 0 ROM plus a module file, which is enough for the launcher to show "Start
     * game".
     */
    private static void installGame() throws Exception {
        installRom("BKIE", 0);
        write("game/" + cfg().moduleLibName, "module");
    }

    @Test
    public void firstTimeSetupRefusesAFileThatIsNoAcceptedDump() throws Exception {
        LauncherActivity l = launcher();
        assertNotNull(text(l, "First-time setup"));
        tap(l, "Choose game ROM (.nds)…");
        // Revision 0 of the test ROM is not an accepted dump, so the launcher must refuse it and
        // show the SHA-1 of the copy it made in cache/picked.
        byte[] notADump = rom("BKIE", 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(l, "game.nds", notADump).getAction());
        dialogSaying("That file is not a supported Spirit Tracks dump (USA or Europe, clean or patched).\n"
                + "This file's SHA-1: " + Migrate.sha1(new File(app().getCacheDir(), "picked/game.nds")));
        // Neither the ROM nor its .tmp copy may be left behind, and the setup screen stays.
        assertFalse(file(cfg().romRelPath).exists());
        assertFalse(file(cfg().romRelPath + ".tmp").exists());
        assertNotNull(text(l, "First-time setup"));
    }

    @Test
    public void aModuleBuiltByAnotherAppVersionIsRebuilt() throws Exception {
        installGame();
        // A stamp of "1:1" never equals the running app's stamp, so opening the launcher must
        // rebuild and then write the current stamp.
        write("game/built-for.txt", "1:1");
        LauncherActivity l = launcher();
        dialogSaying("The game is ready");
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "App updated: building the game again".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
        assertEquals(GameBuilder.appStamp(l), Files.readString(file("game/built-for.txt").toPath()));
    }

    @Test
    public void onlyAnArm64SharedObjectIsTakenAsAPcBuiltModule() throws Exception {
        installRom("BKIE", 0);
        LauncherActivity l = launcher();
        tap(l, "Use a game module built on a PC…");
        // A 64-byte ELF header: 64-bit class, little-endian, type 3 (shared object) and machine
        // 183 (AArch64).
        byte[] elf = new byte[64];
        elf[0] = 0x7f;
        elf[1] = 'E';
        elf[2] = 'L';
        elf[3] = 'F';
        elf[4] = 2;
        elf[5] = 1;
        elf[16] = 3;
        elf[18] = (byte) 183;
        // The same header with machine 62 (x86-64), which must be refused without a module being
        // written.
        byte[] x86 = elf.clone();
        x86[18] = 62;
        pick(l, "libst_game.so", x86);
        dialogSaying("That file is not a game module: choose the libst_game.so the PC build made for Android (arm64).");
        assertFalse(file("game/libst_game.so").exists());
        tap(l, "Use a game module built on a PC…");
        pick(l, "libst_game.so", elf);
        // 64 bytes rounds to "0 MB"; the accepted file must be copied byte for byte and stamped
        // like a local build.
        dialogSaying("Game module ready (0 MB). Press Start game.");
        assertArrayEquals(elf, Files.readAllBytes(file("game/libst_game.so").toPath()));
        assertEquals(GameBuilder.appStamp(l), Files.readString(file("game/built-for.txt").toPath()));
    }

    @Test
    public void startGameAndContinueStartTheGame() throws Exception {
        installGame();
        tap(launcher(), "Start game");
        Intent start = started();
        assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
        // Plain "Start game" must not carry the continue extra.
        assertFalse(start.hasExtra("continue"));
        write("states/resume.state", "state");
        // The resume label is shown without its trailing newline, and Continue appears only once a
        // resume state exists.
        write("states/resume.txt", "Sunday 18:05\n");
        LauncherActivity l = launcher();
        assertNotNull(text(l, "Where you last quit · Sunday 18:05"));
        tap(l, "Continue");
        assertTrue(started().getBooleanExtra("continue", false));
    }

    @Test
    public void aSaveIsImportedWithTheOldKeptAndExported() throws Exception {
        installGame();
        File save = write("saves/bkie.sav", "old");
        write("states/resume.state", "state");
        LauncherActivity l = launcher();
        tap(l, "Save file");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        pick(l, "short.sav", new byte[3]);
        // The size check runs before anything is written: 3 bytes against 1 << 20 = 1048576.
        dialogSaying("That save is 3 bytes; a Spirit Tracks save is 1048576 bytes (melonDS's .sav).");
        tap(l, "Save file");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        byte[] melonDs = new byte[1 << 20];
        // One non-zero byte makes the imported save tell apart from a zero-filled one.
        melonDs[7] = 7;
        pick(l, "st.sav", melonDs);
        dialogSaying("Save imported (the previous one, if any, is kept as a backup).");
        assertArrayEquals(melonDs, Files.readAllBytes(save.toPath()));
        // The old save must survive as a bkie.sav.bak- copy, and the resume state is deleted, so
        // Continue disappears.
        File[] kept = save.getParentFile().listFiles((d, n) -> n.startsWith("bkie.sav.bak-"));
        assertEquals("old", Files.readString(kept[0].toPath()));
        assertFalse(file("states/resume.state").exists());
        assertNull(text(l, "Continue"));

        tap(l, "Save file");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // Exporting suggests SpiritTracks.sav as the title and writes the current save into the
        // picked file.
        Intent export = pick(l, "exported.sav", new byte[0]);
        assertEquals("SpiritTracks.sav", export.getStringExtra(Intent.EXTRA_TITLE));
        dialogSaying("Save exported.");
        assertArrayEquals(melonDs, Files.readAllBytes(new File(app().getCacheDir(), "picked/exported.sav").toPath()));
    }

    @Test
    public void theGameRomDialogTellsTheRomAndModuleAndRebuilds() throws Exception {
        installGame();
        LauncherActivity l = launcher();
        tap(l, "Game ROM");
        String about = message(dialog());
        // The ROM dialog's positive button opens a document picker, and its neutral button
        // rebuilds the module.
        assertTrue(about.startsWith("Ready: bkie.nds (0 MB)"));
        assertTrue(about.contains("Game module: 0 MB, "));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(l).getNextStartedActivityForResult().intent.getAction());
        tap(l, "Game ROM");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        dialogSaying("The game is ready");
    }

    @Test
    public void theSettingsFollowTheRomAndTheSummaryFollowsThem() throws Exception {
        // The PAL ROM, BKIP, makes German the default language and DE appear in the summary.
        installRom("BKIP", 0);
        write("game/" + cfg().moduleLibName, "module");
        app().getSystemService(DisplayManager.class).createVirtualDisplay("Lower screen", 640, 480, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        LauncherActivity l = launcher();
        tap(l, "Settings");
        CharSequence[] items = shadowOf(dialog()).getItems();
        // With a presentation display attached, item 9 describes the dual screen and item 10 opens
        // developer options.
        assertEquals("Dual screen: touch screen on the second display", items[9].toString());
        assertEquals("Developer options…", items[10].toString());
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Deutsch", shadowOf(dialog()).getItems()[3].toString());
        // The first click picks Deutsch in the language list; the second, on the settings list
        // shown next, turns on the smooth picture.
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(dialog()).clickOnItem(3);
        assertTrue(shadowOf(dialog()).getItems()[3].toString().startsWith("✓ Smooth picture"));
        assertNotNull(text(l, "GPU · 2× · smooth · sideways · DE"));
        shadowOf(dialog()).clickOnItem(10);
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(prefs().getBoolean("perf_log", false));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aPickedPictureIsCheckedAndBecomesTheBackdrop() throws Exception {
        installGame();
        LauncherActivity l = launcher();
        // Built at create and again at resume: the game's cover card keeps one layout listener.
        Object root = ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(root, "mListenerInfo"), "mOnLayoutChangeListeners")).size());
        tap(l, "Settings");
        shadowOf(dialog()).clickOnItem(8);
        // 41 << 20 bytes is 41 MB, over the 40 MB limit, so no launcher_bg.img may be written.
        pick(l, "huge.png", new byte[41 << 20]);
        idle();
        assertEquals("Could not use that picture: the picture is too big (over 40 MB)", message(dialog()));
        assertFalse(file("launcher_bg.img").exists());
        tap(l, "Settings");
        shadowOf(dialog()).clickOnItem(8);
        pick(l, "cover.png", png());
        idle();
        assertTrue(file("launcher_bg.img").isFile());
        tap(l, "Settings");
        // Once a backdrop is set, item 9 of the settings offers to go back to the game's cover.
        assertEquals("Use the game's cover again", shadowOf(dialog()).getItems()[9].toString());
    }

    @Test
    public void aBugReportIsWrittenAndSharedReadOnly() throws Exception {
        installGame();
        LauncherActivity l = launcher();
        tap(l, "Report a bug");
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // The chooser wraps the send intent, and the report travels as EXTRA_STREAM under the
        // reports provider authority.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sytaza.st.reports", report.getAuthority());
        String text;
        try (InputStream in = l.getContentResolver().openInputStream(report)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text.startsWith("Spirit Tracks Recomp bug report\n"));
        assertTrue(text.contains("ROM:      BKIE (USA), 0 MB, SHA-1 " + Migrate.sha1(file(cfg().romRelPath))));
        assertTrue(text.contains("==== settings (st_pad) ===="));
        // Opening the report for writing must throw FileNotFoundException, so it can only be
        // shared for reading.
        assertThrows(FileNotFoundException.class, () -> l.getContentResolver().openOutputStream(report));
    }

    @Test
    public void trophiesShowTheAchievements() throws Exception {
        installGame();
        tap(launcher(), "Trophies");
        assertEquals("Coming soon: achievements for Spirit Tracks are on the way.", message(dialog()));
    }

    @Test
    public void benchFramesStartsTheGameUnpaced() throws Exception {
        installGame();
        launcher(new Intent(app(), LauncherActivity.class).putExtra("bench_frames", 300));
        Intent bench = started();
        assertEquals(GameActivity.class.getName(), bench.getComponent().getClassName());
        assertTrue(bench.getBooleanExtra("unpaced", false));
        assertEquals(300, bench.getIntExtra("exit_after", 0));
        // The default passed here is true, so the check passes only if "continue" is present and
        // false.
        assertFalse(bench.getBooleanExtra("continue", true));
    }

    /** A state in slot 2 made with revision 1's ROM, while revision 0 is installed. */
    private static LauncherActivity foreignState() throws Exception {
        installGame();
        // The slot 2 state is tagged with revision 1's id, so it does not match the installed
        // revision 0 and must be migrated.
        state(2, Migrate.romId(write(new File(app().getCacheDir(), "rev1.nds"), rom("BKIE", 1))));
        LauncherActivity l = launcher();
        tap(l, "Migrate save states");
        shadowOf(dialog()).clickOnItem(0);
        return l;
    }

    @Test
    public void theRomOfAMigratedStateIsPickedOnceAndKept() throws Exception {
        LauncherActivity l = foreignState();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A ROM with a different revision is refused with a message naming the slot.
        pick(l, "other.nds", rom("BKIE", 7));
        dialogSaying("That is not the ROM slot 2 was made with.");
        tap(l, "Migrate save states");
        shadowOf(dialog()).clickOnItem(0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        byte[] rev1 = rom("BKIE", 1);
        pick(l, "rev1.nds", rev1);
        dialogSaying("The game now opens at slot 2");
        // The accepted ROM is kept under previousDir, named by its SHA-1, so a later migration of
        // the same slot opens without asking for it again.
        File kept = new File(Migrate.previousDir(l.getFilesDir()),
                Migrate.sha1(new File(app().getCacheDir(), "picked/rev1.nds")) + ".nds");
        assertArrayEquals(rev1, Files.readAllBytes(kept.toPath()));
        dialog().dismiss();
        tap(l, "Migrate save states");
        shadowOf(dialog()).clickOnItem(0);
        dialogSaying("The game now opens at slot 2");
    }

    @Test
    public void aStateFromAnotherRegionIsRefused() throws Exception {
        // The same id as revision 1's: the game code's last letter mixed out by the halfword.
        write(new File(Migrate.previousDir(app().getFilesDir()), "europe.nds"), rom("BKIP", 1 ^ ('E' ^ 'P') << 8));
        foreignState();
        assertTrue(message(dialog()).startsWith("Slot 2 is from another region (BKIP, your ROM is BKIE)"));
    }
}
