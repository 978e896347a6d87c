/*
 * Feeds SaveStages.Tracker a series of Inputs built from a fake cut journal and checks each View
 * it returns. One tracker is reused across calls in each test, so later expectations depend on
 * what earlier calls set, such as the highest bar reached and the time of the last retry.
 */
package ignis.votivess.ui.saving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ignis.votivess.ui.saving.SaveStages.Stage;
import ignis.votivess.ui.saving.SaveStages.Thumb;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The save progress stages read from the cut journal: order, the high-water bar, errors and the retry grace. */
class SaveStagesTest {
    private static final List<Integer> SNAPS = List.of(1, 2, 3);

    private static SaveStages.Out out(int k, String step, int attempts, double progress, String error, long need,
                                      SaveStages.Piece... pieces) {
        return new SaveStages.Out(k, step, attempts, progress, error, need, List.of(pieces));
    }

    /**
     * Wraps the outs in a journal with a fixed id, state SAVING and snaps 1 to 3; save is
     * ReplayMod's own progress and apply a separate fraction, -1 where unused.
     */
    private static SaveStages.Input in(boolean saving, float save, float apply, long now, SaveStages.Out... outs) {
        return new SaveStages.Input(saving, save, new SaveStages.Journal("sid", "SAVING", SNAPS, List.of(outs)), apply, now);
    }

    @Test
    void stagesRunSaveCutVerifyDoneAndTheBarOnlyGrows() {
        SaveStages.Tracker t = new SaveStages.Tracker(3, null);
        SaveStages.View v = t.update(in(true, 0.6f, -1, 0));
        assertEquals(Stage.SAVE, v.stage());
        // In the SAVE stage the bar is half the save fraction, so 0.6 gives 0.3.
        assertEquals(0.3f, v.bar(), 1e-6);
        // A lower fraction later leaves the bar at 0.3, because the bar never shrinks.
        assertEquals(0.3f, t.update(in(true, 0.2f, -1, 0)).bar(), 1e-6);
        assertEquals(Stage.SAVE, t.update(in(true, 1f, -1, 0, out(0, "APPLYING", 1, 0, null, 0))).stage(),
                "no cutting while ReplayMod still saves");

        v = t.update(in(false, 0, -1, 0, out(0, "APPLYING", 1, 0.8, null, 0)));
        assertEquals(Stage.CUT, v.stage());
        // In this data CUT spans 0.5 to 0.85: 0.5 + 0.35 × 0.8 = 0.78.
        assertEquals(0.78f, v.bar(), 1e-6);
        assertEquals(List.of(Thumb.CURRENT, Thumb.QUEUED, Thumb.QUEUED), v.thumbs());
        // The apply fraction 0.5 does not pull the bar below the 0.78 already reached.
        assertEquals(0.78f, t.update(in(false, 0, 0.5f, 0, out(0, "APPLYING", 1, 0.8, null, 0))).bar(), 1e-6);

        SaveStages.Piece p1 = new SaveStages.Piece(List.of(1), true, true), p2 = new SaveStages.Piece(List.of(2), true, false),
                p3 = new SaveStages.Piece(List.of(3), false, false);
        v = t.update(in(false, 0, -1, 0, out(0, "FINALIZED", 1, 1, null, 0, p1, p2, p3)));
        assertEquals(Stage.VERIFY, v.stage());
        // Worked value: 0.85, plus 0.1 × 2/3 for the two pieces with the first flag set, plus 0.05
        // × 1/3 for the one with the second, about 0.9333.
        assertEquals(0.85f + 0.1f * 2 / 3 + 0.05f / 3, v.bar(), 1e-5);
        assertEquals("Проверяю слепок 3 из 3…", v.line());
        assertEquals(List.of(Thumb.READY, Thumb.READY, Thumb.CURRENT), v.thumbs());
        assertEquals(1, v.lastReady());

        v = t.update(in(false, 0, -1, 0, out(0, "CLEANED", 1, 1, null, 0, p1, p2, p3), out(1, "CLEANED", 1, 1, null, 0)));
        assertEquals(List.of(Stage.DONE, 1f, SaveStages.LINE_DONE), List.of(v.stage(), v.bar(), v.line()));
        assertEquals(List.of(Thumb.READY, Thumb.READY, Thumb.READY), v.thumbs());
    }

    @Test
    void errorsOfferRetryAndAFreshFailedIsForgivenOnlyWithinTheGrace() {
        SaveStages.Tracker t = new SaveStages.Tracker(3, null);
        SaveStages.View v = t.update(in(false, 0, -1, 0, out(0, "FAILED", 1, 0, "boom", 0)));
        assertEquals(List.of(Stage.ERROR, SaveStages.ERR_SAVE, true, true), List.of(v.stage(), v.line(), v.retry(), v.gallery()));
        assertEquals(List.of(Thumb.FAILED, Thumb.QUEUED, Thumb.QUEUED), v.thumbs());
        // 200L << 20 is 200 MiB, shown as 200 МБ; a no-space failure turns the gallery offer off,
        // and failedK lists both outs.
        v = t.update(in(false, 0, -1, 0, out(0, "FAILED", 1, 0, "boom", 0), out(1, "FAILED", 1, 0, "NO_SPACE", 200L << 20)));
        assertEquals(List.of(SaveStages.ERR_SPACE + "200 МБ", false, List.of(0, 1)), List.of(v.line(), v.gallery(), v.failedK()));

        // After retry(1000) a FAILED out still reads as CUT at 2999 but as ERROR at 3000, a grace
        // of 2000 ms.
        t.retry(1000);
        assertEquals(Stage.CUT, t.update(in(false, 0, -1, 2999, out(0, "FAILED", 1, 0, "boom", 0))).stage());
        assertEquals(Stage.ERROR, t.update(in(false, 0, -1, 3000, out(0, "FAILED", 1, 0, "boom", 0))).stage());
        t.retry(4000);
        // Once the out shows attempt 2 in a running step, its next FAILED counts as an error even
        // inside the grace.
        assertEquals(Stage.CUT, t.update(in(false, 0, -1, 4100, out(0, "APPLYING", 2, 0, null, 0))).stage());
        assertEquals(Stage.ERROR, t.update(in(false, 0, -1, 4200, out(0, "FAILED", 2, 0, "boom", 0))).stage(),
                "once the new attempt has shown a step, its failure is real");
        t.retry(5000);
        // A FAILED out with 0 attempts still reads as CUT at 60 000, 55 s after this retry and
        // well past the 2000 ms above.
        assertEquals(Stage.CUT, t.update(in(false, 0, -1, 60_000, out(0, "FAILED", 0, 0, "boom", 0))).stage());

        // A journal whose own state is FAILED, with no snaps or outs, gives an error with retry
        // off but the gallery on.
        v = new SaveStages.Tracker(2, null).update(new SaveStages.Input(false, 0,
                new SaveStages.Journal("sid", "FAILED", List.of(), List.of()), -1, 0));
        assertEquals(List.of(Stage.ERROR, false, true), List.of(v.stage(), v.retry(), v.gallery()));

        // With "space" passed in, the tracker lets saving pass but reports a 120 МБ space error as
        // soon as cutting starts; after retry(0) the error is gone.
        SaveStages.Tracker hooked = new SaveStages.Tracker(3, "space");
        assertEquals(Stage.SAVE, hooked.update(in(true, 0.5f, -1, 0)).stage());
        v = hooked.update(in(false, 0, -1, 0, out(0, "APPLYING", 1, 0, null, 0)));
        assertEquals(List.of(Stage.ERROR, SaveStages.ERR_SPACE + "120 МБ"), List.of(v.stage(), v.line()));
        hooked.retry(0);
        assertFalse(hooked.update(in(false, 0, -1, 0, out(0, "APPLYING", 1, 0, null, 0))).error());
    }
}
