package ignis.votivess.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ignis.votivess.workshop.SeekRules.Cost;
import ignis.votivess.workshop.SeekRules.Move;
import ignis.votivess.workshop.SeekRules.Plan;

import org.junit.jupiter.api.Test;

/** How the workshop reaches a moment: jump with a preroll, plain jump, or reopen the piece. */
class SeekRulesTest {
    @Test
    void planJumpsForwardAndReopensOnlyToGoBack() {
        // From the piece start to a snap at 8 s with a 2 s preroll: jump to 6 s, then play.
        assertEquals(new Plan(Move.JUMP_PREROLL, 6_000), SeekRules.plan(8_000, 0, 2_000));
        // Already inside the preroll: no jump back, just on to the snap.
        assertEquals(new Plan(Move.JUMP, 8_000), SeekRules.plan(8_000, 7_000, 2_000));
        // A preroll longer than the snap's moment starts at 0, not before it.
        assertEquals(new Plan(Move.JUMP_PREROLL, 0), SeekRules.plan(1_500, 0, 2_000));
        assertEquals(new Plan(Move.JUMP, 8_000), SeekRules.plan(8_000, 0, 0));
        // A target behind the current moment can only be reached by reopening the piece.
        assertEquals(new Plan(Move.RELOAD, 3_000), SeekRules.plan(3_000, 5_000, 0));
        // A negative target is clamped to 0.
        assertEquals(new Plan(Move.JUMP, 0), SeekRules.plan(-40, 0, 0));
    }

    @Test
    void costIsNowOnlyForwardInTheOpenPiece() {
        // A target equal to the position counts as forward. One millisecond behind it already
        // needs a reload.
        assertEquals(Cost.NOW, SeekRules.cost(true, true, 5_000, 5_000));
        assertEquals(Cost.RELOAD, SeekRules.cost(true, true, 4_999, 5_000));
        assertEquals(Cost.RELOAD, SeekRules.cost(true, false, 9_000, 5_000));
        assertEquals(Cost.UNAVAILABLE, SeekRules.cost(false, false, 9_000, 5_000));
        // A scrub past the piece's end is clamped to it; one with the piece closed is unavailable.
        assertEquals(Cost.NOW, SeekRules.scrubCost(true, 90_000, 7_000, 7_004));
        // A scrub to -5 clamps to 0, which lies behind 100, so it reloads.
        assertEquals(Cost.RELOAD, SeekRules.scrubCost(true, -5, 100, 7_004));
        assertEquals(Cost.UNAVAILABLE, SeekRules.scrubCost(false, 3_000, 0, 0));
        // A missing target falls back to the second argument, and one past the end clamps to the
        // third.
        assertEquals(7_004, SeekRules.target(Long.MAX_VALUE, 0, 7_004));
        assertEquals(1_800, SeekRules.target(null, 1_800, 0));
    }
}
