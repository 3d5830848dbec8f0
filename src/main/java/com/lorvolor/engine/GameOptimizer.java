/*
 * Turns the generated C that GameBuilder left in filesDir/opt/gen into an optimised game module
 * using the bundled clang and lld. These are either one libllvm.so or two separate executables in
 * the native library directory. Sources compile in parallel on a fixed pool into opt/obj, tracked
 * by the shared volatile progress: -1 while idle and 0 to 95 while compiling. The objects are then
 * linked into a temporary file next to the module, which replaces the module only after a
 * successful link. When hot_* sources and opt/tcc-obj exist, only the hot functions and the
 * function table are recompiled, and the remaining TinyCC objects fill in. Success deletes opt, so
 * pending becomes false.
 */
package com.lorvolor.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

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
 * Compiles the C the game build left in filesDir/opt/gen with the bundled on-device clang
 * and links it into an optimised game module that replaces the given one.
 */
final class GameOptimizer {
    /** Optimisation level passed to clang. */
    static final String LEVEL = "-O2";

    /** -1 = not optimising, 0..95 = on-device compile in progress. */
    static volatile int progress = -1;

    private GameOptimizer() {}

    /**
     * GameBuilder clears this directory and fills gen, inc and rt.
     */
    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "opt");
    }

    private static File lib(Context ctx, String name) {
        return new File(ctx.getApplicationInfo().nativeLibraryDir, name);
    }

    /** A bundled compiler ships with this build: either a single libllvm.so, or separate
     *  clang and lld executables packaged as libraries. */
    static boolean available(Context ctx) {
        // && binds tighter than ||: either libllvm.so alone, or both separate executables.
        return lib(ctx, "libllvm.so").isFile()
                || lib(ctx, "libclang_exe.so").isFile() && lib(ctx, "liblld_exe.so").isFile();
    }

    /** Generated C is waiting to be optimised and a compiler is available. */
    static boolean pending(Context ctx) {
        // True only while opt/gen exists; a successful run deletes it.
        return available(ctx) && new File(dir(ctx), "gen").isDirectory();
    }

    /** The C compiler command line up to its first argument. */
    private static List<String> clang(Context ctx) {
        File llvm = lib(ctx, "libllvm.so");
        // A fresh mutable ArrayList is returned because callers append arguments; the fixed-size
        // Arrays.asList list would throw on addAll. The second element selects the tool inside
        // libllvm.so.
        if (llvm.isFile()) return new ArrayList<>(Arrays.asList(llvm.getPath(), "clang"));
        return new ArrayList<>(Arrays.asList(lib(ctx, "libclang_exe.so").getPath()));
    }

    /** The linker command line up to its first argument. */
    private static List<String> lld(Context ctx) {
        File llvm = lib(ctx, "libllvm.so");
        if (llvm.isFile()) return new ArrayList<>(Arrays.asList(llvm.getPath(), "ld.lld"));
        // "-flavor gnu" selects lld's GNU/ELF driver when the standalone lld executable is used.
        return new ArrayList<>(Arrays.asList(
                lib(ctx, "liblld_exe.so").getPath(), "-flavor", "gnu"));
    }

    /**
     * Parallel compiles: at most six and at most the core count, and one per 1300 MB of
     * total memory, but at least one.
     */
    static int jobs(Context ctx) {
        int cores = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors()));
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // 1300L << 20 is 1300 MiB in bytes. An 8-core phone with 4096 MiB gives min(6, 4096 /
            // 1300 = 3) = 3 jobs; under 1300 MiB the quotient is 0 and is raised to 1.
            cores = (int) Math.max(1, Math.min(cores, mi.totalMem / (1300L << 20)));
        }
        return cores;
    }

    /**
     * Compiles filesDir/opt/gen and links the result into {@code module} (deleting
     * filesDir/opt on success). Every failure returns a message instead of throwing.
     *
     * @return null on success; otherwise a message for the build alert
     */
    static String run(Context ctx, File module) {
        GameConfig cfg = GameConfig.of(ctx);
        String pre = cfg.logTagOpt;
        File root = dir(ctx), gen = new File(root, "gen"), obj = new File(root, "obj");
        // With hot_* sources and TinyCC objects present, only the hot functions and the
        // function table go through clang; the remaining objects come from TinyCC.
        File tcc = new File(root, "tcc-obj");
        // listFiles is null when gen is missing; mixed is then false and the null file list below
        // returns the message.
        File[] hot = gen.listFiles((d, n) -> n.startsWith("hot_") && n.endsWith(".c"));
        boolean mixed = hot != null && hot.length > 0 && tcc.isDirectory();
        // With hot_a.c, hot_b.c, func_table.c and misc.c in gen and tcc-obj present, three files
        // compile; without tcc-obj, all four do.
        File[] files = gen.listFiles((d, n) -> n.endsWith(".c")
                && (!mixed || n.startsWith("hot_") || n.equals("func_table.c")));
        if (files == null || files.length == 0) return "No C to optimise (build the game first).";

        // Biggest first, so the largest source does not run alone at the end of the build.
        GameBuilder.deleteTree(obj);
        obj.mkdirs();
        // The arguments are swapped in the comparator, giving descending size.
        Arrays.sort(files, (a, b) -> Long.compare(b.length(), a.length()));
        long totalSrc = 0;
        for (File f : files) totalSrc += f.length();
        long totalDone = totalSrc;
        AtomicLong doneSrc = new AtomicLong();
        AtomicReference<String> error = new AtomicReference<>();
        int jobs = jobs(ctx);
        long t0 = System.nanoTime();
        // Set before any task starts so pollers see the compile phase at once.
        progress = 0;
        BugReport.buildLog(ctx, "optimised build: " + files.length + " files, "
                + (totalDone >> 20) + " MB of C, " + jobs
                + " at once, " + LEVEL + (mixed ? " (hot functions only, the rest from TinyCC)" : ""));
        ExecutorService pool = Executors.newFixedThreadPool(jobs);
        for (File src : files) pool.execute(() -> {
            // Once any compile has failed, queued tasks return without starting clang; tasks
            // already running finish.
            if (error.get() != null) return;
            // For example, "hot_a.c" becomes stem "hot_a", target obj/hot_a.o and temporary
            // obj/hot_a.o.tmp.
            String stem = src.getName().replace(".c", "");
            File target = new File(obj, stem + ".o");
            File part = new File(obj, stem + ".o.tmp");
            // The output goes to .o.tmp and is renamed only on success, so every .o in obj is a
            // complete compile and the link never picks up partial output.
            List<String> argv = clang(ctx);
            // -nostdinc with -isystem opt/inc limits system includes to the compiler headers kept
            // by GameBuilder; -w silences warnings.
            argv.addAll(Arrays.asList(
                "--target=aarch64-linux-android26", LEVEL, "-fPIC", "-w", "-c",
                "-ffreestanding", "-nostdinc",
                "-isystem", new File(root, "inc").getPath(),
                "-I" + gen.getPath(), "-I" + new File(root, "rt").getPath(),
                "-DNTR_GAME_MODULE=1", src.getPath(), "-o", part.getPath()));
            long s0 = System.nanoTime();
            String err = exec(ctx, argv);
            if (err != null || !part.renameTo(target)) {
                // compareAndSet keeps only the first failure; err is null when only the rename
                // failed, which gives "failed: null".
                error.compareAndSet(null, "Compiling " + src.getName() + " failed: " + err);
                return;
            }
            Log.i(pre, src.getName() + " " + (System.nanoTime() - s0) / 1_000_000 + " ms");
            // Progress advances by source size compiled.
            progress = (int) (doneSrc.addAndGet(src.length()) * 95 / totalDone);
        });
        // Stops accepting tasks; queued tasks still run.
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                // Wait for the compiles; an interrupt stops the pool.
            }
        } catch (InterruptedException e) {
            // shutdownNow interrupts the workers, whose exec calls then return the
            // InterruptedException text.
            pool.shutdownNow();
            progress = -1;
            return "Stopped.";
        }
        // obj and gen are left in place on failure, so pending stays true and the optimisation can
        // be run again.
        if (error.get() != null) { progress = -1; return error.get(); }
        long t1 = System.nanoTime();

        // Link into a temporary file first, then move it over the module.
        File tmp = new File(module.getPath() + ".opt");
        List<String> argv = lld(ctx);
        // -Bsymbolic binds the module's references to its own definitions, and -soname gives it
        // the configured library name.
        argv.addAll(Arrays.asList("--threads=1",
                "-shared", "-Bsymbolic", "-soname", cfg.moduleLibName, "-o", tmp.getPath()));
        File[] objects = obj.listFiles((d, n) -> n.endsWith(".o"));
        if (objects == null) return "No objects.";
        // Sorted by path, so the link order is the same on every run.
        Arrays.sort(objects);
        for (File o : objects) argv.add(o.getPath());
        if (mixed) {
            // TinyCC objects not replaced by a clang-compiled object of the same name.
            File[] tccObjs = tcc.listFiles((d, n) -> n.endsWith(".o")
                    && !new File(obj, n).isFile());
            if (tccObjs == null) return "No TinyCC objects.";
            Arrays.sort(tccObjs);
            for (File o : tccObjs) argv.add(o.getPath());
        }
        // The module is linked against the device libc by absolute path, because -nostdinc builds
        // ship no libc of their own.
        argv.add("/system/lib64/libc.so");
        String err = exec(ctx, argv);
        if (err != null) { progress = -1; return "Linking the optimised game failed: " + err; }
        // File.renameTo replaces module in place here, since both files sit in the same directory.
        if (!tmp.renameTo(module)) { progress = -1; return "Cannot store the optimised game."; }
        long t2 = System.nanoTime();
        String report = "clang " + LEVEL + (mixed ? " hot functions" : "") + ", " + jobs
                + " at once: compile " + ((t1 - t0) / 1_000_000_000L) + " s, link "
                + ((t2 - t1) / 1_000_000) + " ms, " + (module.length() >> 20) + " MB";
        BugReport.buildLog(ctx, "optimised build done: " + report);
        // Kept next to the module as a record of the optimised build (best effort).
        try (FileOutputStream out =
                new FileOutputStream(new File(module.getParentFile(), "optimised.txt"))) {
            out.write(report.getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
        // Removing opt also removes gen, so pending turns false until the next game build.
        GameBuilder.deleteTree(root);
        progress = -1;
        return null;
    }

    /**
     * Runs one tool and merges stderr into stdout. The whole stream is read before waitFor, so the
     * child cannot block on a full pipe. Output is kept only while under about 4000 characters,
     * although the last appended line can exceed that. LD_LIBRARY_PATH lets the executables find
     * their shared libraries in nativeLibraryDir.
     */
    private static String exec(Context ctx, List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            pb.environment().put("LD_LIBRARY_PATH", ctx.getApplicationInfo().nativeLibraryDir);
            Process p = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r =
                    new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (out.length() < 4000) out.append(l).append('\n');
                }
            }
            int rc = p.waitFor();
            // Example: exit code 1 gives "exit 1" followed by the captured output; exit 0 gives
            // null.
            return rc == 0 ? null : "exit " + rc + "\n" + out;
        } catch (IOException | InterruptedException e) {
            // Start and wait failures return the exception text instead of throwing.
            return e.toString();
        }
    }

}
