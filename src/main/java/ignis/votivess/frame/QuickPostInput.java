package ignis.votivess.frame;

import ignis.votivess.quick.session.QuickFrameMeta;
import ignis.votivess.render.post.DepthKind;
import ignis.votivess.render.post.PostInput;

/**
 * {@link PostInput} быстрого кадра: перевод meta кадра в параметры поста и чистая сборка, без GL.
 */
public final class QuickPostInput {

    private QuickPostInput() {}

    /**
     * Солнце кадра в uv области записи: {@code x, y, vis, intensity}. {@code vis = 1}, только если солнце
     * видно и попадает в кроп. Нейтраль ({@code 0.5, 0.5, 0, 0}) — если солнца нет, кропа нет или он пуст.
     */
    public static float[] sun(QuickFrameMeta meta, FrameCrop.Rect crop, int capW, int capH) {
        // sunScreen gives x and y as fractions of the capture size. They are turned into pixels
        // and then into fractions of the crop.
        float[] s = meta == null ? null : meta.sunScreen(capW, capH);
        if (s == null || s.length < 4 || crop == null || crop.w() <= 0 || crop.h() <= 0)
            return new float[]{0.5f, 0.5f, 0f, 0f};
        // Doing the math in double keeps precision for large capture sizes before the result is
        // narrowed to float.
        float u = (float) (((double) s[0] * capW - crop.x()) / crop.w());
        float v = (float) (((double) s[1] * capH - crop.y()) / crop.h());
        // Outside the crop, u and v may fall below 0 or above 1, but vis is then 0. Intensity is
        // passed through either way.
        boolean in = s[2] > 0.5f && u >= 0f && u <= 1f && v >= 0f && v <= 1f;
        return new float[]{u, v, in ? 1f : 0f, s[3]};
    }

    /** Три компоненты тумана из meta и флаг его наличия; без тумана — нули. */
    public static float[] fog(QuickFrameMeta meta) {
        float[] f = meta == null ? null : meta.fog();
        if (f == null || f.length < 3) return new float[]{0f, 0f, 0f, 0f};
        return new float[]{f[0], f[1], f[2], 1f};
    }

    /**
     * Полный {@link PostInput} кадра. Глубина — {@link DepthKind#LOG2}, если передана текстура глубины,
     * иначе {@link DepthKind#NONE}.
     */
    public static PostInput build(int colorTex, int texW, int texH,
                                  int srcX, int srcY, int srcW, int srcH,
                                  int depthTex, float u0, float v0, float u1, float v1,
                                  QuickFrameMeta meta, FrameCrop.Rect crop, int capW, int capH) {
        float[] s = sun(meta, crop, capW, capH);
        float[] f = fog(meta);
        // Texture name 0 means no depth texture was given.
        boolean hasDepth = depthTex != 0;
        return new PostInput(
                colorTex, texW, texH, srcX, srcY, srcW, srcH,
                depthTex, hasDepth ? DepthKind.LOG2 : DepthKind.NONE,
                u0, v0, u1, v1,
                0f, 0f,
                /*sunU*/ s[0], /*sunV*/ s[1], /*sunVis*/ s[2] > 0.5f,
                /*sunStrength*/ s[3],
                f[0], f[1], f[2], f[3] > 0.5f);
    }
}
