package daldelin.ss.spike.replay.session;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import daldelin.ss.DaldelinSSClient;

/**
 * Готовность террейна: через Sodium, если он есть и его API доступен, иначе по ванили.
 */
public final class TerrainProbe {

    private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");
    /** После первого сбоя Sodium API проверка навсегда идёт по ванили. */
    private static boolean sodiumBroken;

    private TerrainProbe() {}

    public static boolean isComplete(class_310 mc) {
        if (SODIUM && !sodiumBroken) {
            try {
                // LinkageError covers Sodium classes or methods absent at run time; other
                // exceptions are not caught here.
                return SodiumSide.isComplete();
            } catch (LinkageError e) {
                // The flag is never reset, so one failure switches this and source() to the
                // vanilla check for the rest of the run.
                sodiumBroken = true;
                DaldelinSSClient.LOG.warn("DaldelinSS: Sodium API недоступен, террейн по ванили: {}",
                        e.toString());
            }
        }
        // A missing vanilla world renderer counts as not complete.
        return mc.field_1769 != null && mc.field_1769.method_3281();
    }

    /** Какой источник сейчас используется. */
    public static String source() {
        return SODIUM && !sodiumBroken ? "sodium" : "vanilla";
    }

    /** Типы Sodium трогаются только здесь — в сборке без Sodium их нет. */
    private static final class SodiumSide {

        static boolean isComplete() {
            SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
            return renderer != null && renderer.isTerrainRenderComplete();
        }
    }
}
