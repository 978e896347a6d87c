package ignis.votivess.fx;

import ignis.votivess.SpikeGate;

/** Ось эффектов сцены. Здесь одни только свитки автопилота, если включён SpikeGate. */
public final class SceneModule {
    private SceneModule() {}

    public static void init() {
        // The wfx command is registered only when SpikeGate is on.
        if (SpikeGate.enabled()) FxStand.register();
    }
}
