/*
 * Defines colour-grading looks by id as lists of 3×4 affine colour matrices stored row-major, with
 * the fourth column as an additive offset, plus per-look companion effect strengths. steps()
 * scales each look by strength k. apply() runs one matrix on a CPU colour, while mat3ColumnMajor
 * and offset split a matrix into a GLSL mat3 and a vec3 for upload. Unknown ids give no steps and
 * NONE companions.
 */
package ignis.votivess.render.post;

import java.util.ArrayList;
import java.util.List;

final class PostLooks {
    static final float MOCK_H = 450f;

    private PostLooks() {}

    record Companions(float vig, float grain, float dust, float edge, float edgeR, float edgeG, float edgeB,
                      float edgeBlurPx, float chromaPx) {
        /**
         * hasCompanions compares by reference, and only the default branch returns this instance,
         * so every named look counts as having companions.
         */
        static final Companions NONE = new Companions(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    static Companions companions(String id) {
        return switch (id) {
            case "wound" -> new Companions(0f, 0f, 0f, 0.9f, 0.5882353f, 0.039215688f, 0.047058824f, 3f, 5f);
            case "dag" -> new Companions(0.55f, 0.5f, 0.8f, 0f, 0, 0, 0, 0, 0);
            case "noir" -> new Companions(0.55f, 0f, 0f, 0f, 0, 0, 0, 0, 0);
            case "flash" -> new Companions(0f, 0f, 0f, 0.85f, 1f, 1f, 1f, 6f, 0f);
            default -> Companions.NONE;
        };
    }

    static boolean hasCompanions(String id) { return companions(id) != Companions.NONE; }

    /**
     * Matrices are listed in the order they are applied, and order matters because matrix products
     * do not commute. k scales the distance from neutral: warm at k=1 gives sepia 0.30, saturate
     * 1.25, hue −8° and brightness 1.06, while k=0 makes every step an identity.
     */
    static List<float[]> steps(String id, float k) {
        List<float[]> s = new ArrayList<>(4);
        switch (id) {
            case "warm" -> {
                s.add(sepia(0.30f * k));
                s.add(saturate(1f + 0.25f * k));
                s.add(hueRotate(-8f * k));
                s.add(brightness(1f + 0.06f * k));
            }
            case "cold" -> {
                s.add(saturate(1f - 0.30f * k));
                s.add(hueRotate(18f * k));
                s.add(brightness(1f - 0.05f * k));
                s.add(contrast(1f + 0.08f * k));
            }
            case "noir" -> {
                s.add(grayscale(k));
                s.add(contrast(1f + 0.40f * k));
                s.add(brightness(1f - 0.04f * k));
            }
            case "dag" -> {
                s.add(sepia(0.90f * k));
                s.add(contrast(1f + 0.15f * k));
                s.add(brightness(1f + 0.05f * k));
            }
            case "flash" -> {
                s.add(saturate(1f - 0.65f * k));
                s.add(brightness(1f + 0.12f * k));
                s.add(contrast(1f - 0.10f * k));
            }
            case "wound" -> s.add(saturate(1f - 0.25f * k));
            case "charcoal" -> s.add(sepia(0.25f * k));
            case "paint" -> s.add(saturate(1f + 0.20f * k));
            default -> { }
        }
        return s;
    }

    static float[] sepia(float amount) {
        // Amount is clamped to 0..1, and a = 1 − amount blends toward identity. At amount 0, a=1
        // and the first row is 1, 0, 0.
        float a = 1f - clamp01(amount);
        return new float[]{
                0.393f + 0.607f * a, 0.769f - 0.769f * a, 0.189f - 0.189f * a, 0f,
                0.349f - 0.349f * a, 0.686f + 0.314f * a, 0.168f - 0.168f * a, 0f,
                0.272f - 0.272f * a, 0.534f - 0.534f * a, 0.131f + 0.869f * a, 0f};
    }

    static float[] grayscale(float amount) {
        float a = 1f - clamp01(amount);
        return new float[]{
                0.2126f + 0.7874f * a, 0.7152f - 0.7152f * a, 0.0722f - 0.0722f * a, 0f,
                0.2126f - 0.2126f * a, 0.7152f + 0.2848f * a, 0.0722f - 0.0722f * a, 0f,
                0.2126f - 0.2126f * a, 0.7152f - 0.7152f * a, 0.0722f + 0.9278f * a, 0f};
    }

    static float[] saturate(float s) {
        // s=1 gives identity, and s=0 maps every channel to the same weighted grey
        // 0.213/0.715/0.072. Values above 1 push colours away from grey.
        s = Math.max(0f, s);
        return new float[]{
                0.213f + 0.787f * s, 0.715f - 0.715f * s, 0.072f - 0.072f * s, 0f,
                0.213f - 0.213f * s, 0.715f + 0.285f * s, 0.072f - 0.072f * s, 0f,
                0.213f - 0.213f * s, 0.715f - 0.715f * s, 0.072f + 0.928f * s, 0f};
    }

    static float[] hueRotate(float deg) {
        // At 0° c=1 and n=0, so the diagonal becomes 0.213+0.787=1 and the matrix is identity.
        double r = Math.toRadians(deg);
        float c = (float) Math.cos(r);
        float n = (float) Math.sin(r);
        return new float[]{
                0.213f + c * 0.787f - n * 0.213f, 0.715f - c * 0.715f - n * 0.715f, 0.072f - c * 0.072f + n * 0.928f, 0f,
                0.213f - c * 0.213f + n * 0.143f, 0.715f + c * 0.285f + n * 0.140f, 0.072f - c * 0.072f - n * 0.283f, 0f,
                0.213f - c * 0.213f - n * 0.787f, 0.715f - c * 0.715f + n * 0.715f, 0.072f + c * 0.928f + n * 0.072f, 0f};
    }

    static float[] brightness(float b) {
        b = Math.max(0f, b);
        return new float[]{
                b, 0, 0, 0,
                0, b, 0, 0,
                0, 0, b, 0};
    }

    static float[] contrast(float c) {
        c = Math.max(0f, c);
        // The offset keeps 0.5 fixed: with c=1.4, o=−0.2, so 0.5 maps to 0.5 and 0.8 maps to
        // 1.12−0.2=0.92.
        float o = 0.5f - 0.5f * c;
        return new float[]{
                c, 0, 0, o,
                0, c, 0, o,
                0, 0, c, o};
    }

    /**
     * Works in place, reading r, g and b before any write so every row uses the input colour. The
     * result is clamped to 0..1 after each step.
     */
    static void apply(float[] m, float[] rgb) {
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];
        rgb[0] = clamp01(m[0] * r + m[1] * g + m[2] * b + m[3]);
        rgb[1] = clamp01(m[4] * r + m[5] * g + m[6] * b + m[7]);
        rgb[2] = clamp01(m[8] * r + m[9] * g + m[10] * b + m[11]);
    }

    /**
     * Transposes the 3×3 part into column order, the layout glUniformMatrix3fv expects with
     * transpose false.
     */
    static float[] mat3ColumnMajor(float[] m) {
        return new float[]{m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10]};
    }

    static float[] offset(float[] m) { return new float[]{m[3], m[7], m[11]}; }

    /**
     * Identity in the same row-major 3×4 layout, with a zero offset column.
     */
    static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
