/*
 * Holds every per-game setting as immutable public fields, built with the nested Builder, whose
 * field initialisers are the defaults. The private constructor copies the builder, turning null
 * into "" only for updateRepo, builtRomSha1 and updaterTagPrefix. Code obtains the instance
 * through of(), which requires the Application to implement Provider. ROM acceptance flows from
 * builtRomSha1 and romGroups. activeRomGroup picks the single group containing the built SHA-1.
 * acceptedRomSha1s, isSupportedRom and the label and message helpers all derive from that group,
 * or from every group when none is active.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything that varies between two games of this engine, in one place. The application
 * provides a configured instance through {@link Provider}.
 */
public final class GameConfig {
    /** Shell build: the game is built from the user's ROM on the phone. */
    public final boolean shell;
    /**
     * Also folded into GameBuilder.appStamp together with the install time.
     */
    public final int versionCode;
    public final String versionName;
    /** Commit id shown in the version label. */
    public final String commit;

    // Updates.
    public final String updateRepo;
    /** SHA-1 of the ROM release this APK was built for. */
    public final String builtRomSha1;

    // Text.
    public final String title;
    /** Used in dialogs and the ROM pickers' text. */
    public final String shortTitle;
    public final String subtitle;
    /** Game name used in bug reports. */
    public final String reportGameName;
    public final String issuesUrl;

    // Updater details.
    public final String updaterApkName;
    public final String updaterTagPrefix;
    public final String updaterUserAgent;

    // Logging.
    public final String logTagOpt;
    public final String logTagGame;

    // Engine filesystem contract.
    public final String prefsName;
    /** Inside filesDir. */
    public final String romRelPath;
    public final String saveRelPath;
    public final String exportSaveName;
    /**
     * Defaults to 512 * 1024 = 524288.
     */
    public final int saveSize;
    // Library contract.
    public final String moduleLibName;
    /**
     * GameBuilder uses it as the System.loadLibrary name, the asset directory, the unpack folder
     * in filesDir and the cache work-dir prefix. The default "ntrbuild" loads libntrbuild.so.
     */
    public final String builderLibName;

    public final String europeGameCode;

    /**
     * Defaults to true.
     */
    public final boolean gpuDefault;

    // ROM versions the engine can build, grouped by release.
    public final RomGroup[] romGroups;
    /**
     * Shown by activeReleaseLabel whenever no single group is active.
     */
    public final String allReleasesLabel;
    public final String migrateRomExample;
    public final String micSampleLabel;
    public final String buttonActionsHelp;
    public final String openglNote;
    public final String wideHelp;

    /** The launcher activity subclass to start. */
    public final Class<? extends NtrLauncherActivity> launcherActivityClass;
    /** The in-game activity subclass to start. */
    public final Class<? extends NtrGameActivity> gameActivityClass;

    /** Custom menu background, or null. */
    public final BackgroundFactory backgroundFactory;
    /** Achievement tracking (optional). */
    public final AchievementsHandler achievementsHandler;

    /** A group of ROM releases, listed by SHA-1, under one label. */
    public static final class RomGroup {
        public final String label;
        /**
         * Kept as passed, not copied; acceptedRomSha1s hands out this same array when the group is
         * active.
         */
        public final String[] sha1s;
        public RomGroup(String label, String[] sha1s) {
            this.label = label;
            this.sha1s = sha1s;
        }
    }

    /** Builds the menu background. */
    public interface BackgroundFactory {
        Drawable create(Context ctx);
    }

    /** Optional achievement tracking: a menu label and a screen showing the achievements. */
    public interface AchievementsHandler {
        void show(Activity activity, File saveFile, boolean useNative, Runnable onClose);
        String menuLabel(File saveFile, boolean useNative);
    }

    /** Implemented by the app's Application class. */
    public interface Provider {
        /**
         * Called on every GameConfig.of lookup; whether it returns the same instance each time is
         * up to the application.
         */
        GameConfig gameConfig();
    }

    /** "versionName (commit)". */
    public String versionLabel() {
        // With the builder defaults this gives "0.1.0 (local)".
        return versionName + " (" + commit + ")";
    }

    /** The one ROM group this build accepts, or null = any known dump. */
    public RomGroup activeRomGroup() {
        // builtRomSha1 is never null after construction, so isEmpty is safe here. A SHA-1 listed
        // in no group also ends in null, and the first group containing it wins if it appears in
        // several.
        if (shell || builtRomSha1.isEmpty() || romGroups == null) return null;
        for (RomGroup gr : romGroups) {
            for (String s : gr.sha1s) if (s.equals(builtRomSha1)) return gr;
        }
        return null;
    }

    /** All ROM versions this build accepts: the active group's, otherwise every group's. */
    public String[] acceptedRomSha1s() {
        RomGroup gr = activeRomGroup();
        if (gr != null) return gr.sha1s;
        // The fallback keeps group order and any duplicates across groups; duplicates do not
        // affect isSupportedRom.
        List<String> all = new ArrayList<>();
        if (romGroups != null) for (RomGroup g : romGroups) for (String s : g.sha1s) all.add(s);
        return all.toArray(new String[0]);
    }

    /**
     * Matching uses String.equals, so letter case must match the stored SHA-1s exactly; an
     * uppercase hash never matches lowercase entries.
     */
    public boolean isSupportedRom(String sha1) {
        if (sha1 == null) return false;
        // Rebuilds the accepted list on each call; with an empty romGroups and no active group,
        // every SHA-1 is rejected.
        for (String s : acceptedRomSha1s()) if (s.equals(sha1)) return true;
        return false;
    }

    /** The accepted release(s), for dialogs. */
    public String activeReleaseLabel() {
        RomGroup gr = activeRomGroup();
        // With no active group and the default label, this yields "USA or Europe".
        return gr != null ? gr.label : allReleasesLabel;
    }

    /** The ROM pickers' blurb. */
    public String romHelpText() {
        // A shell build explains that the game is built on the phone; otherwise the dump must
        // match builtRomSha1's release.
        return "Choose your own dump of " + shortTitle + " (" + activeReleaseLabel() + "). "
                + (shell
                    ? "The game is then built from it on this phone. "
                    : "It must match the release this APK was built for. ")
                + "It is copied into the app's storage; nothing from the game is downloaded. "
                + "A save from melonDS (.sav) can be imported afterwards under Save file.";
    }

    /** For a rejected file: names the accepted release(s) and the file's SHA-1. */
    public String unsupportedRomMessage(String sha1) {
        return "That file is not a supported " + shortTitle + " dump (" + activeReleaseLabel()
                + ").\n" + "This file's SHA-1: " + sha1;
    }

    /**
     * Fields start at the defaults below, and each setter returns this for chaining. build can be
     * called repeatedly; every config it produces shares the same romGroups array.
     */
    public static final class Builder {
        private boolean shell;
        private int versionCode;
        private String versionName = "0.1.0", commit = "local";
        private String updateRepo = "";
        /**
         * Empty means no single release, so every known group is accepted.
         */
        private String builtRomSha1 = "";
        private String title = "", shortTitle = "", subtitle = "Nintendo DS · native Android port",
                reportGameName = "";
        private String issuesUrl = "";
        private String updaterApkName = "", updaterTagPrefix = "";
        private String updaterUserAgent = "";
        private String logTagOpt = "NtrOpt", logTagGame = "NtrGame";
        private String prefsName = "ntr_pad";
        private String romRelPath = "rom/game.nds";
        private String saveRelPath = "saves/game.sav";
        private String exportSaveName = "game.sav";
        private int saveSize = 512 * 1024;
        private String moduleLibName = "libgame.so", builderLibName = "ntrbuild";
        private String europeGameCode = "";
        private boolean gpuDefault = true;
        /**
         * An empty array is a valid setting: acceptedRomSha1s is then empty unless a group is
         * active.
         */
        private RomGroup[] romGroups = new RomGroup[0];
        private String allReleasesLabel = "USA or Europe";
        private String migrateRomExample = "your patched dump";
        private String micSampleLabel = "Blow sample button";
        private String buttonActionsHelp = "";
        private String openglNote = "";
        private String wideHelp = "With OpenGL or Compute, shows more of the world at the sides.";
        /**
         * Left null unless set; neither build nor the constructor checks these.
         */
        private Class<? extends NtrLauncherActivity> launcherActivityClass;
        private Class<? extends NtrGameActivity> gameActivityClass;
        private BackgroundFactory backgroundFactory;
        private AchievementsHandler achievementsHandler;

        public Builder shell(boolean v) { shell = v; return this; }
        public Builder versionCode(int v) { versionCode = v; return this; }
        public Builder versionName(String v) { versionName = v; return this; }
        public Builder commit(String v) { commit = v; return this; }
        public Builder updateRepo(String v) { updateRepo = v; return this; }
        public Builder builtRomSha1(String v) { builtRomSha1 = v; return this; }
        public Builder title(String v) { title = v; return this; }
        public Builder shortTitle(String v) { shortTitle = v; return this; }
        public Builder subtitle(String v) { subtitle = v; return this; }
        public Builder reportGameName(String v) { reportGameName = v; return this; }
        public Builder issuesUrl(String v) { issuesUrl = v; return this; }
        public Builder updaterApkName(String v) { updaterApkName = v; return this; }
        public Builder updaterTagPrefix(String v) { updaterTagPrefix = v; return this; }
        public Builder updaterUserAgent(String v) { updaterUserAgent = v; return this; }
        public Builder logTagOpt(String v) { logTagOpt = v; return this; }
        public Builder logTagGame(String v) { logTagGame = v; return this; }
        public Builder prefsName(String v) { prefsName = v; return this; }
        public Builder romRelPath(String v) { romRelPath = v; return this; }
        public Builder saveRelPath(String v) { saveRelPath = v; return this; }
        public Builder exportSaveName(String v) { exportSaveName = v; return this; }
        public Builder saveSize(int v) { saveSize = v; return this; }
        public Builder moduleLibName(String v) { moduleLibName = v; return this; }
        public Builder builderLibName(String v) { builderLibName = v; return this; }
        public Builder europeGameCode(String v) { europeGameCode = v; return this; }
        public Builder gpuDefault(boolean v) { gpuDefault = v; return this; }
        public Builder romGroups(RomGroup... v) { romGroups = v; return this; }
        public Builder allReleasesLabel(String v) { allReleasesLabel = v; return this; }
        public Builder migrateRomExample(String v) { migrateRomExample = v; return this; }
        public Builder micSampleLabel(String v) { micSampleLabel = v; return this; }
        public Builder buttonActionsHelp(String v) { buttonActionsHelp = v; return this; }
        public Builder openglNote(String v) { openglNote = v; return this; }
        public Builder wideHelp(String v) { wideHelp = v; return this; }
        public Builder launcherActivityClass(Class<? extends NtrLauncherActivity> v) { launcherActivityClass = v; return this; }
        public Builder gameActivityClass(Class<? extends NtrGameActivity> v) { gameActivityClass = v; return this; }
        public Builder backgroundFactory(BackgroundFactory v) { backgroundFactory = v; return this; }
        public Builder achievementsHandler(AchievementsHandler v) { achievementsHandler = v; return this; }

        public GameConfig build() { return new GameConfig(this); }
    }

    /**
     * Strings other than the three normalised ones stay null if set to null; shortTitle(null), for
     * example, prints "null" in romHelpText.
     */
    private GameConfig(Builder b) {
        shell = b.shell;
        versionCode = b.versionCode;
        versionName = b.versionName;
        commit = b.commit;
        updateRepo = b.updateRepo != null ? b.updateRepo : "";
        builtRomSha1 = b.builtRomSha1 != null ? b.builtRomSha1 : "";
        title = b.title;
        shortTitle = b.shortTitle;
        subtitle = b.subtitle;
        reportGameName = b.reportGameName;
        issuesUrl = b.issuesUrl;
        updaterApkName = b.updaterApkName;
        updaterTagPrefix = b.updaterTagPrefix != null ? b.updaterTagPrefix : "";
        updaterUserAgent = b.updaterUserAgent;
        logTagOpt = b.logTagOpt;
        logTagGame = b.logTagGame;
        prefsName = b.prefsName;
        romRelPath = b.romRelPath;
        saveRelPath = b.saveRelPath;
        exportSaveName = b.exportSaveName;
        saveSize = b.saveSize;
        moduleLibName = b.moduleLibName;
        builderLibName = b.builderLibName;
        europeGameCode = b.europeGameCode;
        gpuDefault = b.gpuDefault;
        romGroups = b.romGroups;
        allReleasesLabel = b.allReleasesLabel;
        migrateRomExample = b.migrateRomExample;
        micSampleLabel = b.micSampleLabel;
        buttonActionsHelp = b.buttonActionsHelp;
        openglNote = b.openglNote;
        wideHelp = b.wideHelp;
        launcherActivityClass = b.launcherActivityClass;
        gameActivityClass = b.gameActivityClass;
        backgroundFactory = b.backgroundFactory;
        achievementsHandler = b.achievementsHandler;
    }

    public static GameConfig of(Context context) {
        // The application context is used, so any Activity or Service context resolves to the same
        // Provider.
        Context app = context.getApplicationContext();
        if (app instanceof Provider) return ((Provider) app).gameConfig();
        // Thrown rather than falling back to defaults, because no default config exists.
        throw new IllegalStateException("Application must implement GameConfig.Provider: " + app);
    }
}
