/*
 * Shows a project scene's effects and weather on the live game through EmberBridge and
 * WeatherBridge, and keeps all of its bookkeeping in static fields shared by every method. enter
 * resets the clock and state and hands the weather bridge's clock to this class; exit clears every
 * bridge and gives the clock back. Each frame advances FxClock, feeds the resulting visual ticks
 * and the partial tick to the bridges, and then calls sync. sync runs a ScenePlan.diff only when
 * field_1687, the Scene object or the context key has changed. Weather emitters placed without
 * warmup are placed again with warmup once WARM_QUIET_MS has passed.
 */
package ignis.votivess.fx;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.dragons.EmberBridge;
import ignis.votivess.compat.weather.WeatherBridge;
import ignis.votivess.core.Consts;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.WorkshopSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Показывает сцену на живом мире: угли, эмиттеры и погоду DaldelinWeather. Работает в рабочей зоне.
 *
 * <p>Делает три вещи:
 * <ul>
 *   <li>сводит желаемое со сцены с уже показанным и применяет только разницу
 *       ({@link ScenePlan#diff});</li>
 *   <li>между кадрами отдаёт DaldelinWeather долю тика;</li>
 *   <li>при смене мира засевает эффекты заново.</li>
 * </ul>
 */
public final class SceneRuntime {

    /** Что с эффектом сейчас и почему. */
    public enum State { LIVE, HIDDEN, FAR, OTHER_DIM, NO_SYSTEM }

    /** Срез эффекта для панели — с состоянием и расстоянием до камеры. */
    public record Fx(String id, String kind, State state, double distance) {}

    /** Сколько ждать после постановки эмиттера без прогрева, прежде чем поставить его с прогревом. */
    private static final long WARM_QUIET_MS = 300;

    /**
     * Makes enter and exit idempotent; frame does nothing until it is true.
     */
    private static boolean entered;

    /**
     * Effects currently placed on the bridges, keyed by effect id; replaced by ScenePlan.apply
     * after each diff and reset to empty by forget.
     */
    private static Map<String, ProjectState.SceneFx> seeded = Map.of();
    /**
     * Effect id mapped to the currentTimeMillis at which it was put without warmup; entries leave
     * on REMOVE, on a warm put, or in warmQuiet.
     */
    private static final Map<String, Long> WARM_AT = new HashMap<>();
    /**
     * Compared by reference, so a new Scene object triggers a diff even if its contents are equal.
     */
    private static ProjectState.Scene lastScene;
    private static String lastCtx;
    /**
     * Held weakly and compared by identity with field_1687; starting from null means the first
     * sync with a non-null field_1687 reseeds.
     */
    private static WeakReference<class_638> seededWorld = new WeakReference<>(null);
    /**
     * Last weather sent to the bridge, compared with equals to skip repeats.
     */
    private static ProjectState.Weather applied;
    /**
     * Counted in sync and only reported by describe.
     */
    private static int reseeds;

    private SceneRuntime() {}

    // ===================================================================== панель и проба

    /** Эффекты сцены с их состоянием и расстоянием до камеры — для панели. */
    public static List<Fx> effects() {
        WorkshopSession s = WorkshopSession.current();
        ProjectStore p = s == null ? null : s.project();
        if (p == null) return List.of();
        ScenePlan.Ctx c = ctx(s, class_310.method_1551());
        List<Fx> out = new ArrayList<>();
        for (ProjectState.SceneFx fx : p.state().scene().effects()) {
            // Maps ScenePlan.Status to State by constant name, so both enums need matching names
            // or valueOf throws IllegalArgumentException.
            State st = State.valueOf(ScenePlan.state(fx, c).name());
            out.add(new Fx(fx.id(), fx.kind(), st, ScenePlan.distance(fx, c)));
        }
        // Returns an unmodifiable copy; without a session or project the result is empty.
        return List.copyOf(out);
    }

    /** Стоит ли нужный мод для такого эффекта. */
    public static boolean available(String kind) {
        return switch (ScenePlan.target(kind)) {
            case EMBERS -> EmberBridge.available();
            case WEATHER -> WeatherBridge.available();
            case NONE -> false;
        };
    }

    /** Стоит ли сам DaldelinWeather — без него погода сцены не играется. */
    public static boolean weatherAvailable() {
        return WeatherBridge.available();
    }

    /** Есть ли на сцене что-то, что живёт само и требует кадра, когда стоит пауза. */
    public static boolean animated() {
        WorkshopSession s = WorkshopSession.current();
        ProjectStore p = s == null ? null : s.project();
        if (p == null) return false;
        ProjectState.Scene scene = p.state().scene();
        // Precipitation counts only when the weather bridge is present; mist does not count.
        if (weatherAvailable() && precipitation(scene.weather().kind())) return true;
        ScenePlan.Ctx c = ctx(s, class_310.method_1551());
        for (ProjectState.SceneFx fx : scene.effects()) {
            if (ScenePlan.state(fx, c) == ScenePlan.Status.LIVE) return true;
        }
        return false;
    }

    /** Диагностика: часы, мосты, эффекты сцены и поставленная погода. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT keeps a dot as the decimal separator in the numbers.
        sb.append(String.format(Locale.ROOT, "часы: шагов %d, t=%.2f с, доля %.2f, пауза=%s, захват=%s",
                FxClock.steps(), FxClock.seconds(), FxClock.partial(), FxClock.paused(), Workshop.capturing()));
        sb.append(" · вход=").append(entered).append(" засевов=").append(reseeds);
        sb.append(" · мосты: погода v").append(WeatherBridge.version())
                .append(", угли v").append(EmberBridge.version());
        for (Fx fx : effects()) {
            sb.append(" | ").append(fx.id()).append(' ').append(fx.kind()).append(' ').append(fx.state());
            // The distance is printed only when it is not NaN.
            if (!Double.isNaN(fx.distance()))
                sb.append(String.format(Locale.ROOT, " %.1f бл.", fx.distance()));
            sb.append(" key=").append(Long.toHexString(ScenePlan.key(fx.id())));
            // An id in seeded is placed; if it is also in WARM_AT it is still waiting for its warm
            // re-put.
            if (seeded.containsKey(fx.id())) sb.append(WARM_AT.containsKey(fx.id()) ? " стоит, ждёт прогрева" : " стоит");
        }
        ProjectState.Weather w = applied;
        sb.append(" · погода: ").append(w == null ? "не ставилась" : w.kind() + " " + w.k());
        return sb.toString();
    }

    // ============================================================================ состояние

    static boolean entered() { return entered; }
    static ProjectState.Weather appliedWeather() { return applied; }

    // ====================================================================== жизненный цикл

    /** Войти в рабочую зону: сбросить часы и перевести погодный мост на свои часы. */
    public static void enter() {
        // A second enter is ignored, so the clock is not reset twice.
        if (entered) return;
        entered = true;
        FxClock.reset();
        // Clearing seededWorld here makes the first sync with a non-null field_1687 seed every
        // effect.
        forget();
        WeatherBridge.setExternalClock(true);
        WeatherBridge.setWindSoundsSuppressed(true);
        WeatherBridge.setTeleportGuard(false);
        DaldelinSS.LOG.info("DaldelinSS scene: вход — погода {}, угли {}",
                WeatherBridge.available() ? "есть" : "нет", EmberBridge.available() ? "есть" : "нет");
    }

    /** Выйти в игру: ни одного наложенного эффекта, угли пусты, погода — своими часами. */
    public static void exit() {
        if (!entered) return;
        entered = false;
        // The finally block hands the clock back, clears embers and forgets state even if clearing
        // emitters or setting the weather throws.
        try {
            WeatherBridge.clearEmitters();
            WeatherBridge.setSceneWeather(WeatherBridge.Weather.NONE, 0f);
        } finally {
            WeatherBridge.setExternalClock(false);
            WeatherBridge.setWindSoundsSuppressed(false);
            // NaN in the partial tick returns control of the fraction to DaldelinWeather itself.
            WeatherBridge.setPartialTick(Float.NaN);
            WeatherBridge.setTeleportGuard(true);
            EmberBridge.clear();
            forget();
            DaldelinSS.LOG.info("DaldelinSS scene: выход — эмиттеры, угли и слой погоды сняты, DaldelinWeather на своих часах");
        }
    }

    /** Кадр рабочей зоны: довести часы, скормить часы погоде, свести эффекты. */
    public static void frame(WorkshopSession s, class_310 mc) {
        if (!entered || s == null) return;
        boolean capturing = Workshop.capturing();
        boolean world = mc.field_1687 != null;
        // The flag passed to FxClock.frame is true only with field_1687 set, no capture running
        // and the clock not paused. The returned count is the number of visual ticks fed to the
        // weather bridge.
        int n = FxClock.frame(System.nanoTime(), world && !capturing && !FxClock.paused());
        for (int i = 0; i < n; i++) WeatherBridge.tickVisual();
        // During capture the ticks above still run, but the partial tick, ember time and sync are
        // skipped.
        if (capturing) return;
        WeatherBridge.setPartialTick(FxClock.partial());
        EmberBridge.setTime(FxClock.seconds());
        // Without field_1687 both clocks are still fed, but nothing is synced.
        if (!world) return;
        WorkshopSession.Phase ph = s.phase();
        if (ph != WorkshopSession.Phase.DEVELOP && ph != WorkshopSession.Phase.READY) return;
        sync(s, mc);
    }

    // ============================================================================ сведение

    private static void sync(WorkshopSession s, class_310 mc) {
        ProjectStore p = s.project();
        if (p == null || p.isClosed()) return;
        ProjectState.Scene scene = p.state().scene();
        ScenePlan.Ctx c = ctx(s, mc);
        // Any change to the dimension, the eye position or either bridge's availability changes
        // this key and forces a diff.
        String ctxKey = ctxKey(c);
        // Мир сменился — засеянное в прежнем мире не в счёт, сеем заново.
        boolean reseed = seededWorld.get() != mc.field_1687;
        long now = System.currentTimeMillis();
        // When nothing changed, only warmQuiet runs below.
        if (reseed || scene != lastScene || !ctxKey.equals(lastCtx)) {
            List<ScenePlan.Op> ops = ScenePlan.diff(seeded, scene.effects(), c, reseed);
            // The ops go to the bridges first, then the same list is folded into seeded.
            for (ScenePlan.Op op : ops) run(op, now);
            seeded = ScenePlan.apply(seeded, ops);
            if (reseed) {
                reseeds++;
                seededWorld = new WeakReference<>(mc.field_1687);
                DaldelinSS.LOG.info("DaldelinSS scene: засев в новом мире — эффектов {}", seeded.size());
            }
            // A reseed forces the weather to be sent again even if it equals applied.
            weather(scene.weather(), reseed);
            lastScene = scene;
            lastCtx = ctxKey;
        }
        warmQuiet(now);
    }

    private static void run(ScenePlan.Op op, long now) {
        ProjectState.SceneFx fx = op.fx();
        // put and remove both use the key derived from the id, so the bridges address an effect
        // only through its id.
        long key = ScenePlan.key(fx.id());
        ScenePlan.Target t = ScenePlan.target(fx.kind());
        if (op.act() == ScenePlan.Act.REMOVE) {
            // Dropping the pending entry keeps warmQuiet from putting back a removed emitter.
            WARM_AT.remove(fx.id());
            if (t == ScenePlan.Target.EMBERS) EmberBridge.remove(key);
            else if (t == ScenePlan.Target.WEATHER) WeatherBridge.removeEmitter(key);
            return;
        }
        put(fx, key, op.warm());
        // Ember effects also get a WARM_AT entry; warmQuiet later drops it without a re-put
        // because their target is not WEATHER.
        if (op.warm()) WARM_AT.remove(fx.id());
        else WARM_AT.put(fx.id(), now);
    }

    private static void put(ProjectState.SceneFx fx, long key, boolean warm) {
        // Size and power are clamped to the Consts ranges before they reach either bridge.
        int size = clamp(fx.size(), Consts.FX_SIZE_MIN, Consts.FX_SIZE_MAX);
        int power = clamp(fx.power(), Consts.FX_POWER_MIN, Consts.FX_POWER_MAX);
        ProjectState.Vec3 pos = fx.pos();
        switch (ScenePlan.target(fx.kind())) {
            case EMBERS -> EmberBridge.put(key, pos.x(), pos.y(), pos.z(), size, power,
                    ScenePlan.rgb(fx.color(), ScenePlan.rgb(Consts.FX_COLOR_SPARKS, 0xD9822B)), fx.seed());
            case WEATHER -> {
                ProjectState.Vec3 nrm = fx.normal();
                // Only leaves carry a colour; every other weather kind sends 0.
                int rgb = "leaves".equals(fx.kind())
                        ? ScenePlan.rgb(fx.color(), ScenePlan.rgb(Consts.FX_COLOR_DEFAULT, 0xF4A6C8)) : 0;
                // Warmup ticks come from FX_WARMUP_TICKS by kind, defaulting to 0, and are 0 for
                // any put that is not warm.
                int prewarm = warm ? Consts.FX_WARMUP_TICKS.getOrDefault(fx.kind(), 0) : 0;
                WeatherBridge.putEmitter(key, emitter(fx.kind()), pos.x(), pos.y(), pos.z(),
                        (float) nrm.x(), (float) nrm.y(), (float) nrm.z(), size, power, rgb, fx.seed(), prewarm);
            }
            default -> { }
        }
    }

    /**
     * Эмиттеры погоды, поставленные без прогрева, после {@link #WARM_QUIET_MS} тишины
     * ставятся заново — уже с прогревом.
     */
    private static void warmQuiet(long now) {
        // An explicit iterator allows removing entries while looping.
        Iterator<Map.Entry<String, Long>> it = WARM_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            // Example: an emitter put at 1000 is skipped at 1250 (250 < 300) and put again warm at
            // 1300 (300 is not below 300).
            if (now - e.getValue() < WARM_QUIET_MS) continue;
            it.remove();
            // The entry is removed in every case; nothing is put if the effect is no longer in
            // seeded or is not a weather effect.
            ProjectState.SceneFx fx = seeded.get(e.getKey());
            if (fx != null && ScenePlan.target(fx.kind()) == ScenePlan.Target.WEATHER)
                put(fx, ScenePlan.key(fx.id()), true);
        }
    }

    // --------------------------------------------------------------------------- погода

    private static void weather(ProjectState.Weather w, boolean reseed) {
        if (reseed == false && w.equals(applied)) return;
        applied = w;
        WeatherBridge.Weather kind = sceneWeather(w.kind());
        // The clamp happens on the int value before dividing, so a k of 40 within range becomes
        // 0.4f; NONE always sends 0.
        float k = kind == WeatherBridge.Weather.NONE ? 0f : clamp(w.k(), Consts.WEATHER_K_MIN, Consts.WEATHER_K_MAX) / 100f;
        WeatherBridge.setSceneWeather(kind, k);
    }

    static WeatherBridge.Weather sceneWeather(String kind) {
        // A null kind becomes the empty string and, like any unknown kind, maps to NONE.
        return switch (kind == null ? "" : kind) {
            case "rain" -> WeatherBridge.Weather.RAIN;
            case "snow" -> WeatherBridge.Weather.BLIZZARD;   // снег — это близард
            case "ash" -> WeatherBridge.Weather.ASH;
            case "mist" -> WeatherBridge.Weather.MIST;
            default -> WeatherBridge.Weather.NONE;
        };
    }

    private static boolean precipitation(String kind) {
        return "rain".equals(kind) || "snow".equals(kind) || "ash".equals(kind);
    }

    private static WeatherBridge.Emitter emitter(String kind) {
        // Any kind other than the three named ones maps to DUST.
        return switch (kind) {
            case "leaves" -> WeatherBridge.Emitter.LEAVES;
            case "drip" -> WeatherBridge.Emitter.DRIP;
            case "steam" -> WeatherBridge.Emitter.STEAM;
            default -> WeatherBridge.Emitter.DUST;
        };
    }

    // ================================================================================ прочее

    private static ScenePlan.Ctx ctx(WorkshopSession s, class_310 mc) {
        // dim is null when field_1687 is null.
        String dim = mc.field_1687 == null ? null : mc.field_1687.method_27983().method_29177().toString();
        SnapCatalog.Entry snap = s.snap();
        SnapshotIndex.Cam cam = snap == null ? null : snap.cam();
        // eye is null when there is no snapshot or it has no camera.
        double[] eye = cam == null ? null : new double[] { cam.x(), cam.y(), cam.z() };
        // Без мира берём измерение из снимка.
        if (dim == null && snap != null) dim = snap.dim();
        return new ScenePlan.Ctx(dim, eye, EmberBridge.available(), WeatherBridge.available(),
                Consts.FX_FAR_BLOCKS);
    }

    private static String ctxKey(ScenePlan.Ctx c) {
        double[] e = c.eye();
        // Example: dim "d", no eye, embers true and weather false give "d|-|truefalse".
        return c.dim() + "|" + (e == null ? "-" : e[0] + "," + e[1] + "," + e[2]) + "|" + c.embers() + c.weather();
    }

    /**
     * Resets seededWorld to null so the next sync with a non-null field_1687 reseeds.
     */
    private static void forget() {
        seeded = Map.of();
        WARM_AT.clear();
        lastScene = null;
        lastCtx = null;
        seededWorld = new WeakReference<>(null);
        applied = null;
    }

    private static int clamp(int v, int lo, int hi) {
        // Example: clamp(12, 1, 10) is 10 and clamp(-3, 1, 10) is 1.
        return Math.max(lo, Math.min(hi, v));
    }
}
