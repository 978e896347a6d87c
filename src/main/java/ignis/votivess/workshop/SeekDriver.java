package ignis.votivess.workshop;

import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplaySender;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;

/**
 * Подвод реплея к точке и замер подвода. Реплей ставится на паузу, затем
 * прыгает вперёд шагами короче {@link SeekRules#JUMP_SYNC_LIMIT_MS}; если
 * задан преролл, остаток до цели доигрывается в реальном времени и
 * {@link #tickPreroll} останавливает его на цели.
 */
final class SeekDriver {

    /** Что делать после подвода. */
    enum Result { PREROLL, DEVELOP, RELOAD }

    private int targetAt;

    // Замеры последнего подвода. NaN — не измерено.
    private double jumpMaxMs = Double.NaN;
    private double seekMs = Double.NaN;
    private double prerollMs = Double.NaN;
    private int steps;
    private int from;
    private int to;
    private long prerollT0;

    int targetAt() {
        return targetAt;
    }

    /** Ставит цель и едет. {@code RELOAD} — цель раньше текущего времени, нужна перезагрузка куска. */
    Result seek(ReplayHandler handler, int at, int leadMs) {
        // Negative targets are clamped to 0.
        targetAt = Math.max(0, at);
        steps = 0;
        jumpMaxMs = seekMs = prerollMs = Double.NaN;

        ReplaySender sender = handler.getReplaySender();
        // The replay is paused before its time is read, so the plan starts from a position that no
        // longer moves.
        sender.setReplaySpeed(0);
        int current = sender.currentTimeStamp();
        SeekRules.Plan plan = SeekRules.plan(targetAt, current, Math.max(0, leadMs));
        from = current;
        // The recorded end point is the plan target. With a preroll, this sits leadMs before
        // targetAt.
        to = plan.target();

        // In the RELOAD case seekMs stays NaN, so describe() prints a dash.
        if (plan.move() == SeekRules.Move.RELOAD) {
            DaldelinSS.LOG.info("DaldelinSS workshop: цель {} мс раньше текущего {} мс — перезагрузка куска",
                    targetAt, current);
            return Result.RELOAD;
        }
        long t0 = System.nanoTime();
        jumpForward(handler, plan.target());
        // seekMs covers every jump step together. jumpMaxMs keeps only the slowest single step.
        seekMs = (System.nanoTime() - t0) / 1e6;
        if (plan.move() == SeekRules.Move.JUMP_PREROLL) {
            // Остаток до цели доигрывается на обычной скорости.
            sender.setReplaySpeed(1.0);
            prerollT0 = System.nanoTime();
            return Result.PREROLL;
        }
        return Result.DEVELOP;
    }

    /** Ждёт, пока реплей доедет до цели. {@code true} — цель достигнута или вышел потолок. */
    boolean tickPreroll(ReplayHandler handler) {
        ReplaySender sender = handler.getReplaySender();
        int current = sender.currentTimeStamp();
        double ms = (System.nanoTime() - prerollT0) / 1e6;
        // Потолок в 5 с, чтобы не ждать вечно.
        boolean stuck = ms > Consts.PREROLL_TIMEOUT_MS;
        if (current < targetAt && !stuck) return false;
        // Speed goes back to 0 on both exits, so the replay never keeps running after this returns
        // true.
        sender.setReplaySpeed(0);
        prerollMs = ms;
        if (stuck) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: преролл не дошёл до {} мс за {} мс — стоп на {}",
                    targetAt, 5000, sender.currentTimeStamp());
        }
        return true;
    }

    /**
     * Прыжок к {@code target} шагами короче {@link SeekRules#JUMP_SYNC_LIMIT_MS},
     * каждый шаг — через {@link #guardedJump} с проверкой сдвига времени.
     */
    private void jumpForward(ReplayHandler handler, int target) {
        ReplaySender sender = handler.getReplaySender();
        int cur = sender.currentTimeStamp();
        int safety = 0;
        while (target - cur >= SeekRules.JUMP_SYNC_LIMIT_MS) {
            // Each step is one ms under the limit. Example: cur 0, target 12000 jumps to 4999,
            // then 9998, then 12000 in the final call.
            int step = cur + SeekRules.JUMP_SYNC_LIMIT_MS - 1;
            guardedJump(handler, step);
            int now = sender.currentTimeStamp();
            // If a jump lands short, the loop would never end, so this throws instead of looping.
            if (now < step) {
                throw new IllegalStateException("doJump не сдвинул время: " + cur + "→" + step
                        + ", стало " + now);
            }
            cur = now;
            // A hard cap on steps. 100000 steps of about 5 s each is well beyond any normal replay
            // length.
            if (++safety > 100_000) throw new IllegalStateException("слишком много шагов doJump");
        }
        guardedJump(handler, target);
    }

    private void guardedJump(ReplayHandler handler, int target) {
        ReplaySender sender = handler.getReplaySender();
        int cur = sender.currentTimeStamp();
        if (target < cur) {
            // Прыжок назад запрещён.
            DaldelinSS.LOG.error("DaldelinSS workshop: doJump назад {} → {} запрещён", cur, target);
            throw new IllegalStateException("doJump назад " + cur + "→" + target);
        }
        // A jump onto the current time is skipped and not counted in steps.
        if (target == cur) return;
        long t0 = System.nanoTime();
        handler.doJump(target, false);
        double ms = (System.nanoTime() - t0) / 1e6;
        steps++;
        if (Double.isNaN(jumpMaxMs) || ms > jumpMaxMs) jumpMaxMs = ms;
    }

    /** Строка с замерами последнего подвода. */
    String describe() {
        StringBuilder s = new StringBuilder();
        s.append("SEEK ").append(from).append("→").append(to).append(" мс, doJump ")
                .append(steps).append(" за ").append(ms(seekMs));
        if (!Double.isNaN(jumpMaxMs)) {
            s.append(" (самый долгий ").append(ms(jumpMaxMs)).append(")");
        }
        s.append(" · PREROLL ").append(ms(prerollMs));
        return s.toString();
    }

    double seekMs() {
        return seekMs;
    }

    double prerollMs() {
        return prerollMs;
    }

    private static String ms(double v) {
        return Double.isNaN(v) ? "—" : Math.round(v) + " мс";
    }
}
