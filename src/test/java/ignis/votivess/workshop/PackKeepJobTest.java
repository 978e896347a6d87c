package ignis.votivess.workshop;

import static ignis.votivess.workshop.WorkshopPlay.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PackKeep: the server's resource pack, recorded with the replay, stays loaded while the workshop
 * reopens the piece — the clear on leaving the replay world, the replay's remove of every pack and its
 * second add of the same pack are all skipped.
 */
class PackKeepJobTest {
    @TempDir
    Path dir;

    @Test
    void serverPackStaysLoadedWhenThePieceReopens() throws Exception {
        // The join downloads this zip and stores it under its SHA-1, so it is hashed only after
        // the stream has closed and the zip is complete.
        Path pack = dir.resolve("standin-server/resources.zip");
        Files.createDirectories(pack.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":34,\"description\":\"\"}}".getBytes(StandardCharsets.UTF_8));
        }
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack)));
        try (GameRun g = GameRun.start(dir)) {
            WorkshopPlay.record(g, 2);
            assertTrue(Files.exists(dir.resolve("downloads/" + sha + ".zip")), "downloaded on join");
            WorkshopPlay.openFromGallery(g);
            click(g, "text \"\\+\\d+ с\"", 0, -4); // the timeline, near its end: a forward scrub
            g.awaitLog(l -> l.contains("workshop: READY SCRUB"), 60);
            g.ask("key 2"); // snap 2 lies before the scrubbed moment: the piece is reopened
            g.awaitLog(l -> l.contains("workshop: READY RELOAD"), 60);
            // Only the log after the scrub is searched, so lines from the first opening of the
            // piece cannot satisfy the checks below.
            String reload = g.logText().split("READY SCRUB")[1];
            assertTrue(reload.contains("packkeep: выгрузка серверных паков пропущена"), reload);
            assertTrue(reload.contains("packkeep: removeAll паком записи пропущен"), reload);
            // The log names the pack by the first 8 hex characters of the same digest.
            assertTrue(reload.contains("packkeep: пак " + sha.substring(0, 8) + " уже загружен — без перезагрузки"), reload);
            g.quit();
        }
    }
}
