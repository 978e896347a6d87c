package ignis.votivess.render;

import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameCrop;

import java.util.Locale;

/**
 * Правила фото-пайплайна: причины провала, прогрев, выравнивание по фазе TAA и
 * геометрия проекции для рамки кадра.
 */
final class ShotRules {

    /** Период фазы TAA в кадрах Iris. */
    static final int TAA_PERIOD = 8;

    private ShotRules() {
    }

    /** Причина провала снимка. */
    enum Fail {
        /** Мало свободной видеопамяти. */
        LOW_VRAM,
        /** Драйвер отверг аллокацию. */
        GL_OOM,
        /** Окно закрывается. */
        WINDOW_CLOSING,
        /** FBO не собрался. */
        FB_REJECTED,
        /** Нечего скопировать. */
        NO_BLIT,
        /** Исключение. */
        EXCEPTION,
        /** Сессия потерялась. */
        SESSION_GONE,
        /** Сбой эффекта. */
        POST,
        /** Самопроверка кадра 0 не прошла. */
        TEST_FRAME0,
        /** Самопроверка последнего кадра не прошла. */
        TEST_LAST,
        /** Самопроверка чтения не прошла. */
        TEST_READ;

        /** Причины, связанные с видеопамятью. */
        boolean vram() {
            return this == LOW_VRAM || this == GL_OOM;
        }
    }

    /** Кадров прогрева: 48 для TAA-паков, 60 для остальных. */
    static int warmup(String pack) {
        // TAA packs get fewer warmup frames because alignedFrames can add up to 7 more to reach
        // the matching phase.
        return taa(pack) ? Consts.CAPTURE_WARMUP_TAA : Consts.CAPTURE_WARMUP;
    }

    /** Пак с TAA, определённый по имени. */
    static boolean taa(String pack) {
        if (pack == null) {
            return false;
        }
        // Underscores and hyphens count as spaces, so "TAA_Project" and "taa-project" both match.
        String p = pack.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        return p.contains("taa project") || p.startsWith("taa");
    }

    /**
     * Перерисовок до снимка: прогрев, дополненный так, чтобы последний кадр попал в
     * ту же фазу по модулю {@link #TAA_PERIOD}, что и кадр вуали. Без номеров кадров
     * Iris — просто прогрев.
     *
     * @return перерисовок после кадра 0
     */
    static int alignedFrames(int warmup, int veilCounter, int startCounter) {
        if (veilCounter < 0 || startCounter < 0) {
            return warmup;
        }
        // Pads the warmup so the last frame lands in the veil's phase. Example: warmup 48, veil
        // 100, start 203 gives floorMod(-151, 8) = 1, so 49 frames, and 203+49 = 252 ≡ 100 mod 8.
        // The result is always between warmup and warmup+7.
        return warmup + Math.floorMod(veilCounter - startCounter - warmup, TAA_PERIOD);
    }

    /** {@code fovExp = 2·atan(k·tan(fov/2))}, углы в градусах. */
    static double fovExp(double fovDegrees, double k) {
        // k scales the tangent of the half-angle, not the angle itself. Example: fov 70°, k 0.5
        // gives about 38.6°.
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(fovDegrees) / 2.0) * k));
    }

    /**
     * Сдвиг проекции, ставящий центр рамки в центр кадра, — от рамки и рендербуфера.
     *
     * @return {@code {aspectRatio, offX, offY}} для проекции
     */
    static double[] projectionFix(int fbW, int fbH, FrameGeometry.Rect r, int w, int h) {
        // The frame's center in NDC: x runs left to right, and y is flipped because pixel rows
        // grow downward.
        double ndcX = 2.0 * (r.x() + r.w() / 2.0) / fbW - 1.0;
        double ndcY = 1.0 - 2.0 * (r.y() + r.h() / 2.0) / fbH;
        // Ratio of the output aspect to the frame's aspect; 1 when they are equal. h and r.h()
        // must not be zero.
        double ax = (double) w / h / ((double) r.w() / r.h());
        // Смещение центра рамки в NDC, пересчитанное в масштаб рамки.
        return new double[]{ax, ndcX * fbW / r.w(), ndcY * fbH / r.h()};
    }

    /** Масштаб тангенса FOV для рендербуфера и ближайшего к {@code w×h} соотношения сторон. */
    static double fovTanScale(int fbW, int fbH, int w, int h) {
        return FrameGeometry.fovTanScale(fbW, fbH, FrameCrop.Aspect.nearest(w, h));
    }

    /** Размер в виде {@code w×h}. */
    static String size(int w, int h) {
        return w + "×" + h;
    }
}
