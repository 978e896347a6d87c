package daldelin.ss.spike.replay.session;

import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;

/**
 * Сведения о текущем шейдер-паке и пороги ожидания для известных паков.
 */
public final class PackProbe {

    /**
     * Checked once at class load; when false, IrisSide is never touched, so its classes need not
     * exist.
     */
    private static final boolean IRIS =
            FabricLoader.getInstance().isModLoaded("iris");

    private PackProbe() {}

    /** Строка с именем шейдер-пака (и пометкой фолбэка Iris). */
    public static String describe() {
        if (!IRIS) return "без Iris";
        try {
            return IrisSide.describe();
        } catch (Throwable t) {
            return "Iris?";
        }
    }

    /**
     * Сколько ждать готовности для этого пака, в миллисекундах; -1 — порога нет.
     */
    public static int readyThresholdMs(String pack) {
        // Matching is case-insensitive substring, checked in order: a name containing both
        // "complementary" and "taa" gets 12 000 ms.
        String p = pack.toLowerCase(Locale.ROOT);
        if (p.contains("complementary")) return 12_000;
        if (p.contains("taa")) return 6_000;
        return -1;
    }

    /**
     * Сколько ждать при переключении для этого пака, в миллисекундах; -1 — порога нет.
     */
    public static int switchThresholdMs(String pack) {
        return pack.toLowerCase(Locale.ROOT).contains("complementary") ? 10_000 : -1;
    }

    /** Типы Iris трогаются только здесь — в сборке без Iris их нет. */
    private static final class IrisSide {

        static String describe() {
            if (!IrisApi.getInstance().isShaderPackInUse()) return "шейдеры выкл";
            String name = Iris.getCurrentPackName();
            return (name == null ? "?" : name) + (Iris.isFallback() ? " (fallback)" : "");
        }
    }
}
