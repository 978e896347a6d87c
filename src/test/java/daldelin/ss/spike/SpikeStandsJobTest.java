/*
 * Drives the spike build through two channels and checks the traces each leaves on disk: the
 * autopilot's in.txt/out.txt file pair, then the /vss frame and /vss post chat commands. The game
 * answers these asynchronously, so waiting is done by polling files or the log between short game
 * waits.
 */
package daldelin.ss.spike;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17: the test stands — verbs written to the autopilot's in.txt are answered in out.txt, and
 * the /vss frame and /vss post client commands do their work.
 */
class SpikeStandsJobTest {
    @TempDir
    Path dir;

    @Test
    void autopilotVerbsAndVssCommands() throws Exception {
        Path autopilot = dir.resolve("votivess/spike/autopilot");
        try (GameRun g = GameRun.start(dir, "-Dvotivess.spike=true", "-Dvotivess.autopilot=true")) {
            // The ready line is read straight after start, with no waiting, before any verb is
            // sent.
            assertTrue(Files.readString(autopilot.resolve("out.txt")).startsWith("0|ok|autopilot ready, skip 0"));
            Files.writeString(autopilot.resolve("in.txt"), "1|sopen storage\n2|sstate\n");
            // Verbs carry numbers, and a line starting "2|" means the last verb sent has been
            // answered.
            await(g, () -> read(autopilot.resolve("out.txt")).contains("\n2|"));
            String out = read(autopilot.resolve("out.txt"));
            assertTrue(out.contains("\n2|ok|open section=STORAGE"), out);
            assertTrue(g.ask("screen").contains("screen ignis.votivess.ui.settings.SettingsScreen"));

            g.ask("join");
            g.ask("chat /vss frame glyphs");
            Path glyphs = dir.resolve("votivess/spike/frame/glyphs.tsv");
            await(g, () -> read(glyphs).contains("\n41\t"));
            assertTrue(read(glyphs).startsWith("# "));

            g.ask("chat /vss post synth");
            String summary = g.awaitLog(l -> l.contains("[VSS post] §7synth · "), 60);
            // The backreference forces both counts to be equal: "synth · 12/12 …" passes, "11/12
            // …" does not.
            assertTrue(Pattern.compile("synth · (\\d+)/\\1 сошлись").matcher(summary).find(), summary);
            Path post = dir.resolve("votivess/spike/post");
            await(g, () -> {
                if (!Files.isDirectory(post)) {
                    return false;
                }
                try (Stream<Path> runs = Files.list(post)) {
                    // Files.list looks only one level deep, so the image must sit directly inside
                    // a run folder under post.
                    return runs.anyMatch(r -> Files.isRegularFile(r.resolve("all-noir.png")));
                }
            });
            g.quit();
        }
    }

    /** Lets the game tick until {@code done} holds. */
    private static void await(GameRun g, Callable<Boolean> done) throws Exception {
        // The condition is checked before each wait, so one that already holds costs no game time.
        // After 100 failed checks the whole log is thrown.
        for (int i = 0; i < 100; i++) {
            if (done.call()) {
                return;
            }
            g.ask("wait 5");
        }
        throw new AssertionError("not done\n" + g.logText());
    }

    private static String read(Path file) throws Exception {
        // A missing file reads as empty, so a condition stays false until the file appears instead
        // of throwing.
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
