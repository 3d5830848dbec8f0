/*
 * Runs the game build as a foreground service. start() marks a build as running and launches the
 * service, and onStartCommand puts up a notification. A worker thread then recompiles the ROM with
 * GameBuilder and compiles the module with GameOptimizer; if either step fails, it runs another
 * GameBuilder pass with the quick compiler. The static volatile fields are the state other code
 * reads, and progress() turns stage and the compilers' counters into one percentage.
 */
package com.lorvolor.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

/**
 * Builds the game in the background, under a notification, showing how far along it is.
 * <p>
 * It recompiles then compiles, straight from the ROM.
 */
public class OptimizeService extends Service {

    private static final String CHANNEL = "optimise";
    /**
     * One notification id serves the foreground notice, the progress ticks and the final message,
     * so each replaces the previous one instead of stacking.
     */
    private static final int ID = 7;

    /**
     * Stays true from start() until the worker's final post on the main thread; the tick loop ends
     * when it turns false.
     */
    private static volatile boolean running;
    static volatile String stage = "";

    /** "" when the build succeeded with clang, a message otherwise; null while it runs. */
    static volatile String result;

    /** How long the whole build took, for the log and the notification. */
    static volatile long millis;

    static void start(Context c) {
        // A call made while a build is under way returns at once instead of launching a second
        // build.
        if (running) return;
        running = true;
        result = null;
        stage = "Recompiling your ROM…";
        Intent i = new Intent(c, OptimizeService.class);
        c.startForegroundService(i);
    }

    static boolean running() { return running; }

    /** 0-100 across both stages. */
    static int progress() {
        // While compiling with clang, a GameOptimizer counter of 50 gives 50*95/100+5 = 52, and
        // 100 gives 100; a negative counter is clamped to 0 and gives 5. The quick-compiler check
        // must come first, because that stage also starts with "Compiling".
        int p = GameOptimizer.progress;
        // The quick compiler's fallback build shows the builder's own progress.
        if (stage.endsWith("(quick compiler)…")) return GameBuilder.progressSafe();
        // Recompiling shows 2%; the compile fills 5..100.
        return stage.startsWith("Compiling") ? (Math.max(0, p) * 95 / 100) + 5 : 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification note(String text, boolean ongoing, int progress) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(GameConfig.of(this).shortTitle)
         .setContentText(text)
         .setOngoing(ongoing)
         .setOnlyAlertOnce(true);
        // A negative progress, as the final message passes, leaves the progress bar off.
        if (progress >= 0) b.setProgress(100, progress, false);
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel ch = new NotificationChannel(CHANNEL, "Game build",
                NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
        Notification first = note("Building the game…", true, 0);
        // A service started with startForegroundService must call startForeground soon or the
        // system stops it, so this runs before the intent check; on API 29 and up it also declares
        // the data-sync type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, first,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else startForeground(ID, first);

        // With no intent there is no build request to serve, so the flag is cleared and the
        // service stops.
        if (intent == null) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;

        // Poll the stage: the compiler runs on another thread, and the user wants to see life.
        final Handler ui = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // Once the final post clears running, the next tick returns without rescheduling
                // itself.
                if (!running) return;
                nm.notify(ID, OptimizeService.this.note(stage + " " + progress() + "%", true, progress()));
                ui.postDelayed(this, 2000);
            }
        };
        ui.postDelayed(tick, 2000);

        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            GameConfig cfg = GameConfig.of(this);
            File rom = new File(getFilesDir(), cfg.romRelPath);
            File module = new File(getFilesDir(), "game/" + cfg.moduleLibName);
            module.getParentFile().mkdirs();

            String error = GameBuilder.run(this, rom, module, false);
            long recompiled = System.currentTimeMillis();
            BugReport.buildLog(this, "recompile "
                    + (error == null ? "done" : "failed: " + error)
                    + " in " + (recompiled - t0) + " ms");

            if (error == null) {
                stage = "Compiling the game with clang…";
                error = GameOptimizer.run(this, module);
            }
            String outcome;
            if (error == null) {
                outcome = "";
            } else {
                // Never leave the player without a game: recompile with TinyCC.
                BugReport.buildLog(this, "clang build failed, TinyCC instead: " + error);
                stage = "Compiling the game (quick compiler)…";
                String tcc = GameBuilder.run(this, rom, module, true);
                outcome = tcc == null ? "Built with the quick compiler (clang failed: " + error + ")"
                        : "The game could not be built: " + tcc;
            }
            // Mark the module current only when a build produced it.
            GameBuilder.deleteTree(GameOptimizer.dir(this));
            // A failure outcome starts with "The game", so the module is stamped only after a
            // clang or quick-compiler build, and only when the file exists.
            if (module.isFile() && (outcome.isEmpty() || outcome.startsWith("Built"))) {
                GameBuilder.stamp(this);
            }

            millis = System.currentTimeMillis() - t0;
            BugReport.buildLog(this,
                    "game build finished in " + millis + " ms: "
                    + (outcome.isEmpty() ? "clang" : outcome));

            // Result, flag and final notification are set on the main thread, the same thread the
            // tick runs on, so no later tick can overwrite the final message.
            ui.post(() -> {
                result = outcome;
                running = false;
                stopForeground(true);
                nm.notify(ID, note(outcome.isEmpty() ? "The game is ready (built in "
                        + (millis / 1000) + " s)." : outcome, false, -1));
                stopSelf();
            });
        }).start();

        return START_NOT_STICKY;
    }
}
