package ignis.votivess.logs;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Live tail: re-reads the log days through {@link LogIndex} every {@link #PERIOD_MS}
 * and reports new and changed lines.
 *
 * <p>The delta is keyed by {@link LogRef#value()}: new lines go to {@code added},
 * lines already known with changed channel, meta or guess flag go to {@code changed}.</p>
 */
public final class LogTail {
    public static final long PERIOD_MS = 500L;


    /**
     * Receives tail deltas on the main thread.
     */
    public interface Listener {
        void onLines(Delta delta);
    }

    public record Delta(boolean initial, List<LogLine> added,
                        Map<String, LogLine> changed, long detectedAtMs) {
        public boolean isEmpty() {
            return added.isEmpty() && changed.isEmpty();
        }
    }

    /**
     * Diagnostics: counters, delay, flush availability.
     */
    public record Stats(boolean running, int runs, int lines, int changed,
                        double lastRunMs, long lastDelayMs, long maxDelayMs,
                        boolean flushAvailable) {
    }

    private static volatile Tail running;

    // Counters are updated on the main thread only.
    private static int statRuns;
    private static int statLines;
    private static int statChanged;
    private static double statLastRunMs;
    private static long statLastDelay = -1L;
    private static long statMaxDelay = -1L;

    private LogTail() {
    }

    /**
     * Starts a tail, replacing any running one; the first delta is marked {@code initial}.
     */
    public static void start(LocalDate day, Listener onMain) {
        stop();
        Tail t = new Tail(day, onMain);
        running = t;
        statRuns = statLines = statChanged = 0;
        statLastRunMs = 0.0;
        statLastDelay = statMaxDelay = -1L;
        submit(t);
    }

    /**
     * Passes already in flight are discarded by their running check.
     */
    public static void stop() {
        running = null;
    }

    public static boolean running() {
        return running != null;
    }

    /**
     * Main thread: submits a pass every {@code PERIOD_MS} unless one is still in flight.
     */
    public static void tick() {
        Tail t = running;
        if (t == null || t.inFlight.get()) {
            return;
        }
        // Measured from submission, not completion, so with a 500 ms period and a 700 ms pass the
        // next pass is submitted on the first tick after it ends.
        if (System.nanoTime() - t.lastSubmitNanos >= PERIOD_MS * 1_000_000L) {
            submit(t);
        }
    }

    public static Stats stats() {
        return new Stats(running != null, statRuns, statLines, statChanged,
                statLastRunMs, statLastDelay, statMaxDelay, flush != null);
    }

    private static void submit(Tail t) {
        ExecutorService io = SsThreads.io();
        // compareAndSet keeps at most one pass per tail in flight even if tick and start race.
        if (io == null || !t.inFlight.compareAndSet(false, true)) {
            return;
        }
        t.lastSubmitNanos = System.nanoTime();
        SsThreads.run(io, "логи: дочитка", () -> {
            try {
                pass(t);
            } finally {
                // Cleared in finally so a throwing pass cannot stall the tail for good.
                t.inFlight.set(false);
            }
        });
    }

    // --- async stream ---

    private static void pass(Tail t) {
        if (running != t) {
            return;
        }
        long t0 = System.nanoTime();
        // 1) Let BubbleChat flush its buffer; the reflective lookup is resolved only once.
        flushBubbleChat();
        // 2) One pass over the index; a day list with a new identity means something changed.
        List<LogLine> lines = new ArrayList<>();
        // Before the first diff, same starts false so the initial delta is always produced, even
        // when nothing was seen.
        boolean same = t.diff.primed();
        try {
            for (LocalDate d : days(t.day)) {
                List<LogSession> day = LogIndex.day(d);
                // A cached day list of a new identity means the index was rebuilt or the day
                // reparsed; identity, not content, is compared, so an equal rebuilt list still
                // triggers a diff.
                if (t.seen.put(d, day) != day) {
                    same = false;
                }
                for (LogSession s : day) {
                    lines.addAll(s.lines());
                }
            }
        } catch (RuntimeException e) {
            // Warn once; the tail keeps ticking.
            if (!t.warned) {
                DaldelinSS.LOG.warn("DaldelinSS logs: дочитка не удалась: {}", e.toString());
                t.warned = true;
            }
            // On failure no main-thread task is queued, so statRuns is not counted for this pass;
            // seen may hold days updated before the throw.
            return;
        }
        // Skipping the diff when every day list is unchanged avoids rebuilding the ref map every
        // period.
        Delta delta = same ? null : t.diff.next(lines, System.currentTimeMillis());
        double ms = (System.nanoTime() - t0) / 1e6;
        // 3) Counters and the listener run on the main thread.
        class_310.method_1551().method_18858(() -> {
            // Rechecked on the main thread because stop() or a new start() may have happened while
            // this pass ran.
            if (running != t) {
                return;
            }
            statRuns++;
            statLastRunMs = ms;
            // An empty initial delta is still delivered so the listener learns the tail has
            // primed.
            if (delta == null || (delta.isEmpty() && !delta.initial())) {
                return;
            }
            // The initial delta holds all existing lines, so it is kept out of the counters and
            // delay figures.
            if (!delta.initial()) {
                account(delta);
            }
            try {
                t.listener.onLines(delta);
            } catch (Throwable e) {
                DaldelinSS.LOG.error("DaldelinSS logs: получатель хвоста упал", e);
            }
        });
    }

    /**
     * Days the tail follows: the listed day, if any, plus the local current day.
     */
    static Collection<LocalDate> days(LocalDate listDay) {
        Set<LocalDate> out = new LinkedHashSet<>();
        if (listDay != null) {
            out.add(listDay);
        }
        // Includes today so a tail on an older day still follows new lines; the set drops the
        // duplicate when listDay is today.
        out.add(LocalDate.now());
        return out;
    }

    private static void account(Delta d) {
        long now = System.currentTimeMillis();
        statLines += d.added().size();
        statChanged += d.changed().size();
        // delay only for lines whose wall time has sub-second precision.
        long max = -1L;
        for (LogLine l : d.added()) {
            // Whole-second values look rounded from "HH:mm:ss", so they would skew the delay; e.g.
            // 12:00:00.437 counts, 12:00:00.000 does not.
            if (l.wallMs() > 0L && l.wallMs() % 1000L != 0) {
                max = Math.max(max, now - l.wallMs());
            }
        }
        if (max >= 0L) {
            statLastDelay = max;
            statMaxDelay = Math.max(statMaxDelay, max);
        }
        DaldelinSS.LOG.info("DaldelinSS logs: хвост +{} строк, заменено {}, задержка {} мс (разбор {} мс)",
                d.added().size(), d.changed().size(), max >= 0L ? max : "?",
                String.format("%.1f", statLastRunMs));
    }

    /**
     * Optional DaldelinBubbleChat logger, flushed before each pass when the mod is present.
     */
    private static final String MOD_ID = "votivebubblechat";
    private static final String CHAT_LOGGER = "ignis.bubblechat.logger.ChatLogger";

    /**
     * Asks DaldelinBubbleChat to flush its log buffer, if its flush method is available.
     */
    static void flushBubbleChat() {
        if (!flushResolved) {
            resolveFlush();
        }
        Method m = flush;
        if (m == null) {
            return;
        }
        try {
            m.invoke(null);
        } catch (Throwable e) { // disable flush after the first failure
            // Only the field is cleared; flushResolved stays true, so the lookup is never retried.
            flush = null;
            DaldelinSS.LOG.warn("DaldelinSS logs: {}.flush() упал — дочитка без сброса: {}",
                    CHAT_LOGGER, e.toString());
        }
    }

    private static volatile boolean flushResolved;
    private static volatile Method flush;

    /**
     * Synchronized with a recheck so concurrent first passes resolve once; flushResolved is set in
     * finally so every outcome, including a missing mod, is final.
     */
    private static synchronized void resolveFlush() {
        if (flushResolved) {
            return;
        }
        try {
            if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
                DaldelinSS.LOG.info("DaldelinSS logs: DaldelinBubbleChat не установлен — хвост без сброса буфера");
                return;
            }
            // initialize=false avoids running the logger's static initializer just to look it up.
            Class<?> c = Class.forName(CHAT_LOGGER, false, LogTail.class.getClassLoader());
            Method m = c.getMethod("flush");
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) {
                DaldelinSS.LOG.warn("DaldelinSS logs: {}.flush() не статический — хвост без сброса", CHAT_LOGGER);
                return;
            }
            flush = m;
        } catch (Throwable e) {
            DaldelinSS.LOG.warn("DaldelinSS logs: {}.flush() не найден — хвост без сброса: {}",
                    CHAT_LOGGER, e.toString());
        } finally {
            flushResolved = true;
        }
    }

    private static final class Tail {
        final LocalDate day;
        final Listener listener;
        final Diff diff = new Diff();
        /**
         * Touched only by the pass thread; inFlight keeps passes of one tail from overlapping.
         */
        final Map<LocalDate, List<LogSession>> seen = new HashMap<>();
        final AtomicBoolean inFlight = new AtomicBoolean();
        long lastSubmitNanos;
        boolean warned;

        Tail(LocalDate day, Listener listener) {
            this.day = day;
            this.listener = listener;
        }
    }

    /**
     * Remembers the lines seen so far and computes deltas against them.
     */
    static final class Diff {
        private final Map<String, LogLine> known = new HashMap<>();
        private boolean primed;

        /**
         * @return the initial delta on the first call, otherwise the lines added and changed since the last call.
         */
        Delta next(Collection<LogLine> now, long nowMs) {
            Map<String, LogLine> cur = new LinkedHashMap<>();
            for (LogLine l : now) {
                // The first line of a duplicated ref wins; later ones are ignored.
                cur.putIfAbsent(l.ref().value(), l);
            }

            if (!primed) {
                primed = true;
                known.putAll(cur);
                // Priming stores everything as known and reports no changes.
                return new Delta(true, List.copyOf(cur.values()), Map.of(), nowMs);
            }

            List<LogLine> added = new ArrayList<>();
            Map<String, LogLine> changed = new LinkedHashMap<>();
            for (Map.Entry<String, LogLine> e : cur.entrySet()) {
                LogLine old = known.get(e.getKey());
                if (old == null) {
                    added.add(e.getValue());
                    continue;
                }
                // Text, hms and wallMs are not compared, so a line whose text changes under the
                // same ref is not reported.
                if (Objects.equals(old.ch(), e.getValue().ch())
                    && Objects.equals(old.meta(), e.getValue().meta())
                    && old.guessed() == e.getValue().guessed()) {
                    continue;
                }
                changed.put(e.getKey(), e.getValue());
            }
            // A new line with the same time and text as a line whose ref has vanished
            // is reported as a change of the old ref instead of an addition.
            if (!added.isEmpty()) {
                Map<String, String> goneByText = new HashMap<>();
                for (Map.Entry<String, LogLine> e : known.entrySet()) {
                    if (!cur.containsKey(e.getKey())) {
                        // Per text key only one vanished ref is kept, and each is matched once;
                        // e.g. two vanished identical lines pair with just one new line.
                        goneByText.putIfAbsent(textKey(e.getValue()), e.getKey());
                    }
                }
                if (!goneByText.isEmpty()) {
                    Iterator<LogLine> it = added.iterator();
                    while (it.hasNext()) {
                        LogLine l = it.next();
                        String oldRef = goneByText.remove(textKey(l));
                        if (oldRef == null) {
                            continue;
                        }
                        it.remove();
                        // The new line is then stored under its own ref, so the vanished ref is
                        // not matched again.
                        known.remove(oldRef); // the old ref is no longer tracked
                        changed.put(oldRef, l);
                    }
                }
            }
            for (LogLine l : added) {
                known.put(l.ref().value(), l);
            }
            // Re-keyed by the line's own ref, so a moved line lives on under its new value.
            for (LogLine l : changed.values()) {
                known.put(l.ref().value(), l);
            }
            return new Delta(false, List.copyOf(added),
                    Collections.unmodifiableMap(changed), nowMs);
        }

        boolean primed() {
            return primed;
        }

        /**
         * Time and text, without meta — identifies a line across refs.
         */
        private static String textKey(LogLine l) {
            // Lines at the same second with the same text share a key, so repeated messages can be
            // paired with the wrong vanished ref.
            return l.hms() + "\n" + l.text();
        }
    }
}
