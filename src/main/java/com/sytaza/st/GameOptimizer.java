package com.sytaza.st;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.lorvolor.engine.GameBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Optional second-stage build: the generated C files are recompiled with clang
 * (-O2) and the game module is relinked from the resulting objects. clang and lld
 * run from the bundled LLVM toolchain in the native library directory.
 */
final class GameOptimizer {
    private static final String TAG = "STOpt";

    /** Optimisation level passed to clang. */
    static final String LEVEL = "-O2";

    private GameOptimizer() {}

    static File dir(Context c) {  // private scratch: staged C, headers and object files
        return new File(c.getFilesDir(), "opt");
    }

    // ---- toolchain -----------------------------------------------------------------
    // clang and lld come from the `libllvm.so` multicall binary ("clang" / "ld.lld"
    // as the first argument) when it is present; otherwise the split
    // libclang_exe/liblld_exe pair is used (lld with "-flavor gnu").

    private static File lib(Context c, String name) {
        return new File(c.getApplicationInfo().nativeLibraryDir, name);
    }

    /** The toolchain is installed as native libs; without them clang cannot run here at all. */
    static boolean available(Context c) {
        return lib(c, "libllvm.so").isFile() ||
                lib(c, "libclang_exe.so").isFile() && lib(c, "liblld_exe.so").isFile();
    }

    /**
     * An optimised build is waiting to run: the staged C in gen/ is the marker.
     */
    static boolean pending(Context c) {
        return available(c) && new File(dir(c), "gen").isDirectory();
    }

    /**
     * Both builders return a new mutable list because run() appends arguments to it.
     */
    private static List<String> clang(Context c) {
        File multicall = lib(c, "libllvm.so");
        return multicall.isFile() ? new ArrayList<>(Arrays.asList(multicall.getPath(), "clang"))
                : new ArrayList<>(Arrays.asList(lib(c, "libclang_exe.so").getPath()));
    }

    private static List<String> lld(Context c) {
        File multicall = lib(c, "libllvm.so");
        return multicall.isFile() ? new ArrayList<>(Arrays.asList(multicall.getPath(), "ld.lld"))
                : new ArrayList<>(Arrays.asList(lib(c, "liblld_exe.so").getPath(), "-flavor", "gnu"));
    }

    /**
     * Compile jobs at a time: limited by CPU first (at most 6) and by RAM second,
     * allowing about 1300 MB of total memory per running clang.
     */
    static int jobs(Context c) {
        // Between 1 and 6 jobs from CPU count; an 8-core device gets 6.
        int j = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors()));
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The RAM cap allows one clang per 1300 MB (1,363,148,800 bytes) of total memory. 8 GB
            // gives 6 jobs, 4 GB gives 3, and anything under 1300 MB gives 0, which is raised to
            // 1.
            j = (int) Math.max(1, Math.min(j, mi.totalMem / (1300L << 20)));  // 1300 MB per file
        }
        return j;
    }

    // ---- progress ------------------------------------------------------------------

    static volatile int progress = -1;  // 0..95 while compiling, -1 otherwise

    // ---- the whole second stage ---------------------------------------------------

    /**
     * Compiles the files in gen/ at {@link #LEVEL} and relinks the module at
     * {@code moduleSo}. Returns null on success, otherwise an error message; on
     * failure the module is left untouched and gen/ stays in place.
     */
    static String run(Context c, File moduleSo) {
        File d = dir(c), gen = new File(d, "gen");
        File obj = new File(d, "obj");
        File tccObj = new File(d, "tcc-obj");
        // With hot_*.c files and TinyCC objects present, only the hot files (and the
        // function table) are optimised; the rest keeps its TinyCC objects.
        File[] hot = gen.listFiles((dir, n) -> n.startsWith("hot_") && n.endsWith(".c"));
        // Mixed mode needs both hot_*.c files and a tcc-obj/ directory. If either is missing,
        // every .c file in gen/ is compiled with clang.
        final boolean mixed = hot != null && hot.length > 0 && tccObj.isDirectory();
        final File[] src = gen.listFiles((dir, n) -> n.endsWith(".c")
                && (!mixed || n.startsWith("hot_") || n.equals("func_table.c")));
        if (src == null || src.length == 0)
            return "No C to optimise (build the game first).";
        // obj/ is emptied first so that objects from an earlier run are never linked.
        GameBuilder.deleteTree(obj);
        obj.mkdirs();

        // Biggest files first, so the longest compile does not start last.
        Arrays.sort(src, (a, b) -> Long.compare(b.length(), a.length()));
        long totalBytes = 0;
        for (File f : src) totalBytes += f.length();
        final long allBytes = totalBytes;

        final AtomicLong doneBytes = new AtomicLong();
        final AtomicReference<String> firstError = new AtomicReference<>();

        final int jobs = jobs(c);
        final long t0 = System.nanoTime();
        progress = 0;
        BugReport.buildLog(c, "optimised build: " + src.length + " files, " + (totalBytes >> 20) + " MB of C, "
                + jobs + " at once, " + LEVEL + (mixed ? " (hot functions only, the rest from TinyCC)" : ""));
        ExecutorService pool = Executors.newFixedThreadPool(jobs);
        for (final File s : src) pool.execute(() -> {
            // Once any file has failed, jobs still queued return without starting clang, but
            // compiles already running finish.
            if (firstError.get() != null) return;  // another file failed — stop wasting the RAM
            String stem = s.getName().replace(".c", "");
            // clang writes to .o.tmp and the rename comes only after a zero exit. A partial object
            // therefore never carries the .o name that the link step lists, and it never hides a
            // TinyCC object from the cold set.
            File o = new File(obj, stem + ".o"), tmp = new File(obj, stem + ".o.tmp");
            List<String> cmd = clang(c);
            cmd.addAll(Arrays.asList(
                    "--target=aarch64-linux-android26", LEVEL, "-fPIC", "-w", "-c",
                    "-ffreestanding", "-nostdinc", "-isystem", new File(d, "inc").getPath(),
                    "-I" + gen.getPath(), "-I" + new File(d, "rt").getPath(),
                    "-DNTR_GAME_MODULE=1", s.getPath(), "-o", tmp.getPath()));
            long t = System.nanoTime();
            String err = exec(c, cmd);
            // The object only counts once it has been renamed from its temporary name.
            if (err != null || !tmp.renameTo(o)) {
                firstError.compareAndSet(null, "Compiling " + s.getName() + " failed: " + err);
                return;
            }
            Log.i(TAG, s.getName() + " " + ((System.nanoTime() - t) / 1000000) + " ms");
            // Progress is weighted by source bytes, not file count, and stops at 95 until the link
            // ends. For example, 30 MB done out of 120 MB gives 23.
            progress = (int) (doneBytes.addAndGet(s.length()) * 95 / allBytes);
        });
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) ;
        } catch (InterruptedException e) {
            // Interrupting the waiting thread abandons the stage and leaves gen/ for a later run.
            pool.shutdownNow();
            progress = -1;
            return "Stopped.";
        }
        if (firstError.get() != null) {
            progress = -1;
            return firstError.get();  // gen/ stays for the next run
        }
        final long tCompiled = System.nanoTime();

        // The link goes to a sibling .opt file and is renamed over moduleSo only after lld
        // succeeds, so a failed link leaves the old module in place.
        File out = new File(moduleSo.getPath() + ".opt");
        List<String> link = lld(c);
        link.addAll(Arrays.asList("--threads=1", "-shared", "-Bsymbolic",
                "-soname", "libst_game.so", "-o", out.getPath()));
        File[] objects = obj.listFiles((dir, n) -> n.endsWith(".o"));
        if (objects == null)
            return "No objects.";
        Arrays.sort(objects);  // keeps the link order stable
        for (File o : objects)
            link.add(o.getPath());
        if (mixed) {  // the cold files keep their TinyCC objects
            // A TinyCC object is cold only when obj/ has no file of the same name. This relies on
            // clang objects being named <stem>.o exactly like the TinyCC ones.
            File[] cold = tccObj.listFiles((dir, n) -> n.endsWith(".o") && !new File(obj, n).isFile());
            if (cold == null)
                return "No TinyCC objects.";
            Arrays.sort(cold);
            for (File o : cold)
                link.add(o.getPath());
        }
        link.add("/system/lib64/libc.so");
        String err = exec(c, link);
        if (err != null) {
            progress = -1;
            return "Linking the optimised game failed: " + err;
        }
        if (!out.renameTo(moduleSo)) {
            progress = -1;
            return "Cannot store the optimised game.";
        }
        long tEnd = System.nanoTime();
        // Compile time is reported in whole seconds and link time in milliseconds.
        String res = "clang " + LEVEL + (mixed ? " hot functions" : "") + ", " + jobs + " at once: compile " + ((tCompiled - t0) / 1000000000) + " s, link "
                + ((tEnd - tCompiled) / 1000000) + " ms, " + (moduleSo.length() >> 20) + " MB";
        BugReport.buildLog(c, "optimised build done: " + res);
        try (FileOutputStream fo = new FileOutputStream(new File(moduleSo.getParentFile(), "optimised.txt"))) {
            fo.write(res.getBytes("UTF-8"));
        } catch (IOException ignored) {}
        GameBuilder.deleteTree(d);  // the stage is done; removing gen/ also clears pending()
        progress = -1;
        return null;
    }

    /**
     * Runs a tool with stderr merged into stdout. It returns null on exit 0, otherwise the exit
     * code plus about the first 4000 characters of output.
     */
    private static String exec(Context c, List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            // This lets the toolchain binaries load their shared libraries from the native library
            // directory.
            pb.environment().put("LD_LIBRARY_PATH", c.getApplicationInfo().nativeLibraryDir);
            Process p = pb.start();
            StringBuilder o = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String l;
                // Output is read to the end even past the cap so the child never blocks on a full
                // pipe.
                while ((l = r.readLine()) != null)
                    if (o.length() < 4000)
                        o.append(l).append('\n');
            }
            int rc = p.waitFor();
            return rc == 0 ? null : "exit " + rc + "\n" + o;
        } catch (IOException | InterruptedException e) {
            return e.toString();
        }
    }
}
