package com.sytaza.st;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A bug report is one text file: the app, ROM, phone and display details, the settings, and the
 * tails of the logs. It is written to the reports cache dir and offered through the share sheet.
 */
final class BugReport {
    private BugReport() {}

    private static final String TAG = "STOpt";
    static final String GAME = "Spirit Tracks Recomp";
    static final String ISSUES = "https://github.com/example-dev/spirit-tracks-recomp/issues/new";

    private static final long BUILD_LOG_MAX = 256 * 1024; // the build log rotates like log.txt does

    /**
     * One line in the game's build log (filesDir/build-log.txt), rotated at 256 KiB into
     * build-log.old.txt. Also mirrored to logcat, with a date prefix in the file.
     */
    static synchronized void buildLog(Context c, String line) {
        // The class lock (static synchronized) keeps one caller's size check, rotation and append
        // from interleaving with another's.
        Log.i(TAG, line);
        File log = new File(c.getFilesDir(), "build-log.txt");
        // The check runs before the write, so a file can pass 256 KiB by one line before it
        // rotates. At most two files, each a little over 256 KiB, are kept.
        if (log.length() > BUILD_LOG_MAX) {
            File old = new File(c.getFilesDir(), "build-log.old.txt");
            // Only one older generation is kept; whatever it held is dropped.
            old.delete();
            // The result is not checked: if the rename fails, the line is appended to the same
            // file, and the next call tries the rotation again.
            log.renameTo(old);
        }
        // Locale.US keeps the digits ASCII whatever the phone's language.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US).format(new Date());
        // Append mode: the file is created by the first line, and again by the first line after a
        // rotation.
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write((stamp + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Done by now, or the storage is full: neither is worth an alert.
        }
    }

    /** Builds the report off the UI thread, then opens the share sheet. */
    static void share(Activity a) {
        Toast.makeText(a, "Gathering the bug report…", Toast.LENGTH_SHORT).show();
        // write() reads several files and hashes the whole ROM, so it runs on its own thread. Only
        // the Toasts and startActivity go back to the UI thread.
        new Thread(() -> {
            File report;
            String error;
            try {
                report = write(a);
                error = null;
            } catch (IOException e) {
                report = null;
                error = e.getMessage();
            }
            // These are effectively final copies: report and error are each assigned twice, so the
            // lambda cannot capture them.
            File f = report;
            String e = error;
            a.runOnUiThread(() -> {
                if (f == null) {
                    Toast.makeText(a, "Cannot write the bug report: "+e, Toast.LENGTH_LONG).show();
                    return;
                }
                // Served by Files below. The URI goes in both the stream extra and the clip data,
                // so the read grant reaches the app the person picks.
                Uri uri = android.net.Uri.parse(
                    "content://"+a.getPackageName()+Files.SUFFIX+"/"+f.getName());
                // The authority is the package name plus Files.SUFFIX. Files resolves only the
                // last path segment, so the file name must follow its pattern.
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT,
                        GAME+" bug report ("+version()+")")
                    .putExtra(Intent.EXTRA_TEXT, "What happened (and what you were doing):\n\n\n"
                        +"Can you make it happen again?\n\n\n"
                        +"The attached "+f.getName()+" has the versions and logs. You can also "
                        +"post it on GitHub: "+ISSUES)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(ClipData.newRawUri(f.getName(), uri));
                try {
                    a.startActivity(Intent.createChooser(send, "Send the bug report"));
                } catch (ActivityNotFoundException nope) {
                    Toast.makeText(a, "No app to send it with", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Version name and commit, as shown in the report and its subject line. */
    private static String version() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.COMMIT + ")";
    }

    /** Builds the report and returns its file; IOException if it can't be written. */
    static File write(Context c) throws IOException {
        // Everything is built in memory first, so the report file is created only after every
        // section has been read.
        StringBuilder out = new StringBuilder();
        File files = c.getFilesDir();
        out.append(GAME).append(" bug report\n");
        out.append("Written:  ")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
            .append('\n');
        out.append("App:      ").append(version())
            .append(", version code ").append(BuildConfig.VERSION_CODE)
            .append(BuildConfig.SHELL ? ", shell APK" : "").append(", ")
            .append(c.getPackageName()).append('\n');
        out.append("ROM:      ").append(romLine(new File(files, "rom/bkie.nds"))).append('\n');

        out.append("Phone:    ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" (").append(Build.DEVICE).append(")");
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            out.append(", SoC ").append(Build.SOC_MANUFACTURER).append(' ')
                .append(Build.SOC_MODEL);
        }
        out.append('\n');

        out.append("Displays: ").append(DualDisplay.list(c)).append('\n');
        out.append("Android:  ").append(Build.VERSION.RELEASE).append(" (API ")
            .append(Build.VERSION.SDK_INT).append("), ")
            .append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            // ">> 20" turns bytes into whole MiB, rounding down: 3,999,999,999 bytes shows as 3814
            // MB.
            out.append("Memory:   ").append(mem.totalMem >> 20).append(" MB, ")
            .append(mem.availMem >> 20).append(" MB free\n");
        }

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        out.append("Screen:   ").append(dm.widthPixels).append('x').append(dm.heightPixels)
            .append(", ").append(dm.densityDpi).append(" dpi\n");
        // The first line of gpu.txt's tail: the OpenGL ES version and renderer.
        out.append("GPU:      ")
            .append(firstLine(tail(new File(files, "gpu.txt"), 400),
                "(not known yet: start the game once)"))
            .append("  (OpenGL ES version, renderer)\n");

        File module = new File(files, "game/libst_game.so");
        // Size in whole KiB (">> 10"), then the file's last modified time in the phone's time
        // zone.
        out.append("Game:     ").append(module.isFile()
            ? (module.length() >> 10) + " KB, "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(module.lastModified()))
                + ", "
                + firstLine(tail(new File(files, "game/optimised.txt"), 400),
                    "quick compiler or built into the APK")
            : "not built").append('\n');

        // What the game screen itself reports; empty until a game has run.
        String screen = GameActivity.screenLog();
        if (!screen.isEmpty()) {
            section(out, "game screen (display, window, surface, system bars)", screen);
        }

        section(out, "settings (st_pad)", prefs(c.getSharedPreferences("st_pad", Context.MODE_PRIVATE)));
        section(out, "settings.ini", tail(new File(files, "settings.ini"), 16 * 1024));

        // 40 KiB over 120 lines leaves about 340 bytes a line before older lines are cut.
        section(out, "perf.txt (frame timing, one line a second, the last two minutes of play)",
            tail(new File(files, "perf.txt"), 40 * 1024));

        // The game's own build history, tail-only, build-log.old first so the section reads in
        // order.
        section(out, "build-log.txt (the game build on this phone)",
            tail(new File(files, "build-log.old.txt"), 8 * 1024)
                + tail(new File(files, "build-log.txt"), 32 * 1024));

        // The launcher log, tail-only: the old and the live log together, cut at a line start.
        section(out, "log.txt (the end)", tailLines(
            tail(new File(files, "log.old.txt"), 96 * 1024)
                + tail(new File(files, "log.txt"), 96 * 1024), 96 * 1024));

        File dir = new File(c.getCacheDir(), "reports");
        // Either failure is fatal; share() shows the message in a Toast.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create "+dir);
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete(); // only the newest report is kept
        // This name must keep matching Files' pattern bug-report-[0-9-]+.txt, or the shared URI
        // cannot be opened.
        File report = new File(dir, "bug-report-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
        // If the write fails midway, the partial file stays and the IOException reaches the
        // caller.
        try (FileOutputStream f = new FileOutputStream(report)) {
            f.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        return report;
    }

    /** The ROM's game code and region, its size and SHA-1, or why it couldn't be read. */
    private static String romLine(File rom) {
        if (!rom.isFile()) return "none yet";
        try (InputStream in = new FileInputStream(rom)) {
            // SHA-1 is a MessageDigest every Java platform must provide; the catch below also
            // turns it into a "cannot read" line.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            byte[] head = new byte[16]; // the header's first 16 bytes: title, then game code
            int at = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // "at" counts bytes read so far, so a read shorter than 16 bytes is continued by
                // the next one. Once 16 bytes are in, later reads copy nothing.
                for (int i = 0; i < n && at + i < 16; i++) head[at + i] = buf[i];
                at += n;
                sha1.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            // Bytes 12 to 15 are read as four ASCII characters; the last one decides the region
            // below.
            String code = new String(head, 12, 4, StandardCharsets.US_ASCII);
            String region;
            if (code.endsWith("E")) region = "USA";
            else if (code.endsWith("P")) region = "Europe";
            else if (code.endsWith("J")) region = "Japan";
            else region = "?";
            // ">> 20" rounds down: exactly 64 MiB shows as 64 MB, and one byte less shows as 63.
            return code + " (" + region + "), " + (rom.length() >> 20) + " MB, SHA-1 " + hex;
        } catch (IOException | NoSuchAlgorithmException e) {
            return "cannot read: " + e.getMessage();
        }
    }

    /** Every preference, sorted by key, one "key = value" a line. */
    private static String prefs(SharedPreferences p) {
        StringBuilder s = new StringBuilder();
        // getAll() has no order; the TreeMap sorts by key so two reports compare line by line.
        for (Map.Entry<String, ?> e : new TreeMap<>(p.getAll()).entrySet()) {
            s.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        return s.toString();
    }

    /**
     * Heading, then the text or "(none)". A newline is added when the text lacks a final one, so
     * the next heading starts on its own line.
     */
    private static void section(StringBuilder out, String name, String text) {
        out.append("\n==== ").append(name).append(" ====\n").append(text.isEmpty() ? "(none)\n" : text);
        if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') out.append('\n');
    }

    private static String firstLine(String s, String none) {
        // Only the first CR or LF counts. Empty or whitespace-only input gives the fallback.
        String line = s.split("[\r\n]", 2)[0].trim();
        return line.isEmpty() ? none : line;
    }

    /** The last max bytes of a file, marked "[...]" when cut; empty if there's no file. */
    private static String tail(File f, int max) {
        if (!f.isFile()) return "";
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // Example: a 1000-byte file with max 400 starts at byte 600, reads 400 bytes and gets
            // the "[...]" line.
            long start = Math.max(0L, r.length() - max);
            byte[] b = new byte[(int) (r.length() - start)];
            r.seek(start);
            r.readFully(b);
            // The cut can land inside a multi-byte UTF-8 character; the decoder replaces that part
            // with U+FFFD.
            return (start > 0L ? "[...]\n" : "") + new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error becomes a line in the report instead of failing the whole report.
            return "(cannot read " + f.getName() + ": " + e.getMessage() + ")\n";
        }
    }

    /** The last max chars of s, starting after the first line break in them when cut. */
    private static String tailLines(String s, int max) {
        if (s.length() <= max) return s;
        // max counts chars, not bytes, so the result can start partway through a line.
        String t = s.substring(s.length() - max);
        int nl = t.indexOf('\n');
        // Everything up to and including the first '\n' is dropped. With no '\n' in the last max
        // chars, the partial line stays.
        return "[...]\n" + (nl >= 0 ? t.substring(nl + 1) : t);
    }

    /** Serves the report files to the app a report is shared with, read-only. */
    public static final class Files extends ContentProvider {
        static final String SUFFIX = ".reports";

        private File file(Uri uri) throws FileNotFoundException
        {
            String name = uri.getLastPathSegment();
            // No path in the name: reports are a flat cache dir, and only names of this pattern
            // can be read through here.
            if (name == null || !name.matches("bug-report-[0-9-]+\\.txt"))
                throw new FileNotFoundException(String.valueOf(uri));
            // Names are resolved only inside the reports cache dir.
            File f = new File(new File(getContext().getCacheDir(), "reports"), name);
            if (!f.isFile()) throw new FileNotFoundException(name);
            return f;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
        {
            // Any mode but "r", such as "w" or "rw", is refused.
            if (!"r".equals(mode)) throw new FileNotFoundException("read only");
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // The display name and size, for receivers that ask before reading.
        @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String order)
        {
            File f;
            // An unknown or missing file gives a null cursor instead of an exception.
            try { f = file(uri); }
            catch (FileNotFoundException e) { return null; }
            // A null projection asks for every column, which here is these two.
            if (projection == null) {
                projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Unknown columns get null, so the row always has exactly the columns asked for.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? f.getName()
                    : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(f.length()) : null;
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            cursor.addRow(row);
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values)
        {
            // Reports come only from write(); nothing can be added through the provider.
            throw new UnsupportedOperationException();
        }
        /**
         * delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection,
            String[] args) { return 0; }
    }
}
