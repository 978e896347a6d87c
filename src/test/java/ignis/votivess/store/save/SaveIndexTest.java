/*
 * Checks SaveIndex's edits to outputs entry k=1 of an index in a temp game dir. header() creates
 * the entry, fullState() stores the state and a final path, and deferred() writes the queued ops,
 * with cleared() updating final afterwards. Edits run on the index thread, so output() waits via
 * allBases, parses the file and picks the entry with SaveIndex.output(doc, 1). Paths inside the
 * game dir are stored relative to it, a path outside is stored absolute, and SaveIndex.abs turns
 * either form back into an absolute normalized path.
 */
package ignis.votivess.store.save;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The outputs[k] entry of the index: header, full-recording state, deferred ReplayMod operations. */
class SaveIndexTest {
    @TempDir
    Path dir;

    @Test
    void headerKeepsFinalPathAndDeferredOpsRoundTripAsPaths() throws IOException {
        FabricLoader.setup(dir, new String[0], List.of());
        String base = "2024_06_01_12_00_00";
        Path index = Files.createDirectories(dir.resolve("votivess/index")).resolve(base + ".json");
        // outputs starts empty, so header() has to add entry 1 itself.
        Files.writeString(index, "{\"recording\":{\"sid\":\"0000000a\"},\"snaps\":[{\"n\":1}],\"outputs\":[]}");
        // A path outside the game dir, used to show that such paths are stored absolute.
        Path outside = dir.getParent().resolve("elsewhere/x.mcpr").toAbsolutePath().normalize();
        OutputRef ref = new OutputRef(base, 1, dir.resolve("replay_recordings/" + base + "_1.mcpr"),
                dir.resolve("replay_recordings/votivess/.work/vss-0000000a-1.mcpr"));

        SaveIndex.header(ref);
        // fullState() writes the state held on the ref, so the field is set before the call.
        ref.fullState = "renamed";
        SaveIndex.fullState(ref, dir.resolve("replay_recordings/Named.mcpr"));
        // Ops queue on the ref in order, and deferred() writes them as they stand; delete has no
        // path, so its entry has no to key.
        ref.defer(new OutputRef.Deferred("move", outside));
        ref.defer(new OutputRef.Deferred("delete", null));
        SaveIndex.deferred(ref);
        JsonObject o = output(index, base);
        assertEquals(base + "_1.mcpr", o.get("name").getAsString());
        // orig, link and final are stored relative to the game dir with forward slashes.
        assertEquals("replay_recordings/" + base + "_1.mcpr", o.get("orig").getAsString());
        assertEquals("replay_recordings/votivess/.work/vss-0000000a-1.mcpr", o.get("link").getAsString());
        assertEquals("replay_recordings/Named.mcpr", o.get("final").getAsString());
        assertEquals("renamed", o.get("fullState").getAsString());
        assertEquals("[{\"op\":\"move\",\"to\":\"" + outside + "\"},{\"op\":\"delete\"}]", o.get("deferred").toString());
        assertEquals(outside, SaveIndex.abs(SaveIndex.str(o.getAsJsonArray("deferred").get(0).getAsJsonObject(), "to")));
        assertEquals(dir.resolve("replay_recordings/Named.mcpr").toAbsolutePath().normalize(),
                SaveIndex.abs(o.get("final").getAsString()));

        // A repeated header (ReplayMod shows the dialog again) clears the ops but keeps the final path.
        SaveIndex.header(ref);
        o = output(index, base);
        assertEquals("replay_recordings/Named.mcpr", o.get("final").getAsString());
        assertEquals("[]", o.get("deferred").toString());
        // A null path leaves final unchanged, while a given path replaces it.
        SaveIndex.cleared(base, 1, null);
        assertEquals("replay_recordings/Named.mcpr", output(index, base).get("final").getAsString());
        SaveIndex.cleared(base, 1, dir.resolve("replay_recordings/Other.mcpr"));
        assertEquals("replay_recordings/Other.mcpr", output(index, base).get("final").getAsString());
    }

    private static JsonObject output(Path index, String base) throws IOException {
        SnapshotIndex.allBases(); // waits for the queued edits on the index thread
        JsonObject doc = JsonParser.parseString(Files.readString(index)).getAsJsonObject();
        return SaveIndex.output(doc, 1);
    }
}
