/*
 * Stand-in for the native game builder (the library cfg.builderLibName behind GameBuilder.build and
 * GameBuilder.progress), which can't be had here. Under Robolectric (robolectric.properties) it
 * checks its inputs as a builder must, writes a module to outPath, and with genDir leaves
 * generated C there for GameOptimizer (hot_*.c, the rest, func_table.c); progress climbs to 100.
 */
package stubs;

import com.lorvolor.engine.GameBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameBuilder.class)
public class Builder {
    /** A DS ROM holds at least its 512-byte header. */
    private static final int HEADER = 0x200;
    private static volatile int progress;

    @Implementation
    protected static String build(String romPath, String stubsDir, String outPath, String workDir,
                                  String genDir, boolean tcc) {
        progress = 0;
        File rom = new File(romPath);
        if (!rom.isFile() || !rom.canRead()) return "Cannot read the ROM: " + romPath;
        if (rom.length() < HEADER)
            return "The ROM is too short to be a DS game (" + rom.length() + " bytes).";
        if (!new File(stubsDir, "tcc/include").isDirectory() || !new File(stubsDir, "rt").isDirectory())
            return "The builder's files are missing in " + stubsDir;
        try (RandomAccessFile in = new RandomAccessFile(rom, "r")) {
            byte[] header = new byte[HEADER];
            in.readFully(header);
            String code = new String(header, 12, 4, StandardCharsets.US_ASCII);
            new File(workDir).mkdirs();
            progress = 20;
            StringBuilder table = new StringBuilder("/* " + code + " */\nvoid *func_table[] = {\n");
            if (genDir != null) {
                File gen = new File(genDir);
                gen.mkdirs();
                String[] parts = {"hot_arm9", "hot_overlay", "game_rest"};
                for (int i = 0; i < parts.length; i++) {
                    Files.writeString(new File(gen, parts[i] + ".c").toPath(), "/* " + code + " */\n"
                            + "int " + parts[i] + "(void) { return " + (header[0x20 + i] & 0xFF) + "; }\n");
                    table.append("  ").append(parts[i]).append(",\n");
                    progress = 20 + 20 * (i + 1);
                }
                Files.writeString(new File(gen, "func_table.c").toPath(), table.append("};\n"));
            }
            new File(outPath).getParentFile().mkdirs();
            Files.writeString(new File(outPath).toPath(), "game module for " + code
                    + (tcc ? ", built with TinyCC\n" : ", built with TinyCC beside the C for clang\n"));
            progress = 100;
            return null;
        } catch (IOException e) {
            return "The game could not be built: " + e.getMessage();
        }
    }

    @Implementation
    protected static int progress() { return progress; }
}
