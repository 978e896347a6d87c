// Stand-in for Sodium 0.6 for Minecraft 1.21 (host, not served by any registry): Sodium's world renderer.
package net.caffeinemc.mods.sodium.client.render;

import net.minecraft.class_310;

/** Sodium's world renderer; it exists while the client has a world. */
public class SodiumWorldRenderer {
    private static final SodiumWorldRenderer INSTANCE = new SodiumWorldRenderer();

    private SodiumWorldRenderer() {
    }

    /** The renderer, or {@code null} when no world is loaded. */
    public static SodiumWorldRenderer instanceNullable() {
        return class_310.method_1551().field_1687 == null ? null : INSTANCE;
    }

    /**
     * Whether every section of the world is built; the stand-in draws the scene the game's own world
     * renderer builds, so this is that renderer's answer.
     */
    public boolean isTerrainRenderComplete() {
        class_310 client = class_310.method_1551();
        return client.field_1769 != null && client.field_1769.method_3281();
    }
}
