package com.lorvolor.engine;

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
 * The bug report: one text file with the versions, the phone, the ROM, the displays, the log
 * tails and the performance numbers, packaged to be shared.
 */
final class BugReport {

    /** One log line, in build-log.txt; the build-log.old.txt swap keeps it from growing forever. */
    static synchronized void buildLog(Context c, String line) {
        GameConfig cfg = GameConfig.of(c);
        Log.i(cfg.logTagOpt, line);
        File log = new File(c.getFilesDir(), "build-log.txt");
        // Rotation happens before the append, so a line is never split across the two files;
        // deleting the previous old file first keeps just two generations on disk.
        if (log.length() > BUILD_LOG_MAX) {
            new File(c.getFilesDir(), "build-log.old.txt").delete();
            log.renameTo(new File(c.getFilesDir(), "build-log.old.txt"));
        }
        // The pattern ends with a space so the message follows the time directly.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US).format(new Date());
        // Append mode plus the synchronized method keeps lines from concurrent callers in this
        // process whole and in order; an I/O failure is swallowed so logging never throws to its
        // caller.
        try (FileOutputStream out = new FileOutputStream(log, /*append=*/true)) {
            out.write((ts + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            /* the log files are for the reports; logcat has the rest */
        }
    }

    /** The bug report: gathers in the background, then opens the Android share sheet. */
    static void share(Activity activity) {
        GameConfig cfg = GameConfig.of(activity);
        Toast.makeText(activity, "Gathering the bug report…", Toast.LENGTH_SHORT).show();
        // write() reads files and hashes the ROM, so it runs off the UI thread; the result returns
        // through runOnUiThread because Toasts and startActivity need the main thread.
        new Thread(() -> {
            File report = null;
            String error = null;
            try { report = write(activity); } catch (IOException e) { error = e.getMessage(); }
            // Copied into effectively final locals so the inner lambda can capture them; done is
            // null exactly when write threw, and err then holds its message.
            File done = report;
            String err = error;
            activity.runOnUiThread(() -> {
                if (done == null) {
                    Toast.makeText(activity, "Cannot write the bug report: " + err, Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority is the package name plus Files.SUFFIX, so the URI reaches the
                // Files provider only under that registration; the last segment is the file name
                // that Files.file() checks against the report pattern.
                Uri uri = Uri.parse("content://" + activity.getPackageName() + Files.SUFFIX + "/" + done.getName());
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, cfg.reportGameName + " bug report (" + cfg.versionLabel() + ")")
                        .putExtra(Intent.EXTRA_TEXT, "What happened (and what you were doing):\n\n\nCan you make it happen again?\n\n\n"
                                + "The attached " + done.getName() + " has the versions and logs. You can also post it on GitHub: " + cfg.issuesUrl)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Setting the ClipData to the same URI makes it the one the read-permission flag
                // grants to the receiving app.
                send.setClipData(ClipData.newRawUri(done.getName(), uri));
                try {
                    // The catch covers a device with no app that accepts text/plain.
                    activity.startActivity(Intent.createChooser(send, "Send the bug report"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No app to send it with", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Writes the report into cacheDir/reports/ (wiped first: only the latest one is kept). */
    static File write(Context c) throws IOException {
        GameConfig cfg = GameConfig.of(c);
        StringBuilder out = new StringBuilder();
        File files = c.getFilesDir();

        out.append(cfg.reportGameName).append(" bug report\n");
        out.append("Written:  ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        out.append("App:      ").append(cfg.versionLabel()).append(", version code ").append(cfg.versionCode)
                .append(cfg.shell ? ", shell APK" : "")
                .append(", ").append(c.getPackageName()).append('\n');
        // romRelPath is relative to the files dir; romLine hashes the whole file, so this step
        // reads the entire ROM.
        out.append("ROM:      ").append(romLine(new File(files, cfg.romRelPath))).append('\n');
        out.append("Phone:    ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(")");
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, hence the guard.
        if (Build.VERSION.SDK_INT >= 31)
            out.append(", SoC ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
        out.append('\n');
        out.append("Displays: ").append(DualDisplay.list(c)).append('\n');
        out.append("Android:  ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT)
                .append("), ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // >> 20 turns bytes into whole MB, rounding down: 3,221,225,472 bytes gives 3072.
            out.append("Memory:   ").append(mi.totalMem >> 20).append(" MB, ")
                    .append(mi.availMem >> 20).append(" MB free\n");
        }
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        out.append("Screen:   ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi\n");
        // Only the last 400 bytes of gpu.txt are read and the first line of those kept; a missing
        // file or blank first line gives the placeholder text.
        out.append("GPU:      ").append(firstLine(tail(new File(files, "gpu.txt"), 400),
                "(not known yet: start the game once)")).append("  (OpenGL ES version, renderer)\n");
        File module = new File(files, "game/" + cfg.moduleLibName);
        // >> 10 gives whole KB; the first line of game/optimised.txt is shown, or the fallback
        // text when that file is missing or its first line is blank.
        out.append("Game:     ").append(module.isFile()
                ? (module.length() >> 10) + " KB, "
            + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(module.lastModified())) + ", "
            + firstLine(tail(new File(files, "game/optimised.txt"), 400),
                        "quick compiler or built into the APK")
                : "not built").append('\n');

        // The game screen log, when there is one
        String screen = NtrGameActivity.screenLog();
        // An empty screen log leaves this section out entirely, unlike the others, which print
        // (none).
        if (!screen.isEmpty()) section(out, "game screen (display, window, surface, system bars)", screen);
        // The settings and the log tails
        section(out, "settings (" + cfg.prefsName + ")", prefs(c.getSharedPreferences(cfg.prefsName, Context.MODE_PRIVATE)));
        // Each section is bounded by tail(): 16 KB of settings.ini, 40 KB of perf.txt.
        section(out, "settings.ini", tail(new File(files, "settings.ini"), 16 << 10));
        section(out, "perf.txt (frame timing, one line a second, the last two minutes of play)",
                tail(new File(files, "perf.txt"), 40 << 10));
        // Old file first, then current, so the build log reads in time order across a rotation;
        // the old part is capped at 8 KB, the current at 32 KB.
        section(out, "build-log.txt (the game build on this phone)",
                tail(new File(files, "build-log.old.txt"), 8 << 10) + tail(new File(files, "build-log.txt"), 32 << 10));
        // Each log file is tailed to 96 KB, then the joined string is cut again to its last 96 K
        // characters, so the section stays bounded while spanning the rotation and starts on a
        // whole line.
        section(out, "log.txt (the end)", tailLines(
                tail(new File(files, "log.old.txt"), 96 << 10) + tail(new File(files, "log.txt"), 96 << 10), 96 << 10));

        File dir = new File(c.getCacheDir(), "reports");
        // A directory that cannot be made becomes the IOException whose message share() shows.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File[] old = dir.listFiles();
        // Earlier reports are deleted so the directory holds only the new one.
        if (old != null) for (File f : old) f.delete();
        // A second-resolution timestamp of digits and a hyphen, which the provider's
        // bug-report-[0-9-]+.txt pattern accepts.
        File report = new File(dir, "bug-report-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
        try (FileOutputStream f = new FileOutputStream(report)) {
            f.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        return report;
    }

    /** The ROM in the report: title, region, size and the SHA-1 (so that the exact one can be told). */
    static String romLine(File rom) {
        // A missing ROM is reported as text, not as an error.
        if (!rom.isFile()) return "none yet";
        try (InputStream in = new FileInputStream(rom)) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[1 << 16];
            byte[] head = new byte[16];
            // at counts bytes read so far; the inner loop copies into head only the part of each
            // chunk within the first 16 bytes, so head fills even when a read returns fewer than
            // 16.
            int at = 0, n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n && at + i < head.length; i++) head[at + i] = buf[i];
                at += n;
                sha1.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns the signed byte into 0..255 so %02x prints two digits: byte -1
            // becomes ff.
            for (byte b : sha1.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            // Bytes 12 to 15 as ASCII; in a file shorter than 16 bytes the missing ones stay zero.
            String code = new String(head, 12, 4, StandardCharsets.US_ASCII);
            // Only the last of the four characters picks the region: a code ending in P gives
            // Europe, any letter other than E, P or J gives ?.
            String region = code.endsWith("E") ? "USA" : code.endsWith("P") ? "Europe"
                    : code.endsWith("J") ? "Japan" : "?";
            // >> 20 is whole MB rounded down, so a ROM under 1 MB shows 0 MB.
            return code + " (" + region + "), " + (rom.length() >> 20) + " MB, SHA-1 " + hex;
        } catch (IOException | NoSuchAlgorithmException e) {
            return "cannot read: " + e.getMessage();
        }
    }

    /** SharedPreferences as "key = value" lines, sorted: diffable and greppable in the report. */
    private static String prefs(SharedPreferences p) {
        StringBuilder s = new StringBuilder();
        // TreeMap sorts the keys; values print through String.valueOf.
        for (Map.Entry<String, ?> e : new TreeMap<>(p.getAll()).entrySet())
            s.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        return s.toString();
    }

    private static void section(StringBuilder out, String name, String body) {
        // An empty body prints (none) so a missing file still shows; a body without a final
        // newline gets one so the next header starts on its own line.
        out.append("\n==== ").append(name).append(" ====\n").append(body.isEmpty() ? "(none)\n" : body);
        if (!body.isEmpty() && body.charAt(body.length() - 1) != '\n') out.append('\n');
    }

    static String firstLine(String s, String none) {
        // Split at the first CR or LF with limit 2, so only the first line is examined; a blank
        // first line yields the fallback.
        String first = s.split("[\r\n]", 2)[0].trim();
        return first.isEmpty() ? none : first;
    }

    /** The end of a file: the last lines of a log are the important ones. */
    static String tail(File f, int maxBytes) {
        if (!f.isFile()) return "";
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // start is where the last maxBytes begin, 0 for a smaller file: a 100-byte file with
            // maxBytes 400 reads all 100 bytes, a 1000-byte one reads bytes 600 to 999.
            long start = Math.max(0, r.length() - maxBytes);
            byte[] b = new byte[(int) (r.length() - start)];
            r.seek(start);
            r.readFully(b);
            // The [...] marker shows that the front was cut off.
            return (start > 0 ? "[...]\n" : "") + new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error becomes text in the report instead of aborting write().
            return "(cannot read " + f.getName() + ": " + e.getMessage() + ")\n";
        }
    }

    /** tail() cut mid-line: resume at the first whole line. */
    static String tailLines(String s, int maxBytes) {
        // Lengths here are in chars. Past the limit the partial first line is dropped: a 25-char
        // string with limit 10 keeps its last 10 chars minus anything up to their first newline;
        // with no newline the cut text stays.
        if (s.length() <= maxBytes) return s;
        String t = s.substring(s.length() - maxBytes);
        int nl = t.indexOf('\n');
        return "[...]\n" + (nl >= 0 ? t.substring(nl + 1) : t);
    }

    /** The size at which build-log.txt is rotated to build-log.old.txt. */
    private static final long BUILD_LOG_MAX = 256 << 10;

    /** Serves the cached reports for the share sheets (read-only). */
    public static final class Files extends ContentProvider {
        /**
         * Appended to the package name to form the authority share() builds URIs with.
         */
        static final String SUFFIX = ".reports";

        /**
         * The pattern admits only digits and hyphens between the prefix and .txt, so names such as
         * .. or paths do not match and the lookup stays inside cacheDir/reports.
         */
        private File file(Uri uri) throws FileNotFoundException {
            String name = uri.getLastPathSegment();
            if (name == null || !name.matches("bug-report-[0-9-]+\\.txt"))
                throw new FileNotFoundException(String.valueOf(uri));
            File f = new File(new File(getContext().getCacheDir(), "reports"), name);
            if (!f.isFile()) throw new FileNotFoundException(name);
            return f;
        }

        /**
         * Nothing to set up: each call resolves its file on demand.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than exactly r is refused, including rw.
            if (!"r".equals(mode)) throw new FileNotFoundException("read only");
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File f;
            // An unknown or non-matching URI gives a null cursor rather than an exception.
            try { f = file(uri); } catch (FileNotFoundException e) { return null; }
            // With no projection, the name and size columns are returned; any other requested
            // column gets null.
            String[] cols = projection != null ? projection
                    : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName()
                        : OpenableColumns.SIZE.equals(cols[i]) ? f.length() : null;
            }
            MatrixCursor cursor = new MatrixCursor(cols, 1);
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Inserting is refused outright; delete and update report zero rows changed.
         */
        @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private BugReport() {}
}
