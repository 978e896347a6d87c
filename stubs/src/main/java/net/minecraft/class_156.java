// Stand-in for Minecraft 1.21 (host, not served by any registry): Util.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Clocks and the operating system. */
public class class_156 {
    private static final Logger LOG = LoggerFactory.getLogger("Util");

    /** getMeasuringTimeMs: a monotonic clock in milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getMeasuringTimeNano: a monotonic clock in nanoseconds. */
    public static long method_648() {
        return System.nanoTime();
    }

    /** getOperatingSystem. */
    public static class_158 method_668() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return class_158.field_1133;
        if (os.contains("mac")) return class_158.field_1137;
        // Solaris and SunOS end as UNKNOWN here; Minecraft maps them to a Solaris constant.
        if (os.contains("linux") || os.contains("unix")) return class_158.field_1135;
        return class_158.UNKNOWN;
    }

    /** OperatingSystem. */
    public enum class_158 {
        /** LINUX. */
        field_1135,
        /** WINDOWS. */
        field_1133,
        /** OSX. */
        field_1137,
        UNKNOWN;

        /** open: hands the file to the desktop (xdg-open / open / explorer); logs when none is there. */
        public void method_672(File file) {
            String[] cmd = switch (this) {
                case field_1133 -> new String[]{"explorer.exe", file.getAbsolutePath()};
                case field_1137 -> new String[]{"open", file.getAbsolutePath()};
                default -> new String[]{"xdg-open", file.getAbsolutePath()};
            };
            try {
                new ProcessBuilder(cmd).inheritIO().start();
                LOG.info("Opening {} with {}", file, cmd[0]);
            } catch (IOException e) {
                LOG.info("Cannot open {}: no {} ({})", file, cmd[0], e.getMessage());
            }
        }
    }
}
