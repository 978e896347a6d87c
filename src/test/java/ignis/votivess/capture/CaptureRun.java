package ignis.votivess.capture;

import ignis.votivess.GameRun;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/** What the capture job tests share: a snapshot taken as a player takes it, and reading its results. */
public final class CaptureRun {
    private CaptureRun() {
    }

    /** Joins the stand-in server, waits until the quick-frame targets are ready and presses F7. */
    static void joinAndSnap(GameRun g) throws Exception {
        g.ask("join");
        g.awaitLog(l -> l.contains("DaldelinSS quick: цели прогреты"), 30);
        g.ask("key F7");
    }

    /** The only recording index under {@code votivess/index}, or null while there is none. */
    public static JsonObject index(Path dir) throws Exception {
        Path folder = dir.resolve("votivess/index");
        if (!Files.isDirectory(folder)) {
            return null;
        }
        try (Stream<Path> s = Files.list(folder)) {
            List<Path> files = s.filter(p -> p.toString().endsWith(".json")).toList();
            // Zero index files or several both give null, so callers keep waiting until there is
            // exactly one.
            return files.size() == 1 ? JsonParser.parseString(Files.readString(files.get(0))).getAsJsonObject() : null;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the game run until {@code c} holds (a throw counts as not yet), for at most {@code seconds}. */
    static void until(GameRun g, Check c, int seconds) throws Exception {
        // The long literal keeps the product out of int range: 60 s is 60,000,000,000 ns.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            // Only the latest throw is kept. It becomes the cause if the deadline passes.
            Exception last = null;
            try {
                if (c.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            // The check runs before the deadline test, so a check that first passes at the
            // deadline still counts.
            if (System.nanoTime() > end) {
                throw new AssertionError("not reached in " + seconds + " s\n" + g.logText(), last);
            }
            g.ask("wait 5");
        }
    }

    /** An entry of a {@code .mcpr} zip as text. */
    static String entry(Path mcpr, String name) throws Exception {
        try (ZipFile zip = new ZipFile(mcpr.toFile()); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
