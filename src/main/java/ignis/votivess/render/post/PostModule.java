/*
 * Registers PostStand at init only when SpikeGate reports enabled.
 */
package ignis.votivess.render.post;

import ignis.votivess.SpikeGate;

public final class PostModule {
    private PostModule() { }

    public static void init() {
        if (SpikeGate.enabled()) {
            PostStand.register();
        }
    }
}
