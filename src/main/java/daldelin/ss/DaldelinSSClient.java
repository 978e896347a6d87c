package daldelin.ss;

import ignis.votivess.DaldelinSS;

import org.slf4j.Logger;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Вход спайка этапа 0: зовётся из {@link DaldelinSS} только с {@code -Dvotivess.spike}.
 */
public final class DaldelinSSClient {

    /** Тот же логгер, что у {@link DaldelinSS}. */
    public static final Logger LOG = DaldelinSS.LOG;

    /**
     * The class cannot be instantiated; it only holds the shared logger and the spike entry point.
     */
    private DaldelinSSClient() {}

    /** Запускает автопилот; сам он включается только с {@code -Dvotivess.autopilot=true}. */
    public static void initSpike() {
        SpikeAutopilot.init();
    }
}
