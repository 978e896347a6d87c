package ignis.votivess.quick.session;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.RecordingProbe;
import ignis.votivess.compat.chat.ChatProbe;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.logs.LogTail;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.settings.SettingsScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_418;
import net.minecraft.class_437;
import net.minecraft.class_634;

/**
 * Сессия быстрого кадра: лента дня, текущий кадр, открытые проекты, текстуры
 * и чтение лога — на время жизни одного экрана.
 *
 * Медленные части (чтение ленты и проектов, опрос диска) идут на I/O-пуле,
 * а результат возвращается на главный поток.
 */
public final class QuickSession {
    /** Отказ вне сервера: одиночная игра или просмотр записи. */
    static final String DENY_SERVER = "§7Быстрый кадр открывается только на сервере";
    /** Кадров за день нет. */
    static final String DENY_EMPTY = "§7Быстрых кадров сегодня нет";

    /** Сообщение галерее, если быстрый кадр из неё не открылся. */
    public static final String GALLERY_FAILED = "Быстрый кадр не открылся";

    /** Высота звука отказа. */
    private static final float DENY_PITCH = 0.7f;

    /** Как часто опрашивать диск о ещё не проявившихся кадрах. */
    private static final long PENDING_POLL_MS = 200L;
    /** Сколько ждать причину у кадра, который только что стал ошибочным. */
    private static final long WHY_WAIT_MS = 3000L;

    /** Открытая сессия, либо {@code null}. */
    private static QuickSession current;

    /** Сессия, которая ещё читает ленту на I/O-пуле. */
    private static QuickSession opening;

    /** Время последнего принятого нажатия — защита от дребезга. */
    private static long lastToggleMs;

    /** Фабрика экрана, задаётся через {@link #setScreenFactory}. */
    private static Function<QuickSession, class_437> screenFactory;

    /** Причина закрытия сессии. */
    public enum Reason {
        /** Esc. */
        ESC,
        /** Повторное нажатие Shift+F7. */
        SHIFT_F7,
        BACK,
        DISCONNECT,
        DEATH,
        /** Вместо нашего экрана открылся чужой. */
        FOREIGN_SCREEN,
        QUIT,
        /** Возврат в галерею. */
        GALLERY;
    }

    /** Телеметрия последней сессии; переживает её закрытие и сбрасывается при
     * следующем открытии. */
    private static final Stats STATS = new Stats();

    /** Момент нажатия — от него считается время открытия экрана. */
    private final long pressNanos;

    /** День, ленту которого показываем. */
    private final LocalDate date;

    /** Открыта из галереи, без мира. */
    private final boolean offline;

    /** Кадр, с которым открыли из галереи. */
    private final String galleryBase;
    private final int galleryN;

    /** Экран, поверх которого открывали из галереи. */
    private final class_437 origin;

    private final QuickTexture textures;

    private QuickDay day;
    private int index = -1;

    /** Открытые за сессию проекты по {@code base}. */
    private final Map<String, ProjectStore> projects = new LinkedHashMap<>();

    private ProjectStore project;
    /** Поколение переключений проекта: поздний ответ старого открытия не
     * затирает текущий проект. */
    private int projectGen;

    private class_437 screen;
    private boolean fromChat;
    private String draft;
    private boolean closed;
    /** Причина, выставленная перед тем, как мы сами снимаем свой экран. */
    private Reason closing;

    /** Когда экран открылся; 0 — не открывался. */
    private long openedNanos;
    /** Опрос диска уже идёт на I/O-пуле. */
    private boolean pendingPollInFlight;
    private long lastPendingPollNanos;

    /**
     * Кадры, для которых ждём причину ошибки. Ключ — {@code frame.key()},
     * значение — дедлайн в нс, после которого ждать перестаём.
     */
    private final Map<String, Long> whyWanted = new LinkedHashMap<>();

    /** Получатель новых строк лога. */
    private LogTail.Listener logListener;

    /** Кадр, полной текстуры которого ждём, и момент начала ожидания. */
    private String waitKey;
    private long waitSince;
    /** Ожидание началось при открытии экрана, а не при смене кадра. */
    private boolean waitIsOpen;
    /** Миниатюра была видна сразу при смене кадра. */
    private boolean waitThumb;

    private QuickSession(LocalDate date, long pressNanos) {
        this(date, pressNanos, null, -1, null);
    }

    private QuickSession(LocalDate date, long pressNanos, String galleryBase, int galleryN, class_437 origin) {
        this.date = date;
        this.pressNanos = pressNanos;
        this.offline = galleryBase != null;
        this.galleryBase = galleryBase;
        this.galleryN = galleryN;
        this.origin = origin;
        this.textures = new QuickTexture(new QuickTexture.Listener() {
            @Override
            public void colorReady(QuickDay.Frame frame, QuickTexture.Timing timing) {
                onColorReady(frame, timing);
            }

            @Override
            public void colorFailed(QuickDay.Frame frame, String why) {
                onColorFailed(frame, why);
            }
        });
    }

    /**
     * Открыть быстрый кадр из галереи — без мира. Возвращает {@code false},
     * если открыть нельзя или уже что-то открыто.
     */
    public static boolean openFromGallery(String base, int n) {
        var mc = class_310.method_1551();
        // From the gallery only with no world loaded and with a valid base and a non-negative
        // frame number.
        if (!BetaGate.allowed() || mc.field_1687 != null || base == null || n < 0) return false;
        if (current != null || opening != null) return false;
        if (screenFactory == null) return false;
        LocalDate date = QuickDay.dayOf(base);
        if (date == null) return false;
        ExecutorService io = SsThreads.io();
        if (io == null) return false;
        var next = new QuickSession(date, System.nanoTime(), base, n, mc.field_1755);
        // Set before the I/O task is queued so a second call sees the session as busy.
        opening = next;
        SsThreads.run(io, "быстрый кадр из галереи: открытие", next::openOnIo);
        return true;
    }

    /** Сессия открыта из галереи, без мира. */
    public boolean offline() {
        return offline;
    }

    /** Сессия открыта или ещё открывается на I/O-пуле. */
    public static boolean busy() {
        return current != null || opening != null;
    }

    /** Экран сессии уже открыт. */
    public static boolean active() {
        return current != null;
    }

    public static QuickSession current() {
        return current;
    }

    public static void setScreenFactory(Function<QuickSession, class_437> factory) {
        screenFactory = factory;
    }

    /** Shift+F7: закрыть открытую сессию или начать открытие новой. */
    public static void toggle() {
        var s = current;
        if (s != null) {
            s.close(Reason.SHIFT_F7);
            return;
        }

        var mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        // Presses less than 600 ms apart, or while an open is still reading, are ignored; the time
        // is stamped only after the checks below pass.
        if (now - lastToggleMs < 600L || opening != null) return;
        if (!BetaGate.allowed()) return;
        // Без мира открывать нечего.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        lastToggleMs = now;

        // Single player and replays have no server session, so they are refused with a sound.
        if (mc.method_1542() || RecordingProbe.inReplay()) {
            deny(DENY_SERVER);
            return;
        }
        if (screenFactory == null) {
            DaldelinSS.LOG.debug("DaldelinSS quick: Shift+F7 — экрана быстрого кадра ещё нет");
            return;
        }
        var io = SsThreads.io();
        if (io == null) return;

        String base = SnapshotIndex.sessionBase();
        LocalDate date = QuickDay.dayOf(base);
        if (date == null) {
            // Нет записи индекса — показываем ленту за сегодня.
            DaldelinSS.LOG.warn("DaldelinSS quick: Shift+F7 без записи индекса (base={}) — лента за сегодня", base);
            // The feed falls back to today's date when the base has no date.
            date = LocalDate.now();
        }
        var next = new QuickSession(date, System.nanoTime());
        opening = next;
        SsThreads.run(io, "быстрый кадр: открытие", next::openOnIo);
    }

    public QuickDay day() {
        return day;
    }

    public int index() {
        return index;
    }

    public QuickDay.Frame frame() {
        return day != null && index >= 0 && index < day.size() ? day.get(index) : null;
    }

    public QuickTexture textures() {
        return textures;
    }

    public ProjectStore project() {
        return project;
    }

    /** Проект текущего кадра открыт. */
    public boolean projectReady() {
        return project != null;
    }

    /** Черновик чата, если быстрый кадр открыт из чата; иначе {@code null}. */
    public String chatDraft() {
        return fromChat ? draft : null;
    }

    public void setLogListener(LogTail.Listener listener) {
        this.logListener = listener;
    }

    /** Перейти на кадр {@code i}; проект переключается, если у кадра другая база. */
    public void select(int i) {
        // Out-of-range, the same frame, no day or a closed session are ignored.
        if (closed || day == null || i < 0 || i >= day.size() || i == index) return;
        var prev = frame();
        var next = day.get(i);

        long swapStart = System.nanoTime();
        // Checked before focus, because focus may start or reorder loads and would hide whether
        // the full texture was already cached.
        boolean hadFull = textures.hasFull(next);
        index = i;
        textures.focus(day, i);
        boolean hadAny = hadFull || textures.view(next) != null;
        STATS.switched(hadFull, hadAny);
        // A cached full texture counts as a zero-time switch and no wait is started.
        if (hadFull) {
            STATS.switchFull(true, 0);
            waitKey = null;
        } else if (next.state() == QuickFrameStore.State.SAVED) {
            startWait(next.key(), swapStart, false, hadAny);
        } else {
            waitKey = null;
        }

        // The first selection with no previous frame also loads a project.
        if (prev == null || !prev.base().equals(next.base())) {
            switchProject(next);
        }
    }

    /** Убрать текущий кадр, если он не сохранился или не читается. */
    public void removeCurrent() {
        var f = frame();
        if (closed || f == null) return;
        if (!f.failed() && !textures.broken(f)) return;

        var io = SsThreads.io();
        if (io == null) return;

        String base = f.base();
        int n = f.n();
        // Сохранённый кадр: цвет на диске учитывается, только если файл не пустой.
        boolean torn = !f.failed();
        SsThreads.run(io, "быстрый кадр: убрать " + f.key(), () -> {
            try {
                // Only a saved frame that failed to read passes torn, and then only if its colour
                // file on disk is not empty; a failed save always passes false.
                QuickFrameStore.remove(base, n, torn && nonEmpty(QuickFrameStore.color(base, n)));
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: кадр {}/{} не убран", base, n, t);
            }
            // The list is changed back on the main thread after the disk work, even when removal
            // failed, so the view stays in step with what was tried.
            class_310.method_1551().method_18858(() -> {
                if (closed || day == null) return;
                // Looked up again by base and number, because the list may have changed while the
                // file was removed.
                int k = day.indexOf(base, n);
                if (k < 0) return;
                var gone = day.get(k);
                day.remove(k);
                textures.invalidate(gone);
                if (day.isEmpty()) {
                    index = -1;
                    waitKey = null;
                    return;
                }
                // The frame that took the removed one's place is shown; when the last frame was
                // removed, the new last one is. With 5 frames and k = 4, next is min(4, 3) = 3.
                int next = Math.min(k, day.size() - 1);
                var nf = day.get(next);
                index = next;
                textures.focus(day, next);
                // Only a change of base needs another project; frames of the same base share one.
                if (!nf.base().equals(base)) switchProject(nf);
            });
        });
    }

    private static boolean nonEmpty(Path p) {
        try {
            return Files.isRegularFile(p) && Files.size(p) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Перечитать сохранённый кадр, текстура которого не прочиталась. */
    public void retryCurrent() {
        var f = frame();
        if (closed || f == null || f.state() != QuickFrameStore.State.SAVED) return;
        if (textures.brokenKind(f) == null) return;
        DaldelinSS.LOG.info("DaldelinSS quick: кадр {} — читаю заново ({})", f.key(), textures.brokenKind(f));
        textures.retry(f);
        startWait(f.key(), System.nanoTime(), false, false);
    }

    /** Закрыть сессию; по Esc, Shift+F7 и «назад» — с возвратом в чат, если пришли из него. */
    public void close(Reason reason) {
        if (closed) return;
        if (offline) {
            closeToGallery();
            return;
        }
        var mc = class_310.method_1551();
        // Our screen is already gone, so nothing is replaced; only the session ends.
        if (screen == null || mc.field_1755 != screen) {
            // Экрана уже нет — закрываем только саму сессию.
            finish(reason);
            return;
        }
        closing = reason;
        // Only user-driven closes return to chat; death, disconnect and other reasons do not
        // reopen the chat draft.
        boolean backToChat = reason == Reason.ESC || reason == Reason.SHIFT_F7 || reason == Reason.BACK;
        try {
            if (backToChat && fromChat) ChatDraft.reopen(draft);
            if (mc.field_1755 == screen) mc.method_1507(null);
        } finally {
            // finish runs even if reopening chat or removing the screen throws; the guard avoids a
            // second run when removing the screen already finished the session.
            if (!closed) finish(reason);
        }
    }

    /** Закрыть экран и вернуть галерею на текущем кадре. */
    private void closeToGallery() {
        var mc = class_310.method_1551();
        if (screen == null || mc.field_1755 != screen) {
            finish(Reason.GALLERY);
            return;
        }
        var f = frame();
        // With no current frame the gallery goes back to the frame it opened with.
        String base = f != null ? f.base() : galleryBase;
        int n = f != null ? f.n() : galleryN;
        closing = Reason.GALLERY;
        try {
            GalleryScreen.open(new GalleryScreen.Focus(base, n, null, false));
            if (mc.field_1755 == screen) mc.method_1507(null);
        } finally {
            if (!closed) finish(Reason.GALLERY);
        }
    }

    // --- открытие ---

    /** Чтение ленты дня и проекта первого кадра — на I/O-пуле. */
    private void openOnIo() {
        long dayStart = System.nanoTime();
        QuickDay d;
        try {
            d = QuickDay.load(date);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: лента {} не прочитана", date, t);
            // A failed read becomes an empty day, which is then refused as having no frames.
            d = new QuickDay(date, List.of());
        }
        var loaded = d;

        var mc = class_310.method_1551();
        // Из галереи — её кадр, из мира — последний без ошибки.
        int at = offline ? loaded.indexOf(galleryBase, galleryN) : lastOpenable(loaded);
        if (loaded.isEmpty() || at < 0) {
            if (offline) DaldelinSS.LOG.warn("DaldelinSS quick: кадра {}/{} нет в ленте {}", galleryBase, galleryN, date);
            mc.method_18858(this::refuseEmpty);
            return;
        }

        var first = loaded.get(at);
        // The first frame's texture starts loading while the project is read, to shorten the time
        // to picture.
        textures.prefetch(first);
        long projStart = System.nanoTime();
        ProjectStore p = null;
        try {
            p = ProjectStore.open(first.base(), first.n());
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: проект {} не открыт", first.base(), t);
        }
        var proj = p;

        double dayMs = (projStart - dayStart) / 1e6;
        double projMs = (System.nanoTime() - projStart) / 1e6;
        // Both timings are taken on the I/O pool and handed to the main thread for telemetry.
        mc.method_18858(() -> openOnMain(loaded, at, proj, dayMs, projMs));
    }

    /** Последний кадр без ошибки, а если таких нет — просто последний. */
    private static int lastOpenable(QuickDay d) {
        // Walks from the end; with frames ok, failed, failed it returns 0, and with all failed it
        // returns the last index.
        for (int i = d.size() - 1; i >= 0; i--) {
            if (!d.get(i).failed()) return i;
        }
        return d.size() - 1;
    }

    private void refuseEmpty() {
        // Открытие уже отменено.
        if (opening != this) return;
        opening = null;
        // Textures loaded ahead for this open are released since no screen will use them.
        textures.close(); // stop the in-flight preloads
        if (offline) {
            refuseToGallery();
            return;
        }
        deny(DENY_EMPTY);
    }

    /** Вернуть галерею с сообщением об отказе, если на экране всё ещё она. */
    private void refuseToGallery() {
        // The gallery is reopened with the message only if the user is still on the same gallery
        // screen.
        if (class_310.method_1551().field_1755 != origin) return;
        GalleryScreen.open(new GalleryScreen.Focus(galleryBase, galleryN, GALLERY_FAILED, false));
    }

    private void openOnMain(QuickDay d, int at, ProjectStore p, double dayMs, double projMs) {
        // Открытие отменили, пока читали с диска.
        if (opening != this) {
            textures.close();
            closeQuietly(p);
            return;
        }
        opening = null;
        // Из мира открываемся только поверх игры или чата; из галереи — только
        // поверх той же галереи и без мира.
        var mc = class_310.method_1551();
        var screenNow = mc.field_1755;
        // From the world the screen may appear only over the game or chat; from the gallery only
        // over the same gallery screen and with no world loaded. Anything else means the player
        // moved on during the read.
        boolean gone = offline
                ? mc.field_1687 != null || screenNow != origin
                : mc.field_1687 == null || mc.field_1724 == null || (screenNow != null && !ChatProbe.isChatScreen(screenNow));
        if (gone) {
            DaldelinSS.LOG.info("DaldelinSS quick: не открыт — за время чтения открылся {}",
                    screenNow == null ? "выход из мира" : screenNow.getClass().getName());
            textures.close();
            closeQuietly(p);
            return;
        }
        // A missing project is refused: the screen is not opened without a place to store edits.
        if (p == null) {
            textures.close();
            if (offline) {
                refuseToGallery();
            } else {
                actionBar("§cБыстрый кадр не открылся: проект не прочитан, подробности в логе");
            }
            return;
        }
        var factory = screenFactory;
        if (factory == null) {
            textures.close();
            closeQuietly(p);
            return;
        }

        // From here the session is live: it must be current before the screen is set, because
        // setting the screen can already call back into screenRemoved or tick.
        day = d;
        index = at;
        project = p;
        projects.put(d.get(index).base(), p);
        // The chat draft is read from the screen we opened over; a null draft means the open did
        // not come from chat.
        draft = offline ? null : ChatDraft.read(screenNow);
        fromChat = draft != null;
        current = this;
        textures.activate();

        var first = d.get(index);
        STATS.opened(first, dayMs, projMs);
        try {
            screen = factory.apply(this);
            mc.method_1507(screen);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: экран быстрого кадра не открылся", t);
            // finish runs first so the session is closed, then any half-set screen of ours is
            // removed so no screen is left without a session.
            finish(Reason.FOREIGN_SCREEN);
            // Экран без сессии оставлять нельзя.
            if (screen != null && mc.field_1755 == screen) mc.method_1507(null);
            return;
        }
        // Сессию успели закрыть, пока ставился экран.
        if (closed) return;

        // Время открытия считается от нажатия.
        openedNanos = System.nanoTime();
        STATS.openScreenMs = (openedNanos - pressNanos) / 1e6;
        var cur = d.get(index);
        if (textures.hasFull(cur)) {
            STATS.openTexture(cur, (openedNanos - pressNanos) / 1e6, null); // кэш
        } else if (cur.state() == QuickFrameStore.State.SAVED) {
            // The wait is timed from the key press, not from now, so openTextureMs covers the
            // whole press-to-picture time.
            startWait(cur.key(), pressNanos, true, false);
        }
        textures.focus(d, index);
        textures.preloadThumbs(d, index);

        // Из галереи лог не читаем.
        if (!offline) {
            LogTail.start(d.date(), this::onLog);
        }

        DaldelinSS.LOG.info("DaldelinSS quick: открыт {} №{} ({}), кадров за {} — {}, "
                        + "экран через {} мс (лента {} мс, проект {} мс){}",
                first.base(), first.n(), first.state(), d.date(), d.size(),
                QuickSession.fmt(STATS.openScreenMs), QuickSession.fmt(dayMs), QuickSession.fmt(projMs),
                offline ? ", из галереи" : fromChat ? ", из чата" : "");
    }

    private void switchProject(QuickDay.Frame next) {
        var known = projects.get(next.base());
        // Bumped on every switch, including a cache hit, so any load still in flight for an
        // earlier target sees a stale generation and is ignored.
        projectGen++;
        if (known != null) {
            project = known;
            return;
        }
        var from = project;
        // Cleared before the I/O read, so edits made while the new base loads never land in the
        // previous frame's project.
        project = null; // до готовности чужой файл стоять не должен
        int gen = projectGen;
        var io = SsThreads.io();
        // Without the I/O pool the project stays null and projectReady reports false until the
        // next switch.
        if (io == null) return;
        SsThreads.run(io, "быстрый кадр: проект " + next.base(), () -> {
            ProjectStore p;
            try {
                p = ProjectStore.open(next.base(), next.n());
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: проект {} не открыт", next.base(), t);
                return;
            }
            class_310.method_1551().method_18858(() -> {
                if (!closed) {
                    // Текст переносится только во впервые открытый проект.
                    if (projects.putIfAbsent(next.base(), p) == null
                            && from != null && p.carryFrom(from.state())) {
                        DaldelinSS.LOG.info("DaldelinSS quick: текст перенесён из {} в {} (Р13)",
                                from.base(), next.base());
                    }
                    // Only the switch that started this open may set the project; an older switch
                    // that finishes late still caches its store in projects but leaves the current
                    // one alone.
                    if (gen == projectGen) project = projects.get(next.base());
                } else {
                    // The session closed while this project was loading; finish already flushed
                    // the map, so this late store is closed here or it would stay open.
                    closeQuietly(p);
                }
            });
        });
    }

    // --- закрытие ---

    /** Наш экран снят. Настройки, открытые поверх него, сессию не закрывают. */
    void screenRemoved(class_437 removed) {
        // Only our own screen matters, and only once; a second removal after finish is ignored.
        if (removed != screen || closed) return;
        // A settings screen opened from ours replaces it without ending the session; if we are
        // closing it ourselves, closing is set and this exception does not apply.
        if (closing == null && SettingsScreen.childOf(removed)) return;
        // A reason set by close or closeToGallery wins; otherwise the cause is worked out from the
        // game state.
        finish(closing != null ? closing : foreignReason());
    }

    private Reason foreignReason() {
        if (offline) return Reason.GALLERY;
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return Reason.DISCONNECT;
        class_634 nh = mc.method_1562();
        // A handler with a closed connection counts as a disconnect even while the world object
        // still exists.
        if (nh == null || !nh.method_48296().method_10758()) return Reason.DISCONNECT;
        return mc.field_1724.method_29504() ? Reason.DEATH : Reason.FOREIGN_SCREEN;
    }

    /** Идемпотентно: может сработать и при своём закрытии, и при снятии экрана. */
    private void finish(Reason reason) {
        // Closed is set before any work, so the callbacks below that remove or replace the screen
        // cannot enter finish again.
        if (closed) return;
        closed = true;
        if (current == this) current = null;

        // Правка экрана — в проекты, до того как их закроем.
        long flushStart = System.nanoTime();
        // Screen edits go into the projects before they are closed, otherwise the last edit would
        // be lost on exit.
        if (screen instanceof QuickSessionScreen q) {
            try {
                q.commitEdits();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: правка экрана не легла в проект", t);
            }
        }
        int flushed = 0, opened = projects.size();
        // Each project closes on its own; one failing store does not stop the rest, and flushed
        // counts only the clean ones.
        for (var p : projects.values()) {
            if (closeQuietly(p)) flushed++;
        }
        projects.clear();
        project = null;
        double flushMs = (System.nanoTime() - flushStart) / 1e6;

        LogTail.stop();
        textures.close();
        if (screen instanceof QuickSessionScreen q) {
            try {
                q.onSessionClosed();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: экран не закрылся", t);
            }
        }
        // Нажатие сразу после закрытия гасится защитой от дребезга.
        lastToggleMs = System.currentTimeMillis();

        // Read before the day is dropped, so the telemetry remembers the frame the user last
        // looked at.
        var f0 = frame();
        STATS.closed(reason, flushMs, f0);
        double openSec = openedNanos == 0 ? 0 : (System.nanoTime() - openedNanos) / 1e9;
        DaldelinSS.LOG.info("DaldelinSS quick: закрыт ({}), был открыт {} с; проектов записано {} из {} за {} мс",
                reason, String.format(Locale.ROOT, "%.1f", openSec),
                flushed, opened, QuickSession.fmt(flushMs));
    }

    /**
     * Закрыть проект, не бросая исключений, чтобы остальные проекты и текстуры
     * всё же закрылись. Возвращает, закрылся ли проект без ошибки.
     */
    private static boolean closeQuietly(ProjectStore p) {
        if (p == null) return false;
        try {
            p.close();
            return true;
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: проект {} не записан при закрытии", p.base(), t);
            return false;
        }
    }

    // --- жизнь сессии в тиках ---

    static void tickAll() {
        // Runs before the session tick so a close reason from the previous tick is refined by what
        // is on screen now.
        STATS.refineCloseReason();
        var s = current;
        if (s != null) s.tick();
        LogTail.tick();
    }

    /** Разрыв связи: отменить открытие и закрыть сессию. */
    static void onDisconnect() {
        // Cancelling an open only needs opening cleared; openOnMain then sees it is no longer the
        // one opening and releases the project itself.
        var o = opening;
        if (o != null) {
            opening = null;
            o.textures.close();
        }
        var s = current;
        if (s != null) s.finish(Reason.DISCONNECT);
    }

    /** Выход из игры: отменить открытие и закрыть сессию. */
    static void shutdown() {
        var o = opening;
        if (o != null) {
            opening = null;
            o.textures.close();
        }
        var s = current;
        if (s != null) s.finish(Reason.QUIT);
    }

    private void tick() {
        if (closed) return;
        var mc = class_310.method_1551();

        // Наш экран сменился чем-то, кроме своих настроек, — сессия закрыта.
        var cur = mc.field_1755;
        // Any screen other than ours ends the session, except a settings screen opened from ours.
        if (screen != null && cur != screen
                && (!(cur instanceof SettingsScreen)
                    || !SettingsScreen.childOf(screen))) {
            finish(foreignReason());
            return;
        }

        if (day == null) return;

        // Не чаще одного опроса за раз и раз в PENDING_POLL_MS.
        if (pendingPollInFlight) return;
        long now = System.nanoTime();
        if (now - lastPendingPollNanos < PENDING_POLL_MS * 1_000_000L) return;

        // Непроявившиеся кадры и ошибочные кадры, причину которых ещё ждём.
        var pending = new ArrayList<QuickDay.Frame>();
        for (var f : day.frames()) if (f.pending()) pending.add(f);
        // Frames whose wait for a failure reason has passed its deadline stop being asked about.
        whyWanted.values().removeIf(deadline -> now > deadline);
        var whyNeeded = new ArrayList<QuickDay.Frame>();
        for (var f : day.frames()) {
            if (f.failed() && f.why() == null && whyWanted.containsKey(f.key())) whyNeeded.add(f);
        }
        // Nothing to ask the disk; the poll time is not updated, so the next tick checks again
        // right away.
        if (pending.isEmpty() && whyNeeded.isEmpty()) return;

        var io = SsThreads.io();
        if (io == null) return;

        lastPendingPollNanos = now;
        pendingPollInFlight = true;
        SsThreads.run(io, "быстрый кадр: проявился ли", () -> {
            var changed = new ArrayList<QuickDay.Frame>();
            var reasons = new ArrayList<QuickDay.Frame>();
            try {
                Consumer<String> warn =
                        msg -> DaldelinSS.LOG.warn("DaldelinSS quick: {}", msg);
                for (var f : pending) {
                    // Runs on the I/O pool against the frame list taken on the main thread;
                    // results are only applied back on the main thread.
                    var r = QuickDay.refresh(f, SsPaths.quickDir(), QuickFrameStore::state, warn);
                    if (r.failed() && r.why() == null) {
                        r = r.withWhy(QuickDay.indexWhy(SsPaths.indexDir(), r.base(), r.n(), warn));
                    }
                    // Only a change of state is reported; a frame that is still pending is asked
                    // again on the next poll.
                    if (r.state() != f.state()) changed.add(r);
                }
                for (var f : whyNeeded) {
                    String why = QuickDay.indexWhy(SsPaths.indexDir(), f.base(), f.n(), warn);
                    if (why != null) reasons.add(f.withWhy(why));
                }
            } finally {
                // В finally: флаг опроса снимается, даже если чтение упало.
                class_310.method_1551().method_18858(() -> {
                    pendingPollInFlight = false;
                    // A poll that finished after close must not touch the closed day or textures.
                    if (closed) return;
                    developed(changed);
                    explained(reasons);
                });
            }
        });
    }

    /** Кадры, сменившие состояние, — в ленту; текстуры перечитываются. */
    private void developed(List<QuickDay.Frame> changed) {
        for (var f : changed) {
            // The frame may have been removed while the poll ran; it is found by base and number,
            // not by the old index.
            int i = day.indexOf(f.base(), f.n());
            if (i < 0) continue;
            day.replace(i, f);
            DaldelinSS.LOG.info("DaldelinSS quick: кадр {} — {}{}",
                    f.key(), f.state(), f.why() == null ? "" : " (" + f.why() + ")");
            textures.invalidate(f);
            // Ошибка без причины — ждём причину ещё WHY_WAIT_MS.
            if (f.failed() && f.why() == null) whyWanted.put(f.key(), System.nanoTime() + WHY_WAIT_MS * 1_000_000L);
        }
        // Refocus keeps texture loading around the current frame after frames near it were
        // invalidated.
        if (!changed.isEmpty() && index >= 0) textures.focus(day, index);
    }

    /** Дочитанные причины ошибок — в ленту, если кадр всё ещё ошибочный. */
    private void explained(List<QuickDay.Frame> reasons) {
        for (var f : reasons) {
            whyWanted.remove(f.key());
            int i = day.indexOf(f.base(), f.n());
            // A reason is applied only while the frame is still failed, so a frame that recovered
            // meanwhile keeps its good state.
            if (i >= 0 && day.get(i).failed()) day.replace(i, day.get(i).withWhy(f.why()));
        }
    }

    // --- телеметрия ---

    private void onColorReady(QuickDay.Frame frame, QuickTexture.Timing timing) {
        // Only the frame we are timing counts; a late load for a frame the user already left is
        // not recorded.
        if (closed || waitKey == null || !waitKey.equals(frame.key())) return;
        double ms = (System.nanoTime() - waitSince) / 1e6;
        if (waitIsOpen) {
            STATS.openTexture(frame, ms, timing);
            DaldelinSS.LOG.info("DaldelinSS quick: Shift+F7 → кадр {} {}×{} готов за {} мс "
                            + "(очередь {}, чтение {}, декод {}, заливка {} мс, файл {} КБ)",
                    frame.key(), frame.w(), frame.h(), QuickSession.fmt(ms),
                    QuickSession.fmt(timing.queueMs()), QuickSession.fmt(timing.readMs()),
                    QuickSession.fmt(timing.decodeMs()), QuickSession.fmt(timing.uploadMs()),
                    timing.bytes() / 1024L);
        } else {
            STATS.switchFull(false, ms);
            DaldelinSS.LOG.info("DaldelinSS quick: смена на {} — полный кадр с диска за {} мс "
                            + "(миниатюра сразу: {}; декод {}, заливка {} мс)",
                    frame.key(), QuickSession.fmt(ms), waitThumb ? "да" : "нет",
                    QuickSession.fmt(timing.decodeMs()), QuickSession.fmt(timing.uploadMs()));
        }
        waitKey = null;
    }

    private void onColorFailed(QuickDay.Frame frame, String why) {
        if (closed || day == null) return;
        if (waitKey != null && waitKey.equals(frame.key())) waitKey = null;
        DaldelinSS.LOG.warn("DaldelinSS quick: кадр {} не открылся ({}): {}", frame.key(), textures.brokenKind(frame), why);
    }

    private void startWait(String key, long since, boolean isOpen, boolean thumb) {
        waitKey = key;
        waitSince = since;
        waitIsOpen = isOpen;
        waitThumb = thumb;
    }

    // --- лог ---

    private void onLog(LogTail.Delta delta) {
        if (closed) return;
        // Ссылки в проектах переписываются сразу, даже если панели ещё нет.
        if (!delta.changed().isEmpty()) {
            for (var p : projects.values()) {
                try {
                    ProjectLog.retarget(p, delta.changed());
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS quick: ссылки проекта {} не переписаны", p.base(), t);
                }
            }
        }
        var l = logListener;
        if (l == null) return;
        try {
            // A failing listener is logged and does not stop the log feed or close the session.
            l.onLines(delta);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: панель отыгровок упала на новых строках", t);
        }
    }

    // --- отказ ---

    private static void deny(String text) {
        actionBar(text);
        var mc = class_310.method_1551();
        // With no sound manager only the action bar message is shown.
        if (mc.method_1483() != null) {
            mc.method_1483().method_4873(class_1109.method_4757(
                    class_3417.field_14624.comp_349(), DENY_PITCH, 1.0f));
        }
    }

    private static void actionBar(String text) {
        var mc = class_310.method_1551();
        if (mc.field_1705 != null) mc.field_1705.method_1758(class_2561.method_43470(text), false);
    }

    // --- диагностика ---

    /** Строка состояния сессии, текстур, телеметрии и чтения лога. */
    public static String describe() {
        var sb = new StringBuilder();
        var s = current;
        // READY means a screen is open, OPENING that the day is still being read.
        sb.append("state=").append(s != null ? "READY" : opening != null ? "OPENING" : "CLOSED");
        if (s != null) sb.append(" offline=").append(s.offline);
        if (s != null && s.day != null) {
            var f = s.frame();
            sb.append(" day=").append(s.day.date())
                    .append(" frames=").append(s.day.size())
                    .append(" i=").append(s.index)
                    .append(" cur=")
                    .append(f == null ? "-" : f.key() + ":" + f.state() + ":" + f.w() + "x" + f.h())
                    .append(" project=").append(s.project != null ? "ready" : "loading")
                    .append(" chat=").append(s.fromChat ? "'" + s.draft + "'" : "no")
                    .append(" tex=[").append(s.textures.describe()).append(']');
        }
        sb.append(' ').append(STATS);
        var t = LogTail.stats();
        sb.append(" tail=[running=").append(t.running())
                .append(" runs=").append(t.runs())
                .append(" lines=").append(t.lines())
                .append(" changed=").append(t.changed())
                .append(" lastRunMs=").append(fmt(t.lastRunMs()))
                .append(" delayMs=").append(t.lastDelayMs())
                .append(" maxDelayMs=").append(t.maxDelayMs())
                .append(" flush=").append(t.flushAvailable())
                .append(']');
        return sb.toString();
    }

    /** Последний открытый кадр; доступен и после закрытия сессии. */
    public static String lastBase() {
        return STATS.lastBase;
    }

    public static int lastN() {
        return STATS.lastN;
    }

    /**
     * Телеметрия открытия и смены кадров: время до экрана, до текстуры,
     * смены из кэша и с диска, причина последнего закрытия.
     */
    private static final class Stats {
        String lastBase;
        int lastN;
        String openFrame = "-";
        double openDayMs, openProjMs;
        /** Нажатие → экран открыт. */
        double openScreenMs = -1;
        /** Нажатие → полная текстура на экране. */
        double openTextureMs = -1;
        String openDetail = "";
        int switches;
        int thumbNow;
        /** Время появления полного кадра при сменах: из кэша и с диска. */
        final List<Double> fromCache = new ArrayList<>();
        final List<Double> fromDisk = new ArrayList<>();
        String lastClose = "-";
        double lastFlushMs = -1;

        void opened(QuickDay.Frame f, double dayMs, double projMs) {
            openFrame = f.key();
            openDayMs = dayMs;
            openProjMs = projMs;
            openTextureMs = -1;
            openScreenMs = -1;
            openDetail = "";
            thumbNow = 0;
            switches = 0;
            fromCache.clear();
            fromDisk.clear();
            lastBase = f.base();
            lastN = f.n();
        }

        /** {@code t == null} — текстура уже была в кэше. */
        void openTexture(QuickDay.Frame f, double ms, QuickTexture.Timing t) {
            openTextureMs = ms;
            openDetail = t == null
                    ? "кэш"
                    : "q" + QuickSession.fmt(t.queueMs()) + "/r" + QuickSession.fmt(t.readMs())
                    + "/d" + QuickSession.fmt(t.decodeMs()) + "/u" + QuickSession.fmt(t.uploadMs());
        }

        void switched(boolean full, boolean thumb) {
            switches++;
            if (thumb) thumbNow++;
        }

        void switchFull(boolean cached, double ms) {
            var into = cached ? fromCache : fromDisk;
            into.add(ms);
        }

        void closed(QuickSession.Reason reason, double flushMs, QuickDay.Frame f) {
            lastClose = reason.name();
            lastFlushMs = flushMs;
            if (f != null) {
                lastBase = f.base();
                lastN = f.n();
            }
            // A foreign-screen close is refined on the next tick, once the replacing screen is
            // known.
            refine = reason == QuickSession.Reason.FOREIGN_SCREEN;
        }

        // После закрытия чужим экраном причина уточняется на следующем тике
        // по тому, что открыто: экран смерти, выход из мира или сам экран.
        private boolean refine;

        void refineCloseReason() {
            if (!refine) return;
            refine = false;
            var mc = class_310.method_1551();
            // A death screen on the next tick turns the foreign-screen close into DEATH; no world
            // turns it into DISCONNECT.
            if (mc.field_1755 instanceof class_418) {
                lastClose = QuickSession.Reason.DEATH.name();
            } else if (mc.field_1687 == null) {
                lastClose = QuickSession.Reason.DISCONNECT.name();
            }
            // The name of whatever screen is open is appended for diagnosis.
            if (mc.field_1755 != null) lastClose += "(" + mc.field_1755.getClass().getSimpleName() + ")";
        }

        @Override
        public String toString() {
            return "open=[frame=" + openFrame
                    + " screenMs=" + fmt(openScreenMs)
                    + " textureMs=" + fmt(openTextureMs) + " " + openDetail
                    + " dayMs=" + fmt(openDayMs) + " projMs=" + fmt(openProjMs) + "]"
                    + " switch=[n=" + switches + " thumbSameFrame=" + thumbNow
                    + " cache=" + summary(fromCache) + " disk=" + summary(fromDisk) + "]"
                    + " lastClose=" + lastClose + " flushMs=" + fmt(lastFlushMs)
                    + " last=" + lastBase + "/" + lastN;
        }

        private static String summary(List<Double> v) {
            // An empty list reads as "0" rather than dividing by zero.
            if (v.isEmpty()) return "0";
            // Max starts at 0, which is correct since all recorded times are durations of zero or
            // more.
            double sum = 0, max = 0;
            for (double d : v) {
                sum += d;
                max = Math.max(max, d);
            }
            return v.size() + "(avg " + fmt(sum / v.size()) + " max " + fmt(max) + ")";
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark in logs whatever the user's locale; 12.345
     * becomes "12.3".
     */
    static String fmt(double ms) {
        return String.format(Locale.ROOT, "%.1f", ms);
    }
}
