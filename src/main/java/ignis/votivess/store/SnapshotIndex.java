package ignis.votivess.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsConfig;
import ignis.votivess.core.SsThreads;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Публичный фасад стора и владелец текущей сессии. Данные сессии инкапсулирует
 * {@link Session}. Работа с индексами идёт на потоке {@code SsThreads.io()}: асинхронные
 * методы только ставят задачу, синхронные ждут результата с таймаутом.
 */
public final class SnapshotIndex {
    private SnapshotIndex() {}

    // === DTO — вход в индекс и значения фасада ================================

    /** Позиция и ракурс камеры слепка; {@code persp} — перспектива или {@code null}. */
    public record Cam(double x, double y, double z, float yaw, float pitch, float fov, String persp) {}

    /** Слепок: номер, маркер, время записи {@code t} (может быть null), время {@code wall},
     *  измерение, sid лога, камера и имя превью {@code thumb} (может быть null). */
    public record Snap(int n, String marker, Integer t, long wall,
                       String dim, String logSid, Cam cam, String thumb) {}

    /** Состояние быстрого кадра слепка. */
    public enum QuickState { NONE, PENDING, SAVED, FAILED }

    /** Сколько ждать поток индексов в синхронных вызовах. */
    private static final long IO_WAIT_MS = 15_000;

    /** Имя потока индексов: на нём работа выполняется сразу, без ожидания самого себя. */
    private static final String IO_THREAD = "votivess-io";

    // === Состояние сессии =====================================================

    private static volatile Session current;
    /** Последняя открытая сессия: остаётся и после END, чтобы поздние события нашли её индекс. */
    private static volatile Session last;

    /** Хоть один слепок уже есть. */
    private static volatile boolean anySnapshots;

    // === Запись для рекордера =================================================

    public static String sessionSid() {
        // Reads the volatile field once, so the null check and the use see the same session.
        Session s = current;
        return s == null ? null : s.sid;
    }

    public static String sessionBase() {
        Session s = current;
        return s == null ? null : s.base;
    }

    /** Номер следующего слепка сессии; без сессии — 1. */
    public static int nextSnapNumber() {
        Session s = current;
        // Example: lastN is 4, so the next number is 5; without a session, numbering restarts at
        // 1.
        return s == null ? 1 : s.lastN.get() + 1;
    }

    public static void addSnapshot(Snap snap) {
        Session s = current;
        if (s == null) {
            DaldelinSS.LOG.warn("DaldelinSS store: \u0441\u043b\u0435\u043f\u043e\u043a \u2116{} \u0431\u0435\u0437 \u0441\u0435\u0441\u0441\u0438\u0438 \u2014 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d", snap.n());
            return;
        }
        // A snapshot with a lower number never moves the counter back; for example, lastN 7 with n
        // 5 stays 7.
        s.lastN.updateAndGet(v -> Math.max(v, snap.n())); // счётчик не убывает
        s.snapTaken = true;
        // Set before the index write is queued, so hasAnySnapshots is true even if the write
        // fails.
        anySnapshots = true;
        // Если быстрый кадр включён, он ещё в пути — кладём слепок со статусом PENDING.
        QuickState quick = SsConfig.get().quickFrame() ? QuickState.PENDING : QuickState.NONE;
        // The session is captured here, so the write goes to this session's index even if a new
        // session opens before the task runs.
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: \u0441\u043b\u0435\u043f\u043e\u043a " + s.base + " \u2116" + snap.n(),
                () -> s.index.addSnap(snap, quick));
    }

    // === Быстрый кадр — итоговый статус ======================================

    /** Записать итог быстрого кадра слепка {@code n} из любого потока; без {@code base} не пишется. */
    public static void updateQuick(String base, int n, QuickState state,
                                   int w, int h, long bytes, boolean depth) {
        updateQuick(base, n, state, w, h, bytes, depth, null);
    }

    /** То же с причиной {@code why}. */
    public static void updateQuick(String base, int n, QuickState state,
                                   int w, int h, long bytes, boolean depth, String why) {
        // Without a base there is no index to patch, so the result is dropped with a warning.
        if (base == null) {
            DaldelinSS.LOG.warn("DaldelinSS store: \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043a\u0430\u0434\u0440 \u2116{} \u0431\u0435\u0437 base \u2014 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e", n);
            return;
        }
        SsThreads.run(SsThreads.io(),
                "\u0438\u043d\u0434\u0435\u043a\u0441: \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043a\u0430\u0434\u0440 " + base + " \u2116" + n,
                () -> {
                   // The lookup runs on the I/O thread, so a session closed in the meantime is
                   // still found through last.
                   IndexJson index = index(base);
                   if (index == null) {
                       DaldelinSS.LOG.warn("DaldelinSS store: \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043a\u0430\u0434\u0440 \u2116{} \u2014 \u0438\u043d\u0434\u0435\u043a\u0441\u0430 {} \u043d\u0435\u0442, \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e", n, base);
                       return;
                   }
                   index.patchQuick(n, state, w, h, bytes, depth, why);
                });
    }

    /** Статус записи в индексе. Назад по цепочке состояний не откатывается, повтор ничего не меняет;
     *  для псевдозаписей не пишется. Для чужой записи статус сверяется с индексом на диске. */
    public static void setRecordingState(String base, String state) {
        if (base == null || state == null) return;
        // Pseudo-recordings have no recording state, so nothing is queued for them.
        if (base.startsWith(Session.PSEUDO_PREFIX)) {
            // У псевдозаписи статуса нет
            DaldelinSS.LOG.debug("DaldelinSS store: \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u00ab{}\u00bb \u0434\u043b\u044f \u043f\u0441\u0435\u0432\u0434\u043e\u0437\u0430\u043f\u0438\u0441\u0438 {} \u2014 \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u044e", state, base);
            return;
        }
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 " + base + " = " + state,
                () -> {
                    // Looked up on the I/O thread, where state reads and writes for a session are
                    // serialized.
                    Session s = sessionFor(base);
                    if (s != null) {
                        // Статусы могут прийти вразнобой; назад не откатываем
                        if (!advances(base, s.state, state)) return;
                        s.state = state;
                        s.index.patchState();
                        return;
                    }
                    // Не наша сессия — текущее состояние берём из индекса на диске
                    IndexJson index = IndexJson.detached(base);
                    if (index == null) { DaldelinSS.LOG.warn("DaldelinSS store: \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u00ab{}\u00bb \u2014 \u0438\u043d\u0434\u0435\u043a\u0441\u0430 {} \u043d\u0435\u0442, \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e", state, base); return; }
                    // If the document has no recording object or state field, from is null and any
                    // step is allowed.
                    JsonObject rec = jsonObj(index.copyDocument(), "recording");
                    if (!advances(base, jsonStr(rec, "state"), state)) return;
                    index.patchForeignState(state);
                });
    }

    /** Место в цепочке {@code RECORDING → SAVING → SAVED/RESCUED → CUTTING → CUT};
     *  прочие состояния (в том числе {@code FAILED}) — вне цепочки, {@code -1}. */
    private static int stateRank(String state) {
        // Null and unknown states rank -1, which advances() lets through in either direction.
        if (state == null) return -1;
        return switch (state) {
            case "RECORDING" -> 0;
            case "SAVING"    -> 1;
            case "SAVED"     -> 2;
            case "RESCUED"   -> 2;
            case "CUTTING"   -> 3;
            case "CUT"       -> 4;
            default          -> -1;
        };
    }

    /** Пускать ли статус вперёд. RESCUED стоит на том же месте, что SAVED. */
    private static boolean advances(String base, String from, String to) {
        // Repeating the same state changes nothing and writes nothing.
        if (to.equals(from)) return false;
        // В FAILED можно перейти из любого состояния
        if ("FAILED".equals(to)) return true;
        // Из FAILED можно выйти в любое состояние
        if ("FAILED".equals(from)) return true;
        int a = stateRank(from);
        int b = stateRank(to);
        // Unranked states on either side are never blocked by the order check.
        if (a < 0 || b < 0) return true;
        // Example: SAVED (2) after CUTTING (3) is refused; RESCUED after SAVED is allowed because
        // it is not equal, and its rank 2 is not lower.
        if (b < a) {
            DaldelinSS.LOG.debug("DaldelinSS store: {} \u2014 \u00ab{}\u00bb \u043f\u043e\u0441\u043b\u0435 \u00ab{}\u00bb \u043d\u0430\u0437\u0430\u0434 \u043d\u0435 \u0441\u0442\u0430\u0432\u0438\u043c", base, to, from);
            return false;
        }
        return true;
    }

    /** Починить записи, оставшиеся в PENDING с прошлого запуска. */
    public static void repairPendingOnStartup() {
        // Queued on the I/O thread so it runs in order with the other index tasks.
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: \u043f\u043e\u0447\u0438\u043d\u043a\u0430 PENDING", IndexJson::repairPending);
    }

    // === Чтение фасада — копии документов =====================================

    /** Хоть один слепок уже есть. */
    public static boolean hasAnySnapshots() {
        // May read false briefly after startup, until the startup scan has set the flag.
        return anySnapshots;
    }

    /** Копия документа индекса записи — или null, если индекса нет. Из любого потока. */
    public static JsonObject readIndex(String base) {
        if (base == null) return null;
        // A timeout, failure or missing executor gives null, the same result as a missing index.
        return onIo("\u0438\u043d\u0434\u0435\u043a\u0441: \u0447\u0442\u0435\u043d\u0438\u0435 " + base, () -> {
            IndexJson index = index(base);
            return index == null ? null : index.copyDocument();
        }, null);
    }

    /** Прочитать индекс записи на потоке индексов и отдать копию {@code reader}.
     *  Если индекса нет — предупреждение в лог, {@code reader} не вызывается. */
    public static void readIndexAsync(String base, Consumer<JsonObject> reader) {
        if (base == null) return;
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: \u0447\u0442\u0435\u043d\u0438\u0435 " + base,
                () -> {
                    IndexJson index = index(base);
                    if (index == null) { DaldelinSS.LOG.warn("DaldelinSS store: \u0438\u043d\u0434\u0435\u043a\u0441\u0430 {} \u043d\u0435\u0442 \u2014 \u0447\u0442\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043e", base); return; }
                    // The reader runs on the I/O thread and gets a copy, so changes it makes do
                    // not reach the index.
                    reader.accept(index.copyDocument());
                });
    }

    /** Имена всех записей с индексом; при ошибке — пустой список. */
    public static List<String> allBases() {
        List<String> bases = onIo("\u0438\u043d\u0434\u0435\u043a\u0441: \u0441\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043f\u0438\u0441\u0435\u0439", IndexJson::listBases, null);
        // A failure and an empty store both give an empty list here.
        return bases == null ? List.of() : bases;
    }

    /** sid записи: из сессии, иначе поле индекса {@code recording.sid}. */
    public static String sidOf(String base) {
        // Prefers the in-memory session, including the last closed one, over reading the file.
        Session s = sessionFor(base);
        if (s != null) return s.sid;
        JsonObject doc = readIndex(base);
        JsonElement rec = doc == null ? null : doc.get("recording");
        if (rec == null || !rec.isJsonObject()) return null;
        JsonElement sid = rec.getAsJsonObject().get("sid");
        // A missing or non-primitive sid gives null.
        return sid != null && sid.isJsonPrimitive() ? sid.getAsString() : null;
    }

    /** Правка массива {@code outputs} записи с ожиданием результата; {@code false} — если индекса нет,
     *  правка не удалась или не дождались. */
    public static boolean editOutputs(String base, Predicate<JsonArray> edit) {
        if (base == null) return false;
        // A null or timed-out result counts as false; the edit may still finish later on the I/O
        // thread.
        return Boolean.TRUE.equals(onIo("\u0438\u043d\u0434\u0435\u043a\u0441: outputs " + base, () -> doEditOutputs(base, edit), Boolean.FALSE));
    }

    /** То же без ожидания результата. */
    public static void editOutputsAsync(String base, Predicate<JsonArray> edit) {
        if (base == null) return;
        // The result of the edit is dropped; a missing index is only logged.
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: outputs " + base, () -> doEditOutputs(base, edit));
    }

    /** Правка массива {@code snaps} записи с ожиданием результата — как {@code editOutputs}. */
    public static boolean editSnaps(String base, Predicate<JsonArray> edit) {
        if (base == null) return false;
        return Boolean.TRUE.equals(onIo("\u0438\u043d\u0434\u0435\u043a\u0441: snaps " + base, () -> doEditSnaps(base, edit), Boolean.FALSE));
    }

    /** То же без ожидания результата. */
    public static void editSnapsAsync(String base, Predicate<JsonArray> edit) {
        if (base == null) return;
        SsThreads.run(SsThreads.io(), "\u0438\u043d\u0434\u0435\u043a\u0441: snaps " + base, () -> doEditSnaps(base, edit));
    }

    private static boolean doEditSnaps(String base, Predicate<JsonArray> edit) {
        IndexJson index = index(base);
        if (index == null) {
            DaldelinSS.LOG.warn("DaldelinSS store: snaps \u2014 \u0438\u043d\u0434\u0435\u043a\u0441\u0430 {} \u043d\u0435\u0442, \u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u0430", base);
            return false;
        }
        return index.editSnaps(edit);
    }

    /** Под-объект {@code key} документа или null, если его нет. */
    private static JsonObject jsonObj(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String jsonStr(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static boolean doEditOutputs(String base, Predicate<JsonArray> edit) {
        IndexJson index = index(base);
        if (index == null) {
            DaldelinSS.LOG.warn("DaldelinSS store: outputs \u2014 \u0438\u043d\u0434\u0435\u043a\u0441\u0430 {} \u043d\u0435\u0442, \u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u0430", base);
            return false;
        }
        return index.editOutputs(edit);
    }

    /** Выполнить {@code work} на потоке индексов и ждать результата с таймаутом.
     *  При ошибке, прерывании или без потока — вернуть {@code fallback}. */
    private static <T> T onIo(String what, Callable<T> work, T fallback) {
        // Уже на потоке индексов — сабмитить в себя и ждать значит повиснуть
        if (Thread.currentThread().getName().equals(IO_THREAD)) {
            // Runs inline because submitting to the same single thread and waiting would block it
            // against itself.
            try {
                return work.call();
            } catch (Exception e) {
                DaldelinSS.LOG.error("DaldelinSS store: {} \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e", what, e);
                return fallback;
            }
        }
        ExecutorService io = SsThreads.io();
        if (io == null) { DaldelinSS.LOG.warn("DaldelinSS store: {} \u2014 \u043f\u043e\u0442\u043e\u043a\u0430 \u0443\u0436\u0435 \u043d\u0435\u0442", what); return fallback; }
        try {
            // Waits at most IO_WAIT_MS, 15 s; after a timeout the task is not cancelled and may
            // still run.
            return io.submit(work).get(IO_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up still see the interrupt.
            Thread.currentThread().interrupt();
            DaldelinSS.LOG.warn("DaldelinSS store: {} \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e", what);
            return fallback;
        } catch (Exception e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e", what, e);
            return fallback;
        }
    }

    // === Внутреннее ===========================================================

    /** Сессия с таким base — текущая или последняя, иначе null. */
    private static Session sessionFor(String base) {
        Session s = current;
        // The current session is checked first, so it wins over last when both have the same base.
        if (s != null && s.base.equals(base)) return s;
        Session l = last;
        return l != null && l.base.equals(base) ? l : null;
    }

    /** Индекс записи: у сессии с таким base (даже закрытой), иначе отсоединённый {@link IndexJson}. */
    private static IndexJson index(String base) {
        Session s = sessionFor(base);
        // A base with no session gets an IndexJson read straight from the store.
        return s != null ? s.index : IndexJson.detached(base);
    }

    // === События сессии (SessionWatch) ========================================

    static Session current() {
        return current;
    }

    /** Открыть сессию. {@code listener} — PacketListener RM или {@code null}, если запись выключена
     *  (псевдосессия). Индекс загружается сразу; ошибка загрузки только пишется в лог. */
    static void begin(Object listener, String base, long startWall, String addr, String name) {
        // The session is a pseudo-session exactly when the listener is null.
        Session s = new Session(base, listener == null, startWall, addr, name, listener);
        try {
            // A load failure still opens the session, so snapshots are not lost because of a
            // broken index.
            s.index.load();                                 // в память — до первого слепка
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS store: \u0438\u043d\u0434\u0435\u043a\u0441 {} \u043d\u0435 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435", s.base, t);
        }
        // current is set before last, and both point to the same session after begin.
        current = s;
        last = s;
        DaldelinSS.LOG.info("DaldelinSS store: \u0441\u0435\u0441\u0441\u0438\u044f {} ({})", s,
                s.pseudo ? "\u0437\u0430\u043f\u0438\u0441\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430" : "\u0437\u0430\u043f\u0438\u0441\u044c \u0438\u0434\u0451\u0442");
    }

    static void end() {
        Session s = current;
        if (s == null) return;
        // The session stays reachable through last for late status and frame updates.
        current = null; // last остаётся — для событий, пришедших после END
        DaldelinSS.LOG.info("DaldelinSS store: \u0441\u0435\u0441\u0441\u0438\u044f {} \u0437\u0430\u043a\u0440\u044b\u0442\u0430, \u0441\u043b\u0435\u043f\u043a\u043e\u0432 {}", s, s.lastN.get());
    }

    static void setAnySnapshots(boolean any) {
        // A scan finishing late with false must not clear a flag that a snapshot has already set.
        if (any) anySnapshots = true; // только вверх — флаг мог уже поднять новый слепок
    }
}
