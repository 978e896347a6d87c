package ignis.votivess.compat.sodium;

import ignis.votivess.DaldelinSS;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Готовность геометрии мира: через Sodium, если он стоит и его API доступен,
 * иначе по ванильному рендереру.
 */
public final class TerrainProbe {

    /**
     * Read once at class load; the mod list does not change during a run.
     */
    private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");

    /** Отлетел в LinkageError — переходим на ванильный путь, не ходим каждый
     *  кадр осечься снова. */
    private static boolean sodiumBroken;

    private TerrainProbe() {}

    /** Достроена ли геометрия всех секций мира. */
    public static boolean isComplete(class_310 mc) {
        if (SODIUM && !sodiumBroken) {
            try {
                // Sodium classes are reached only through SodiumSide, so without Sodium they are
                // never linked; a Sodium with a different API throws LinkageError here instead.
                return SodiumSide.isComplete();
            } catch (LinkageError e) {
                // After the first LinkageError every later frame goes straight to the vanilla
                // check, and source() reports "vanilla".
                sodiumBroken = true;
                DaldelinSS.LOG.warn("DaldelinSS: Sodium API недоступен, террейн по ванили: {}", e.toString());
            }
        }
        // A missing world renderer counts as terrain not complete.
        return mc.field_1769 != null && mc.field_1769.method_3281();
    }

    public static String source() {
        return SODIUM && !sodiumBroken ? "sodium" : "vanilla";
    }

    /** Все обращения к Sodium-у живут здесь: класс его API тянет лишь отсюда. */
    private static final class SodiumSide {
        static boolean isComplete() {
            SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
            return renderer != null && renderer.isTerrainRenderComplete();
        }
    }
}
