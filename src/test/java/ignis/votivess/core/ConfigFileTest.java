package ignis.votivess.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared JSON config: sections edited apart, a broken file set aside, nothing written blind. */
class ConfigFileTest {
    @TempDir
    Path dir;

    @Test
    void updateKeepsOtherSectionsAndSetsABrokenFileAside() throws IOException {
        Path f = dir.resolve("config/votivess.json");
        ConfigFile cfg = ConfigFile.of(f);
        // Neither the file nor its config folder exists yet. update still writes and returns true.
        assertTrue(cfg.update(o -> o.addProperty("sound", false)));
        assertTrue(cfg.update(o -> ConfigFile.section(o, "settings").addProperty("gain", 0.5)));
        assertTrue(cfg.update(o -> ConfigFile.section(o, "settings").addProperty("limitGb", 20)));
        // Each update reads the file again, so earlier top-level keys and section keys survive.
        // Keys keep the order they were added in.
        assertEquals("{\"sound\":false,\"settings\":{\"gain\":0.5,\"limitGb\":20}}", cfg.read().toString());
        // Writes go through a ".tmp" sibling that replaces the file, and none is left behind.
        assertFalse(Files.exists(dir.resolve("config/votivess.json.tmp")));

        // A JSON array is not an object. read answers {} and moves the text aside to ".broken".
        Files.writeString(f, "[1, 2]");
        assertEquals("{}", cfg.read().toString());
        assertEquals("[1, 2]", Files.readString(dir.resolve("config/votivess.json.broken")));
        // After the broken file is set aside, update starts from an empty object.
        assertTrue(cfg.update(o -> ConfigFile.section(o, "settings").addProperty("gain", 1)));
        assertEquals("{\"settings\":{\"gain\":1}}", cfg.read().toString());
    }

    @Test
    void unreadableOrUnwritableFileIsLeftAsItWas() throws IOException {
        // A folder where the file should be cannot be read: update must not write over it.
        Path folder = Files.createDirectories(dir.resolve("menu.json"));
        Files.writeString(folder.resolve("keep.txt"), "x");
        // A folder on the config path makes update return false, and the folder stays as it was.
        assertFalse(ConfigFile.of(folder).update(o -> o.addProperty("a", 1)));
        assertEquals("{}", ConfigFile.of(folder).read().toString());
        assertTrue(Files.isDirectory(folder));

        // A folder in place of the temp file makes the write fail: the old file stays whole.
        Path f = Files.writeString(dir.resolve("state.json"), "{\"a\":1}");
        // The temp path is a non-empty folder, so the temp file cannot be written there.
        Files.createDirectories(dir.resolve("state.json.tmp/x"));
        assertFalse(ConfigFile.of(f).update(o -> o.addProperty("a", 2)));
        assertEquals("{\"a\":1}", Files.readString(f));
    }
}
