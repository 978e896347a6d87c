/*
 * Reads test-stand switches from JVM system properties once, at class initialisation, into static
 * constants that other code queries through static getters. Three switches (noHardLinks, notBeta,
 * markOnly) are read unconditionally. Every other one is forced to its neutral value (false, null,
 * -1 or 0) unless SpikeGate.enabled() returned true at that moment. Only the scale value can
 * change afterwards, through setScale and only under the spike. log() reports the switches that
 * take effect and warns about ones supplied without the spike.
 */
package ignis.votivess.core;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;

import java.util.List;

/**
 * Флаги тестового стенда из системных свойств. Кроме {@code noHardLinks},
 * {@code notBeta} и {@code markOnly}, все действуют только при включённом
 * {@link SpikeGate}.
 */
public final class TestHooks {
  /**
   * Private constructor: the class has only static members.
   */
  private TestHooks() {}

  /**
   * Boolean.getBoolean is true only when the property equals "true" ignoring case, so values such
   * as "1" or "yes" leave the flag off.
   */
  private static final boolean NO_HARD_LINKS =
      Boolean.getBoolean("votivess.test.noHardLinks");

  private static final boolean NOT_BETA =
      Boolean.getBoolean("votivess.test.notBeta");

  private static final boolean MARK_ONLY =
      Boolean.getBoolean("votivess.test.markOnly");

  /**
   * Read once at class initialisation. Every gated field below depends on it, so it must stay
   * declared above them, and later changes to the gate are not seen.
   */
  private static final boolean SPIKE = SpikeGate.enabled();

  private static final boolean MAC =
      SPIKE && Boolean.getBoolean("votivess.test.mac");

  /**
   * blankToNull trims the value, so "-Dvotivess.test.packFail= x " yields "x", and an empty value
   * means the switch is off.
   */
  private static final String PACK_FAIL =
      SPIKE ? blankToNull(System.getProperty("votivess.test.packFail")) : null;

  /** {@code -1} — свободная видеопамять не подменяется. */
  private static final int VRAM_FREE_MB =
      SPIKE ? Integer.getInteger("votivess.test.vramFreeMb", -1).intValue() : -1;

  private static final boolean NO_SPACE =
      SPIKE && Boolean.getBoolean("votivess.test.noSpace");

  /**
   * Integer.getInteger falls back to 0 when the property is absent or not a number, so "abc"
   * behaves like unset. 0 means no override.
   */
  private static final int SCALE =
      SPIKE ? Integer.getInteger("votivess.test.scale", 0).intValue() : 0;

  /** Изменяемая копия {@link #SCALE}; меняется через {@link #setScale(int)}. */
  private static volatile int scaleNow = SCALE;

  private static final boolean HIDDEN_WINDOW =
      SPIKE && Boolean.getBoolean("votivess.test.hiddenWindow");

  private static final boolean VRAM_UNKNOWN =
      SPIKE && Boolean.getBoolean("votivess.test.vramUnknown");

  private static final String CLIPBOARD_FILE =
      SPIKE ? blankToNull(System.getProperty("votivess.test.clipboardFile")) : null;

  private static final boolean CLIPBOARD_FAIL =
      SPIKE && Boolean.getBoolean("votivess.test.clipboardFail");

  private static final boolean CLIPBOARD_REAL =
      SPIKE && Boolean.getBoolean("votivess.test.clipboardReal");

  /** Действует только значение {@code save} или {@code space}. */
  private static final String CUT_FAIL_RAW =
      SPIKE ? blankToNull(System.getProperty("votivess.test.cutFail")) : null;
  /**
   * Matching is exact and happens after trimming. "save" and "space" pass; "Save" or "disk" become
   * null here and are only reported by log() as having no effect.
   */
  private static final String CUT_FAIL =
      "save".equals(CUT_FAIL_RAW) || "space".equals(CUT_FAIL_RAW) ? CUT_FAIL_RAW : null;

  /**
   * The known pass names. log() also prints them when postFail names none of them.
   */
  private static final List<String> POST_PASSES =
      List.of("haze", "rays", "dof", "bloom", "grade", "kuwahara", "sketch", "finish");
  /** Имя прохода пост-цепочки; действует только имя из {@link #POST_PASSES}. */
  private static final String POST_FAIL_RAW =
      SPIKE ? blankToNull(System.getProperty("votivess.test.postFail")) : null;
  /**
   * contains is case-sensitive, so "bloom" is kept and "Bloom" is dropped.
   */
  private static final String POST_FAIL =
      POST_FAIL_RAW != null && POST_PASSES.contains(POST_FAIL_RAW) ? POST_FAIL_RAW : null;

  private static final boolean NO_FLOAT16 =
      SPIKE && Boolean.getBoolean("votivess.test.noFloat16");

  private static final boolean NO_WEATHER_API =
      SPIKE && Boolean.getBoolean("votivess.test.noWeatherApi");

  private static final boolean NO_EMBERS_API =
      SPIKE && Boolean.getBoolean("votivess.test.noEmbersApi");

  private static final boolean SWEEP =
      SPIKE && Boolean.getBoolean("votivess.test.sweep");

  private static final boolean STAND_DIRWATCH =
      SPIKE && Boolean.getBoolean("votivess.stand.dirwatch");

  public static boolean noHardLinks() { return NO_HARD_LINKS; }
  public static boolean notBeta() { return NOT_BETA; }
  public static boolean markOnly() { return MARK_ONLY; }
  public static boolean mac() { return MAC; }
  public static String packFail() { return PACK_FAIL; }
  public static int vramFreeMb() { return VRAM_FREE_MB; }
  public static boolean noSpace() { return NO_SPACE; }
  /**
   * Returns the mutable copy, so callers see changes made by setScale. Because the field is
   * volatile, a write from one thread is visible to readers on other threads.
   */
  public static int scale() { return scaleNow; }

  /** Без спайка ничего не меняет; отрицательное значение сводится к нулю. */
  public static void setScale(int s) {
    // setScale(-3) stores 0 and setScale(2) stores 2. Without the spike, scaleNow keeps its
    // initial value, which is then 0.
    if (SPIKE) scaleNow = Math.max(0, s);
  }
  public static boolean hiddenWindow() { return HIDDEN_WINDOW; }
  public static boolean vramUnknown() { return VRAM_UNKNOWN; }
  public static String clipboardFile() { return CLIPBOARD_FILE; }
  public static boolean clipboardReal() { return CLIPBOARD_REAL; }
  public static boolean clipboardFail() { return CLIPBOARD_FAIL; }
  public static String cutFail() { return CUT_FAIL; }
  public static String postFail() { return POST_FAIL; }
  public static boolean noFloat16() { return NO_FLOAT16; }
  public static boolean noWeatherApi() { return NO_WEATHER_API; }
  public static boolean noEmbersApi() { return NO_EMBERS_API; }

  /** На стенде уборка только пишет «удалил бы», пока не задан {@code sweep}. */
  public static boolean sweepDry() { return SPIKE && !SWEEP; }

  public static boolean standDirWatch() { return STAND_DIRWATCH; }

  /** Пустое или из одних пробелов значение считается не заданным. */
  private static String blankToNull(String s) {
    // The blank check runs before trimming, so "" and "  " both give null while " a " gives "a".
    return s == null || s.isBlank() ? null : s.trim();
  }

  /**
   * Пишет в лог действующие флаги стенда и предупреждает о флагах,
   * заданных без спайка.
   */
  public static void log() {
    // Each check reads the same effective value its getter returns, so only switches that actually
    // apply are reported.
    if (NO_HARD_LINKS) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — жёсткие ссылки выключены (-Dvotivess.test.noHardLinks)");
    if (NOT_BETA) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — игрок не в бета-списке (-Dvotivess.test.notBeta)");
    if (MARK_ONLY) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — режим MARK_ONLY при ReplayMod {} (-Dvotivess.test.markOnly)",
        VersionGate.replayModVersion());
    if (MAC) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — фильтр паков macOS на этой ОС (-Dvotivess.test.mac)");
    if (PACK_FAIL != null) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — смена на пак «{}» проваливается (-Dvotivess.test.packFail)",
        PACK_FAIL);
    // Zero is a valid override and is logged. Only the -1 default, or another negative number,
    // stays silent.
    if (VRAM_FREE_MB >= 0) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — свободной видеопамяти {} МБ (-Dvotivess.test.vramFreeMb)", VRAM_FREE_MB);
    if (NO_SPACE) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — экспорт видит полный диск (-Dvotivess.test.noSpace)");
    if (HIDDEN_WINDOW) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — окно игры скрыто (-Dvotivess.test.hiddenWindow)");
    // Uses the startup value SCALE rather than scaleNow, so later setScale calls are not reflected
    // in this line.
    if (SCALE > 0) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — S экранов = {} (-Dvotivess.test.scale)", SCALE);
    if (VRAM_UNKNOWN) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — видеокарта не сообщает свободную память (-Dvotivess.test.vramUnknown)");
    if (CLIPBOARD_FILE != null) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — буфер обмена пишется в {}.dib и .png, системный не трогается"
            + " (-Dvotivess.test.clipboardFile)", CLIPBOARD_FILE);
    if (CLIPBOARD_REAL) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — копирование пишет в настоящий буфер обмена"
            + " (-Dvotivess.test.clipboardReal)");
    if (CLIPBOARD_FAIL) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — копирование в буфер обмена проваливается (-Dvotivess.test.clipboardFail)");
    // The filtered value is checked first. The else branch fires only when a raw value was given
    // under the spike but rejected by the save/space filter.
    if (CUT_FAIL != null) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — «Сохраняю слепки» получает ошибку {} (-Dvotivess.test.cutFail)", CUT_FAIL);
    else if (CUT_FAIL_RAW != null) DaldelinSS.LOG.warn(
        "DaldelinSS: -Dvotivess.test.cutFail={} — не save и не space, не действует", CUT_FAIL_RAW);
    if (POST_FAIL != null) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — проход пост-цепочки «{}» падает (-Dvotivess.test.postFail)", POST_FAIL);
    else if (POST_FAIL_RAW != null) DaldelinSS.LOG.warn(
        "DaldelinSS: -Dvotivess.test.postFail={} — такого прохода нет ({}), не действует",
        POST_FAIL_RAW, String.join(", ", POST_PASSES));
    if (NO_FLOAT16) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — RGBA16F недоступен, цепочка на RGBA8 (-Dvotivess.test.noFloat16)");
    if (NO_WEATHER_API) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — API DaldelinWeather не найден (-Dvotivess.test.noWeatherApi)");
    if (NO_EMBERS_API) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — API углей драконов не найден (-Dvotivess.test.noEmbersApi)");
    // Logged whenever the spike is on, whichever way it goes, because under the spike the sweep
    // defaults to a dry run.
    if (SPIKE) DaldelinSS.LOG.warn(SWEEP
        ? "DaldelinSS: стенд — уборка при запуске удаляет по-настоящему (-Dvotivess.test.sweep)"
        : "DaldelinSS: стенд — уборка при запуске только пишет «удалил бы»"
            + " (без -Dvotivess.test.sweep)");
    if (STAND_DIRWATCH) DaldelinSS.LOG.warn(
        "DaldelinSS: стенд — эмуляция DirWatcher GravitLauncher (-Dvotivess.stand.dirwatch)");
    // This property lives under votivess.stand., not votivess.test., so warnWithoutSpike cannot
    // cover it and it is checked here directly.
    if (!SPIKE && System.getProperty("votivess.stand.dirwatch") != null) DaldelinSS.LOG.warn(
        "DaldelinSS: -Dvotivess.stand.dirwatch без -Dvotivess.spike=true — не действует");
    /* Флаги, которые без спайка не действуют: предупреждаем, если они заданы. */
    warnWithoutSpike("mac");
    warnWithoutSpike("packFail");
    warnWithoutSpike("vramFreeMb");
    warnWithoutSpike("noSpace");
    warnWithoutSpike("scale");
    warnWithoutSpike("clipboardReal");
    warnWithoutSpike("hiddenWindow");
    warnWithoutSpike("vramUnknown");
    warnWithoutSpike("clipboardFile");
    warnWithoutSpike("clipboardFail");
    warnWithoutSpike("cutFail");
    warnWithoutSpike("postFail");
    warnWithoutSpike("noFloat16");
    warnWithoutSpike("noWeatherApi");
    warnWithoutSpike("noEmbersApi");
    warnWithoutSpike("sweep");
  }

  private static void warnWithoutSpike(String name) {
    // Only the property's presence is checked, so any value warns, including "false" or an empty
    // string.
    if (!SPIKE && System.getProperty("votivess.test." + name) != null) {
      DaldelinSS.LOG.warn("DaldelinSS: -Dvotivess.test.{} без -Dvotivess.spike=true — не действует", name);
    }
  }
}
