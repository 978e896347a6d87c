/*
 * Holds the mod's tuning values as static finals in one class that cannot be instantiated, grouped
 * by area: trimming, rewinding, quick capture and VRAM, toasts, transitions, spectator camera,
 * editor, storage, effects, post-processing and text. Units sit in the suffixes: _MS milliseconds,
 * _MB and _GB sizes, _S and _SEC seconds, _U interface units, while _FRAMES and _TICKS are counts.
 * Collections are built with List.of and Map.of, so they are immutable and reject null, and Map.of
 * fails at class load if a key repeats.
 */
package ignis.votivess.core;

import ignis.votivess.model.ProjectState;

import java.util.List;
import java.util.Map;

/**
 * Константы мода — чистый Java, без классов Minecraft.
 */
public final class Consts {
  private Consts() {}

  /** Префикс маркеров. */
  public static final String MARKER_PREFIX = "votivess";

  // Запас ±5с вокруг обрезки.
  public static final int CUT_BEFORE_MS = 5_000;
  /**
   * Together the two margins widen a cut by 10,000 ms in total, 5,000 on each side.
   */
  public static final int CUT_AFTER_MS  = 5_000;
  /** Промежуток, при котором отрезки соединяются. */
  public static final int CUT_MERGE_GAP_MS = 2;
  public static final int CUT_MAX_ATTEMPTS = 3;

  // ---- План ----
  public static final long SNAPSHOT_DEBOUNCE_MS = 600;

  // ---- Перемотка ----
  public static final int PREROLL_MS = 1_000;
  /** Шаг прыжка — чуть меньше 5 с. */
  public static final int JUMP_STEP_MS = 4_999;
  public static final int HIDE_FRAMES_DEFAULT = 1;
  /** Для паков с TAA кадров скрытия больше. */
  public static final int HIDE_FRAMES_TAA = 3;

  // ---- Быстрый захват ----
  public static final long QUICK_GRAB_TIMEOUT_MS = 2_000;
  public static final int QUICK_VRAM_MARGIN_MB = 64;
  public static final int QUICK_EXPORT_VRAM_RESERVE_MB = 128;
  public static final double DEPTH_Z_MAX = 4096.0;
  public static final int QUICK_PBO_SETS_MAX = 2;
  /** Через сколько простоя превью отдаёт VRAM. */
  public static final long QUICK_PBO_IDLE_DROP_MS = 30_000;
  public static final int QUICK_FENCE_FRAMES = 120;
  public static final long QUICK_FENCE_MS = 2_000;
  public static final long QUICK_FENCE_BLOCK_MS = 50;
  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes, computed in int without overflow.
   */
  public static final int QUICK_MAP_SPLIT_BYTES = 16 * 1024 * 1024;

  // ---- План↔ролик ----
  public static final long WARN_NO_RECORDING_PERIOD_MS = 24 * 3600 * 1000;
  /**
   * The period above is 24 * 3600 * 1000 = 86,400,000 ms, one day. The product is evaluated in int
   * before it is widened to long; that works here because it stays below Integer.MAX_VALUE
   * (2,147,483,647), but a longer period written the same way would overflow.
   */
  public static final long WARN_NO_RECORDING_DELAY_MS = 5_000;

  // ---- Подсказки ----
  public static final long TOAST_DEADLINE_MS       = 500;
  public static final long TOAST_SLIDE_MS          = 160;
  public static final long TOAST_FLASH_MS          = 180;
  public static final long TOAST_SHOW_MS           = 1_600;
  public static final long TOAST_FADE_MS           = 400;

  // ---- Переходы ----
  public static final long WORLD_TIMEOUT_MS = 60_000;
  public static final long SWITCH_PAUSE_MS = 600;
  public static final long PREROLL_TIMEOUT_MS = 5_000;
  public static final long DEVELOP_TIMEOUT_MS = 30_000;
  /** Страховка перехода: 2 мин. */
  public static final long TRANSITION_WATCHDOG_MS = 120_000;
  public static final int TERRAIN_STABLE_FRAMES = 3;
  public static final int STILL_FRAMES = 5;

  // ---- Камера наблюдателя ----
  public static final double CAM_TETHER = 64.0;
  public static final double CAM_ZOOM_MAX = 12.0;
  public static final double CAM_DOLLY_STEP = 1.0;
  public static final double CAM_PRESET_DIST = 4.0;
  public static final long CAM_PRESET_MS = 520;
  public static final long CAM_SNAP_MS   = 480;
  public static final long CAM_UNDO_MS   = 200;
  public static final double CAM_WALL_BACKOFF = 0.2;
  public static final double CAM_CLOSE_DIST   = 1.5;
  public static final double CAM_SIDE_YAW  = 90.0;
  public static final double CAM_SIDE_PITCH = 10.0;
  public static final double CAM_TOP_PITCH  = 70.0;
  public static final double CAM_PIVOT_MISS = 4.0;
  public static final double SELF_HIDE_RADIUS = 0.6;
  public static final double CAM_FLY_SPEED    = 10.0;
  public static final double CAM_FLY_COAST    = 0.0;
  public static final double CAM_FLY_FAST     = 3.0;
  public static final long CAM_FLY_SHIFT_MS = 120;
  public static final long CAM_FLY_GAP_MS   = 500;

  // ---- Редактор ----
  public static final double DRAG_U = 4.0;
  public static final double MAGNET_MARGIN    = 0.016;
  public static final double MAGNET_THRESHOLD = 0.012;
  public static final int    ARROW_BIG        = 8;     // Ctrl+стрелка в пикселях превью

  // ---- Хвост ----
  public static final long TAIL_GUARD_MS = 1_000;
  public static final double TAIL_GUARD_U = 4.0;
  public static final int NEAREST_LINES = 5;

  // ---- Вход в захват ----
  public static final int CAPTURE_WARMUP = 60;
  public static final int CAPTURE_MIN_FREE_MB = 256;

  // ---- Старт захвата ----
  public static final int CAPTURE_WARMUP_TAA = 48;
  public static final int CAPTURE_VRAM_RESERVE_MB = 600;
  public static final int CAPTURE_VEIL_MAX_FRAMES = 3;
  public static final int INPUT_BLOCK_FRAMES = 2;
  public static final int CAPTURE_POST_PROBE_FRAMES = 30;

  // ---- Сохранение ----
  public static final long SAVED_LABEL_MS = 1_500;

  // ---- Опасность пака ----
  public static final int PACK_DANGER_SEC = 5;

  // ---- Паки шейдеров ----
  public static final List<String> PACK_ORDER = List.of("(off)", "Complementary", "BSL", "Photon",
      "TAA Project", "Sildurs Vibrant", "AstraLex", "Tea", "Insanity", "Spooklementary");
  /**
   * Keyed by names from PACK_ORDER, with nine pairs whose values in seconds range from 0.1 for
   * "(off)" to 15.0 for "Spooklementary".
   */
  public static final Map<String, Double> PACK_STARTER_SEC = Map.of("(off)", 0.1, "TAA Project", 1.0,
      "BSL", 1.0, "Insanity", 1.0, "Sildurs Vibrant", 1.0, "Complementary", 2.0, "Photon", 2.0,
      "AstraLex", 12.0, "Spooklementary", 15.0);

  // ---- Таймлайн ----
  public static final int TIMELINE_H = 25;
  public static final int TIMELINE_H_COMPACT = 20;
  public static final int TIMELINE_GAP = 6;
  public static final int TIMELINE_RIBBON_GAP = 7;
  public static final int TIMELINE_RIBBON_GAP_COMPACT = 4;
  public static final int TIMELINE_HALF_TICK_U = 8;
  public static final long TIMELINE_FLASH_MS = 600;
  public static final int TIMELINE_HIT_U = 2;
  public static final int TIMELINE_ZERO_MS = 100;

  // ---- Хранилище ----
  public static final int QUICK_KEEP_DAYS = 30;
  /**
   * The default below, 3.0, is the fourth entry of this list; keep the default among the listed
   * values when changing either one.
   */
  public static final List<Double> STORAGE_LIMITS_GB = List.of(0.5, 1.0, 2.0, 3.0, 5.0, 10.0, 20.0, 50.0);
  public static final double STORAGE_LIMIT_DEFAULT_GB = 3.0;
  public static final long FOREIGN_TMP_IDLE_MS = 120_000;
  public static final long TEMP_ZIP_SLACK_MS = 60_000;
  public static final long SAVING_DONE_MS = 300;
  public static final int SAVING_THUMBS = 5;
  public static final long COPY_DONE_MS = 1_500;

  // ---- Оценка VRAM ----
  public static final double VRAM_OTHER_FBO = 0.2;
  /**
   * Has an entry for each of the ten names in PACK_ORDER, which is also the largest number of
   * pairs Map.of accepts; an eleventh pack would need Map.ofEntries.
   */
  public static final Map<String, Double> VRAM_BPP = Map.of("(off)", 47.0, "Complementary", 140.0,
      "BSL", 117.0, "Photon", 214.0, "TAA Project", 86.0, "Sildurs Vibrant", 182.0, "AstraLex", 193.0,
      "Tea", 89.0, "Insanity", 158.0, "Spooklementary", 140.0);
  public static final int CAPTURE_FREEZE_WARN_S = 5;

  // ---- Эффекты ----
  public static final long FX_STEP_MS = 50;
  public static final int FX_MAX_STEPS = 10;
  public static final double FX_FAR_BLOCKS = 48.0;
  /**
   * Five effect names with warm-up counts in ticks, from 30 for "sparks" to 200 for "dust";
   * WEATHER_WARMUP below uses the same 200.
   */
  public static final Map<String, Integer> FX_WARMUP_TICKS = Map.of("sparks", 30, "dust", 200,
      "leaves", 120, "drip", 80, "steam", 40);
  public static final int WEATHER_WARMUP = 200;

  // ---- Гизмо и координаты ----
  public static final double GIZMO_LEN = 0.16;
  public static final int GIZMO_HIT_U = 3;
  /**
   * GIZMO_MIN_U and GIZMO_MAX_U bound a range in interface units, and the minimum, 28, must stay
   * below the maximum, 56.
   */
  public static final int GIZMO_MIN_U = 28;
  public static final int GIZMO_MAX_U = 56;
  public static final double GIZMO_STEP = 0.0625;
  public static final double GIZMO_STEP_SHIFT = 0.5;
  /**
   * 0.0625 is 1/16 and exactly representable in binary, so repeated steps add up exactly at
   * ordinary coordinate sizes; GIZMO_STEP and XYZ_WHEEL use the same value.
   */
  public static final double XYZ_PER_U = 0.0625;
  public static final double XYZ_SHIFT_STEP = 0.5;
  /**
   * Eight units at XYZ_PER_U give 8 × 0.0625 = 0.5, the same amount as XYZ_SHIFT_STEP.
   */
  public static final int XYZ_SHIFT_U = 8;
  public static final double XYZ_CTRL_PER_U = 0.01;
  public static final double XYZ_WHEEL = 0.0625;
  public static final int PLAY_D = 20;
  public static final int PLAY_INSET = 8;

  // ---- Параметры эффектов ----
  public static final int FX_SIZE_DEFAULT = 100;
  /**
   * Each default lies inside its range: size 100 in 30..250, power 70 in 10..100, weather 60 in
   * 10..100. FX_PARAM_STEP, 5, evenly divides every one of these bounds and defaults.
   */
  public static final int FX_SIZE_MIN = 30;
  public static final int FX_SIZE_MAX = 250;
  public static final int FX_POWER_DEFAULT = 70;
  public static final int FX_POWER_MIN = 10;
  public static final int FX_POWER_MAX = 100;
  public static final int FX_PARAM_STEP = 5;
  public static final List<String> FX_SWATCHES = List.of("#F4A6C8", "#7FB852", "#D9822B", "#C9B458", "#E8E4DA");
  /**
   * Both default colours come from FX_SWATCHES: FX_COLOR_DEFAULT is its first entry and
   * FX_COLOR_SPARKS its third, so keep them in the list when editing it.
   */
  public static final String FX_COLOR_DEFAULT = "#F4A6C8";
  public static final String FX_COLOR_SPARKS = "#D9822B";
  public static final int WEATHER_K_DEFAULT = 60;
  public static final int WEATHER_K_MIN = 10;
  public static final int WEATHER_K_MAX = 100;

  // ---- Постобработка ----
  public static final int POST_REF_H = 1080;
  public static final int KUWAHARA_TILE = 512;
  public static final int DOF_TAPS = 48;
  public static final int RAYS_TAPS = 32;
  public static final int BLOOM_MIPS = 6;
  /**
   * Every user of this constant shares the single Vec2 instance (0.62, 0.52).
   */
  public static final ProjectState.Vec2 FOCUS_DEFAULT = new ProjectState.Vec2(0.62, 0.52);
  public static final long PREVIEW_POST_BUDGET_MS = 8;
  /**
   * The default, 9, lies between BARS_H_MIN 4 and BARS_H_MAX 18.
   */
  public static final int BARS_H_DEFAULT = 9;
  public static final int BARS_H_MIN = 4;
  public static final int BARS_H_MAX = 18;
  public static final int VIGNETTE_K_DEFAULT = 45;
  public static final int DOF_K_DEFAULT = 50;
  public static final int BLOOM_K_DEFAULT = 45;
  public static final int RAYS_K_DEFAULT = 40;
  public static final int HAZE_K_DEFAULT = 35;
  public static final int GRAIN_K_DEFAULT = 35;
  public static final int CHROMA_K_DEFAULT = 30;
  public static final int FILTER_K_DEFAULT = 70;

  // ---- Текст ----
  public static final int TEXT_OUTLINE_ALPHA = 150;
  public static final int TEXT_SHADOW_ALPHA = 110;
}
