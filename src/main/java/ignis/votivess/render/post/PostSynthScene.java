/*
 * Builds a synthetic frame for the post-processing code, together with the named parameter cases
 * run against it. z() and rgb() describe one 64×36 scene: a sky band in the bottom rows, a box at
 * fixed depth, and a checkered ground whose depth grows to the right. color() and depth() place
 * that scene at offset (OX, OY) inside a larger texture. input() hands the frame rectangle, the
 * depth mode and the sun position to PostInput. cases() combines filters, effect toggles, borders,
 * depth encodings, flips and output sizes through the Fx builder.
 */
package ignis.votivess.render.post;

import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.List;

final class PostSynthScene {
    /**
     * The frame is FW×FH and sits at (OX, OY) inside a TW×TH texture. That leaves margins of 4
     * columns on each side, 5 rows above and 3 rows below.
     */
    static final int FW = 64, FH = 36, TW = 72, TH = 44, OX = 4, OY = 5;
    /**
     * These are the near and far planes used both to encode device depth in depth() and to pass to
     * PostInput.
     */
    static final float NEAR = 0.05f, FAR = 768f;

    private PostSynthScene() {
    }

    /**
     * px, outW and outH are carried unchanged to whatever consumes the case. Only scale-warm uses
     * an output size other than FW×FH (96×54).
     */
    record Case(String name, PostParams p, DepthKind depth, boolean flip, boolean sunIn, boolean fogKnown,
                float px, int outW, int outH) {
    }

    /**
     * Gives the view depth of a frame pixel. Rows 24 and below return -1, which depth() treats as
     * sky. The 12×14 box returns 3. Elsewhere the depth grows as 2 + 198·t^1.5 with t = x/63: x =
     * 0 gives 2, x = 63 gives 200, and t = 0.5 gives about 72.
     */
    static float z(int x, int y) {
        if (y >= 24) return -1f;
        if (x >= 8 && x < 20 && y >= 4 && y < 18) return 3f;
        float t = x / 63f;
        return 2f + 198f * t * (float) Math.sqrt(t);
    }

    static float[] rgb(int x, int y) {
        float r, g, b;
        // The sky band covers the same rows that z() marks as -1. t runs from 0 at row 24 to 1 at
        // row 35, so the band darkens slightly downward.
        if (y >= 24) {
            float t = (y - 24) / 11f;
            r = 0.62f - 0.2f * t;
            g = 0.74f - 0.14f * t;
            b = 0.9f - 0.04f * t;
            float dx = x + 0.5f - 48.5f, dy = y + 0.5f - 31.5f;
            // This is a disc of radius 3.2 (squared 10.24) around pixel centre (48.5, 31.5). Its
            // centre is the same point that input() uses as the sun UV.
            if (dx * dx + dy * dy <= 10.240001f) {
                r = 1f;
                g = 0.97f;
                b = 0.85f;
            }
        } else if (x >= 8 && x < 20 && y >= 4 && y < 18) {
            // The box matches z()'s depth-3 rectangle. Its rows 10 and 11 form a light stripe
            // across the red fill.
            boolean stripe = y >= 10 && y < 12;
            r = stripe ? 0.95f : 0.8f;
            g = stripe ? 0.95f : 0.2f;
            b = stripe ? 0.92f : 0.15f;
        } else {
            // The ground is a checkerboard of 4×4 cells. Its brightness factor k rises from 0.6 at
            // x = 0 to 1.0 at x = 63.
            boolean check = ((x >> 2) + (y >> 2)) % 2 == 0;
            float k = 0.6f + 0.4f * x / 63f;
            r = (check ? 0.55f : 0.3f) * k;
            g = (check ? 0.42f : 0.46f) * k;
            b = (check ? 0.28f : 0.22f) * k;
            float dx = x + 0.5f - 30.5f, dy = y + 0.5f - 8.5f;
            // A small bright disc of radius 1.6 is drawn at (30.5, 8.5). Column 40 is then
            // overwritten with a dark line, including any part of this disc.
            if (dx * dx + dy * dy <= 2.5600002f) {
                r = 1f;
                g = 0.86f;
                b = 0.52f;
            }
            if (x == 40) r = g = b = 0.1f;
        }
        // Each channel is quantized, so the values match what an 8-bit texture would store.
        return new float[]{q8(r), q8(g), q8(b)};
    }

    static float q8(float v) {
        // Clamps the value to [0, 1] and rounds it to the nearest step of 1/255. For example, 0.5
        // becomes round(127.5) = 128, giving about 0.502.
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f) / 255f;
    }

    /* Кадр FW×FH со сдвигом (OX, OY) внутри текстуры TW×TH; поля вокруг кадра — пурпурные. */
    static PostCpu.Img color() {
        PostCpu.Img img = new PostCpu.Img(TW, TH);
        for (int y = 0; y < TH; y++)
            for (int x = 0; x < TW; x++) {
                int fx = x - OX, fy = y - OY;
                if (fx < 0 || fy < 0 || fx >= FW || fy >= FH) {
                    img.set(x, y, 1f, 0f, 1f, 1f);
                    continue;
                }
                float[] c = rgb(fx, fy);
                img.set(x, y, c[0], c[1], c[2], 1f);
            }
        return img;
    }

    static PostCpu.Img depth(DepthKind kind, boolean flip) {
        PostCpu.Img img = new PostCpu.Img(TW, TH);
        // This is log2(4097), so z = 4096 would map exactly to 1.
        double log2Range = Math.log(4097.0) / Math.log(2.0);
        for (int y = 0; y < TH; y++)
            for (int x = 0; x < TW; x++) {
                int fx = x - OX, fy = y - OY;
                /* вне кадра — 0.5, небо (z < 0) — 1 */
                float v;
                if (fx < 0 || fy < 0 || fx >= FW || fy >= FH) {
                    v = 0.5f;
                } else {
                    // In both encodings, sky (z < 0) writes 1 and the margins write 0.5. LOG2
                    // quantizes to steps of 1/65535: z = 3 gives 2 / 12.0004, about 0.1667. Device
                    // depth maps z = NEAR to 0 and z = FAR to 1; z = 2 gives about 0.975.
                    float z = z(fx, fy);
                    if (kind == DepthKind.LOG2) {
                        /* log(z + 1) / log(4097), квантованная в u16/65535 */
                        v = z < 0f ? 1f : Math.round(Math.log(1f + z) / Math.log(2.0) / log2Range
                                * 65535.0) / 65535f;
                    } else {
                        /* device-Z перспективной проекции с near/far */
                        v = z < 0f ? 1f : FAR * (z - NEAR) / (z * (FAR - NEAR));
                    }
                }
                // With flip, row y of the scene is stored in texture row TH-1-y. input()
                // compensates by mirroring v0 and v1.
                img.set(x, flip ? TH - 1 - y : y, v, 0f, 0f, 1f);
            }
        return img;
    }

    static PostInput input(Case c, int colorTex, int depthTex) {
        // These are the frame bounds in texture UV: u from 4/72 to 68/72 and v from 5/44 to 41/44.
        // Under flip the v values become 1 − v, so v0 ends up greater than v1.
        float u0 = OX / (float) TW, u1 = (OX + FW) / (float) TW;
        float v0 = OY / (float) TH, v1 = (OY + FH) / (float) TH;
        if (c.flip()) {
            v0 = 1f - v0;
            v1 = 1f - v1;
        }
        /* солнце вне кадра, если sunIn выключен */
        float sunU = c.sunIn() ? 0.7578125f : 1.3f;
        float sunV = c.sunIn() ? 0.125f : -0.2f;
        // With DepthKind.NONE the depth texture handle is passed as 0, whatever depthTex is.
        return new PostInput(colorTex, TW, TH, OX, OY, FW, FH,
                c.depth() == DepthKind.NONE ? 0 : depthTex, c.depth(),
                u0, v0, u1, v1, NEAR, FAR,
                sunU, sunV, c.sunIn(), c.sunIn() ? 0.8f : 0f, 0.7f, 0.75f, 0.8f, c.fogKnown());
    }

    static List<Case> cases() {
        // Most cases come from one(), which uses no flip, sun in frame, fogKnown off, px 1 and an
        // FW×FH output. The cases built with new Case vary exactly those fields.
        List<Case> list = new ArrayList<>();
        list.add(one("copy", "none", fx(), "none", DepthKind.DEVICE));
        list.add(one("haze", "none", fx().haze(), "none", DepthKind.DEVICE));
        list.add(new Case("haze-fog-log2", params("none", fx().haze(), "none"), DepthKind.LOG2,
                true, true, true, 1f, FW, FH));
        list.add(one("rays", "none", fx().rays(), "none", DepthKind.DEVICE));
        list.add(new Case("rays-probe", params("none", fx().rays(), "none"), DepthKind.LOG2,
                false, false, false, 1f, FW, FH));
        list.add(one("dof", "none", fx().dof(), "none", DepthKind.DEVICE));
        list.add(new Case("dof-log2", params("none", fx().dof(), "none"), DepthKind.LOG2,
                true, true, false, 1f, FW, FH));
        list.add(one("bloom", "none", fx().bloom(), "none", DepthKind.DEVICE));
        for (String f : List.of("warm", "cold", "noir", "dag", "flash", "wound"))
            list.add(one("grade-" + f, f, fx(), "none", DepthKind.DEVICE));
        list.add(one("kuwahara", "paint", fx(), "none", DepthKind.DEVICE));
        list.add(new Case("kuwahara-ref", params("paint", fx(), "none"), DepthKind.DEVICE,
                false, true, false, 2f, FW, FH));
        list.add(one("sketch", "charcoal", fx(), "none", DepthKind.DEVICE));
        list.add(one("sketch-nodepth", "charcoal", fx(), "none", DepthKind.NONE));
        list.add(new Case("sketch-ref", params("charcoal", fx(), "none"), DepthKind.LOG2,
                false, true, false, 2f, FW, FH));
        list.add(one("finish-bars", "none", fx().bars(), "none", DepthKind.DEVICE));
        list.add(one("finish-vignette", "none", fx().vignette(), "none", DepthKind.DEVICE));
        list.add(one("finish-grain", "none", fx().grain(), "none", DepthKind.DEVICE));
        list.add(new Case("finish-grain-box", params("none", fx().grain(), "none"), DepthKind.DEVICE,
                false, true, false, 0.5f, FW, FH));
        list.add(one("finish-chroma", "none", fx().chroma(), "none", DepthKind.DEVICE));
        for (String b : List.of("thin", "parchment", "dark"))
            list.add(one("finish-" + b, "none", fx(), b, DepthKind.DEVICE));
        list.add(one("order-haze-noir", "noir", fx().haze(), "none", DepthKind.DEVICE));
        list.add(one("order-bloom-warm", "warm", fx().bloom(), "none", DepthKind.DEVICE));
        list.add(one("order-chroma-border", "none", fx().chroma(), "parchment", DepthKind.DEVICE));
        list.add(one("all-noir", "noir", fx().all(), "thin", DepthKind.DEVICE));
        list.add(one("all-paint", "paint", fx().all(), "dark", DepthKind.LOG2));
        list.add(new Case("scale-warm", params("warm", fx().vignette(), "none"), DepthKind.DEVICE,
                false, true, false, 1f, 96, 54));
        return list;
    }

    static boolean isOrder(Case c) {
        // Cases are classed as order cases only by the "order-" name prefix, so renaming one
        // changes its classification.
        return c.name().startsWith("order-");
    }

    private static Case one(String name, String filter, Fx fx, String border, DepthKind kind) {
        return new Case(name, params(filter, fx, border), kind, false, true, false, 1f, FW, FH);
    }

    private static PostParams params(String filter, Fx fx, String border) {
        return new PostParams(filter, 70, fx.effects(), border);
    }

    private static Fx fx() {
        return new Fx();
    }

    /**
     * This is a mutable builder: each toggle sets one flag and returns the same instance. fx()
     * therefore returns a fresh instance for every case, so flags do not leak between cases.
     */
    private static final class Fx {
        boolean bars, vig, dof, bloom, rays, haze, grain, chroma;

        Fx bars() {
            bars = true;
            return this;
        }

        Fx vignette() {
            vig = true;
            return this;
        }

        Fx dof() {
            dof = true;
            return this;
        }

        Fx bloom() {
            bloom = true;
            return this;
        }

        Fx rays() {
            rays = true;
            return this;
        }

        Fx haze() {
            haze = true;
            return this;
        }

        Fx grain() {
            grain = true;
            return this;
        }

        Fx chroma() {
            chroma = true;
            return this;
        }

        Fx all() {
            bars = vig = dof = bloom = rays = haze = grain = chroma = true;
            return this;
        }

        /**
         * Strengths come from Effects.DEFAULT, and only the enabled flags and the dof point are
         * set here. 0.2265625·64 = 14.5 and (1 − 0.680555…)·36 = 11.5, which is the centre of
         * pixel (14, 11) on the box's stripe.
         */
        ProjectState.Effects effects() {
            ProjectState.Effects d = ProjectState.Effects.DEFAULT;
            return new ProjectState.Effects(new ProjectState.Bars(bars, d.bars().h(), null),
                    new ProjectState.Fx(vig, d.vignette().k(), null),
                    new ProjectState.Dof(dof, new ProjectState.Vec2(0.2265625, 0.6805555555555556), d.dof().k(), null),
                    new ProjectState.Fx(bloom, d.bloom().k(), null), new ProjectState.Fx(rays, d.rays().k(), null),
                    new ProjectState.Fx(haze, d.haze().k(), null), new ProjectState.Fx(grain, d.grain().k(), null),
                    new ProjectState.Fx(chroma, d.chroma().k(), null), null);
        }
    }
}
