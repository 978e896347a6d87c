/*
 * Runs Iris command scenarios as queues of steps on the client tick, then measures what follows.
 * onEndTick takes the head step once its delay has passed and its readiness check holds, and hands
 * its action to the client task queue. runStep executes it, and any throw aborts the whole chain.
 * Rejoin steps leave a plan in pendingPlan for onPlayInit, which opens a JoinTrack. Render-end
 * callbacks then finish the JoinTrack or a FrameTrack into SpikeMetrics. Chat lines are queued and
 * only flushed once no join is tracked and field_1724 is set.
 */
package daldelin.ss.spike.iris;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3928;
import net.minecraft.class_412;
import net.minecraft.class_424;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Сценарии-цепочки команд Iris.
 *
 * <p>Сценарий это очередь шагов. Шаг несёт задержку, условие готовности
 * с таймаутом и действие; действие уезжает в очередь задач клиента,
 * исключение из него рвёт сценарий, а не клиент.
 */
final class IrisScenario {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");

    /** Тиков паузы перед шагом. */
    private static final int WARN_TICKS = 2;

    /** Тиков паузы перед шагами после выхода из мира. */
    private static final int SETTLE_TICKS = 5;

    /** Таймаут ожидания условия шага в тиках — 60 с. */
    private static final int STEP_TIMEOUT_TICKS = 60 * 20;

    /** Сколько ждать конца загрузки после начала play. */
    private static final long JOIN_TIMEOUT_NANOS = 180_000_000_000L;

    /** Сколько живёт план перезахода между подключением и началом play. */
    private static final long PLAN_TTL_NANOS = 120_000_000_000L;

    /** Сколько кадров снимать после смены пака. */
    private static final int FRAMES_AFTER_APPLY = 120;

    /**
     * Only static members are used, so the holder is never instantiated.
     */
    private IrisScenario() {}

    /**
     * One scenario step; delayTicks and timeoutTicks are counters that onEndTick decrements in
     * place, so a Step instance is single-use.
     */
    private static final class Step {
        final String label;
        int delayTicks;
        int timeoutTicks = STEP_TIMEOUT_TICKS;
        final Predicate<class_310> ready;
        final Runnable action;

        Step(String label, int delayTicks, Predicate<class_310> ready,
                Runnable action) {
            this.label = label;
            this.delayTicks = delayTicks;
            this.ready = ready;
            this.action = action;
        }
    }

    /**
     * Pending steps in order; STEPS.peek is the next candidate, and abort clears the whole deque.
     */
    private static final ArrayDeque<Step> STEPS = new ArrayDeque<>();
    /**
     * The step whose action has been queued but not yet finished; it stays non-null from the poll
     * in onEndTick until runStep's finally, and runningTicks counts ticks since then.
     */
    private static Step running;
    private static int runningTicks;
    /** Назначение запущенной цепочки. */
    private static String scenario;
    /**
     * Hand-off slot from the rejoin connect step to onPlayInit, which always empties it.
     */
    private static RejoinPlan pendingPlan;
    private static JoinTrack join;
    private static FrameTrack frames;

    /** Назначение текущей цепочки или {@code null} — для гарда команд. */
    static String busy() {
        // A scenario counts as busy while steps are queued or one is in flight; the label comes
        // from whichever start method set scenario last.
        return (STEPS.isEmpty() && running == null) ? null : scenario;
    }

    // ===== разводка тиков =====

    static void onEndTick(class_310 client) {
        // While an action is in flight nothing else advances; after 100 ticks (20 × 5) it is
        // dropped.
        if (running != null) {
            if (++runningTicks > 20 * 5) {
                // Шаг занял 5 с: подозрение на сброшенную очередь задач
                // (отключение посреди цепочки). Честно рвём цепочку.
                Step lost = running;
                // Clearing running before abort makes the late runStep for this step see a
                // mismatch and do nothing.
                running = null;
                abort("шаг «" + lost.label + "» не выполнился за 5 с "
                        + "(очередь задач сброшена отключением?)");
            }
            return;
        }
        Step s = STEPS.peek();
        if (s == null) {
            return;
        }
        // Delay is spent first; only afterwards does the readiness check run and consume the
        // 1200-tick timeout, one tick per failed test.
        if (s.delayTicks > 0) {
            s.delayTicks--;
            return;
        }
        if (!s.ready.test(client)) {
            if (--s.timeoutTicks <= 0) {
                abort("шаг «" + s.label + "» не дождался условия за 60 с");
            }
            return;
        }
        // The step leaves the deque only when it is actually dispatched, so an abort during
        // waiting discards it with the rest.
        STEPS.poll();
        running = s;
        runningTicks = 0;
        client.method_18858(() -> runStep(s));
    }

    private static void runStep(Step s) {
        // Шаг уже снят таймаутом в onEndTick.
        if (running != s) {
            return;
        }
        try {
            s.action.run();
        } catch (Throwable t) {
            LOG.error("DaldelinSS: шаг «{}» упал", s.label, t);
            abort("шаг «" + s.label + "» упал: " + t);
        } finally {
            // Runs after success and after abort alike; scenario is only cleared when no further
            // step remains, so busy keeps reporting the chain between steps.
            running = null;
            if (STEPS.isEmpty()) {
                scenario = null;
            }
        }
    }

    /**
     * Drops queued steps but not running, so an in-flight action still finishes; the reason goes
     * both to metrics and to the deferred chat.
     */
    private static void abort(String why) {
        STEPS.clear();
        scenario = null;
        SpikeMetrics.note("iris.scenario", "прерван: " + why);
        deferChat("§8[VSS] §ciris: сценарий прерван — " + why);
    }

    // ===== постановка цепочек =====

    /** Смена пака в живом мире (или crashtest). */
    static String startApply(String pack, CrashTest crash) {
        // Each start method refuses with the current scenario label instead of queueing behind it.
        String b = busy();
        if (b != null) {
            return "занято: " + b;
        }
        scenario = crash == null
                ? "смена пака на «" + IrisBridge.label(pack) + "»"
                : "crashtest «" + pack + "»";
        // One step: wait until field_1687 is non-null, then apply inside it.
        STEPS.add(new Step(scenario, WARN_TICKS,
                c -> c.field_1687 != null,
                () -> applyInWorld(pack, crash)));
        return null;
    }

    /** Возврат пака игрока. */
    static String startRestore() {
        String b = busy();
        if (b != null) {
            return "занято: " + b;
        }
        scenario = "возврат пака игрока";
        // Readiness is unconditional, so the step fires after the WARN_TICKS delay.
        STEPS.add(new Step(scenario, WARN_TICKS, c -> true, () -> {
            long a0 = System.nanoTime();
            IrisBridge.Outcome o = IrisBridge.restorePlayer();
            long a1 = System.nanoTime();
            deferChat("§8[VSS] §7iris restore: " + o.describe());
            // reload в мире отработал — кадры мерим тем же треком, что и
            // смену пака.
            if (o.world() && o.ok()) {
                frames = new FrameTrack(a0, a1, "restore " + IrisBridge.label(o.target()));
            }
        }));
        return null;
    }

    private static void applyInWorld(String pack, CrashTest crash) {
        // a0 and a1 bracket only the apply call; FrameTrack later uses a0 for the whole freeze and
        // a1 as the start of the first-frame interval.
        long a0 = System.nanoTime();
        IrisBridge.Outcome o = IrisBridge.apply(pack, crash);
        long a1 = System.nanoTime();

        SpikeMetrics.record("iris.apply", ms(a1 - a0), o.describe());
        deferChat("§8[VSS] §7iris: " + o.describe());

        if (o.ok()) {
            frames = new FrameTrack(a0, a1, IrisBridge.label(pack));
        }
    }

    // ===== перезаход на сервер =====

    private static final class RejoinPlan {
        final String pack;
        final String dimensionBefore;
        final boolean i1On;
        final class_642 info;
        final class_639 address;
        long startNanos;
        long connectNanos;
        IrisBridge.Outcome prepare;

        RejoinPlan(String pack, String dimensionBefore, boolean i1On, class_642 info,
                class_639 address) {
            this.pack = pack;
            this.dimensionBefore = dimensionBefore;
            this.i1On = i1On;
            this.info = info;
            this.address = address;
        }
    }

    /**
     * Выход с сервера → (смена пака без мира, если пак задан) → вход на тот
     * же сервер. Без пака это проверка I1 на повторном входе.
     */
    static String startRejoin(String pack) {
        // Checks run in order: busy, no field_1687, method_1542 true, no method_1558 record; each
        // returns a reason and queues nothing.
        String b = busy();
        if (b != null) {
            return "занято: " + b;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return "нет мира";
        }
        if (client.method_1542()) {
            return "одиночная игра: перезаход автоматизирован только для сервера";
        }
        class_642 info = client.method_1558();
        if (info == null) {
            return "нет записи сервера (реплей?) — перезаход не автоматизирован";
        }
        class_639 address = class_639.method_2950(info.field_3761);
        String dim = client.field_1687.method_27983().method_29177().toString();
        // I1 counts as on only if both the mixin flag and the probe flag are set; this snapshot
        // picks the verdict branch later.
        boolean i1On = IrisMixinPlugin.reuseDimension && IrisProbe.i1Enabled;
        RejoinPlan plan = new RejoinPlan(pack, dim, i1On, info, address);
        scenario = pack == null
                ? "перезаход (I1)"
                : "applyWithoutWorld «" + IrisBridge.label(pack) + "» + вход";
        STEPS.add(new Step("выход с сервера", WARN_TICKS,
                c -> c.field_1687 != null, () -> {
                    // The exit step; startNanos marks the start of the total rejoin time.
                    plan.startNanos = System.nanoTime();
                    client.field_1687.method_8525();
                    client.method_18099();
                    client.method_1507(new class_442());
                }));
        if (pack != null) {
            // Runs only after field_1687 is null, so the pack is applied with no world present.
            STEPS.add(new Step("пак без мира", SETTLE_TICKS,
                    c -> c.field_1687 == null, () -> {
                        plan.prepare = IrisBridge.apply(pack, null);
                        SpikeMetrics.note("iris.prepare", plan.prepare.describe());
                        deferChat("§8[VSS] §7iris prepare (без мира): "
                                + plan.prepare.describe());
                    }));
        }
        STEPS.add(new Step("вход на сервер", SETTLE_TICKS,
                c -> c.field_1687 == null && !(c.field_1755 instanceof class_412), () -> {
                    plan.connectNanos = System.nanoTime();
                    // pendingPlan is set just before connecting so onPlayInit can pick it up;
                    // connectNanos starts its 120 s lifetime.
                    pendingPlan = plan;
                    class_412.method_36877(new class_442(), client, plan.address, plan.info,
                            false, null);
                }));
        return null;
    }

    // ===== наблюдение за входом =====

    private static final class JoinTrack {
        final Object handler;
        final long initNanos;
        final int buildsBefore;
        final double buildMsBefore;
        final RejoinPlan plan;
        long firstFrameNanos;
        long terrainClosedNanos;

        JoinTrack(Object handler, long initNanos, RejoinPlan plan) {
            this.handler = handler;
            this.initNanos = initNanos;
            this.plan = plan;
            this.buildsBefore = IrisProbe.builds();
            this.buildMsBefore = IrisProbe.buildMsTotal();
        }
    }

    static boolean joinInProgress() {
        return join != null;
    }

    static void onPlayInit(Object handler, long nanos) {
        RejoinPlan plan = pendingPlan;
        pendingPlan = null;
        // Устаревший план к этому входу не относится.
        if (plan != null && nanos - plan.connectNanos > PLAN_TTL_NANOS) {
            plan = null;
        }
        // A new play init replaces any JoinTrack still open.
        join = new JoinTrack(handler, nanos, plan);
    }

    static void onDisconnect(Object handler) {
        // Only the handler that started the tracked join can cancel it; a disconnect from another
        // handler leaves it in place.
        if (join != null && join.handler == handler) {
            SpikeMetrics.note("iris.join", "вход оборван отключением");
            join = null;
        }
        // Frame tracking is dropped whenever no join remains after this check, whether none
        // existed or it was just cancelled.
        if (join == null) {
            frames = null;
        }
    }

    static void onWorldRenderEnd(WorldRenderContext context) {
        long now = System.nanoTime();
        class_310 client = class_310.method_1551();
        if (join != null) {
            trackJoin(client, now);
        }
        if (frames != null) {
            trackFrames(now);
        }
        // Chat waits while a join is tracked and while field_1724 is null, so lines queued during
        // a rejoin appear after the world is shown.
        if (join == null && client.field_1724 != null && !CHAT.isEmpty()) {
            flushChat(client);
        }
    }

    private static void trackJoin(class_310 client, long now) {
        JoinTrack j = join;
        // Zero means not yet set; the first render end after play init is recorded once.
        if (j.firstFrameNanos == 0L) {
            j.firstFrameNanos = now;
            SpikeMetrics.recordSilent("iris.join.firstFrame", ms(now - j.initNanos),
                    "первый кадр мира от начала play");
        }
        class_437 screen = client.field_1755;
        // Marks the first frame whose screen is not a class_434; this can be the very first frame.
        if (j.terrainClosedNanos == 0L && !(screen instanceof class_434)) {
            j.terrainClosedNanos = now;
            SpikeMetrics.recordSilent("iris.join.terrain", ms(now - j.initNanos),
                    "экран загрузки мира закрыт");
        }
        // Join ends when field_1724 exists and isLoadingScreen rejects the current screen; join is
        // cleared first so the chat flush in the same render end can run.
        if (client.field_1724 != null && !isLoadingScreen(screen)) {
            join = null;
            // Counter differences since the JoinTrack snapshot; zero builds is reported as reuse
            // of an earlier build.
            int builds = IrisProbe.builds() - j.buildsBefore;
            double buildMs = IrisProbe.buildMsTotal() - j.buildMsBefore;
            String dim = client.field_1687 == null
                    ? "?"
                    : client.field_1687.method_27983().method_29177().toString();
            String loaded = IrisBridge.loadedPack();
            String details = String.format(Locale.ROOT,
                    "первый кадр %.0f мс; сборок конвейера %d (Σ %.0f мс); пак=%s в работе=%s; изм=%s; I1=%s",
                    ms(j.firstFrameNanos - j.initNanos), builds, buildMs, loaded,
                    IrisBridge.shaderPackInUse() ? "да" : "нет", dim, i1State());
            if (builds == 0) {
                details = details + "; конвейер переиспользован, собран ранее: "
                        + IrisProbe.lastBuildPath();
            }
            SpikeMetrics.record("iris.join", ms(now - j.initNanos), details);
            if (builds > 0) {
                SpikeMetrics.recordSilent("iris.join.builds", buildMs,
                        IrisProbe.buildLogSince(j.buildsBefore));
            }
            RejoinPlan plan = j.plan;
            if (plan != null) {
                SpikeMetrics.record("iris.rejoin.total", ms(now - plan.startNanos),
                        String.format(Locale.ROOT,
                                "выход → мир без экранов загрузки; из них вход %.0f мс",
                                ms(now - plan.connectNanos)));
                verdict(plan, builds, dim, loaded);
            }
            return;
        }
        // Example: init at 0 and a frame at 181 s with a loading screen still shown exceeds 180 s,
        // so tracking stops without a verdict.
        if (now - j.initNanos > JOIN_TIMEOUT_NANOS) {
            SpikeMetrics.note("iris.join", "не дождался конца загрузки за 180 с (экран "
                    + (screen == null ? "нет" : screen.getClass().getSimpleName()) + ")");
            join = null;
        }
    }

    /**
     * Without a pack three cases apply: if the dimension changed, at least one build passes; if it
     * is the same with I1 on, exactly zero; if the same without I1, exactly one. With a pack, the
     * prepare must have succeeded, the loaded pack must match, and exactly one build is required.
     */
    private static void verdict(RejoinPlan plan, int builds, String dim, String loaded) {
        String name;
        boolean ok;
        String text;
        if (plan.pack == null) {
            name = "iris.i1";
            if (!dim.equals(plan.dimensionBefore)) {
                ok = builds >= 1;
                text = "измерение сменилось (" + plan.dimensionBefore + " → " + dim
                        + "): сборок " + builds
                        + " — I1 здесь не должен мешать пересборке";
            } else if (plan.i1On) {
                ok = builds == 0;
                text = "повторный вход в тот же мир (" + dim + ") с I1: сборок " + builds
                        + (ok
                        ? " — конвейер переиспользован (собран: " + IrisProbe.lastBuildPath()
                        + "); проверь кадр на артефакты"
                        : " — ожидалось 0: " + IrisProbe.lastBuild());
            } else {
                ok = builds == 1;
                text = "контроль без I1 (" + dim + "): сборок " + builds
                        + ", ожидалась 1";
            }
        } else {
            name = "iris.prepare.join";
            boolean prepared = plan.prepare != null && plan.prepare.ok();
            String expected = "(off)".equals(plan.pack) ? "(off)" : plan.pack;
            boolean packOk = expected.equals(loaded);
            ok = prepared && packOk && builds == 1;
            text = "applyWithoutWorld «" + IrisBridge.label(plan.pack)
                    + "» → вход: сборок " + builds + " (ожидалась 1), загружен " + loaded
                    + (packOk ? "" : " — НЕ тот пак")
                    + (prepared ? "" : "; смена без мира не удалась");
        }
        SpikeMetrics.note(name, (ok ? "OK: " : "FAIL: ") + text);
        deferChat("§8[VSS] §6" + name + " " + (ok ? "§aOK" : "§cFAIL") + "§7: " + text);
    }

    private static boolean isLoadingScreen(class_437 s) {
        // A null screen is not loading, so with field_1724 set the join can finish.
        if (s == null) {
            return false;
        }
        // The last test matches by simple class name rather than by type.
        return s instanceof class_434 || s instanceof class_3928 || s instanceof class_435
                || s instanceof class_424 || s instanceof class_412
                || "HoldScreen".equals(s.getClass().getSimpleName());
    }

    /**
     * Reports in order: mixin flag off with its source, then command flag off, then on with or
     * without recorded handler calls.
     */
    static String i1State() {
        if (!IrisMixinPlugin.reuseDimension) {
            return "выкл (" + IrisMixinPlugin.reuseDimensionSource + ")";
        }
        if (!IrisProbe.i1Enabled) {
            return "миксин есть, выкл командой";
        }
        return IrisProbe.i1Calls > 0L ? "вкл" : "вкл (обработчик ещё не звался)";
    }

    // ===== смена пака с подтверждением первого кадра =====

    private static final class FrameTrack {
        final long applyStart;
        final long applyEnd;
        final String label;
        int frames;
        long last;
        double max;
        int over50;

        FrameTrack(long applyStart, long applyEnd, String label) {
            this.applyStart = applyStart;
            this.applyEnd = applyEnd;
            this.label = label;
            this.last = applyEnd;
        }
    }

    private static void trackFrames(long now) {
        FrameTrack f = frames;
        // Example: applyEnd at 1000 ms and render end at 1040 ms gives a dt of 40 for the first
        // frame.
        double dt = ms(now - f.last);
        // The first frame feeds only the firstFrame and freeze records; max and over50 cover the
        // later frames alone.
        if (f.frames == 0) {
            // Первый кадр после смены: отдельно от конца apply() и от его
            // начала.
            SpikeMetrics.record("iris.apply.firstFrame", dt,
                    f.label + ": от конца reload до конца первого кадра");
            SpikeMetrics.record("iris.apply.freeze", ms(now - f.applyStart),
                    f.label + ": вся заморозка, смена + первый кадр");
        } else {
            SpikeMetrics.recordSilent("iris.apply.frame", dt, f.label + " #" + f.frames);
            if (dt > f.max) {
                f.max = dt;
            }
            if (dt > 50) {
                f.over50++;
            }
        }
        f.last = now;
        f.frames++;

        // frames is incremented before this test, so tracking stops after the first frame plus 120
        // more, matching the count in the note.
        if (f.frames > FRAMES_AFTER_APPLY) {
            SpikeMetrics.note("iris.apply.frames",
                    String.format(Locale.ROOT,
                            "%s: %d кадров после первого — max %.1f мс, дольше 50 мс: %d",
                            f.label, FRAMES_AFTER_APPLY, f.max, f.over50));
            frames = null;
        }
    }

    // ===== чат =====

    private static final Queue<String> CHAT = new ConcurrentLinkedQueue<>();

    /** Строка уйдёт в чат, когда есть игрок и вход завершён. */
    static void deferChat(String line) {
        CHAT.add(line);
    }

    private static void flushChat(class_310 client) {
        String line;
        // Drains every queued line in FIFO order in a single call.
        while ((line = CHAT.poll()) != null) {
            client.field_1724.method_7353(class_2561.method_43470(line), false);
        }
    }

    private static double ms(long nanos) {
        // Example: 2_500_000 ns gives 2.5; dividing by a double keeps the fraction.
        return nanos / 1_000_000.0;
    }
}
