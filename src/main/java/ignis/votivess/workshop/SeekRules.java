/*
 * Decides how to reach a replay time and what that will cost, as pure arithmetic on millisecond
 * timestamps.
 */
package ignis.votivess.workshop;

import java.util.ArrayList;
import java.util.List;

/**
 * Чистые решения мастерской по подводу к точке и его стоимости, без
 * обращения к реплею.
 */
public final class SeekRules {

    public static final int JUMP_SYNC_LIMIT_MS = 5_000;

    private SeekRules() {}

    public enum Move { JUMP_PREROLL, JUMP, RELOAD }

    public enum Cost { NOW, RELOAD, UNAVAILABLE }

    public record Plan(Move move, int target) {}

    /**
     * For example, at=10000 with preroll 3000 gives start 7000. From cur=2000 the result is
     * JUMP_PREROLL to 7000. From cur=8000 it is JUMP to 10000, with no preroll. From cur=12000 it
     * is RELOAD.
     */
    public static Plan plan(int at, int cur, int prerollMs) {
        int target = Math.max(0, at);
        int start = Math.max(0, target - Math.max(0, prerollMs));
        if (start >= cur) {
            return new Plan(start < target ? Move.JUMP_PREROLL : Move.JUMP, start);
        }
        if (target >= cur) return new Plan(Move.JUMP, target);
        return new Plan(Move.RELOAD, target);
    }

    public static List<Integer> steps(int cur, int target, int stepMs) {
        if (target < cur) {
            throw new IllegalArgumentException("doJump назад " + cur + "→" + target);
        }
        if (stepMs <= 0 || stepMs >= JUMP_SYNC_LIMIT_MS) {
            throw new IllegalArgumentException("шаг " + stepMs);
        }
        List<Integer> out = new ArrayList<>();
        int at = cur;
        // For example, cur=0, target=12000, step=4000 gives [4000, 8000, 12000].
        while (target - at >= JUMP_SYNC_LIMIT_MS) {
            at += stepMs;
            out.add(at);
        }
        if (target != at) out.add(target);
        return out;
    }

    public static int target(Long time, int cur, int end) {
        long raw = time != null ? time : cur;
        // A null time falls back to cur, and the long is clamped to the int range before the cast
        // so that it cannot wrap.
        return clampToPiece((int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, raw)), end);
    }

    public static int clampToPiece(int time, int end) {
        // An end of zero or less means there is no upper bound.
        return end > 0 ? Math.max(0, Math.min(end, time)) : Math.max(0, time);
    }

    /** Стоимость подвода к цели внутри открытого куска. */
    public static Cost scrubCost(boolean open, int target, int cur, int end) {
        return cost(open, open, clampToPiece(target, end), cur);
    }

    public static Cost cost(boolean hasPiece, boolean samePiece, int at, int cur) {
        if (!hasPiece) return Cost.UNAVAILABLE;
        return samePiece && at >= cur ? Cost.NOW : Cost.RELOAD;
    }
}
