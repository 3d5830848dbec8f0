/*
 * Checks the rules the launcher's jobs rest on: which ROM dumps a build accepts, how save states
 * made under another ROM are found and their ROMs kept, how pad bindings parse and swap, what the
 * bug-report provider serves, the settings summary, Europe ROM detection, and the optimizer's job
 * count. Each test builds its own files or preferences through App's helpers and checks the
 * results only, so the tests share no state.
 */
package com.lorvolor.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lorvolor.engine.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Three fixed SHA-1 strings: A forms config()'s USA group, and B and C form its Europe group.
     */
    private static final String A = "1f0921b5e99db9d92d24710f1b004e4f3c997b73";
    private static final String B = "9e99cc803a14ce038eb908db585431f8254f09ee";
    private static final String C = "dcb221a89acb894503a461c2c7d4cfdad9a06b68";

    /**
     * A non-shell config whose active group follows the built SHA-1 passed in, so each test can
     * pick the Europe group, no group, or a shell build.
     */
    private static GameConfig config(boolean shell, String built) {
        return new GameConfig.Builder().shell(shell).builtRomSha1(built).shortTitle("Game")
                .romGroups(new GameConfig.RomGroup("USA", new String[] {A}),
                        new GameConfig.RomGroup("Europe", new String[] {B, C}))
                .build();
    }

    @Test
    public void romGroupsGiveTheActiveGroupItsDumpsAndLabels() {
        // The default cfg() has no active group, so it accepts all 11 listed dumps and its label
        // names every release.
        assertNull(cfg().activeRomGroup());
        assertEquals(11, cfg().acceptedRomSha1s().length);
        assertEquals("USA or Europe, clean or patched", cfg().activeReleaseLabel());

        // C is in the Europe group, so that group becomes active and only its two dumps are
        // accepted.
        GameConfig europe = config(false, C);
        assertEquals("Europe", europe.activeReleaseLabel());
        assertArrayEquals(new String[] {B, C}, europe.acceptedRomSha1s());
        assertTrue(europe.isSupportedRom(B));
        assertFalse(europe.isSupportedRom(A));
        // Matching is case-sensitive: the upper-cased form of an accepted hash is rejected.
        assertFalse(europe.isSupportedRom(B.toUpperCase()));
        assertEquals("That file is not a supported Game dump (Europe).\nThis file's SHA-1: " + A,
                europe.unsupportedRomMessage(A));
        assertTrue(europe.romHelpText().contains("It must match the release this APK was built for."));

        // A shell build, or a built SHA-1 listed in no group, leaves no active group, and then a
        // dump from any group is accepted.
        assertNull(config(true, C).activeRomGroup());
        assertNull(config(false, "0000").activeRomGroup());
        assertTrue(config(false, "0000").isSupportedRom(A));
        assertEquals("USA or Europe", config(false, "").activeReleaseLabel());
    }

    /**
     * Sets the modification time of the state file for a slot and ROM id, which the foreign-state
     * checks below use.
     */
    private static void state(int slot, int id, long time) throws Exception {
        App.state(slot, id).setLastModified(time);
    }

    @Test
    public void migrateFindsForeignStatesAndKeptRoms() throws Exception {
        File files = app().getFilesDir();
        File current = installRom("BKIE", 0);
        // The installed ROM and revision 1 of the same code must give different ids, pinned here
        // to fixed values.
        int id = Migrate.romId(current), rev1 = Migrate.romId(write(file("x.nds"), rom("BKIE", 1)));
        assertEquals(0x45494B42, id);
        assertEquals(0x45484B42, rev1);
        // A 0x100-byte file, shorter than a ROM header, gives id 0.
        assertEquals(0, Migrate.romId(write(file("short.nds"), new byte[0x100])));
        state(1, id, 1000);
        state(2, rev1, 2000);
        // Slot 1 matches the current id exactly, and slot 3's low 16 bits differ from it; neither
        // counts as foreign. Slots 2 and 4 share the current id's low 16 bits but differ
        // elsewhere, so only those two come back.
        state(3, rev1 ^ 0x1, 3000);
        state(4, 0x7777 << 16 | id & 0xFFFF, 4000);
        // Slot 4's label file holds only a blank line, so its "when" falls back to "saved". Slot 2
        // keeps its written text.
        write("states/slot-04.txt", "\n");
        write("states/slot-02.txt", "Sat 10:00\n");
        List<Migrate.Foreign> foreign = Migrate.foreign(files, current);
        assertEquals(2, foreign.size());
        // Slot 4, modified at 4000, comes before slot 2, modified at 2000.
        assertEquals(4, foreign.get(0).slot);
        assertEquals("saved", foreign.get(0).when);
        assertEquals("Sat 10:00", foreign.get(1).when);

        file("x.nds").delete();
        // Once x.nds is gone, no ROM with revision 1's id is left to find.
        assertNull(Migrate.romFor(files, rev1, current));
        Migrate.keepPrevious(files, write(file("rev1.nds"), rom("BKIE", 1)), "");
        // keepPrevious stores its copy in previousDir under the ROM's SHA-1 plus ".nds", so the
        // copy survives when the source is deleted.
        File kept = new File(Migrate.previousDir(files), Migrate.sha1(file("rev1.nds")) + ".nds");
        assertTrue(kept.isFile());
        file("rev1.nds").delete();
        assertEquals(kept, Migrate.romFor(files, rev1, current));
        // The current ROM's own id is never resolved through romFor.
        assertNull(Migrate.romFor(files, id, current));
        // Passing the ROM's own SHA-1 as the third argument adds no copy, so the directory still
        // holds one file.
        Migrate.keepPrevious(files, current, Migrate.sha1(current));
        assertEquals(1, Migrate.previousDir(files).list().length);
    }

    @Test
    public void padMapParsesLaysOutAndSwapsBindings() {
        // A null string parses to layout 1.
        assertEquals(1, PadMap.parse(null).layout());
        // Unknown names such as "bogus" fall back, so entry 2 still reads "west". Entries past the
        // four given come from XBOX, and a map matching no preset reports layout 2.
        PadMap m = PadMap.parse("east,south,bogus,west");
        assertEquals("east", m.pad[0]);
        assertEquals("west", m.pad[2]);
        assertEquals("west", m.pad[3]);
        assertEquals(PadMap.XBOX[4], m.pad[4]);
        assertEquals(2, m.layout());
        // NINTENDO followed by an extra entry still gives layout 0, so entries beyond the map's
        // size are ignored.
        assertEquals(0, PadMap.parse(String.join(",", PadMap.NINTENDO) + ",extra").layout());
        PadMap x = PadMap.parse(null);
        // Binding a name already in use swaps it: entry 0 takes "east", and entry 1 takes entry
        // 0's old "south".
        x.bind(0, "east");
        assertEquals("east", x.pad[0]);
        assertEquals("south", x.pad[1]);
        x.bind(2, "none");
        // "none" swaps like any other name. Entry 2 gets entry 3's old value, north, and entry 3
        // becomes none.
        x.bind(3, "none");
        assertEquals("north", x.pad[2]);
        assertEquals("none", x.pad[3]);
        assertEquals("D-pad left", PadMap.label("left"));
        assertEquals("(none)", PadMap.label("none"));
    }

    @Test
    public void theReportProviderServesOnlyReportsReadOnlyAndTailsCutAtLines() throws Exception {
        File reports = new File(app().getCacheDir(), "reports");
        File report = write(new File(reports, "bug-report-20261216-120000.txt"), "report".getBytes());
        write(new File(reports, "notes.txt"), "secret".getBytes());
        String base = "content://" + app().getPackageName() + BugReport.Files.SUFFIX + "/";
        try (Cursor c = app().getContentResolver().query(Uri.parse(base + report.getName()), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(report.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the byte length of "report", which is 6.
            assertEquals(6, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Files in the reports directory that aren't bug reports give no row, and opening one,
        // like opening a missing report, throws FileNotFoundException.
        assertNull(app().getContentResolver().query(Uri.parse(base + "notes.txt"), null, null, null, null));
        assertThrows(FileNotFoundException.class,
                () -> app().getContentResolver().openInputStream(Uri.parse(base + "bug-report-1.txt")));
        assertThrows(FileNotFoundException.class,
                () -> app().getContentResolver().openInputStream(Uri.parse(base + "notes.txt")));

        File log = write("log.txt", "first line\nsecond line\nthird\n");
        // The last 6 bytes are "third\n". The cut falls at a line start, so the "[...]" marker is
        // put before it.
        assertEquals("[...]\nthird\n", BugReport.tail(log, 6));
        assertEquals("", BugReport.tail(file("missing.txt"), 6));
        // The last 10 characters, "ine\nthird\n", start mid-line, so the partial line is dropped
        // and only "third\n" is kept after the marker.
        assertEquals("[...]\nthird\n", BugReport.tailLines("first line\nsecond line\nthird\n", 10));
        assertEquals("short", BugReport.tailLines("short", 10));
        // A blank first line gives the fallback rather than the next line.
        assertEquals("none", BugReport.firstLine("  \nsecond", "none"));
    }

    @Test
    public void theSummaryAndTheEuropeRomFollowTheSettings() throws Exception {
        // With default settings, GPU mode shows the scale, and software mode omits it.
        assertEquals("GPU · 2× · sideways", LauncherLook.summary(prefs(), true));
        assertEquals("Software · sideways", LauncherLook.summary(prefs(), false));
        prefs().edit().putInt("scale", 7).putBoolean("hd_text", true).putBoolean("stretch", true)
                .putBoolean("portrait", true).putString("language", "it").apply();
        // A stored scale of 7 shows as 4×, and the language code is shown upper-cased.
        assertEquals("GPU · 4× · HD text · stretched · upright · IT", LauncherLook.summary(prefs(), true));

        File files = app().getFilesDir();
        // This is false before any ROM is installed. A file at the ROM path holding only the four
        // letters also doesn't count.
        assertFalse(LauncherLook.isEuropeRom(files, cfg().romRelPath, "BKIP"));
        installRom("BKIP", 0);
        assertTrue(LauncherLook.isEuropeRom(files, cfg().romRelPath, "BKIP"));
        assertFalse(LauncherLook.isEuropeRom(files, cfg().romRelPath, "BKIE"));
        assertFalse(LauncherLook.isEuropeRom(files, cfg().romRelPath, ""));
        write(file(cfg().romRelPath), "BKIP".getBytes());
        assertFalse(LauncherLook.isEuropeRom(files, cfg().romRelPath, "BKIP"));
    }

    @Test
    public void theOptimizerRunsOneCompileFor1300MbUpToSixAndTheCores() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The expected counts are capped at six and at the available cores.
        int cores = Math.min(6, Runtime.getRuntime().availableProcessors());
        mi.totalMem = 4096L << 20;
        shadowOf(am).setMemoryInfo(mi);
        // 4096 MB / 1300 MB gives 3 compiles.
        assertEquals(Math.min(cores, 3), GameOptimizer.jobs(app()));
        mi.totalMem = 1000L << 20;
        shadowOf(am).setMemoryInfo(mi);
        // 1000 MB is below 1300 MB, which would give 0, but the count never drops below 1.
        assertEquals(1, GameOptimizer.jobs(app()));
        mi.totalMem = 64L << 30;
        shadowOf(am).setMemoryInfo(mi);
        // 64 GB allows about 50 compiles, so the core cap wins.
        assertEquals(cores, GameOptimizer.jobs(app()));
    }
}
