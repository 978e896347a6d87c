/*
 * Holds every measurement of one photo loop as mutable package-private fields with no setters,
 * then renders them with describe() into a single status line. Timings start as NaN and frame
 * counters start at -1, so a line built before the loop finishes marks each missing value instead
 * of failing. describe() appends the effects summary from postBrief() and the camera difference
 * from veilCam.delta(captureCam). It also appends the text returned by CameraModGuard.describe().
 */
package ignis.votivess.render;

import java.util.List;
import java.util.Locale;

/**
 * Изменяемый журнал одной фото-петли: замеры, состояние окна, VRAM, эффекты и
 * камера, собранные в одну строку через {@link #describe()}.
 */
final class ShotLog {

    final int w, h;
    final String pack;
    /**
     * Taken once at construction, so ms(tClick, later) measures time since this log was created.
     */
    final long tClick = System.nanoTime();

    String state = "PREPARING";
    String result;
    int frames;
    /**
     * NaN is the "not measured" marker; num() turns it into a dash rather than printing NaN.
     */
    double k = Double.NaN;
    FrameGeometry.Rect frameRect;
    double[] projectionFix;
    double fovPreview = Double.NaN, fovExp = Double.NaN;
    int winBeforeW, winBeforeH, winDuringW, winDuringH, winAfterW, winAfterH;
    /**
     * -1 means the frame was never recorded; describe() prints these values as they are.
     */
    long veilFrame = -1, taskFrame = -1;
    boolean veilDrawn;
    double msReadyToVeil = Double.NaN, msVeilToStart = Double.NaN, msFrame0 = Double.NaN;
    double msWarm = Double.NaN, msLast = Double.NaN, msRead = Double.NaN;
    double msTotal = Double.NaN, msRestore = Double.NaN, msClickToFile = Double.NaN;
    double msFreeze = Double.NaN;
    int v2Calls, framesDone;
    String vramStage1 = "";
    VramProbe.Sample vramBefore, vramAfter0;
    int vramMin = -1;
    VramProbe.Sample vramAfter30;
    int glErrors;
    String glFirst = "";
    boolean handlerRemoved, hookRemoved, screenBack, fbBack;
    int toastFrames;
    /**
     * The only volatile field, so a write from one thread is seen by another thread that calls
     * describe().
     */
    volatile String compare = "выкл";

    ShotProbe.Cam veilCam, captureCam;
    int counterVeil = -1, counterStart = -1;
    long tReady, tVeil;

    List<String> postPasses, postRan;
    int postMb;
    double postMs = Double.NaN;
    boolean postDepth;
    String postError;

    ShotLog(int w, int h, String pack) {
        this.w = w;
        this.h = h;
        this.pack = pack;
    }

    /**
     * Converts a System.nanoTime difference to milliseconds, for example 0 to 2_500_000 gives 2.5.
     * The result is negative if the arguments are swapped.
     */
    static double ms(long from, long to) {
        return (to - from) / 1.0e6;
    }

    /** Полная сводка снимка одной строкой; незаполненные замеры показываются прочерком. */
    String describe() {
        var s = new StringBuilder();
        s.append(state).append(" · ").append(result == null ? "итога нет" : result);
        s.append(" · ").append(w).append('×').append(h).append(" · пак ")
                .append(pack == null ? "без обработки" : pack);
        s.append(" · N ").append(frames)
                .append(" (кадр Iris: вуаль ").append(counterVeil)
                .append(", старт ").append(counterStart).append(')');
        // Locale.ROOT keeps number formatting the same whatever the default locale is.
        s.append(String.format(Locale.ROOT,
                " · окно %d×%d / во время %d×%d / после %d×%d",
                winBeforeW, winBeforeH, winDuringW, winDuringH, winAfterW, winAfterH));
        s.append(" · k ").append(num(k, "%.4f"))
                .append(" · fovPreview ").append(num(fovPreview, "%.3f"))
                .append(" · fovExp ").append(num(fovExp, "%.3f"));
        // Printed only when both values are set. The array layout is {aspect ax, offX, offY}, so
        // index 0 goes last in the text.
        if (frameRect != null && projectionFix != null) {
            s.append(String.format(Locale.ROOT,
                    " · рамка %d×%d+%d+%d · сдвиг проекции (%+.5f, %+.5f) NDC, ax %.5f",
                    frameRect.w(), frameRect.h(), frameRect.x(), frameRect.y(),
                    projectionFix[1], projectionFix[2], projectionFix[0]));
        }
        s.append(String.format(Locale.ROOT,
                " · кадр вуали %d, кадр задачи %d%s",
                veilFrame, taskFrame, veilDrawn ? "" : " (вуаль не нарисована — страховка)"));
        s.append(" · мс: готово→вуаль ").append(num(msReadyToVeil, "%.0f"))
                .append(", вуаль→старт ").append(num(msVeilToStart, "%.0f"))
                .append(", кадр 0 ").append(num(msFrame0, "%.0f"))
                .append(", прогрев ").append(num(msWarm, "%.1f")).append("/кадр")
                .append(", последний ").append(num(msLast, "%.1f"))
                .append(", чтение ").append(num(msRead, "%.0f"))
                .append(", возврат ").append(num(msRestore, "%.0f"))
                .append(", всего ").append(num(msTotal, "%.0f"))
                .append(", заморозка ").append(num(msFreeze, "%.0f"))
                .append(", клик→файл ").append(num(msClickToFile, "%.0f"));
        // Printed as a ratio of V2 calls to completed frames, for example 58/60.
        s.append(" · V2 ").append(v2Calls).append('/').append(framesDone);
        s.append(" · VRAM до ").append(brief(vramBefore))
                .append(", после кадра 0 ").append(brief(vramAfter0))
                .append(", мин ").append(vramMin)
                .append(" МБ, +30 кадров ").append(brief(vramAfter30));
        // The stage-1 section is left out entirely while the string stays empty.
        if (!vramStage1.isEmpty()) {
            s.append(" · этап 1: ").append(vramStage1);
        }
        s.append(" · ").append(postBrief());
        s.append(" · GL-ошибки ").append(glErrors)
                .append(glFirst.isEmpty() ? "" : " (" + glFirst + ")");
        s.append(" · handler снят ").append(yes(handlerRemoved))
                .append(", hook снят ").append(yes(hookRemoved))
                .append(", экран тот же ").append(yes(screenBack))
                .append(", окно вернулось ").append(yes(fbBack));
        s.append(" · кадров цикла с тостами (V12 гасит) ").append(toastFrames);
        s.append(" · камера кадра ↔ вуали: ")
                .append(veilCam == null ? "вуаль не отмечена" : veilCam.delta(captureCam));
        s.append(" · ").append(CameraModGuard.describe());
        s.append(" · сравнение: ").append(compare);
        return s.toString();
    }

    /**
     * A null postPasses means no effects section at all, and the later post fields are not read. A
     * null postRan prints a dash.
     */
    String postBrief() {
        if (postPasses == null) {
            return "эффектов нет";
        }
        var s = new StringBuilder("эффекты ").append(postPasses);
        s.append(" · прошли ").append(postRan == null ? "—" : postRan);
        s.append(" · ≈ ").append(postMb).append(" МБ");
        s.append(" · ").append(num(postMs, "%.0f")).append(" мс");
        s.append(" · глубина ").append(postDepth ? "есть" : "нет");
        if (postError != null) {
            s.append(" · СБОЙ ").append(postError);
        }
        return s.toString();
    }

    /**
     * Shared formatter for all double fields: NaN gives a dash, anything else is formatted with
     * ROOT, for example 12.345 with "%.1f" gives 12.3.
     */
    private static String num(double v, String fmt) {
        return Double.isNaN(v) ? "—" : String.format(Locale.ROOT, fmt, v);
    }

    private static String brief(VramProbe.Sample s) {
        // null gives a dash, a known sample gives its free megabytes, and an unknown one gives its
        // source text instead of a number.
        return s == null ? "—" : s.known() ? s.freeMb() + " МБ" : s.source();
    }

    private static String yes(boolean b) {
        return b ? "да" : "НЕТ";
    }
}
