package ignis.votivess.ui.title;

import ignis.votivess.DaldelinSS;

import java.util.function.Consumer;

import net.minecraft.class_156;

/**
 * Состояние плашки «вырезаю слепки» в главном меню.
 */
public final class TitleProgress {

    private TitleProgress() {}

    /** За сколько гаснет «готово», прежде чем спрятаться. */
    static final long FADE_MS = 500L;

    enum State { HIDDEN, WORKING, DONE, FAILED }

    /**
     * Volatile because producers may call these setters from another thread while the plate reads
     * them.
     */
    private static volatile State state = State.HIDDEN;
    private static volatile String base;
    private static volatile String text = "";
    /** Когда перешли в DONE — от этой точки считается fade-out. */
    private static volatile long doneAt;
    /** Сколько кусков вышло прошлой вырезкой. */
    private static volatile int lastPieces;
    /** [сделано, всего] у идущей нарезки; null — не нарезаем. */
    private static volatile int[] cutCounts;

    /** Слепки пошли: показать «вырезаю…». */
    public static void start(String recordingBase) {
        set(State.WORKING, recordingBase, "вырезаю…");
    }

    /**
     * Нарезка идёт: прогресс «вырезаю N из M». {@code total == 0} — счётчика
     * пока нет.
     */
    public static void cutting(String recordingBase, int done, int total) {
        set(State.WORKING, recordingBase,
                total > 0 ? "вырезаю " + done + " из " + total : "вырезаю…");
        // Must run after set(), which always clears cutCounts.
        cutCounts = total > 0 ? new int[] {done, total} : null;
    }

    /** [сделано, всего] идущей нарезки, либо null. */
    public static int[] cutCounts() {
        int[] counts = cutCounts;
        // A copy is returned, so callers cannot change the stored counters.
        return state == State.WORKING && counts != null ? counts.clone() : null;
    }

    /** Этап вырезки с произвольной строкой. */
    public static void stage(String recordingBase, String line) {
        set(State.WORKING, recordingBase, line == null ? "" : line);
    }

    /** Вырезка завершена; {@code pieces} фрагментов. */
    public static void done(String recordingBase, int pieces) {
        // Negative counts are stored as 0.
        lastPieces = Math.max(0, pieces);
        doneAt = class_156.method_658();
        set(State.DONE, recordingBase, "готово");
    }

    /** Вырезка не вышла. */
    public static void failed(String recordingBase, String line) {
        set(State.FAILED, recordingBase,
                line == null || line.isBlank() ? "слепки не вырезаны" : line);
    }

    public static void clear() {
        cutCounts = null;
        state = State.HIDDEN;
        base = null;
        text = "";
    }

    /** Сколько кусков вышло на последней вырезке (0 — ещё не вырезали). */
    public static int lastPieces() {
        return lastPieces;
    }

    // ===== клик по плашке открывает галерею =====

    /** Куда идти по клику на плашке; принимает базу записи. */
    private static volatile Consumer<String> galleryOpener;

    /**
     * Подключить галерею: клик по плашке зовёт её с базой записи. Пока не
     * подключено — клик только пишет в лог.
     */
    public static void setGalleryOpener(Consumer<String> opener) {
        galleryOpener = opener;
    }

    // ===== читается плашкой =====

    /** Текущее состояние; DONE сам переходит в HIDDEN после {@link #FADE_MS}. */
    static State state() {
        // A read with a side effect: the fade-out expiry happens here, and after 500 ms DONE
        // becomes HIDDEN. text is kept.
        if (state == State.DONE && class_156.method_658() - doneAt >= FADE_MS) {
            state = State.HIDDEN;
            base = null;
        }
        return state;
    }

    static String text() {
        return text;
    }

    /** База записи, для которой сейчас показывается состояние. */
    static String base() {
        return base;
    }

    /** Множитель прозрачности: в DONE гаснет к нулю за {@link #FADE_MS}, иначе 1. */
    static float alpha() {
        if (state != State.DONE) return 1f;
        // Linear fade: 250 ms after done, alpha is 0.5.
        long passed = class_156.method_658() - doneAt;
        return Math.max(0f, 1f - passed / (float) FADE_MS);
    }

    /**
     * Клик по плашке — открыть галерею этой записи. Состояние «не вышло»
     * при этом сбрасывается. Без подключённой галереи
     * (см. {@link #setGalleryOpener}) — только отметка в лог.
     */
    static void click() {
        // Read before clear(), which would null base for a FAILED plate.
        String recording = base;
        Consumer<String> opener = galleryOpener;
        // A failure is reset even when no gallery is connected.
        if (state == State.FAILED) clear();
        if (opener == null) {
            DaldelinSS.LOG.debug("DaldelinSS: клик по плашке слепков ({}) — галереи ещё нет", recording);
            return;
        }
        // Errors from the gallery are logged and not passed to the caller.
        try {
            opener.accept(recording);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: галерея по клику на плашке не открылась", t);
        }
    }

    private static void set(State next, String recordingBase, String line) {
        // Every other transition drops a stale progress counter.
        cutCounts = null; // счётчик нарезки ставит только cutting(base, done, total)
        state = next;
        base = recordingBase;
        text = line;
    }
}
