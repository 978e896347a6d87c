/*
 * Tests the JSON project file reader and writer. One test reads a full document, writes it
 * atomically and reads it back, then parses the output with Gson directly to check that unknown
 * keys survive at the root and inside each nested object or array element. Other tests show how
 * read chooses between the main file and its ".tmp" sibling by base name and "updated" stamp. They
 * also check that ProjectStore.open writes a recovered copy back and removes the .tmp, and that
 * two names differing only in letters land in separate files.
 */
package ignis.votivess.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project file: unknown keys kept at every level, the .tmp recovery and its write-back. */
class ProjectJsonTest {
    /**
     * JUnit creates a new empty directory for each test, so files from one test never affect
     * another.
     */
    @TempDir
    Path dir;

    /**
     * Every object carries one extra key ending in "X", or "futureRoot" at the top, that the model
     * does not map. The round-trip test looks for each of them after writing. Base "B" matches the
     * name passed to read.
     */
    private static final String FULL = """
        {"v":1,"base":"B","updated":5,"futureRoot":{"a":[1,2]},
         "view":{"n":3,"aspect":"4:3","res":"4K","viewX":true},
         "log":{"edits":{"s#1":{"h":"0a0b0c0d","text":"правка","tryOk":false,"editX":"e"}},
                "custom":[{"id":"c1","after":"s#1","text":"своя","customX":7}]},
         "text":{"lastGroup":"g1","groups":[{"id":"g1","x":0.25,"y":0.5,"align":"center","width":40,
                 "lines":[{"ref":"s#1","h":"0a0b0c0d","size":-1,"plate":30,"lineX":[]}],"groupX":1}]},
         "frame":{"border":"thin","filter":{"id":"noir","k":55},
                  "effects":{"bloom":{"on":true,"k":20,"fxX":"b"}},"frameX":null},
         "scene":{"effects":[{"id":"e1","kind":"torch","pos":[1,2,3],"sceneFxX":2}],"weather":{"kind":"rain","k":10}},
         "bySnap":{"3":{"camera":{"preset":"free","pivot":[1,2,3],"yaw":10,"pitch":5,"dist":4,"pan":[0,0],
                   "fov":70,"camX":"c"},"quick":{"crop":[0.4,0.6],"quickX":1},"snapX":"s"}}}
        """;

    @Test
    void roundTripKeepsKnownValuesAndUnknownKeysAtEveryLevel() throws Exception {
        Path src = dir.resolve("src.json");
        Files.writeString(src, FULL);
        // The second argument is the expected base. read compares it with the file's "base" key,
        // as the other-project case below shows.
        ProjectJson.Read rd = ProjectJson.read(src, "B");
        assertEquals(ProjectJson.Status.OK, rd.status());
        ProjectState s = rd.state();
        assertEquals(3, s.view().n());
        assertEquals("правка", s.log().edit("s#1").text());
        assertEquals(30, s.text().group("g1").lines().get(0).plate());
        assertEquals(new ProjectState.Vec2(0.4, 0.6), s.crop(3));
        assertTrue(s.frame().effects().bloom().on());

        // The "projects" directory does not exist yet, so listing it afterwards only passes if
        // writeAtomic creates the parent itself.
        Path out = dir.resolve("projects").resolve("B.json");
        ProjectJson.writeAtomic(out, s);
        // Exactly one entry in the directory means the temporary file used for the atomic write
        // was moved or removed.
        assertEquals(List.of(out), Files.list(out.getParent()).toList(), "no .tmp left behind");
        // Comparing whole states relies on ProjectState equality, so every known field must come
        // back unchanged.
        assertEquals(s, ProjectJson.read(out, "B").state());

        // Parsing the raw JSON bypasses the model, which is the only way to see keys it does not
        // map.
        JsonObject o = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals("[1,2]", o.getAsJsonObject("futureRoot").get("a").toString());
        assertTrue(o.getAsJsonObject("view").get("viewX").getAsBoolean());
        assertEquals("e", o.getAsJsonObject("log").getAsJsonObject("edits").getAsJsonObject("s#1")
            .get("editX").getAsString());
        assertEquals(7, o.getAsJsonObject("log").getAsJsonArray("custom").get(0).getAsJsonObject()
            .get("customX").getAsInt());
        JsonObject g = o.getAsJsonObject("text").getAsJsonArray("groups").get(0).getAsJsonObject();
        assertTrue(g.has("groupX") && g.getAsJsonArray("lines").get(0).getAsJsonObject().has("lineX"));
        assertTrue(o.getAsJsonObject("frame").has("frameX"));
        assertEquals("b", o.getAsJsonObject("frame").getAsJsonObject("effects").getAsJsonObject("bloom")
            .get("fxX").getAsString());
        assertTrue(o.getAsJsonObject("scene").getAsJsonArray("effects").get(0).getAsJsonObject().has("sceneFxX"));
        JsonObject snap = o.getAsJsonObject("bySnap").getAsJsonObject("3");
        assertEquals("s", snap.get("snapX").getAsString());
        assertEquals("c", snap.getAsJsonObject("camera").get("camX").getAsString());
        assertTrue(snap.getAsJsonObject("quick").has("quickX"));
    }

    @Test
    void readPicksTheUsableCopy() throws Exception {
        // The .tmp sibling is named by appending ".tmp" to the full file name.
        Path f = dir.resolve("P.json"), tmp = dir.resolve("P.json.tmp");
        assertEquals(ProjectJson.Status.MISSING, ProjectJson.read(f, "P").status());
        Files.writeString(f, "{broken");
        ProjectJson.Read rd = ProjectJson.read(f, "P");
        assertEquals(ProjectJson.Status.BROKEN, rd.status());
        assertNull(rd.state());
        Files.writeString(f, "{\"base\":\"other\"}");
        assertNull(ProjectJson.read(f, "P").state(), "a file of another project is not taken");

        // The main file's stamp is 2000 and the .tmp's is 1000, so the main file wins and n stays
        // 1. Raising the .tmp stamp to 3000 then flips the choice to FROM_TMP.
        Files.writeString(f, "{\"base\":\"P\",\"updated\":2000,\"view\":{\"n\":1}}");
        Files.writeString(tmp, "{\"base\":\"P\",\"updated\":1000,\"view\":{\"n\":2}}");
        rd = ProjectJson.read(f, "P");
        assertEquals(ProjectJson.Status.OK, rd.status(), "an older .tmp loses");
        assertEquals(1, rd.state().view().n());
        Files.writeString(tmp, "{\"base\":\"P\",\"updated\":3000,\"view\":{\"n\":2}}");
        assertEquals(ProjectJson.Status.FROM_TMP, ProjectJson.read(f, "P").status());
        // With the main file unreadable, the .tmp is used and its n of 2 comes back.
        Files.writeString(f, "{broken");
        rd = ProjectJson.read(f, "P");
        assertEquals(ProjectJson.Status.FROM_TMP, rd.status(), "a broken main file falls back to .tmp");
        assertEquals(2, rd.state().view().n());
    }

    @Test
    void openWritesTheRecoveredStateBackToTheMainFile() throws Exception {
        // Points the loader at the temp directory so that ProjectStore.file resolves inside it.
        FabricLoader.setup(dir, new String[0], List.of());
        Path f = ProjectStore.file("2024-05-01_12.00.00");
        Files.createDirectories(f.getParent());
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(f, "{\"base\":\"2024-05-01_12.00.00\",\"updated\":1000,\"view\":{\"n\":1}}");
        // The .tmp is newer (2000 against 1000), so open should take its n of 4.
        Files.writeString(tmp, "{\"base\":\"2024-05-01_12.00.00\",\"updated\":2000,\"view\":{\"n\":4}}");

        ProjectStore p = ProjectStore.open("2024-05-01_12.00.00");
        try {
            assertEquals(4, p.state().view().n());
            assertFalse(Files.exists(tmp));
            JsonObject main = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            assertEquals(4, main.getAsJsonObject("view").get("n").getAsInt(), "main file is current again");
        } finally {
            p.close();
        }
    }

    @Test
    void keysOfOtherLettersKeepTheirOwnFiles() throws Exception {
        FabricLoader.setup(dir, new String[0], List.of());
        // Opening and closing at once creates each project's file. The two names share the second
        // word and differ only in the first.
        ProjectStore.open("Мой мир").close();
        ProjectStore.open("Дом мир").close();
        assertNotNull(ProjectJson.read(ProjectStore.file("Мой мир"), "Мой мир").state(),
            "the second project does not overwrite the first");
    }
}
