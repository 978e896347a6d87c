package ignis.votivess.core;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Решает, работать ли в полном режиме с проверенной версией ReplayMod
 * {@link #REPLAYMOD_SUPPORTED} или уйти в {@link Mode#MARK_ONLY}.
 */
public final class VersionGate {
  /** Версия ReplayMod, при которой доступен полный режим. */
  public static final String REPLAYMOD_SUPPORTED = "1.21-2.6.23";

  public enum Mode { FULL, MARK_ONLY }

  private VersionGate() {}

  /** Версия мода по данным Fabric Loader или «нет», если мод не установлен. */
  public static String version(String modId) {
    return FabricLoader.getInstance().getModContainer(modId)
        .map(c -> c.getMetadata().getVersion().getFriendlyString())
        .orElse("нет");
  }

  public static boolean loaded(String modId) {
    return FabricLoader.getInstance().isModLoaded(modId);
  }

  public static String replayModVersion() {
    return version("replaymod");
  }

  /** Поддерживаемая версия и её сборки с суффиксом {@code +...}. */
  public static boolean replayModSupported() {
    String v = replayModVersion();
    // The "+" suffix check accepts "1.21-2.6.23+build" but rejects "1.21-2.6.230".
    return REPLAYMOD_SUPPORTED.equals(v)
        || v.startsWith(REPLAYMOD_SUPPORTED + "+");
  }

  public static Mode mode() {
    // The test flag can only force MARK_ONLY. It never turns an unsupported version into FULL.
    if (TestHooks.markOnly()) return Mode.MARK_ONLY;
    return replayModSupported() ? Mode.FULL : Mode.MARK_ONLY;
  }

  public static boolean full() {
    return mode() == Mode.FULL;
  }

  public static String irisVersion() {
    return version("iris");
  }

  /** Поддерживается только Iris {@code 1.8.x}. */
  public static boolean irisSupported() {
    // Requires the mod to be loaded. The fallback "нет" would not match "1.8." anyway.
    return loaded("iris") && irisVersion().startsWith("1.8.");
  }

  /** Строка для лога. */
  public static String describe() {
    // Each call re-reads versions from Fabric Loader.
    return "ReplayMod " + replayModVersion()
        + (replayModSupported() ? "" : " (нужна " + REPLAYMOD_SUPPORTED + ")")
        + ", режим " + mode() + (TestHooks.markOnly() ? " (стенд: -Dvotivess.test.markOnly)" : "")
        + "; Iris " + irisVersion()
        + (irisSupported() ? "" : " (обработка выключена)");
  }
}
