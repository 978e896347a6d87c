package ignis.votivess.ui.saving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The quit wait's guess at the ReplayMod save: 30 MiB/s, a 0.6–1.25 range, the bar capped below full. */
class ExitEstimateTest {
    private static final long MIB = 1024 * 1024;

    @Test
    void rangeAndBarFollowTheSizeAndNeverReadDoneEarly() {
        // 300 MiB at 30 MiB/s is 10 000 ms; one byte is raised to the 1 000 ms floor.
        assertEquals(10_000, ExitEstimate.estimateMs(300 * MIB));
        assertEquals(1_000, ExitEstimate.estimateMs(1));
        // 10 s gives 0.6 × 10 = 6 and 1.25 × 10 = 12.5, shown as 13. Past 13 000 ms the line
        // changes.
        assertEquals("Записываю 300 МБ — обычно 6–13 с", ExitEstimate.stage(300 * MIB, 13_000));
        assertEquals(ExitEstimate.LINE_MORE, ExitEstimate.stage(300 * MIB, 13_001));
        // Tiny saves still show a range at least one second wide.
        assertEquals("Записываю 1 МБ — обычно 1–2 с", ExitEstimate.stage(1, 0));
        assertNull(ExitEstimate.stage(0, 0));

        assertEquals(0.5f, ExitEstimate.progress(300 * MIB, 5_000), 1e-6);
        // The bar stops at 0.95 however long the wait; an empty save yields -1.
        assertEquals(0.95f, ExitEstimate.progress(300 * MIB, 60_000), 1e-6);
        assertEquals(0f, ExitEstimate.progress(300 * MIB, -5), 1e-6);
        assertEquals(-1f, ExitEstimate.progress(0, 5_000), 1e-6);
    }
}
