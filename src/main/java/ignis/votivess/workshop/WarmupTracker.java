package ignis.votivess.workshop;

import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.sodium.TerrainProbe;
import ignis.votivess.core.Consts;

import net.minecraft.class_310;

/**
 * Замер прогрева: готово, когда местность отрисована три кадра подряд и после этого прошло
 * ещё пять кадров. Перезагрузка ресурсов и переход Iris на запасной режим сбрасывают счёт.
 */
final class WarmupTracker {

    /** Что произошло на этом кадре. */
    enum Step {
        /** Ждём. */
        WAIT,
        /** Iris перешёл на запасной режим. */
        FALLBACK,
        /** Готово. */
        READY,
        /** Вышел срок ожидания. */
        TIMEOUT
    }

    /**
     * The 30 s timeout is measured from start, so time spent waiting for the reload overlay counts
     * toward it.
     */
    private static final double DEADLINE_MS = 30_000;

    private int terrainOk;
    private int stillFrames;
    private long t0;
    private boolean fallbackSeen;
    private boolean overlaySeen;
    /**
     * NaN marks "no result yet"; describe prints a dash until READY or TIMEOUT sets it.
     */
    private double ms = Double.NaN;

    /** Начать замер заново. */
    void start() {
        terrainOk = 0;
        stillFrames = 0;
        fallbackSeen = false;
        overlaySeen = false;
        ms = Double.NaN;
        t0 = System.nanoTime();
    }

    /**
     * Раз в кадр, пока идёт прогрев. Возвращает сработавшую отметку либо WAIT.
     */
    Step tick(class_310 mc) {
        // Пока висит оверлей перезагрузки ресурсов, счёт стоит на нуле
        if (mc.method_18506() != null) {
            overlaySeen = true;
            terrainOk = 0;
            stillFrames = 0;
            return Step.WAIT;
        }
        // FALLBACK is reported only once per start; later fallback frames count normally.
        if (!fallbackSeen && IrisBridge.fallback()) {
            fallbackSeen = true;
            terrainOk = 0;
            stillFrames = 0;
            return Step.FALLBACK;
        }
        // The terrain must be complete for three consecutive frames, since any miss resets it to
        // 0; only after that do the five still frames count, so READY needs at least 8 ticks.
        if (terrainOk < Consts.TERRAIN_STABLE_FRAMES) {
            terrainOk = TerrainProbe.isComplete(mc) ? terrainOk + 1 : 0;
        } else {
            stillFrames++;
        }
        double elapsedMs = (System.nanoTime() - t0) / 1.0e6;
        if (terrainOk >= Consts.TERRAIN_STABLE_FRAMES && stillFrames >= Consts.STILL_FRAMES) {
            ms = elapsedMs;
            return Step.READY;
        }
        // READY is checked before the timeout, so a frame that meets both counts as ready.
        if (elapsedMs > DEADLINE_MS) {
            ms = elapsedMs;
            return Step.TIMEOUT;
        }
        return Step.WAIT;
    }

    /** Строка итога замера. */
    String describe(boolean timeout) {
        return "DEVELOP " + (Double.isNaN(ms) ? "—" : (Math.round(ms) + " мс"))
                + " (" + TerrainProbe.source()
                + (timeout ? ", террейн не дождались" : "")
                + (overlaySeen ? ", ждали перезагрузку ресурсов" : "")
                + ")";
    }
}
