package com.sytaza.st;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pairs save states with the ROMs they were made over, and keeps past ROMs around
 * so a state saved over one of them can still find it.
 */
final class Migrate {

    static final int SLOTS = 12;

    private Migrate() {}

    /** Holds past ROMs by their SHA1, so an upgrade does not throw yesterday's game away. */
    static File previousDir(File files) {
        return new File(files, "rom/previous");
    }

    static File module(File files) {
        return new File(files, "migrate/libst_game.so");
    }

    /** An id for the ROM built from its header, or 0 when the file is too short. */
    static int romId(File rom) {
        byte[] h = read(rom, 0x160);
        if (h == null) return 0;
        // Game code at 0x0C in the low half, the 16-bit word at 0x15E folded into the high half.
        return ((h[350] & 0xff) | ((h[351] & 0xff) << 8)) << 16 ^ le32(h, 12);
    }

    /** The four ASCII game code bytes at 0x0C; empty when the file is too short to be a ROM. */
    static String gameCode(File rom) {
        byte[] h = read(rom, 0x10);
        return h == null ? "" : new String(h, 12, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** The ROM id a save state was made over, or 0 when the file is not a state. */
    static int stateId(File state) {
        byte[] h = read(state, 12);
        // A state needs at least 12 bytes and the tag in its first four. Bytes 4 to 7 are not
        // checked.
        if (h == null || le32(h, 0) != 0x5354524E) return 0;
        return le32(h, 8);
    }

    static final class Foreign {
        /** The slot the state was read from. */
        final int slot;
        final int id;
        final String when;
        final long time;

        Foreign(int slot, int id, String when, long time) {
            this.slot = slot;
            this.id = id;
            this.when = when;
            this.time = time;
        }
    }

    /**
     * The slots that were saved over a different ROM of the same game code, newest first.
     */
    static List<Foreign> foreign(File files, File current) {
        List<Foreign> out = new ArrayList<>();
        int id = romId(current);
        if (id == 0) return out;
        // Slots run from 1 to SLOTS inclusive, as slot-01 to slot-12.
        for (int slot = 1; slot <= SLOTS; slot++) {
            File state = new File(files, String.format(Locale.US, "states/slot-%02d.state", slot));
            int s = stateId(state);
            // Same low half (game code), different id overall: another ROM of this game.
            if (s == 0 || s == id || ((s ^ id) & 0xffff) != 0) continue;
            String when = "saved";
            // A missing or empty text file, or a blank first line, keeps the label "saved".
            byte[] t = read(new File(files, String.format(Locale.US, "states/slot-%02d.txt", slot)), -1);
            if (t != null) {
                String line = new String(t, java.nio.charset.StandardCharsets.UTF_8).split("\n")[0].trim();
                if (!line.isEmpty()) when = line;
            }
            out.add(new Foreign(slot, s, when, state.lastModified()));
        }
        // Newest first by file time. Every listed state file exists, so no time falls back to 0.
        Collections.sort(out, (a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /**
     * Looks through {@code rom/previous} and {@code rom} for a ROM other than the current one
     * whose id matches, or null when there is none.
     */
    static File romFor(File files, int id, File current) {
        List<File> candidates = new ArrayList<>();
        for (File dir : new File[]{previousDir(files), new File(files, "rom")}) {
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File k : kids) {
                if (k.isFile() && !k.equals(current)) candidates.add(k);
            }
        }
        // The first match wins, and rom/previous is listed before rom, so a kept copy is
        // preferred.
        for (File f : candidates) {
            // Files of 0x160 bytes or fewer are skipped before their header is read.
            if (f.length() <= 0x160) continue;
            if (romId(f) == id) return f;
        }
        return null;
    }

    /**
     * Copies the ROM into {@link #previousDir} under its own SHA1, unless it is already there.
     *
     * @param skipSha1 a ROM with this SHA1 is not kept
     */
    static void keepPrevious(File files, File rom, String skipSha1) throws IOException {
        if (!rom.isFile()) return;
        String sha = sha1(rom);
        if (sha.equals(skipSha1)) return;
        File dir = previousDir(files);
        File to = new File(dir, sha + ".nds");
        dir.mkdirs();
        if (to.isFile()) return;
        // Copy to a side file and then rename it, so the final name only ever holds a whole copy.
        // A side file left over from before is overwritten.
        File tmp = new File(to.getPath() + ".tmp");
        try (java.io.InputStream in = new java.io.FileInputStream(rom);
             java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(to)) throw new IOException("cannot keep the previous ROM");
    }

    static String sha1(File f) throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped so that callers handle IOException alone.
            throw new IOException(e);
        }
    }

    /** The first n bytes of the file (up to 4096 when n is negative), or null when it is shorter or unreadable. */
    private static byte[] read(File f, int n) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // A zero n, or a negative n on an empty file, yields an empty array rather than null.
            int len = n < 0 ? (int) Math.min(raf.length(), 4096) : n;
            if (raf.length() < len) return null;
            byte[] b = new byte[len];
            raf.readFully(b);
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    private static int le32(byte[] b, int at) {
        // Little-endian. A top byte of 0x80 or more gives a negative int.
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24);
    }

}
