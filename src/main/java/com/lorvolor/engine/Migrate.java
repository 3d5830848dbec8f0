/*
 * Ties save states to the ROM revision that made them, and keeps replaced ROMs so a state can be
 * matched with its ROM again. A ROM's id is built from two little-endian header fields, and a
 * state's id is read from the state's own header. foreign scans the fixed slots for states whose
 * id shares its low 16 bits with the loaded ROM's id but differs overall. romFor then searches
 * previous/ and rom/ for a ROM with a wanted id. keepPrevious copies a ROM into previous/ under
 * its SHA-1 digest, so romFor can find it later.
 */
package com.lorvolor.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Identifying a save's game.
 *
 * A save state is tagged with the id of the ROM it was made with. This finds
 * the states that were made with another revision of the loaded game, looks up
 * a kept ROM with a given id, and keeps replaced ROMs beside the library so
 * they can be found again.
 */
final class Migrate {
    /** the engine's save-slot count */
    static final int SLOTS = 12;

    private Migrate() {
    }

    /** where replaced ROMs are kept */
    static File previousDir(File files) {
        // keepPrevious writes here and romFor searches here first, so a kept copy is the first
        // candidate considered.
        return new File(files, "rom/previous");
    }

    /** the engine's migration module under files/ */
    static File module(File files, GameConfig cfg) {
        return new File(files, "migrate/" + cfg.moduleLibName);
    }

    // ----- identifying what a file belongs to ----------------------------

    /** The header word at 12, with the halfword at 350 mixed into its upper half; 0 when unreadable. */
    static int romId(File rom) {
        // Needs 0x160 bytes so that indexes 350 and 351 exist. The low 16 bits of the id come only
        // from the word at 12: word 0x12345678 with halfword 0xABCD gives 0xB9F95678.
        byte[] h = read(rom, 0x160);
        if (h == null) {
            return 0;
        }
        return (h[350] & 0xFF | (h[351] & 0xFF) << 8) << 16 ^ le32(h, 12);
    }

    static String gameCode(File rom) {
        byte[] h = read(rom, 16);
        // Four ASCII bytes at offset 12; a file shorter than 16 bytes gives the empty string.
        return h == null ? "" : new String(h, 12, 4, StandardCharsets.US_ASCII);
    }

    static int stateId(File sav) {
        byte[] h = read(sav, 12);
        // 0 marks an unusable state, either because it is shorter than 12 bytes or because its
        // first word is not the expected magic; otherwise the result is the id stored at offset 8.
        return h == null || le32(h, 0) != 0x5354524E ? 0 : le32(h, 8);
    }

    // ----- saves that belong to another ROM -------------------------------

    /** One save that does not belong to the loaded ROM. */
    static final class Foreign {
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

    /** The saves made with another revision of this ROM's game, newest first. */
    static List<Foreign> foreign(File files, File current) {
        List<Foreign> out = new ArrayList<>();
        int id = romId(current);
        if (id == 0) {
            return out;
        }
        // Slots count from 1 and use two-digit names, so slot 3 is states/slot-03.state.
        for (int slot = 1; slot <= SLOTS; ++slot) {
            File f = new File(files, String.format(Locale.US, "states/slot-%02d.state", slot));
            int sid = stateId(f);
            // Keeps only states whose low 16 bits match the loaded ROM's id while the full id
            // differs. For example, 0x00015678 passes against 0xB9F95678.
            if (sid == 0 || sid == id || ((sid ^ id) & 0xFFFF) != 0) {
                continue;
            }
            String when = "saved";
            // The label is the first line of the slot's text file, read from at most its first
            // 4096 bytes; a missing file or a blank line keeps "saved".
            byte[] txt = read(new File(files, String.format(Locale.US, "states/slot-%02d.txt", slot)), -1);
            if (txt != null) {
                String first = new String(txt, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
                if (!first.isEmpty()) {
                    when = first;
                }
            }
            out.add(new Foreign(slot, sid, when, f.lastModified()));
        }
        // Sorting by descending lastModified puts the newest state first.
        Collections.sort(out, (a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /** A ROM from the library whose id is {@code id} (null when none). */
    static File romFor(File files, int id, File current) {
        List<File> candidates = new ArrayList<>();
        // previous/ is listed before rom/, so a kept copy wins over a library file with the same
        // id; order within one folder follows listFiles.
        for (File dir : new File[]{previousDir(files), new File(files, "rom")}) {
            File[] kids = dir.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    // The loaded ROM is excluded, so it is never returned as its own match.
                    if (k.isFile() && !k.equals(current)) {
                        candidates.add(k);
                    }
                }
            }
        }
        for (File f : candidates) {
            // Files of 0x160 bytes or fewer are skipped without reading, and the first file whose
            // id matches is returned.
            if (f.length() > 0x160 && romId(f) == id) {
                return f;
            }
        }
        return null;
    }

    // ----- keeping a replaced ROM -------------------------------------------

    /** Keeps {@code rom} in the previous library under its digest. */
    static void keepPrevious(File files, File rom, String skipSha1) throws IOException {
        if (!rom.isFile()) {
            return;
        }
        String sha = sha1(rom);
        // Nothing is kept when the digest equals skipSha1.
        if (sha.equals(skipSha1)) {
            return;
        }
        File dir = previousDir(files);
        File to = new File(dir, sha + ".nds");
        dir.mkdirs();
        // Kept files are named by their content digest, so a ROM that was already kept is not
        // copied a second time.
        if (to.isFile()) {
            return;
        }
        // Copying into a .tmp file and then renaming means a half-written copy never carries the
        // final .nds name. A failed rename throws IOException and leaves the .tmp file behind.
        File tmp = new File(to.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(rom);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        if (!tmp.renameTo(to)) {
            throw new IOException("cannot keep the previous ROM");
        }
    }

    static String sha1(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                // Two lowercase hex digits per byte, giving 40 characters in total.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider is wrapped as IOException, so callers handle a single
            // exception type.
            throw new IOException(e);
        }
    }

    // ----- byte-level helpers ------------------------------------------

    /** The opening bytes of a file, or null when it does not hold {@code want}. */
    private static byte[] read(File f, int want) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // A negative want reads the whole file, capped at 4096 bytes, and always passes the
            // length test below.
            int n = want < 0 ? (int) Math.min(r.length(), 4096) : want;
            if (r.length() < n) {
                return null;
            }
            byte[] data = new byte[n];
            r.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static int le32(byte[] d, int at) {
        // Little-endian order; the top byte needs no mask, because shifting left by 24 pushes its
        // sign-extended bits out of the int.
        return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8 | (d[at + 2] & 0xFF) << 16 | d[at + 3] << 24;
    }
}
