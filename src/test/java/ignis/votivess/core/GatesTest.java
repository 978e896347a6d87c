/*
 * Checks the version gates against a faked Fabric loader. Each case first rebuilds the loaded-mod
 * list through mods, then asks VersionGate for the ReplayMod mode and Iris support. The gates read
 * the loader's mod list, so mods must run before every query.
 */
package ignis.votivess.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which ReplayMod and Iris versions the gates let through, and the beta gate's answers. */
class GatesTest {
    @TempDir
    Path dir;

    /**
     * Resets the loader to an empty mod list after each test, so the mods set here do not carry
     * over into later tests.
     */
    @AfterEach
    void noMods() {
        FabricLoader.setup(dir, new String[0], List.of());
    }

    @Test
    void fullModeOnlyForTheCheckedReplayModBuildAndIrisOnlyOnEightX() {
        // Only the exact checked build passes, with or without a plus suffix. A longer patch
        // number such as 230, an older 22 or a missing ReplayMod (null) all fall back to
        // MARK_ONLY.
        String[][] cases = {
                {"1.21-2.6.23", "FULL"}, {"1.21-2.6.23+fabric.1", "FULL"}, {"1.21-2.6.230", "MARK_ONLY"},
                {"1.21-2.6.22", "MARK_ONLY"}, {null, "MARK_ONLY"}};
        for (String[] c : cases) {
            mods(c[0], null);
            assertEquals(c[1], VersionGate.mode().name(), "ReplayMod " + c[0]);
        }
        // Iris passes only on the 1.8 line: 1.8.1 passes, but 1.7.6 and 1.80 do not. ReplayMod
        // stays at the checked build, so only Iris varies.
        String[][] iris = {{"1.8.1+1.21", "true"}, {"1.7.6", "false"}, {"1.80", "false"}, {null, "false"}};
        for (String[] c : iris) {
            mods("1.21-2.6.23", c[0]);
            assertEquals(c[1], "" + VersionGate.irisSupported(), "Iris " + c[0]);
        }
        // With no ReplayMod installed, the version reads as the placeholder word and describe
        // names the build it needs.
        mods(null, null);
        assertEquals("нет", VersionGate.replayModVersion());
        assertTrue(VersionGate.describe().contains("нужна 1.21-2.6.23"), VersionGate.describe());
        // Without -Dvotivess.test.notBeta the beta gate is open for everyone, whatever the name.
        assertTrue(BetaGate.allowed() && BetaGate.allowedFor("someone") && BetaGate.allowedFor(null));
    }

    /**
     * Minecraft is always listed. A null version leaves that mod out, as if it were not installed.
     */
    private void mods(String replayMod, String iris) {
        List<ModMetadata> mods = new ArrayList<>();
        mods.add(new ModMetadata("minecraft", "Minecraft", "1.21"));
        if (replayMod != null) mods.add(new ModMetadata("replaymod", "Replay Mod", replayMod));
        if (iris != null) mods.add(new ModMetadata("iris", "Iris", iris));
        FabricLoader.setup(dir, new String[0], mods);
    }
}
