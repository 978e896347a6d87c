/*
 * Tests PackRows and MeasureHist as pure functions. build takes an Iris flag, the scanned names,
 * the current pack, the player's pack, a measured-time lookup and a mac-block test, and it returns
 * the rows in display order. The second test covers the estimate labels, the danger threshold,
 * name matching and the timing history that feeds the medians.
 */
package ignis.votivess.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The shader-pack list of the scene tab and its compile-time estimates. */
class PackRowsTest {
    @Test
    void rowsFollowTheCatalogOrderThenTheCurrentAndThePlayersPack() {
        List<String> scanned = List.of("MyPack", "bsl.zip", "Complementary", "complementary");
        // Pushing 8.0 drops the 30.0, which leaves 4, 5, 6, 7 and 8, whose median is the 6.0
        // checked below.
        Map<String, List<Double>> hist = Map.of("bsl.zip", MeasureHist.push(List.of(30.0, 4.0, 5.0, 6.0, 7.0), 8.0));
        List<PackRows.Item> rows = PackRows.build(true, scanned, "Gone", "MyPack",
                id -> MeasureHist.median(hist.get(id)), id -> id.equals("bsl.zip") || id.equals("MyPack"));
        // Of the two names that differ only in case, only "Complementary" gets a row. "Gone", the
        // current pack, is missing from the scan but still gets a row after the catalogue entries.
        // The player's pack comes last.
        assertEquals(List.of("(off)", "Complementary", "bsl.zip", "Gone", "MyPack"),
                rows.stream().map(PackRows.Item::id).toList());
        PackRows.Item off = rows.get(0);
        assertEquals("Без обработки", off.label());
        assertFalse(off.macBlocked());
        PackRows.Item bsl = rows.get(2);
        // The label stays the catalogue's name; the 30 s sample fell out of the last five.
        assertEquals("BSL", bsl.label());
        assertTrue(bsl.measured() && bsl.macBlocked());
        assertEquals(6.0, bsl.estimateSec());
        assertEquals(2.0, rows.get(1).estimateSec()); // the starter guess for Complementary
        assertTrue(rows.get(3).current());
        assertTrue(rows.get(4).player() && !rows.get(4).macBlocked(), "the player's own pack is never marked");
        // A player's pack missing from the scan is not offered; no Iris, no rows.
        assertEquals(2, PackRows.build(true, List.of("Photon"), "(off)", "Lost", id -> -1, id -> false).size());
        assertTrue(PackRows.build(false, scanned, "(off)", "(off)", id -> -1, id -> false).isEmpty());
    }

    @Test
    void estimatesAndNameMatching() {
        // A measured time is shown in whole seconds, and 0.3 becomes 1. The −1 that the lookups
        // use for an unmeasured pack shows as "?".
        assertEquals("~1 с", PackRows.estimateLabel(0.3));
        assertEquals("~23 с", PackRows.estimateLabel(22.5));
        assertEquals("?", PackRows.estimateLabel(-1));
        // 5.0 is the lowest value counted as dangerous. NaN is never counted.
        assertTrue(PackRows.danger(5.0));
        assertFalse(PackRows.danger(4.99) || PackRows.danger(Double.NaN));
        // The exact spelling is chosen over a match that differs only in case.
        assertEquals("Photon", PackRows.match("Photon", List.of("photon", "Photon")));
        // A trailing extension in any case still matches, but extra words before it do not.
        assertEquals("TAA Project.ZIP", PackRows.match("TAA Project", List.of("TAA Project.ZIP")));
        assertNull(PackRows.match("BSL", List.of("BSL v8.zip")));
        // Pushing NaN or 0 leaves the history unchanged.
        assertEquals(List.of(4.0), MeasureHist.push(MeasureHist.push(List.of(4.0), Double.NaN), 0));
        // An empty history gives the same −1 as "unmeasured".
        assertEquals(-1.0, MeasureHist.median(List.of()));
        // With an even count, the median averages the two middle values: (22.8 + 21.9) / 2 =
        // 22.35.
        assertEquals(22.35, MeasureHist.median(List.of(22.8, 21.9)), 1e-9);
    }
}
