package ignis.votivess.ui.saving;

import ignis.votivess.core.SizeText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Трекер стадий сохранения — чистая логика; UI лишь красит её состояние.
 * Стадии выводятся из снимка журнала нарезки при каждом вызове {@link Tracker#update}:
 * снимок — единственный источник истины, вердикты (gallery vs retry) — его чистая функция.
 */
public final class SaveStages {

    public enum Stage { SAVE, CUT, VERIFY, DONE, ERROR }

    /** Локальное состояние конкретного превью-кадра в ряду под прогрессом. */
    public enum Thumb { READY, QUEUED, CURRENT, FAILED }

    /** Фрагмент выхода: слепки, которые он несёт, записан ли файл и проверен ли он. */
    public record Piece(List<Integer> snaps, boolean file, boolean verified) {}

    /** Один выход нарезки: k, шаг журнала, номер попытки, прогресс 0..1, код ошибки, нехватка байт, фрагменты. */
    public record Out(int k, String step, int attempts, double progress, String error, long needBytes,
                      List<Piece> pieces) {}

    /** Снимок журнала: id сессии, состояние записи, слепки и выходы нарезки. */
    public record Journal(String sid, String recState, List<Integer> snaps, List<Out> outs) {}

    /** Неизменяемый срез состояния хоста. Вход {@link Tracker#update}. */
    public record Input(boolean saving, float saveProgress, Journal journal, float applyLive, long nowMs) {}

    /** Что экран должен нарисовать прямо сейчас. {@code bar} уже сглажен высокой водой внутри трекера. */
    public record View(Stage stage, float bar, String line, List<Integer> snaps, List<Thumb> thumbs,
                       boolean retry, boolean gallery, int lastReady, List<Integer> failedK) {
        public boolean error() { return stage == Stage.ERROR; }
    }

    // Бюджет полосы: первая половина — запись, дальше применение, финализация и проверка фрагментов.
    private static final float APPLY_SHARE = 0.35f;
    private static final float FINAL_SHARE = 0.10f;
    private static final float VERIFY_SHARE = 0.05f;

    /** Нехватка места, которую показывает тестовый хук: 120 МиБ. */
    public static final long TEST_SPACE_BYTES = 120L * 1024 * 1024;

    /** Код ошибки движка при нехватке места на диске. */
    public static final String NO_SPACE = "NO_SPACE";

    /** Сколько после ретрая FAILED ещё считается старой попыткой, пока снимок не показал новый шаг. */
    public static final long RETRY_GRACE_MS = 2000L;

    public static final class Tracker {
        private final int snapsHint;
        /** Тестовый хук, захваченный в момент создания трекера. */
        private final String hook;

        private boolean hookUsed;
        private String fake;
        private boolean sawSaving;
        private boolean retrying;
        private long retryAt;
        private boolean retryStarted;

        /** Высокая вода видимой полосы. */
        private float bar;

        /**
         * A negative snap hint is treated as 0.
         */
        public Tracker(int snaps, String testHook) {
            snapsHint = Math.max(0, snaps);
            hook = testHook;
        }

        /** Нажатие «Повторить попытку»: сброс состояния ошибки, полоса НЕ откатывается. */
        public void retry(long nowMs) {
            fake = null;
            retrying = true;
            retryAt = nowMs;
            retryStarted = false;
        }

        public View update(Input in) {
            if (in.saving()) sawSaving = true;
            View v = compute(in);
            // Ошибка или завершение закрывают ретрай.
            if (v.stage() == Stage.ERROR || v.stage() == Stage.DONE) retrying = false;
            // Высокая вода: полоса только растёт, DONE доводит её до 100%.
            float target = v.stage() == Stage.DONE ? 1f : v.bar();
            if (target > bar) bar = Math.min(1f, target);
            return new View(v.stage(), bar, v.line(), v.snaps(), v.thumbs(), v.retry(), v.gallery(),
                    v.lastReady(), v.failedK());
        }

        private View compute(Input in) {
            Journal j = in.journal();
            List<Integer> snaps = j == null ? List.of() : j.snaps();
            Set<Integer> ready = new HashSet<>();
            int lastReady = -1;
            boolean hasOuts = j != null && !j.outs().isEmpty();
            // This starts true only when outputs exist, so an empty journal can never count as
            // DONE.
            boolean allCleaned = hasOuts;
            List<Integer> failedK = new ArrayList<>();
            Out failed = null;
            Out working = null;
            int piecesTotal = 0;
            int piecesFile = 0;
            int piecesVerified = 0;

            if (j != null) {
                for (Out o : j.outs()) {
                    for (Piece p : o.pieces()) {
                        piecesTotal++;
                        if (p.file()) {
                            piecesFile++;
                            ready.addAll(p.snaps());
                        }
                        if (p.verified() && p.file()) {
                            piecesVerified++;
                            for (int snap : p.snaps()) lastReady = Math.max(lastReady, snap);
                        }
                    }
                    if (!"CLEANED".equals(o.step())) allCleaned = false;
                    // Any step other than null or FAILED during a retry proves the new attempt has
                    // begun. After that, an old FAILED is no longer forgiven by the grace window.
                    if (retrying && o.step() != null && !"FAILED".equals(o.step())) retryStarted = true;
                    if ("FAILED".equals(o.step())) {
                        // Сразу после ретрая журнал ещё может держать FAILED старой попытки: пока снимок
                        // не показал, что новая попытка началась, такой выход считается рабочим, а не провалом.
                        boolean pending = retrying && (o.attempts() == 0
                                || !retryStarted && in.nowMs() - retryAt < RETRY_GRACE_MS);
                        if (pending) { if (working == null) working = o; continue; }
                        // Все упавшие выходы попадают в failedK, а представителем выбирается NO_SPACE, если он есть.
                        failedK.add(o.k());
                        // The first failed output stays the representative unless a later one is
                        // NO_SPACE. The last NO_SPACE seen wins, so the error line can show its
                        // needBytes.
                        if (failed == null || NO_SPACE.equals(o.error())) failed = o;
                    } else if (!"CLEANED".equals(o.step()) && working == null) {
                        working = o;
                    }
                }
            }
            // The snapshot's own snap list takes priority; the constructor hint is used only while
            // the journal has none.
            int total = snaps.isEmpty() ? snapsHint : snaps.size();

            // Precedence is ERROR, then DONE, then CUT/VERIFY (only once saving has stopped), then
            // SAVE.
            Stage stage;
            if (failed != null) stage = Stage.ERROR;
            else if (allCleaned) stage = Stage.DONE;
            else if (!in.saving() && hasOuts && working != null && working.step() != null)
                stage = "FINALIZED".equals(working.step()) || "VERIFIED".equals(working.step())
                        ? Stage.VERIFY
                        : Stage.CUT;
            else stage = Stage.SAVE;
            // Ретрай после конца записи: выходы уже есть, значит идёт нарезка.
            if (retrying && stage == Stage.SAVE && hasOuts && !in.saving()) stage = Stage.CUT;

            // Запись так и не дошла до нарезки, а журнал уже отметил её как FAILED.
            if (stage == Stage.SAVE && !in.saving() && j != null && !hasOuts
                    && "FAILED".equals(j.recState()))
                stage = Stage.ERROR;

            // Тестовый хук срабатывает один раз, как только запись закончилась.
            if (hook != null && !hookUsed && stage != Stage.SAVE) { hookUsed = true; fake = hook; }
            // With the test hook, the error is forced whatever the journal says. Only the value
            // "space" shows the out-of-space line, and it uses TEST_SPACE_BYTES.
            long needBytes = 0;
            boolean noSpace;
            if (fake != null) {
                stage = Stage.ERROR;
                noSpace = "space".equals(fake);
                needBytes = TEST_SPACE_BYTES;
            } else {
                noSpace = failed != null && NO_SPACE.equals(failed.error());
                if (noSpace) needBytes = failed.needBytes();
            }

            float base;
            String line;
            switch (stage) {
                case SAVE -> {
                    // Вне записи полоса стоит на половине, если запись уже шла или выходы уже есть.
                    float p = in.saving() ? Math.max(0f, in.saveProgress())
                            : sawSaving || hasOuts ? 1f : 0f;
                    // Saving fills the first half of the bar. For example, saveProgress 0.6 gives
                    // 0.3, and values above 1 are capped at 0.5.
                    base = 0.5f * Math.min(1f, p);
                    line = LINE_SAVE;
                }
                case CUT -> {
                    // Живой прогресс применения важнее записанного в журнале.
                    float apply = 0f;
                    String step = working == null ? null : working.step();
                    // A negative applyLive means there is no live value, so the journal's stored
                    // progress is used instead.
                    if ("APPLYING".equals(step)) apply = in.applyLive() >= 0 ? in.applyLive() : (float) working.progress();
                    else if ("APPLIED".equals(step)) apply = 1f;
                    // Applying covers 0.5 to 0.85 of the bar.
                    base = 0.5f + APPLY_SHARE * clamp01(apply);
                    line = LINE_CUT;
                }
                case VERIFY -> {
                    // Доля фрагментов, записанных на диск, и доля проверенных.
                    float fin = piecesTotal == 0 ? 0f : (float) piecesFile / piecesTotal;
                    float ver = piecesTotal == 0 ? 0f : (float) piecesVerified / piecesTotal;
                    // Verification covers 0.85 to 1.0. For example, 4 pieces with 2 written and 1
                    // verified give 0.85 + 0.05 + 0.0125 = 0.9125.
                    base = 0.85f + FINAL_SHARE * fin + VERIFY_SHARE * ver;
                    // This shows the number of the next unready snap, kept between 1 and total.
                    // For example, 3 of 5 ready shows "4 of 5".
                    int k = Math.min(Math.max(1, total), readyCount(snaps, ready) + 1);
                    line = "Проверяю слепок " + k + " из " + Math.max(1, total) + "…";
                }
                case DONE -> { base = 1f; line = LINE_DONE; }
                default -> {
                    base = 0f;
                    line = noSpace ? ERR_SPACE + SizeText.bytes(needBytes) : ERR_SAVE;
                }
            }

            List<Thumb> thumbs = new ArrayList<>(snaps.size());
            boolean cursorTaken = false;
            // Only the first unready snap becomes the cursor (CURRENT, or FAILED on error). The
            // others stay QUEUED, and DONE marks every snap READY.
            for (int snap : snaps) {
                if (ready.contains(snap) || stage == Stage.DONE) { thumbs.add(Thumb.READY); continue; }
                if (!cursorTaken && (stage == Stage.CUT || stage == Stage.VERIFY || stage == Stage.ERROR)) {
                    cursorTaken = true;
                    thumbs.add(stage == Stage.ERROR ? Thumb.FAILED : Thumb.CURRENT);
                } else thumbs.add(Thumb.QUEUED);
            }

            boolean retry = stage == Stage.ERROR && (fake != null || !failedK.isEmpty());
            // The gallery is offered for every error except lack of space.
            boolean gallery = stage == Stage.ERROR && !noSpace;
            return new View(stage, base, line, List.copyOf(snaps), List.copyOf(thumbs),
                    retry, gallery, lastReady, List.copyOf(failedK));
        }
    }

    private static int readyCount(List<Integer> snaps, Set<Integer> ready) {
        int c = 0;
        for (int snap : snaps) if (ready.contains(snap)) c++;
        return c;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // --- Русская статусная линия UI. -------
    public static final String LINE_SAVE = "Жду, пока ReplayMod допишет запись…";
    public static final String LINE_CUT = "Вырезаю слепки…";
    public static final String LINE_DONE = "Готово";

    public static final String ERR_SAVE = "Запись не сохранилась — слепки не вырезаны";
    public static final String ERR_SPACE = "Не хватает места на диске: нужно ещё ";

    private SaveStages() {
    }
}
