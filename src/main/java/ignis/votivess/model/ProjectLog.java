/*
 * Builds the displayed text of a project for one day by merging log lines with the project state:
 * per-line edits, custom inserted lines and groups of text lines. State points at log lines
 * through pins, each a reference plus a CRC32 hash of the line text. When log references shift,
 * resolve searches the same prefix group for a line with the same hash and builds a Fix, which
 * rewrites edits, insert anchors and group lines together. load runs resolve and build on the
 * background pool, then applies the Fix to the store in the callback and rebuilds if the state
 * changed in the meantime. Customs orders inserts into chains that hang after their anchor, plus
 * roots that are placed by time.
 */
package ignis.votivess.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;
import ignis.votivess.logs.LineGuess;
import ignis.votivess.logs.LogIndex;
import ignis.votivess.logs.LogLine;
import ignis.votivess.logs.LogSession;
import ignis.votivess.model.ProjectState.Custom;
import ignis.votivess.model.ProjectState.Edit;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import net.minecraft.class_310;

/**
 * Текст проекта как слияние двух источников: строк журнала и
 * состояния ({@link ProjectState}) — правок, вставок и групп текста.
 */
public final class ProjectLog {

    /** Маркер ссылки на строку, пропавшую из журнала. */
    public static final String LOST = "?";

    private ProjectLog() {}

    /** Строка РП-текста: строка журнала с наложенным состоянием или вставка. */
    public record RpLine(
        /** Ссылка на строку журнала или {@code custom:<id>}. */
        String ref,
        /** Хэш текста строки журнала; у вставки null. */
        String textHash,
        String ch,
        String name,
        String text,
        /** Итоговый try; null — нет данных. */
        Boolean tryOk,
        /** Вставка (не строка журнала). */
        boolean custom,
        /** Лежит ли за строкой запись {@code edits}. */
        boolean edited,
        /** Время строки; у вставки — время её якоря. */
        long wallMs,
        /** null у вставки. */
        LogLine source
    ) {}

    /** Строки одного дня. */
    public record Day(LocalDate day, List<LogSession> sessions, List<RpLine> lines) {}

    /** CRC32 текста без {@code \r}, 8 hex-знаков. */
    public static String hash(String text) {
        CRC32 crc = new CRC32();
        // Dropping carriage returns makes CRLF and LF versions of the same text hash alike, and a
        // null text hashes like the empty string.
        String t = text == null ? "" : (text.indexOf('\r') >= 0 ? text.replace("\r", "") : text);
        crc.update(t.getBytes(StandardCharsets.UTF_8));
        String h = Long.toHexString(crc.getValue());
        // Left-pads the hex value to 8 digits, for example "1a2b" becomes "00001a2b", so hashes
        // compare as fixed-width strings.
        return "00000000".substring(h.length()) + h;
    }

    /**
     * Собирает строки дня в фоновом потоке, подбирает исправления ссылок
     * состояния и на главном потоке применяет их и отдаёт результат в
     * {@code onMain}. Без фонового пула сразу отдаёт пустой день.
     */
    public static void load(LocalDate day, ProjectStore store, Consumer<Day> onMain) {
        // The snapshot is taken on the calling thread before any background work; the callback
        // later compares the store against the state derived from it to detect changes.
        ProjectState seen = store.state();
        ExecutorService io = SsThreads.io();
        // Without a pool the callback runs synchronously with an empty day, and no resolve or
        // repair happens.
        if (io == null) {
            onMain.accept(new Day(day, List.of(), List.of()));
            return;
        }
        SsThreads.run(io, "строки дня " + day, () -> {
            List<LogSession> sessions;
            try {
                // A failure to collect logs is logged and treated as a day with no sessions, so
                // build still runs and roots placed by their own day still appear.
                sessions = LogIndex.day(day);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS model: логи за {} не собраны", day, t);
                sessions = List.of();
            }
            Fix fix = resolve(day, sessions, seen);
            // The corrected state stays local here; the store is only touched inside the callback.
            ProjectState fixed = fix.isEmpty() ? seen : fix.apply(seen);
            List<RpLine> lines = build(day, sessions, fixed);
            // An effectively final copy is needed for the lambda, because sessions is reassigned
            // in the catch.
            List<LogSession> s = sessions;
            class_310.method_1551().method_18858(() -> {
                // fix::apply runs against the store's current state, not against seen, and
                // Fix.apply only rewrites entries whose exact pin still matches.
                if (!fix.isEmpty() && !store.isClosed()) {
                    DaldelinSS.LOG.info("DaldelinSS model: {} — ссылок на строки поправлено {} ({})",
                        store.base(), fix.size(), day);
                    store.repair(fix::apply);
                }
                // After a repair this normally equals fixed, so the lines built in the background
                // are reused.
                ProjectState now = store.state();
                // Состояние могло измениться, пока шла сборка, — тогда собираем заново.
                onMain.accept(new Day(day, s, now.equals(fixed) ? lines : build(day, s, now)));
            });
        });
    }

    /** Строки по ссылке; при повторе остаётся первая. */
    public static Map<String, RpLine> byRef(List<RpLine> lines) {
        // Twice the size as initial capacity avoids rehashing while filling.
        Map<String, RpLine> m = new HashMap<>(lines.size() * 2);
        for (RpLine l : lines) m.putIfAbsent(l.ref(), l);
        return m;
    }

    /**
     * Sessions are flattened in their given order before the merge.
     */
    public static List<RpLine> build(LocalDate day, List<LogSession> sessions, ProjectState state) {
        return lines(day, flat(sessions), state);
    }

    /** Строки журнала с правками и вставками на своих местах. */
    public static List<RpLine> lines(LocalDate day, List<LogLine> log, ProjectState state) {
        // Anchor lookups for inserts go through this index, and roots use its prefix groups.
        Index idx = new Index(log);
        List<RpLine> base = new ArrayList<>(log.size());
        // Every log line, duplicates included, yields one base line in log order.
        for (LogLine l : log) base.add(fromLog(l, state.log()));
        // Unlike Index, put keeps the last base line when a reference repeats.
        Map<String, RpLine> rpByRef = new HashMap<>(base.size() * 2);
        for (RpLine r : base) rpByRef.put(r.ref(), r);
        Customs cs = new Customs(state, idx, rpByRef);
        // Корень встаёт перед первой строкой журнала, которая позже его времени.
        Map<Integer, List<Custom>> rootsAt = new TreeMap<>();
        for (Custom c : cs.roots(day)) {
            // slot counts the leading log lines whose time is not after t. For lines at 10:00,
            // 10:05 and 10:10 and a root at 10:05, slot is 2, so the root follows the 10:05 line
            // and that line's inserted children.
            long t = cs.rootWall(c, day, log);
            int slot = 0;
            while (slot < log.size() && log.get(slot).wallMs() <= t) slot++;
            rootsAt.computeIfAbsent(slot, k -> new ArrayList<>()).add(c);
        }
        // Capacity covers every base line plus every insert, which is the most that can be
        // emitted.
        List<RpLine> out = new ArrayList<>(base.size() + state.log().custom().size());
        // The loop runs one past the end so that roots in slot log.size(), later than every line,
        // are emitted last.
        for (int i = 0; i <= base.size(); i++) {
            // The root's wall time is recomputed here and inherited by its whole chain of
            // children.
            for (Custom c : rootsAt.getOrDefault(i, List.of())) cs.emit(c, cs.rootWall(c, day, log), out);
            if (i == base.size()) break;
            RpLine r = base.get(i);
            out.add(r);
            // Inserts anchored to this log line follow it at once and take its wall time.
            cs.emitChildren(r.ref(), r.textHash(), r.wallMs(), out);
        }
        return out;
    }

    /**
     * Переводит ссылки состояния на новые строки из {@code changed}
     * ({@code старая ссылка → новая строка}), если текст совпадает с хэшем.
     */
    public static void retarget(ProjectStore store, java.util.Map<String, LogLine> changed) {
        if (changed.isEmpty() || store.isClosed()) return;
        Map<Pin, Pin> map = new HashMap<>();
        for (Pin p : pins(store.state())) {
            // changed is keyed by old reference; pins without an entry keep their reference.
            LogLine to = changed.get(p.ref());
            if (to == null || to.ref().value().equals(p.ref())) continue;
            String h = hash(to.text());
            // Под новой ссылкой другой текст — не трогаем.
            if (p.h() != null && !p.h().equals(h)) continue;
            // The new pin takes the hash of the new text, so a pin stored without a hash gains
            // one.
            map.put(p, new Pin(to.ref().value(), h));
        }
        if (map.isEmpty()) return;
        Fix fix = new Fix(map);
        store.repair(fix::apply);
    }

    /** Строка журнала с наложенным состоянием. */
    private static RpLine fromLog(LogLine l, ProjectState.Log log) {
        String ref = l.ref().value();
        String h = hash(l.text());
        // The edit is looked up by the line's current reference.
        Edit e = log.edit(ref);
        // Правка сделана к другому тексту — не применяем.
        if (e != null && e.h() != null && !e.h().equals(h)) e = null;
        JsonObject m = l.meta();
        // Each field falls back on its own: a non-null edit field wins, otherwise the value comes
        // from meta or the log line.
        String ch = e != null && e.ch() != null ? e.ch() : l.ch();
        String name = e != null && e.name() != null ? e.name() : metaName(m);
        String text = e != null && e.text() != null ? e.text() : metaRaw(m, l, ch);
        Boolean tryOk = e != null && e.tryOk() != null ? e.tryOk() : metaTry(m);
        // edited is true only when an edit exists and survived the hash check.
        return new RpLine(ref, h, ch, name, text, tryOk, false, e != null, l.wallMs(), l);
    }

    /** Имя из meta: автор ({@code ph}), иначе {@code tg.ph}. */
    private static String metaName(JsonObject m) {
        if (m == null) return null;
        // An author's ph is preferred; tg.ph is only a fallback.
        String author = phName(m.get("ph"));
        if (author != null) return author;
        JsonElement tg = m.get("tg");
        return tg != null && tg.isJsonObject() ? phName(tg.getAsJsonObject().get("ph")) : null;
    }

    private static String phName(JsonElement ph) {
        if (ph == null || !ph.isJsonObject()) return null;
        // Only primitive values are taken, and getAsString turns a numeric name into its text.
        JsonElement n = ph.getAsJsonObject().get("orpdesc_name");
        return n != null && n.isJsonPrimitive() ? n.getAsString() : null;
    }

    /** Сырое тело РП из meta; без него — {@link LineGuess#displayText}. */
    private static String metaRaw(JsonObject m, LogLine l, String ch) {
        if (m != null) {
            JsonElement raw = m.get("raw");
            // A non-primitive raw value is ignored and the text is guessed from the line instead.
            if (raw != null && raw.isJsonPrimitive()) return raw.getAsString();
        }
        return LineGuess.displayText(l.text(), ch);
    }

    private static Boolean metaTry(JsonObject m) {
        if (m == null) return null;
        JsonElement t = m.get("try");
        // Only a JSON boolean counts; a string such as "true" gives null.
        return t != null && t.isJsonPrimitive() && t.getAsJsonPrimitive().isBoolean()
            ? t.getAsBoolean() : null;
    }

    /** Строки журнала по ссылке и по {@link #prefix}. */
    private static final class Index {
        final Map<String, LogLine> byRef = new HashMap<>();
        /** Группы по {@link #prefix}, в порядке журнала. */
        final Map<String, List<LogLine>> byPrefix = new LinkedHashMap<>();

        Index(List<LogLine> log) {
            for (LogLine l : log) {
                String r = l.ref().value();
                // For a repeated reference the first line in log order wins lookups, while
                // byPrefix keeps every line.
                byRef.putIfAbsent(r, l);
                // For "abc#3" the group key is "abc".
                byPrefix.computeIfAbsent(prefix(r), k -> new ArrayList<>()).add(l);
            }
        }
    }

    /**
     * Раскладка вставок: цепочки по {@code after} (дети опоры) и корни —
     * вставки без действующей опоры.
     */
    private static final class Customs {
        final ProjectState state;
        final Index idx;
        final Map<String, RpLine> rpByRef;
        /**
         * Keyed by anchor, which is either a log reference or a custom: reference.
         */
        final Map<String, List<Custom>> children = new HashMap<>();
        /**
         * Inserts without a valid anchor, in the same order as the state list.
         */
        final List<Custom> heads = new ArrayList<>();
        final java.time.LocalDate baseDay;
        /**
         * Second of day parsed from the base name, or -1 when unreadable.
         */
        final int baseSecs;

        Customs(ProjectState state, Index idx, Map<String, RpLine> rpByRef) {
            this.state = state;
            this.idx = idx;
            this.rpByRef = rpByRef;
            this.baseDay = baseDay(state.base());
            this.baseSecs = baseSecs(state.base());
            List<Custom> all = state.log().custom();
            java.util.Map<String, Custom> byId = new java.util.HashMap<>();
            // If ids repeat, the later insert shadows the earlier one.
            for (Custom c : all) byId.put(c.id(), c);
            // Обход с конца, чтобы корни остались в исходном порядке.
            for (int i = all.size() - 1; i >= 0; i--) {
                Custom c = all.get(i);
                String a = c.after();
                boolean anchored;
                if (a == null) anchored = false;
                else if (a.startsWith(Custom.REF_PREFIX)) {
                    Custom p = byId.get(a.substring(Custom.REF_PREFIX.length()));
                    // A custom anchor counts only if the target insert exists and the chain from c
                    // never repeats, so the children graph is acyclic and emit's recursion ends.
                    anchored = p != null && !cycle(c, byId);
                } else {
                    RpLine r = rpByRef.get(a);
                    // A log anchor counts only if the line is among rpByRef and the stored anchor
                    // hash is absent or equals that line's hash; references carrying the LOST
                    // marker never match.
                    anchored = r != null && (c.afterH() == null || c.afterH().equals(r.textHash()));
                }
                // Because of the reverse walk, inserts sharing an anchor land in its list in
                // reverse state order, so the last one in the state list is emitted first.
                if (anchored) children.computeIfAbsent(a, k -> new ArrayList<>()).add(c);
                else heads.add(0, c);
            }
        }

        /** Замыкается ли цепочка {@code after=custom:…}, начатая с {@code c}. */
        private static boolean cycle(Custom c, java.util.Map<String, Custom> byId) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            Custom cur = c;
            // Опора на несуществующую вставку — обрыв цепи, не цикл.
            while (cur != null && cur.after() != null && cur.after().startsWith(Custom.REF_PREFIX)) {
                // A repeated id means the chain loops, even when the loop does not pass through c.
                if (!seen.add(cur.id())) return true;
                cur = byId.get(cur.after().substring(Custom.REF_PREFIX.length()));
                // Example: A after custom:B and B after custom:A; starting at A gives seen {A},
                // then cur is B, seen {A,B}, then cur is A, equal to c, so true.
                if (cur == c) return true;
            }
            return false;
        }

        /**
         * Корни этого дня: с опорой на строку, чья группа есть в журнале,
         * или без такой опоры — по своему дню.
         */
        List<Custom> roots(java.time.LocalDate day) {
            List<Custom> out = new ArrayList<>();
            for (Custom c : heads) {
                String a = c.after();
                // Без опоры на строку журнала — по своему дню.
                if (a == null || a.startsWith(Custom.REF_PREFIX)) {
                    // If baseDay is unreadable, ownDay is null and such roots appear on no day.
                    if (day.equals(ownDay(c))) out.add(c);
                    continue;
                }
                // A root whose anchor line is missing is shown on any day whose log has a line in
                // the same prefix group, with the LOST marker stripped before grouping.
                boolean inHere = idx.byPrefix.containsKey(prefix(a.startsWith(LOST)
                    ? a.substring(LOST.length()) : a));
                if (inHere) out.add(c);
            }
            return out;
        }

        /** День вставки: время раньше базового — уже следующий день. */
        java.time.LocalDate ownDay(Custom c) {
            if (baseDay == null) return null;
            int s = secs(c.hms());
            // Example: base at 20:00:00 (72000 s) and insert time 01:30:00 (5400 s); 5400 < 72000,
            // so the insert belongs to the day after baseDay. An unreadable time keeps baseDay.
            return s >= 0 && baseSecs >= 0 && s < baseSecs ? baseDay.plusDays(1) : baseDay;
        }

        /** Время корня: своё время в этом дне, без него — последняя строка журнала или полночь. */
        long rootWall(Custom c, java.time.LocalDate day, List<LogLine> log) {
            int s = secs(c.hms());
            // Taking the last line's time places the root after every log line, since the slot
            // search uses <=; an empty log falls back to midnight.
            if (s < 0) return log.isEmpty() ? atStart(day) : log.get(log.size() - 1).wallMs();
            // For "10:05:00" this is midnight plus 36300 s, that is 36,300,000 ms.
            return atStart(day) + s * 1000L;
        }

        /** Время строки, на которую опирается цепочка {@code c}; иначе своё время вставки или 0. */
        long wallOf(Custom c, List<LogLine> log) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            Custom cur = c;
            // Follows custom: anchors through the state; seen stops the walk on a loop.
            while (cur != null && seen.add(cur.id())) {
                String a = cur.after();
                if (a == null) break;
                if (a.startsWith(Custom.REF_PREFIX)) {
                    cur = state.log().customById(a.substring(Custom.REF_PREFIX.length()));
                    continue;
                }
                RpLine r = rpByRef.get(a);
                // The overlaid line is tried first, then the raw log line; both carry the log
                // line's wallMs.
                if (r != null) return r.wallMs();
                LogLine l = idx.byRef.get(a);
                if (l != null) return l.wallMs();
                break;
            }
            java.time.LocalDate d = ownDay(c);
            int s = secs(c.hms());
            // Falls back to the insert's own day and time, and to 0 when either is unknown.
            return d == null || s < 0 ? 0L : atStart(d) + s * 1000L;
        }

        void emit(Custom c, long wall, List<RpLine> out) {
            RpLine r = rp(c, wall);
            out.add(r);
            // Children of an insert are looked up under the insert's own reference and share the
            // root's wall time.
            emitChildren(r.ref(), null, wall, out);
        }

        void emitChildren(String ref, String h, long wall, List<RpLine> out) {
            // Anchors without children end the recursion.
            List<Custom> kids = children.get(ref);
            if (kids == null) return;
            for (Custom k : kids) emit(k, wall, out);
        }

        RpLine rp(Custom c, long wall) {
            // An insert carries no hash and no source line, and is never marked edited.
            return new RpLine(c.ref(), null, c.ch(), c.name(), c.text(), c.tryOk(), true, false, wall, null);
        }
    }

    /** Строки, на которые ссылаются группы текста, по ссылке. */
    public static Map<String, RpLine> frame(ProjectState state, List<LogSession> sess) {
        return frameLines(state, flat(sess));
    }

    public static Map<String, RpLine> frameLines(ProjectState state, List<LogLine> log) {
        Index idx = new Index(log);
        Map<String, RpLine> out = new HashMap<>();
        Map<String, RpLine> rpByRef = new HashMap<>();
        // Строки журнала с совпадающим хэшем.
        for (ProjectState.Group g : state.text().groups()) {
            for (ProjectState.Line l : g.lines()) {
                // The first log line with this reference is used, as in Index.
                LogLine src = idx.byRef.get(l.ref());
                // Only lines whose stored hash is absent or matches are returned; lost or changed
                // lines are left out.
                if (src != null && (l.h() == null || l.h().equals(hash(src.text())))) {
                    RpLine r = fromLog(src, state.log());
                    out.put(r.ref(), r);
                    // Only these lines go into rpByRef, so inserts anchored to other log lines
                    // become roots here.
                    rpByRef.put(r.ref(), r);
                }
            }
        }
        // Вставки, на которые ссылаются группы.
        Customs cs = new Customs(state, idx, rpByRef);
        for (ProjectState.Group g : state.text().groups()) {
            for (ProjectState.Line l : g.lines()) {
                if (!l.ref().startsWith(Custom.REF_PREFIX)) continue;
                Custom c = state.log().customById(l.ref().substring(Custom.REF_PREFIX.length()));
                // The wall time comes from the line the insert's chain leans on, or from its own
                // time.
                if (c != null) out.put(c.ref(), cs.rp(c, cs.wallOf(c, log)));
            }
        }
        return out;
    }

    private static List<LogLine> flat(List<LogSession> sessions) {
        List<LogLine> log = new ArrayList<>();
        // Lines keep session order, then in-session order.
        for (LogSession s : sessions) log.addAll(s.lines());
        return log;
    }

    /** Даты, которые удалось прочесть из ссылок строк текста. */
    public static Set<LocalDate> daysOf(ProjectState state) {
        // A TreeSet keeps the days sorted ascending and without repeats.
        Set<LocalDate> out = new TreeSet<>();
        for (ProjectState.Group g : state.text().groups()) {
            for (ProjectState.Line l : g.lines()) {
                LocalDate d = dayOfRef(l.ref());
                if (d != null) out.add(d);
            }
        }
        return out;
    }

    /**
     * Дата из ссылки: {@code txt:YYYY-MM-DD…} или {@code YYYYMMDD-…};
     * {@code null}, если не распознана.
     */
    static java.time.LocalDate dayOfRef(String ref) {
        // A lost reference still carries its date after the marker.
        String r = ref.startsWith(LOST) ? ref.substring(LOST.length()) : ref;
        try {
            // Characters 4 to 13 must form an ISO date.
            if (r.startsWith("txt:") && r.length() >= 14) return java.time.LocalDate.parse(r.substring(4, 14));
            // Eight leading digits, then a dash at index 8, read as year, month and day.
            if (r.length() >= 9 && r.charAt(8) == '-') {
                return java.time.LocalDate.of(
                    Integer.parseInt(r.substring(0, 4)),
                    Integer.parseInt(r.substring(4, 6)),
                    Integer.parseInt(r.substring(6, 8)));
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /** Ссылка без последнего {@code #N}. */
    static String prefix(String ref) {
        // For "a#b#7" this gives "a#b"; a reference without '#' is its own group.
        int i = ref.lastIndexOf('#');
        return i < 0 ? ref : ref.substring(0, i);
    }

    /**
     * Trailing number after the last '#': "x#12" gives 12; no '#' or a non-numeric tail gives 0.
     */
    static int number(String ref) {
        int i = ref.lastIndexOf('#');
        try {
            return i < 0 ? 0 : Integer.parseInt(ref.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static java.time.LocalDate baseDay(String base) {
        // An optional "nr_" prefix is removed; separators at indexes 4 and 7 are not checked.
        String s = base != null && base.startsWith("nr_") ? base.substring("nr_".length()) : base;
        if (s == null || s.length() < 10) return null;
        try {
            return java.time.LocalDate.of(
                Integer.parseInt(s.substring(0, 4)),
                Integer.parseInt(s.substring(5, 7)),
                Integer.parseInt(s.substring(8, 10)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int baseSecs(String base) {
        // Hours, minutes and seconds sit at 11, 14 and 17 after the prefix; -1 means unknown.
        String s = base != null && base.startsWith("nr_") ? base.substring("nr_".length()) : base;
        if (s == null || s.length() < 19) return -1;
        try {
            return java.time.LocalTime.of(
                Integer.parseInt(s.substring(11, 13)),
                Integer.parseInt(s.substring(14, 16)),
                Integer.parseInt(s.substring(17, 19))).toSecondOfDay();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int secs(String hms) {
        // Only the exact "HH:MM:SS" form parses: "10:05:00" gives 36300, anything else -1.
        if (hms == null || hms.length() != 8) return -1;
        try {
            return java.time.LocalTime.parse(hms).toSecondOfDay();
        } catch (java.time.DateTimeException e) {
            return -1;
        }
    }

    /** Полночь дня в локальном часовом поясе. */
    private static long atStart(java.time.LocalDate d) {
        // Uses the system default zone, so wall times depend on the host's zone.
        return d.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Пара {@code (ссылка, хэш текста)}. */
    record Pin(String ref, String h) {}

    /** План замены ссылок: {@code старая пара → новая пара}. */
    static final class Fix {
        final Map<Pin, Pin> map;

        Fix(Map<Pin, Pin> map) {
            this.map = map;
        }

        boolean isEmpty() {
            return map.isEmpty();
        }

        int size() {
            return map.size();
        }

        /** Применяет замену к правкам, опорам вставок и строкам текста. */
        ProjectState apply(ProjectState s) {
            // An empty plan returns the same instance.
            if (map.isEmpty()) return s;
            ProjectState.Log log = s.log();
            Map<String, ProjectState.Edit> edits = new HashMap<>();
            Map<String, ProjectState.Edit> kept = new HashMap<>();
            boolean changed = false;
            for (Map.Entry<String, ProjectState.Edit> e : log.edits().entrySet()) {
                // An edit matches only by its key together with its stored hash.
                Pin to = map.get(new Pin(e.getKey(), e.getValue().h()));
                if (to == null) {
                    kept.put(e.getKey(), e.getValue());
                    continue;
                }
                changed = true;
                // A moved edit gets the new reference and the new text's hash.
                edits.put(to.ref(), e.getValue().withH(to.h()));
            }
            // Перенесённая правка важнее оставшейся на том же месте.
            for (Map.Entry<String, ProjectState.Edit> e : kept.entrySet()) {
                // Kept edits are added after moved ones, so a moved edit wins a clash on the same
                // reference.
                if (edits.putIfAbsent(e.getKey(), e.getValue()) != null) {
                    DaldelinSS.LOG.warn("DaldelinSS model: две правки на строку {} — оставлена сверенная",
                        e.getKey());
                }
            }
            List<Custom> custom = new ArrayList<>(log.custom().size());
            for (Custom c : log.custom()) {
                // Inserts anchored to custom: references never match, since pins excludes those.
                Pin to = c.after() == null ? null : map.get(new Pin(c.after(), c.afterH()));
                if (to != null) {
                    changed = true;
                    custom.add(c.withAfter(to.ref(), to.h()));
                } else custom.add(c);
            }
            List<ProjectState.Group> groups = new ArrayList<>(s.text().groups().size());
            for (ProjectState.Group g : s.text().groups()) {
                List<ProjectState.Line> lines = new ArrayList<>(g.lines().size());
                boolean gc = false;
                for (ProjectState.Line l : g.lines()) {
                    Pin to = map.get(new Pin(l.ref(), l.h()));
                    if (to != null) {
                        gc = true;
                        lines.add(l.withRef(to.ref(), to.h()));
                    } else lines.add(l);
                }
                // Untouched groups are reused as they are.
                groups.add(gc ? g.withLines(lines) : g);
                changed |= gc;
            }
            // With no match anywhere, the same instance comes back, so equality checks in load
            // still hold.
            if (!changed) return s;
            ProjectState.Text text = s.text().withGroups(groups);
            // The log is rebuilt from the merged edits while extra is carried over.
            return s.withLog(new ProjectState.Log(edits, custom, log.extra())).withText(text);
        }
    }

    /**
     * Находит ссылки состояния, не совпавшие с журналом дня, и ищет для них
     * строку с тем же хэшем в той же группе: ближайшую к номеру с учётом
     * сдвига уже найденных соседей. Ссылки без хэша, совпавшие с журналом,
     * получают хэш текущей строки.
     */
    static Fix resolve(java.time.LocalDate day, List<LogSession> sess, ProjectState state) {
        Index idx = new Index(flat(sess));
        // Pins are sorted by reference, then by hash with null first, so claims on taken lines
        // happen in a stable order.
        Set<Pin> pins = new TreeSet<>((a, b) -> {
            int c = a.ref().compareTo(b.ref());
            if (c != 0) return c;
            return a.h() == null ? (b.h() == null ? 0 : -1)
                : b.h() == null ? 1 : a.h().compareTo(b.h());
        });
        pins.addAll(pins(state));
        Map<Pin, Pin> map = new LinkedHashMap<>();
        Set<String> taken = new HashSet<>();
        // prefix → (старый номер → сдвиг)
        Map<String, TreeMap<Integer, Integer>> shifts = new HashMap<>();
        List<Pin> bad = new ArrayList<>();
        for (Pin p : pins) {
            // Lost references always go to the search.
            LogLine at = p.ref().startsWith(LOST) ? null : idx.byRef.get(p.ref());
            if (at == null) {
                bad.add(p);
                continue;
            }
            String h = hash(at.text());
            if (p.h() != null && !p.h().equals(h)) {
                bad.add(p);
                continue;
            }
            // Хэша не было — закрепляем текст, что сейчас под ссылкой.
            if (p.h() == null) map.put(p, new Pin(p.ref(), h));
            // A line that still matches its pin cannot be claimed by another pin.
            taken.add(p.ref());
            // A matched pin records shift 0 at its number, which guides nearby searches.
            shifts.computeIfAbsent(prefix(p.ref()), k -> new TreeMap<>()).put(number(p.ref()), 0);
        }
        Map<String, Map<String, List<LogLine>>> byHash = new HashMap<>();
        List<Pin> ambiguous = new ArrayList<>();
        // Второй заход — неоднозначные, уже с известными сдвигами первого.
        for (int pass = 0; pass < 2; pass++) {
            for (Pin p : pass == 0 ? bad : ambiguous) {
                if (p.h() == null) continue; // Без хэша искать нечего.
                boolean lost = p.ref().startsWith(LOST);
                String ref = lost ? p.ref().substring(LOST.length()) : p.ref();
                String pre = prefix(ref);
                List<LogLine> same = idx.byPrefix.get(pre);
                List<LogLine> cand = new ArrayList<>();
                // The hash index is built lazily, once per prefix group, and keeps log order.
                if (same != null) for (LogLine l : byHash.computeIfAbsent(pre, k -> hashIndex(same))
                    .getOrDefault(p.h(), List.of())) {
                    if (!taken.contains(l.ref().value())) cand.add(l);
                }
                // Строка могла переехать из txt: в журнал.
                if (cand.isEmpty()) {
                    LogLine moved = movedToJsonl(ref, p.h(), day, idx, taken);
                    if (moved != null) {
                        taken.add(moved.ref().value());
                        map.put(p, new Pin(moved.ref().value(), p.h()));
                        continue;
                    }
                    // Without the group and without a move nothing changes; with the group but no
                    // candidate it falls through to marking the pin lost.
                    if (same == null) continue;
                }
                // In the first pass several candidates wait until more shifts are known; the
                // second pass picks among them anyway.
                if (pass == 0 && cand.size() > 1) {
                    ambiguous.add(p);
                    continue;
                }
                int old = number(ref);
                LogLine best = null;
                if (!cand.isEmpty()) {
                    // Example: #10 now matched at #13 recorded shift 3; broken #11 with candidates
                    // #12 and #14 gets want 14 and picks #14.
                    int want = old + nearestShift(shifts.get(pre), old);
                    int bestDist = Integer.MAX_VALUE;
                    for (LogLine l : cand) {
                        int d = Math.abs(number(l.ref().value()) - want);
                        // Strict < keeps the earlier candidate in log order on a tie.
                        if (d < bestDist) {
                            best = l;
                            bestDist = d;
                        }
                    }
                }
                if (best != null) {
                    String to = best.ref().value();
                    taken.add(to);
                    map.put(p, new Pin(to, p.h()));
                    // The found shift guides later pins in the same group.
                    shifts.computeIfAbsent(pre, k -> new TreeMap<>()).put(old, number(to) - old);
                    continue;
                }
                // Под ссылкой теперь другая строка — помечаем как потерянную.
                if (!lost && idx.byRef.containsKey(ref)) map.put(p, new Pin(LOST + ref, p.h()));
            }
        }
        // The plan is read-only so it cannot be changed between the background thread and the
        // callback.
        return new Fix(java.util.Collections.unmodifiableMap(map));
    }

    /**
     * Для ссылки {@code txt:} этого дня — единственная строка не из
     * {@code txt:} с тем же хэшем за этот или предыдущий день; иначе null.
     */
    private static LogLine movedToJsonl(String ref, String h, java.time.LocalDate day,
                                        Index idx, Set<String> taken) {
        // Applies only to txt: references dated this very day.
        if (!ref.startsWith("txt:") || !day.equals(dayOfRef(ref))) return null;
        LogLine found = null;
        // Scans every prefix group, not only the reference's own.
        for (List<LogLine> lines : idx.byPrefix.values()) for (LogLine l : lines) {
            String r = l.ref().value();
            if (r.startsWith("txt:") || taken.contains(r) || !h.equals(hash(l.text()))) continue;
            java.time.LocalDate d = dayOfRef(r);
            // Candidates need a readable date equal to this day or the day before.
            if (d == null || (!d.equals(day) && !d.equals(day.minusDays(1)))) continue;
            // Два кандидата — неоднозначно, не переносим.
            if (found != null) return null;
            found = l;
        }
        return found;
    }

    private static Set<Pin> pins(ProjectState state) {
        Set<Pin> pins = new HashSet<>();
        // Identical pins used by several edits, inserts or lines collapse into one entry, and one
        // Fix entry then rewrites all of them.
        for (Map.Entry<String, ProjectState.Edit> e : state.log().edits().entrySet())
            pins.add(new Pin(e.getKey(), e.getValue().h()));
        for (Custom c : state.log().custom())
            if (c.after() != null && !c.after().startsWith(Custom.REF_PREFIX))
                pins.add(new Pin(c.after(), c.afterH()));
        for (ProjectState.Group g : state.text().groups()) for (ProjectState.Line l : g.lines())
            if (!l.ref().startsWith(Custom.REF_PREFIX))
                pins.add(new Pin(l.ref(), l.h()));
        return pins;
    }

    private static Map<String, List<LogLine>> hashIndex(List<LogLine> lines) {
        Map<String, List<LogLine>> m = new HashMap<>();
        for (LogLine l : lines) m.computeIfAbsent(hash(l.text()), k -> new ArrayList<>()).add(l);
        return m;
    }

    /** Сдвиг ближайшего к {@code old} известного номера; 0, если их нет. */
    private static int nearestShift(TreeMap<Integer, Integer> s, int old) {
        if (s == null || s.isEmpty()) return 0;
        Map.Entry<Integer, Integer> lo = s.floorEntry(old);
        Map.Entry<Integer, Integer> hi = s.ceilingEntry(old);
        if (lo == null) return hi.getValue();
        if (hi == null) return lo.getValue();
        // A tie goes to the lower number. With known {5→0, 9→2}, old 7 is 2 from both and gets 0,
        // while old 8 gets 2.
        return old - lo.getKey() <= hi.getKey() - old ? lo.getValue() : hi.getValue();
    }
}
