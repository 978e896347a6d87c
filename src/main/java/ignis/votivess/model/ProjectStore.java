package ignis.votivess.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.class_310;

/**
 * Загруженный проект: кэш открытых проектов по base-ключу, история правок и
 * сохранение на диск.
 *
 * <p>{@code apply()} меняет состояние сразу в памяти, {@link #flush()} пишет
 * немедленно, а таймер {@link #AUTOSAVE_MS} пишет после паузы в правках.
 * Запись атомарная, через {@link ProjectJson#writeAtomic}.</p>
 */
public final class ProjectStore implements History.Host {

    /** Пауза после последней правки перед записью. */
    public static final long AUTOSAVE_MS = 2000;

    /** Открытые проекты по base-ключу. */
    private static final Map<String, ProjectStore> OPEN = new ConcurrentHashMap<>();

    private final String base;
    private final Path file;
    private final boolean created;
    private final History history;

    private volatile ProjectState state;
    private final Object writeLock = new Object(); // запись на диск и сверка с written — под ним
    private ProjectState written; // состояние, последним записанное в файл
    private long lastChangeNs;
    private boolean timerArmed;
    private boolean carried; // перенос из прошлого проекта — только один раз
    private volatile boolean closed;

    private ProjectStore(String base, Path file, ProjectState state, boolean created) {
        this.base = base;
        this.file = file;
        this.state = state;
        this.created = created;
        // A new project starts with written as null, so dirty() reports it unsaved and
        // save("создание") actually writes it instead of returning early.
        this.written = created ? null : state; // новый проект считается несохранённым
        this.history = new History(this);
    }

    /** Проект по base-ключу; пак берётся из самого свежего снимка. */
    public static ProjectStore open(String base) {
        return open(base, -1);
    }

    /**
     * Открыть или создать проект. Для нового проекта пак берётся из снимка
     * {@code sNN} при {@code slot >= 0}, иначе из самого свежего снимка.
     */
    public static ProjectStore open(String base, int slot) {
        // Locking OPEN keeps two callers from reading the same file and each creating its own
        // store for one base key.
        synchronized (OPEN) {
            ProjectStore p = OPEN.get(base);
            // A store closed but not yet removed from OPEN is treated as absent, and a fresh one
            // replaces it below.
            if (p != null && !p.closed) return p;
            Path file = file(base);
            ProjectJson.Read rd = ProjectJson.read(file, base);
            if (rd.state() != null) {
                p = new ProjectStore(base, file, rd.state(), false);
                // State came from a leftover .tmp, so it is written back at once to make the main
                // file current again.
                if (rd.status() == ProjectJson.Status.FROM_TMP) {
                    p.written = null; // иначе save() сочтёт это состояние уже записанным
                    p.save("восстановление из .tmp");
                }
            } else {
                // The pack may be null when no snapshot names one; the project is then created
                // without a pack.
                String pack = quickPack(base, slot);
                SsSettings settings = SsSettings.get();
                ProjectState fresh = ProjectState.empty(base, pack);
                fresh = fresh.withView(fresh.view()
                    .withAspect(settings.defaultAspect())
                    .withRes(settings.defaultRes()));
                p = new ProjectStore(base, file, fresh, true);
                p.save("создание");
            }
            OPEN.put(base, p);
            return p;
        }
    }

    /**
     * Фоновое открытие: файл читается на исполнителе ввода-вывода, проект
     * передаётся в главный поток. Без исполнителя — открытие сразу.
     */
    public static void openAsync(String base, int slot,
        Consumer<ProjectStore> onMain) {
        ExecutorService ex = SsThreads.io();
        if (ex == null) { onMain.accept(open(base, slot)); return; }
        SsThreads.run(ex, "проект " + base,
            () -> { ProjectStore p = open(base, slot);
                // The project is opened on the I/O thread, and only the callback is handed to the
                // main thread.
                class_310.method_1551().method_18858(() -> onMain.accept(p)); });
    }

    /** Файл проекта; недопустимые в имени символы заменяются на {@code ~XXXX}. */
    public static Path file(String base) {
        return SsPaths.projectsDir().resolve(safe(base) + ".json");
    }

    /**
     * Имя пака из снимка {@code sNN.json} (или самого свежего, если слот не
     * задан). null — нет файла, нет пака, JSON битый или Iris был выключен.
     */
    static String quickPack(String base, int slot) {
        Path dir = SsPaths.quickDir(base);
        // Slot 7 gives "s07.json", slot 12 gives "s12.json"; a negative slot picks the
        // highest-numbered snapshot.
        Path json = slot >= 0 ? dir.resolve(nn(slot)+".json") : newest(dir);
        if (json == null || !Files.isRegularFile(json)) return null;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8))
                .getAsJsonObject();
            JsonElement pe = root.get("pack");
            if (pe == null || !pe.isJsonObject()) return null;
            JsonObject pack = pe.getAsJsonObject();
            // A pack name counts only when iris is a JSON true; a missing or non-primitive iris
            // value yields null.
            boolean on = pack.has("iris") && pack.get("iris").isJsonPrimitive()
                && pack.get("iris").getAsBoolean();
            JsonElement n = pack.get("name");
            return on && n != null && n.isJsonPrimitive() ? n.getAsString() : null;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS model: пак из {} не прочитан: {}", json, e.toString());
            return null;
        }
    }

    /** Снимок {@code sNN.json} с наибольшим номером. */
    private static Path newest(Path dir) {
        if (!Files.isDirectory(dir)) return null;
        Path best = null; int bestN = -1;
        try(Stream<Path> s = Files.list(dir)) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                // Only names like "s12.json" pass: a single dot, placed right before "json", so
                // "s1.bak.json" is skipped.
                if (!n.startsWith("s") || !n.endsWith(".json") || n.indexOf('.') != n.length()-5)
                    continue;
                try {
                    // Numbers are compared as integers, so "s100.json" beats "s99.json" regardless
                    // of listing order.
                    int i = Integer.parseInt(n.substring(1, n.length()-5));
                    if (i > bestN) { bestN = i; best = p; }
                } catch (NumberFormatException ignored) {}
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS model: {} не прочитана: {}", dir, e.toString());
        }
        return best;
    }

    private static String nn(int slot) {
        // Pads to two digits only; slot 100 gives "s100".
        return slot < 10? "s0"+slot : "s"+slot; }

    /**
     * Имя файла из base: всё, кроме ASCII-букв, цифр и {@code _-.}, — в {@code ~XXXX}
     * (код символа), так что разные base не дают одно имя.
     */
    private static String safe(String base) {
        var sb = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            boolean ok = c == '_' || c == '-' || c == '.'
                || c < 0x80 && Character.isLetterOrDigit(c);
            sb.append(ok? String.valueOf(c) : String.format("~%04x", (int) c));
        }
        return sb.toString();
    }

    public String base() {
        return base;
    }

    public Path file() {
        return file;
    }

    /** Проект создан при открытии (файла не было). */
    public boolean created() {
        return created;
    }

    @Override
    public ProjectState state() {
        return state;
    }

    public History history() {
        return history;
    }

    /**
     * Применить состояние {@code next} под ключом истории {@code key}.
     * {@code null} или равное текущему — ничего не меняется.
     */
    public void apply(ProjectState next, String key) {
        if (closed) {
            DaldelinSS.LOG.warn("DaldelinSS model: правка закрытого проекта {} отброшена", base);
            return;
        }
        ProjectState prev = state;
        // Equal states are dropped before history, so repeated identical edits add no undo steps.
        if (next == null || next.equals(prev)) return;
        if (!next.base().equals(base))
            throw new IllegalArgumentException("чужой проект: " + next.base());
        // History must see prev before state changes so the undo step holds the old value.
        history.record(prev, next, key);
        state = next;
        scheduleSave();
    }

    /** Переход по истории; файл перепишет таймер автосохранения. */
    @Override
    public void travelTo(ProjectState s) {
        state = s;
        scheduleSave();
    }

    /**
     * Перенести тексты, журнал, кадр и соотношение сторон из другого проекта в
     * только что созданный пустой проект, пока в нём нет истории правок.
     * Переносится один раз и только если переносить есть что.
     */
    public boolean carryFrom(ProjectState from) {
        if (from == null || carried) return false;
        // Carrying is refused once the new project has text groups or any undo history, so real
        // edits are never overwritten.
        if (!created || !state.text().groups().isEmpty()) return false;
        if (history.undoDepth() > 0 || history.inGesture()) return false;
        boolean hasTextOrEdits = !from.text().groups().isEmpty() || !from.log().edits().isEmpty();
        // Something must be worth carrying: text groups, log edits, or custom log entries.
        if (!hasTextOrEdits && from.log().custom().isEmpty()) return false;
        carried = true;
        ProjectState s = state;
        // Only the aspect is taken from the source view; resolution and other view fields stay
        // from the new project.
        state = s.withText(from.text()).withLog(from.log()).withFrame(from.frame())
            .withView(s.view().withAspect(from.view().aspect()));
        scheduleSave();
        return true;
    }

    /**
     * Исправление без шага отмены: {@code fix} применяется к текущему состоянию
     * и ко всей истории.
     */
    void repair(UnaryOperator<ProjectState> fix) {
        if (closed) return;
        ProjectState n = fix.apply(state);
        // History is rewritten even when the current state is unchanged, so undo cannot bring back
        // the unfixed form.
        history.rewrite(fix);
        if (!n.equals(state)) { state = n; scheduleSave(); }
    }

    /** Записать немедленно. */
    public void flush() {
        save("flush");
    }

    /** Последняя запись и снятие с учёта. */
    public void close() {
        history.endGesture();
        flush();
        // closed is set after the final flush, so that flush still writes; later apply() calls are
        // dropped.
        closed = true;
        OPEN.remove(base, this);
    }

    /** Проект снят с учёта. */
    public boolean isClosed() {
        return closed;
    }

    /** Есть ли на диске отличие от RAM (для индикатора «несохранено»). */
    public boolean dirty() {
        // Reference comparison: a state rebuilt equal to the written one still counts as dirty
        // until saved.
        synchronized (writeLock) { return written != state; }
    }

    private void scheduleSave() {
        boolean arm;
        synchronized (this) {
            lastChangeNs = System.nanoTime();
            // Only the first change arms a timer; later ones just move lastChangeNs, which tick()
            // re-reads.
            arm = !timerArmed;
            timerArmed = true;
        }
        if (arm) arm(AUTOSAVE_MS);
    }

    private void arm(long ms) {
        CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS).execute(this::tick);
    }

    private void tick() {
        long left;
        synchronized (this) {
            // With a change 500 ms ago, left is 1500 and the timer re-arms for 1500 ms instead of
            // saving.
            left = AUTOSAVE_MS - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastChangeNs);
            if (left <= 0) timerArmed = false;
        }
        if (left > 0) { arm(left); return; }
        SsThreads.run(SsThreads.io(), "автосохранение проекта " + base, () -> save("автосохранение"));
    }

    private void save(String why) {
        synchronized (writeLock) {
            ProjectState w = state;
            // Identity check under writeLock makes concurrent flush and autosave write the same
            // state only once.
            if (w == written) return;
            try {
                // The update time is stamped on the copy written to disk only; memory keeps w so
                // the identity check still holds.
                ProjectJson.writeAtomic(file, w.withUpdated(System.currentTimeMillis()));
                written = w;
            } catch (IOException | RuntimeException e) {
                // On failure written stays old, so the project remains dirty and the next save
                // retries.
                DaldelinSS.LOG.error("DaldelinSS model: проект {} не записан ({})", base, why, e);
            }
        }
    }

    /** Записать все открытые проекты. */
    public static void flushAll() {
        for (ProjectStore p : OPEN.values())
            try {
                p.flush();
            } catch (Throwable t) { // сбой одного проекта не мешает записать остальные
                DaldelinSS.LOG.error("DaldelinSS model: проект {} не записан при выходе", p.base, t);
            }
    }
}
