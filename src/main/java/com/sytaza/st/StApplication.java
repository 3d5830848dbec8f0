/*
 * Supplies the engine with this game's fixed configuration. The application subclass overrides
 * createGameConfig, which fills a GameConfig.Builder with build-time constants, display and help
 * text, relative file paths, native library names, the accepted ROM digest groups and the two
 * activity classes, then returns the built result. The three static RomGroup constants are the
 * only shared state. They are created once when the class loads and handed together to romGroups,
 * so adding a ROM release means adding a constant and listing it there.
 */
package com.sytaza.st;

import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.NtrApplication;

/**
 * The Spirit Tracks adapter: declares the game's configuration for the
 * engine.
 */
public final class StApplication extends NtrApplication {

    /** The ROM builds this game accepts, by SHA-1. */
    private static final GameConfig.RomGroup USA = new GameConfig.RomGroup(
        "USA: clean, D-pad patch, or D-pad + QoL patch v0.9c",
        new String[] {
            "1f0921b5e99db9d92d24710f1b004e4f3c997b73",
            "6a63d88702c34da626e273dfca4931d52ac4551b",
            "6896c1db2b3a725cb991f711a875fc2228b7620e",
        });

    /**
     * Each group pairs a label with the hex SHA-1 strings it accepts. Europe revision 0 and
     * revision 1 are kept as separate groups, so each keeps its own label.
     */
    private static final GameConfig.RomGroup EUROPE = new GameConfig.RomGroup(
        "Europe, Revision 0",
        new String[] {
            "9e99cc803a14ce038eb908db585431f8254f09ee",
            "25754d08acf6d38b1faf79d2817a798e740dacd1",
            "573c95f60bc0a1e6d00076066dbf84cbd2cf52c5",
        });

    /**
     * Revision 1 lists five digests, where the other two groups list three each.
     */
    private static final GameConfig.RomGroup EUROPE_REV1 = new GameConfig.RomGroup(
        "Europe, Revision 1",
        new String[] {
            "dcb221a89acb894503a461c2c7d4cfdad9a06b68",
            "b9096f46e9163750a9e3f6c2fc0758e6094b6135",
            "b0288a880498c12508e53f4373085eb88955e14b",
            "4efbff9a263fe622f3f7e7cfb7bea8046b86e57d",
            "52d7f22255d5d86fc40d3a43c7de969e0365ff7d",
        });

    /**
     * A new Builder and a new GameConfig are made on every call, because nothing here caches the
     * result.
     */
    @Override protected GameConfig createGameConfig() {
        // The BuildConfig values come from the build and are passed through unchanged. The title
        // holds a "\n" so that it splits over two lines. saveSize is 1048576, which is 1024 ×
        // 1024. romGroups receives the groups in the order USA, EUROPE, EUROPE_REV1. The
        // backgroundFactory lambda ignores its context and returns a fresh LauncherArt each time
        // it is called.
        return new GameConfig.Builder()
            .shell(BuildConfig.SHELL)
            .versionCode(BuildConfig.VERSION_CODE)
            .versionName(BuildConfig.VERSION_NAME)
            .commit(BuildConfig.COMMIT)
            .updateRepo(BuildConfig.UPDATE_REPO)
            .builtRomSha1(BuildConfig.ROM_SHA1)
            .title("The Legend of Zelda\nSpirit Tracks")
            .shortTitle("Spirit Tracks")
            .reportGameName("Spirit Tracks Recomp")
            .issuesUrl("https://github.com/example-dev/phantom-tracks/issues/new")
            .updaterApkName("SpiritTracks.apk")
            .updaterTagPrefix("st-v")
            .updaterUserAgent("SpiritTracksRecomp-updater")
            .logTagOpt("STOpt")
            .logTagGame("STGame")
            .prefsName("st_pad")
            .romRelPath("rom/bkie.nds")
            .saveRelPath("saves/bkie.sav")
            .exportSaveName("SpiritTracks.sav")
            .saveSize(1048576)
            .moduleLibName("libst_game.so")
            .builderLibName("stbuild")
            .europeGameCode("BKIP")
            .gpuDefault(true)
            .romGroups(USA, EUROPE, EUROPE_REV1)
            .allReleasesLabel("USA or Europe, clean or patched")
            .migrateRomExample("your D-pad + QoL patched dump")
            .micSampleLabel("Blow button (the Spirit Flute)")
            .buttonActionsHelp(
                "On the field the D-pad runs (Y + D-pad walks), A talks and picks "
                    + "up, A + a direction rolls, B swings the sword. On the game's "
                    + "screens, in a conversation and on the train, the D-pad or stick "
                    + "moves a pointer: A touches there (hold to drag), B taps the back "
                    + "arrow. Works with a controller and the on-screen buttons. (A "
                    + "ROM with a D-pad patch keeps its own.)")
            .openglNote("Compute draws the game at higher resolution with "
                + "accurate 3D. OpenGL is much faster on older phones. "
                + "Software uses the DS's native picture.")
            .wideHelp("With OpenGL or Compute, shows more of the world at the sides.")
            .launcherActivityClass(LauncherActivity.class)
            .gameActivityClass(GameActivity.class)
            .backgroundFactory(ctx -> new LauncherArt())
            // No achievement set is defined for Spirit Tracks yet, so the
            // menu shows a "coming soon" entry.
            .achievementsHandler(new GameConfig.AchievementsHandler() {
                // The label is the same whatever saveFile and useNative are.
                @Override public String menuLabel(java.io.File saveFile, boolean useNative) {
                    return "Achievements (coming soon)";
                }
                // saveFile, useNative and onChanged are all ignored, and onChanged is never run,
                // since nothing is changed here.
                @Override public void show(android.app.Activity host, java.io.File saveFile,
                        boolean useNative, Runnable onChanged) {
                    // The positive button is given a null listener, so pressing OK only dismisses
                    // the dialog.
                    new android.app.AlertDialog.Builder(host,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Achievements")
                        .setMessage("Coming soon: achievements for Spirit Tracks are on the way.")
                        .setPositiveButton("OK", null)
                        .show();
                }
            })
            .build();
    }
}
