/*
 * Prepares a game folder holding a state.json as a crash would leave it, starts the game through
 * GameRun and waits for its log lines, then checks the configs after quitting. setUp must run
 * before start, because the rollback happens at launch. A readable state restores the player's
 * shader pack, shader switch and weather setting, and the file is then removed. A broken state is
 * moved aside, and the configs keep their bytes.
 */
package ignis.votivess.prelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16: a {@code votivess/state.json} left by a crash is rolled back at the next start, before
 * Iris and the weather mod read their configs, and is then taken off.
 */
class CrashRollbackJobTest {
    /**
     * The Iris config as the crash left it, with the workshop pack selected.
     */
    private static final String IRIS = "shaderPack=Workshop\nenableShaders=true\n";
    private static final String WEATHER = "{\n  \"rain\": 1,\n  \"windSounds\": false\n}\n";

    @TempDir
    Path dir;

    @Test
    void stateLeftByACrashIsRolledBack() throws Exception {
        // The state records the player's pack and shader switch, the camera perspective and the
        // wind setting to restore.
        setUp("{\"iris\": {\"playerPack\": \"Player\", \"playerEnabled\": true, \"pendingPack\": \"Workshop\"},"
                + " \"mc\": {\"perspective\": \"field_26665\"}, \"weather\": {\"windSounds\": true}}");
        try (GameRun g = GameRun.start(dir)) {
            // Iris logging the player's pack shows that the rollback ran before Iris read its
            // config.
            g.awaitLog(l -> l.contains("Using shaderpack: Player"), 5);
            g.awaitLog(l -> l.contains("откат после обрыва — перспектива field_26665"), 10);
            g.awaitLog(l -> l.contains("state.json снят после отката"), 10);
            g.quit();
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("config/iris.properties"))) {
            p.load(r);
        }
        assertEquals("Player", p.getProperty("shaderPack"));
        assertEquals("true", p.getProperty("enableShaders"));
        // Only windSounds was stored, so the rollback turns false into true and leaves the rest of
        // the file byte for byte.
        assertEquals(WEATHER.replace("false", "true"), Files.readString(dir.resolve("config/votiveweather.json")));
        assertFalse(Files.exists(dir.resolve("votivess/state.json")));
    }

    @Test
    void brokenStateIsSetAsideAndConfigsAreLeftAlone() throws Exception {
        // Truncated JSON that cannot be parsed.
        setUp("{\"iris\": {\"playerPack\": ");
        try (GameRun g = GameRun.start(dir)) {
            g.awaitLog(l -> l.contains("битый state.json отложен в state.corrupt.json"), 10);
            g.quit();
        }
        assertEquals(IRIS, Files.readString(dir.resolve("config/iris.properties")));
        assertEquals(WEATHER, Files.readString(dir.resolve("config/votiveweather.json")));
        assertFalse(Files.exists(dir.resolve("votivess/state.json")));
        assertTrue(Files.exists(dir.resolve("votivess/state.corrupt.json")));
    }

    private void setUp(String state) throws Exception {
        // A Player pack folder exists, so the restored pack name refers to a pack on disk.
        Files.createDirectories(dir.resolve("shaderpacks/Player/shaders"));
        Files.createDirectories(dir.resolve("votivess"));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("votivess/state.json"), state);
        Files.writeString(dir.resolve("config/iris.properties"), IRIS);
        Files.writeString(dir.resolve("config/votiveweather.json"), WEATHER);
    }
}
