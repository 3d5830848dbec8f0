/*
 * Recompiles the user's ROM into game code by handing file paths to a native builder library,
 * which is loaded once per process. Each run first unpacks the builder's bundled asset tree into
 * app storage and wipes filesDir/opt. It then runs the native build. Unless the build is
 * TinyCC-only, it moves the compiler headers and runtime sources into opt so that GameOptimizer
 * can compile the generated C later. The loaded flag is shared with progressSafe, so another
 * thread can poll progress safely. appStamp and stamp write a marker of the installed app build
 * next to the built game.
 */
package com.lorvolor.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the app's private copy of a game ROM into game code by recompiling it on-device
 * through the native builder library.
 *
 * <p>Runs on the caller's thread and blocks for the duration; {@link #progressSafe} can be
 * polled from another thread meanwhile.
 */
public final class GameBuilder {
    /**
     * Set only after System.loadLibrary returns; volatile so a polling thread sees it. Calling the
     * native progress before the library is loaded would throw UnsatisfiedLinkError.
     */
    private static volatile boolean loaded;

    private GameBuilder() {}

    /** Build progress as reported by the native builder; 0 before the library is loaded. */
    static int progressSafe() {
        return loaded ? progress() : 0;
    }

    /**
     * Compiles {@code rom} into {@code out}.
     *
     * @param tcc true builds through TinyCC only; false also leaves the generated C and the
     *     compiler's headers behind for {@link GameOptimizer}
     * @return null on success; otherwise a message for the user describing what failed
     */
    static String run(Context ctx, File rom, File out, boolean tcc) {
        // Throws IllegalStateException, which is not caught here, if the application does not
        // implement GameConfig.Provider.
        GameConfig cfg = GameConfig.of(ctx);
        try {
            // If loadLibrary throws, loaded stays false and the next run tries again; the error
            // becomes the returned message.
            if (!loaded) {
                System.loadLibrary(cfg.builderLibName);
                loaded = true;
            }

            // Unpack the builder's assets into app data: the native library receives paths
            // and reads them itself.
            File names = new File(ctx.getFilesDir(), cfg.builderLibName);
            // Clears leftovers from an earlier run that ended with an IOException, so stale assets
            // never mix with the fresh copy.
            deleteTree(names);
            unpack(ctx.getAssets(), cfg.builderLibName, names);

            // Without TinyCC-only mode the generated C goes to opt/gen for the optimised build.
            // opt is wiped before every build, TinyCC-only included, so no generated C or headers
            // from an earlier build remain for GameOptimizer.pending to find.
            File optDir = GameOptimizer.dir(ctx);
            deleteTree(optDir);
            // With the default builderLibName "ntrbuild", the work directory is
            // cacheDir/ntrbuild-work; genDir is null in TinyCC-only mode.
            String err = build(rom.getPath(), names.getPath(), out.getPath(),
                    new File(ctx.getCacheDir(), cfg.builderLibName + "-work").getPath(),
                    tcc ? null : new File(optDir, "gen").getPath(), tcc);
            // Keep the compiler headers and the runtime sources from the unpacked assets; the
            // optimised build compiles against them.
            if (err == null && !tcc
                    && (!new File(names, "tcc/include").renameTo(new File(optDir, "inc"))
                    || !new File(names, "rt").renameTo(new File(optDir, "rt")))) {
                err = "Cannot keep the compiler's headers.";
                deleteTree(optDir);
            }
            // Reached on success and on build failure, and deletes whatever the renames did not
            // move out; the catch path skips it, and the next run's cleanup at the top removes it.
            deleteTree(names);
            return err;
        } catch (IOException | UnsatisfiedLinkError e) {
            // Only unpacking I/O and a failed library load are caught; getMessage may be null,
            // which yields "...: null".
            return "The game could not be built: " + e.getMessage();
        }
    }

    /** Opaque marker of the installed app build. */
    static String appStamp(Context ctx) {
        GameConfig cfg = GameConfig.of(ctx);
        try {
            // lastUpdateTime changes on every install, even when the version code does not.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime
                    + ":" + cfg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty stamp when the package lookup fails; stamp then writes an empty
            // file.
            return "";
        }
    }

    /** Records which app build produced the game now in filesDir/game (best effort). */
    static void stamp(Context ctx) {
        // Opening fails if filesDir/game does not exist; the exception is swallowed, so nothing is
        // recorded then.
        try (FileOutputStream out = new FileOutputStream(
                new File(ctx.getFilesDir(), "game/built-for.txt"))) {
            out.write(appStamp(ctx).getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
    }

    /**
     * A path that lists children is treated as a directory: it is created at dst and walked
     * recursively. Anything else is copied as a file in 64 KiB chunks.
     */
    private static void unpack(AssetManager am, String path, File dst) throws IOException {
        String[] kids = am.list(path);
        if (kids != null && kids.length > 0) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot create " + dst);
            for (String k : kids) unpack(am, path + "/" + k, new File(dst, k));
            return;
        }
        try (InputStream in = am.open(path); OutputStream o = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            // read returns -1 at end of stream, which stops the loop.
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        }
    }

    /**
     * Depth-first because File.delete fails on a non-empty directory. listFiles is null for a
     * plain or missing file, so f is deleted directly; delete failures are ignored.
     */
    public static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Paths only, all work happens natively. null on success, otherwise an error message. */
    private static native String build(String romPath, String stubsDir, String outPath,
                                       String workDir, String genDir, boolean tcc);

    /**
     * Package-private; callers that might run before the library is loaded should go through
     * progressSafe.
     */
    static native int progress();
}
