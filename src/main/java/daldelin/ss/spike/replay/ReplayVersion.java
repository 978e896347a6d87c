package daldelin.ss.spike.replay;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Проверка версии ReplayMod, под которую написан спайк replay.
 */
public final class ReplayVersion {

    /** Поддерживаемая версия ReplayMod. */
    public static final String SUPPORTED = "1.21-2.6.23";

    private ReplayVersion() {}

    /** Установленная ReplayMod или {@code нет}. */
    public static String installed() {
        return FabricLoader.getInstance().getModContainer("replaymod")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("нет");
    }

    /** Точное совпадение с поддерживаемой версией или она же с суффиксом {@code +…}. */
    public static boolean supported() {
        String v = installed();
        // The suffix form accepts build metadata, for example "1.21-2.6.23+x". Other versions,
        // such as "1.21-2.6.230", are rejected.
        return SUPPORTED.equals(v) || v.startsWith(SUPPORTED + "+");
    }
}
