package ignis.votivess.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_433;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: another mod asks the public API on its pause screen whether a replay is active and what to note. */
class ApiJobTest {
    @TempDir
    Path dir;

    /** The other mod: on each pause screen it prints what the API answers. */
    public static final class OtherMod implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
                if (screen instanceof class_433) {
                    System.out.println("othermod: replayActive=" + DaldelinSSApi.replayActive()
                            + " pauseNote=" + DaldelinSSApi.pauseNote());
                }
            });
        }
    }

    @Test
    void pauseNoteFollowsTheRecording() throws Exception {
        // This folder holds only fabric.mod.json. The entrypoint class comes from the test class
        // path, and -Dfabric.addMods makes it load as a separate mod.
        Path mod = Files.createDirectories(dir.resolve("othermod"));
        Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\": \"othermod\", \"name\": \"Other\", \"version\": \"1\","
                + " \"entrypoints\": {\"client\": [\"" + OtherMod.class.getName() + "\"]}}");
        // The game runs in a subfolder so the othermod folder stays outside the game folder.
        try (GameRun g = GameRun.start(dir.resolve("game"), "-Dfabric.addMods=" + mod)) {
            g.ask("join");
            g.ask("key ESCAPE");
            // On the first pause screen after joining, nothing is active and no note is set.
            g.awaitLog(l -> l.equals("othermod: replayActive=false pauseNote=null"), 10);
            // ReplayMod's own pause-menu button pauses the recording.
            g.ask("click 20 15");
            // The two ESCAPE presses lead to a fresh pause screen, whose init prints the changed
            // answer.
            g.ask("key ESCAPE");
            g.ask("key ESCAPE");
            g.awaitLog(l -> l.equals("othermod: replayActive=false pauseNote=Запись на паузе — F7 снимет только быстрый кадр"), 10);
            g.quit();
        }
    }
}
