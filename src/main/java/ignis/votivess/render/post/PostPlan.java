/*
 * Turns PostParams and a PostInput into GPU draws over numbered transient buffers. The constructor
 * fixes the frame size and a pixel scale against a reference height, then derives reference, half
 * and bloom-pyramid sizes. It registers one Pass per enabled effect in the order haze, rays, dof,
 * bloom, filter, finish. Each Pass builder takes a source buffer id and a destination id and
 * returns its Draws, writing its own intermediates along the way. input() copies external colour
 * into A and output() copies a given buffer to OUT. buffers() collects every id the passes touch
 * by building each once with A and B; negative ids name external textures and the output.
 */
package ignis.votivess.render.post;

import ignis.votivess.core.Consts;
import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Схема транзиентных буферов и список проходов постобработки. */
final class PostPlan {

    // ── спец-id ──
    static final int EXT_COLOR = -1, EXT_DEPTH = -2, OUT = -3;
    // ── транзиенты ──
    static final int A = 0, B = 1, H0 = 2, H1 = 3, R0 = 4, R1 = 5,
                     P_FOG = 6, P_SUN = 7, P_AVG = 9, D0 = 8;
    /**
     * Down level L+i and up level U+i share the size lw[i]×lh[i], as size() shows.
     */
    static final int L = 10, U = 20; // L+i — уровни понижения (10..15), U+i — уровни повышения (20..25)
    /**
     * Grid sizes handed to the probe program as u_grid for the fog-colour and sun-position probes.
     */
    static final int FOG_NX = 32, FOG_NY = 8, SUN_NX = 32, SUN_NY = 18;

    static final float HAZE_SKY_Z = 48f;
    static final float RAYS_T0 = 0.55f, RAYS_T1 = 0.90f, RAYS_FAR_V = 0.98f, RAYS_DENSITY = 0.90f,
            RAYS_DECAY = 0.96f, RAYS_GAIN = 2.0f;
    static final float DOF_GAIN = 1.5f, DOF_MAX_REF = 24f;
    static final float BLOOM_REL = 2.2f, BLOOM_MIN = 0.25f, BLOOM_MAX = 0.85f, BLOOM_KNEE = 0.30f,
            BLOOM_GAIN = 6.0f;
    static final int AVG_NX = 32, AVG_NY = 18;
    static final float KUW_R0 = 3f, KUW_R1 = 5f, KUW_Q = 8f;
    static final float SK_SIGMA = 1.0f, SK_TAU = 0.98f, SK_EPS = -0.012f,
            SK_PHI0 = 40f, SK_PHI1 = 120f, SK_LINE0 = 0.60f, SK_LINE1 = 0.40f,
            SK_Z0 = 0.05f, SK_Z1 = 0.25f, SK_ZDARK = 0.7f;
    // Зерно и пыль в финише.
    static final float GRAIN_SPREAD = 0.30f, DUST_CELL = 7f, DUST_RMAX = 2.2f, DUST_P = 0.035f;

    // ── данные для планировщика ──
    final PostParams p; final PostInput in;
    /**
     * px is output pixels per reference pixel; effect radii given in reference pixels are
     * multiplied by it.
     */
    final int w, h; final float px;
    /**
     * True only when the input has a depth kind other than NONE and a non-zero depth texture;
     * haze, rays and dof are skipped without it.
     */
    final boolean depth;
    final int refW, refH; // опорный масштаб
    final int halfW, halfH; // половинный буфер (rays/dof/размытие краёв)

    /**
     * file is the lowercase name each constant carries, separate from the constant's own name.
     */
    enum Prog {
        COPY("copy"),
        PROBE("probe"),
        HAZE("haze"),
        RAYS("rays"),
        DOF("dof"),
        BLOOM_DOWN("bloom_down"),
        BLOOM_UP("bloom_up"),
        GRADE("grade"),
        KUWAHARA("kuwahara"),
        SKETCH("sketch"),
        FINISH("finish");

        final String file;

        Prog(String file) { this.file = file; }
    }

    /** Один вызов отрисовки: программа, целевой буфер, сэмплеры и uniform-ы. */
    static final class Draw {
        /**
         * tiled is true only for the kuwahara and sketch draws built in this class.
         */
        final Prog prog; final int target; final boolean tiled;
        /**
         * LinkedHashMap keeps insertion order, and a second put for the same name replaces the
         * earlier value.
         */
        final Map<String, Integer> samplers = new LinkedHashMap<>();
        final Map<String, Object> uniforms = new LinkedHashMap<>();

        Draw(Prog prog, int target, boolean tiled) {
            this.prog = prog; this.target = target; this.tiled = tiled;
        }

        Draw s(String name, int buf) { samplers.put(name, buf); return this; }

        Draw i(String name, int v) { uniforms.put(name, v); return this; }

        /**
         * Stores the varargs array itself; f1 and fv read it back, and f1 on a name set through i
         * throws ClassCastException.
         */
        Draw f(String name, float... v) { uniforms.put(name, v); return this; }

        float f1(String name) { return ((float[]) uniforms.get(name))[0]; }

        float[] fv(String name) { return (float[]) uniforms.get(name); }

        /**
         * Throws NullPointerException if the name was never set, since the null is unboxed.
         */
        int i1(String name) { return (Integer) uniforms.get(name); }
    }

    /**
     * cur is the buffer to read and dst the buffer to write; a builder may also write fixed
     * intermediates such as H0, H1, R0, R1, D0 or the probe buffers.
     */
    @FunctionalInterface interface Builder { List<Draw> build(int cur, int dst); }
    record Pass(String name, Builder builder) {}

    /** Проход в опорном разрешении: src → target. */
    private interface RefDraw { Draw make(int cur, int dst); }

    // Пирамида bloom; dW/dH — промежуточное уменьшение вдвое перед пирамидой (0, если не нужно).
    final int bloomI0, dW, dH;
    /**
     * Level i is hRef / 2^(i+1) tall and keeps the frame's aspect ratio.
     */
    final int[] lw = new int[Consts.BLOOM_MIPS], lh = new int[Consts.BLOOM_MIPS];

    final List<Pass> passes = new ArrayList<>();

    /** @param pxOverride {@code >0} — масштаб пикселя задан явно; иначе {@code h/1080}. */
    PostPlan(PostParams p, PostInput in, int width, int height, float pxOverride) {
        this.p = p; this.in = in;
        this.w = Math.max(1, width); this.h = Math.max(1, height);
        // A non-positive override falls back to h / Consts.POST_REF_H.
        this.px = pxOverride > 0f ? pxOverride : this.h / (float) Consts.POST_REF_H;
        this.depth = in != null && in.depth() != DepthKind.NONE && in.depthTex() != 0;
        float hRef = this.h / px;
        // refH never exceeds h, so a small px does not upscale: px 0.5 at h 1080 gives hRef 2160
        // but refH 1080. refW keeps the frame aspect.
        this.refH = Math.max(1, Math.min(this.h, Math.round(hRef))); this.refW = Math.max(1, Math.round(this.refH * (float) this.w / this.h));
        this.halfH = Math.max(1, Math.round(refH / 2f)); this.halfW = Math.max(1, Math.round(halfH * (float) this.w / this.h));
        int i0 = -1;
        // Example 1920×1080 with pxOverride 2: hRef 540, refH 540, refW 960, halfH 270, halfW 480,
        // lh[0] 270, lh[1] 135; i0 becomes 0 because 270·2 ≤ 1080.
        for (int i = 0; i < Consts.BLOOM_MIPS; i++) { lh[i] = Math.max(1, Math.round(hRef / (1 << (i + 1)))); lw[i] = Math.max(1, Math.round(lh[i] * (float) this.w / this.h)); if (i0 < 0 && lh[i] * 2 <= this.h) i0 = i; }
        // If no level is at most half the frame height, the pyramid starts at index 5.
        this.bloomI0 = i0 < 0 ? 5 : i0;
        // In the example, 1080 > 3·270, so the frame is first halved into D0 at 960×540 before the
        // pyramid.
        boolean pre = this.h > 3 * lh[bloomI0];
        this.dW = pre ? Math.max(1, Math.round(this.w / 2f)) : 0; this.dH = pre ? Math.max(1, Math.round(this.h / 2f)) : 0;

        var e = p.effects();
        // Проходы, читающие глубину, включаются только при наличии канала глубины.
        if (depth && e.haze().on()) passes.add(new Pass("haze", this::haze));
        if (depth && e.rays().on()) passes.add(new Pass("rays", this::rays));
        if (depth && e.dof().on())  passes.add(new Pass("dof", this::dof));
        // Bloom reads no depth, so it needs only its own toggle.
        if (e.bloom().on())         passes.add(new Pass("bloom", this::bloom));
        // At most one filter pass is added, chosen by filterPass().
        String f = p.filterPass();
        if ("grade".equals(f))         passes.add(new Pass("grade", this::grade));
        else if ("kuwahara".equals(f)) passes.add(new Pass("kuwahara", this::kuwahara));
        else if ("sketch".equals(f))   passes.add(new Pass("sketch", this::sketch));
        if (p.needsFinish())        passes.add(new Pass("finish", this::finish));
    }

    /** Размер буфера {w,h} по id; неизвестный id — исключение. */
    int[] size(int id) {
        // The probe buffers are 1×1. D0 is 0×0 when no pre-downscale is needed, and bloom
        // references it only when dH > 0.
        return switch (id) {
            case A, B, OUT -> new int[]{w, h};
            case H0, H1 -> new int[]{halfW, halfH};
            case R0, R1 -> new int[]{refW, refH};
            case P_FOG, P_SUN, P_AVG -> new int[]{1, 1};
            case D0 -> new int[]{dW, dH};
            default -> { if (id >= L && id < L + Consts.BLOOM_MIPS) yield new int[]{lw[id - L], lh[id - L]};
                         if (id >= U && id < U + Consts.BLOOM_MIPS) yield new int[]{lw[id - U], lh[id - U]};
                         throw new IllegalArgumentException("буфер " + id); }
        };
    }

    /** Все транзиенты плана с размерами. */
    Map<Integer, int[]> buffers() {
        // TreeMap returns ids in ascending order. A and B are always present even when no pass is
        // enabled.
        var out = new TreeMap<Integer, int[]>();
        out.put(A, size(A)); out.put(B, size(B));
        // The draws built here are used only for their buffer ids.
        for (var pass : passes) for (var d : pass.builder().build(A, B)) {
            // Negative ids are skipped because they are external textures or the output, not
            // transients.
            if (d.target >= 0) out.put(d.target, size(d.target));
            for (int s : d.samplers.values()) if (s >= 0) out.put(s, size(s));
        }
        return out;
    }

    // ── вход / выход ──
    List<Draw> input() {
        // Источник того же размера — режим 0, иначе пересэмплинг (режим 1).
        boolean exact = in.srcW() == w && in.srcH() == h;
        // u_rect is the source sub-rectangle. Unlike output(), u_alphaOne is 0, so alpha is not
        // forced opaque.
        return List.of(new Draw(Prog.COPY, A, false)
                .s("u_src", EXT_COLOR).f("u_outSize", w, h)
                .f("u_rect", in.srcX(), in.srcY(), in.srcW(), in.srcH()).i("u_mode", exact ? 0 : 1).f("u_alphaOne", 0f));
    }

    /** Итоговая копия в выход с непрозрачной альфой. */
    List<Draw> output(int cur) {
        // Mode 0 with a full-frame rect is a same-size copy of cur.
        return List.of(new Draw(Prog.COPY, OUT, false)
                .s("u_src", cur).f("u_outSize", w, h).f("u_rect", 0f, 0f, w, h)
                .i("u_mode", 0).f("u_alphaOne", 1f));
    }

    // ── haze: при неизвестном цвете тумана он берётся пробой ──
    private List<Draw> haze(int cur, int dst) {
        // One draw when the fog colour is known; two when it must be probed first.
        var out = new ArrayList<Draw>(2);
        // The probe writes a 1×1 colour into P_FOG by sampling cur, with depth, on a 32×8 grid.
        if (!in.fogKnown()) out.add(depthOf(new Draw(Prog.PROBE, P_FOG, false).s("u_src", cur)
                .f("u_outSize", 1f, 1f).i("u_mode", 0).f("u_grid", FOG_NX, FOG_NY)));
        // u_fogKnown tells the shader whether to use u_fog or the colour read from u_probe.
        var d = new Draw(Prog.HAZE, dst, false).s("u_src", cur).f("u_outSize", w, h)
                .f("u_k", PostParams.k(p.effects().haze().k())).f("u_fog", in.fogR(), in.fogG(), in.fogB())
                .f("u_fogKnown", in.fogKnown() ? 1f : 0f).f("u_skyZ", HAZE_SKY_Z);
        if (!in.fogKnown()) d.s("u_probe", P_FOG);
        out.add(depthOf(d));
        return out;
    }

    // ── rays: маска → радиальное размытие к солнцу → композит ──
    private List<Draw> rays(int cur, int dst) {
        var out = new ArrayList<Draw>(4);
        // Mode 0 writes a half-resolution mask into H0 from cur and depth, shaped by the three
        // thresholds.
        out.add(depthOf(new Draw(Prog.RAYS, H0, false).s("u_src", cur).i("u_mode", 0)
                .f("u_outSize", halfW, halfH).f("u_thr", RAYS_T0, RAYS_T1, RAYS_FAR_V)));
        // Солнце вне кадра или не над горизонтом — положение ищется пробой.
        boolean probe = !in.sunInFrame() || !(in.sunUp() > 0f);
        // Mode 1 of the probe locates the sun from the H0 mask on a 32×18 grid and reads no depth.
        if (probe) out.add(new Draw(Prog.PROBE, P_SUN, false).s("u_src", H0).f("u_outSize", 1f, 1f)
                .i("u_mode", 1).f("u_grid", SUN_NX, SUN_NY).i("u_depthKind", 0));
        // Mode 1 blurs H0 radially into H1; v is flipped by 1 − sunV. With u_sunMode 1 the
        // position comes from u_aux instead.
        var blur = new Draw(Prog.RAYS, H1, false).s("u_src", H0).i("u_mode", 1).f("u_outSize", halfW, halfH)
                .f("u_sun", in.sunU(), 1f - in.sunV()).i("u_sunMode", probe ? 1 : 0).i("u_taps", Consts.RAYS_TAPS)
                .f("u_ray", RAYS_DENSITY, RAYS_DECAY);
        if (probe) blur.s("u_aux", P_SUN);
        out.add(blur);
        // Mode 2 composites the H1 streaks over cur into dst; strength is k·2, e.g. 50% gives 1.0.
        out.add(new Draw(Prog.RAYS, dst, false).s("u_src", cur).s("u_aux", H1).i("u_mode", 2)
                .f("u_outSize", w, h).f("u_k", PostParams.k(p.effects().rays().k()) * RAYS_GAIN));
        return out;
    }

    // ── dof: круг нерезкости → размытие в половинном буфере → смешивание ──
    private List<Draw> dof(int cur, int dst) {
        var dof = p.effects().dof();
        // The 0.001 floor keeps the u_blend divisions finite when strength is 0; e.g. strength 50
        // gives 12 reference pixels.
        float maxRRef = Math.max(0.001f, PostParams.k(dof.k()) * DOF_MAX_REF);
        // ×px gives output pixels and ×halfH/h gives half-buffer pixels; px 2, h 1080, halfH 270
        // turn 12 into 6.
        float maxRHalf = maxRRef * px * ((float) halfH / h);
        float fu = (float) dof.focus().x();
        // The focus y is flipped in the same way as the sun's v.
        float fv = 1f - (float) dof.focus().y();
        var out = new ArrayList<Draw>(3);
        // Mode 0 writes the blur-circle data into H0 from cur and depth; u_constCoc is -1 here and
        // 1 in the finish's edge blur.
        out.add(depthOf(new Draw(Prog.DOF, H0, false).s("u_src", cur).i("u_mode", 0)
                .f("u_outSize", halfW, halfH).f("u_focus", fu, fv).f("u_gain", DOF_GAIN).f("u_constCoc", -1f)));
        // Mode 1 blurs H0 into H1 with radius maxRHalf and reads no depth.
        out.add(new Draw(Prog.DOF, H1, false).s("u_src", H0).i("u_mode", 1).f("u_outSize", halfW, halfH)
                .f("u_maxR", maxRHalf).i("u_taps", Consts.DOF_TAPS).i("u_depthKind", 0));
        // Mode 2 mixes cur with H1 using depth again; for maxRRef 12, u_blend is about 0.042 and
        // 0.208.
        out.add(depthOf(new Draw(Prog.DOF, dst, false).s("u_src", cur).s("u_aux", H1).i("u_mode", 2)
                .f("u_outSize", w, h).f("u_focus", fu, fv).f("u_gain", DOF_GAIN).f("u_constCoc", -1f)
                .f("u_blend", 0.5f / maxRRef, 2.5f / maxRRef)));
        return out;
    }

    // ── bloom: проба средней яркости → понижение с префильтром → повышение → композит ──
    private List<Draw> bloom(int cur, int dst) {
        // Capacity 14 fits the probe, the optional D0 copy, the down and up levels and the
        // composite.
        var out = new ArrayList<Draw>(14);
        int i0 = bloomI0;
        int src = cur;
        // Mode 2 of the probe writes the average into the 1×1 P_AVG, which the first down level
        // reads as u_probe.
        out.add(new Draw(Prog.PROBE, P_AVG, false).s("u_src", cur).f("u_outSize", 1f, 1f).i("u_mode", 2)
                .f("u_grid", AVG_NX, AVG_NY).i("u_depthKind", 0));
        // Mode 3 halves cur into D0, which then feeds the pyramid instead of cur.
        if (dH > 0) { out.add(new Draw(Prog.COPY, D0, false)
                .s("u_src", cur).f("u_outSize", dW, dH).f("u_rect", 0f, 0f, w, h).i("u_mode", 3).f("u_alphaOne", 0f));
                src = D0; }
        // Первый уровень пирамиды префильтрует по порогу относительно средней яркости.
        for (int i = i0; i < Consts.BLOOM_MIPS; i++) { var d = new Draw(Prog.BLOOM_DOWN, L + i, false)
                .s("u_src", i == i0 ? src : L + i - 1)
                .f("u_outSize", lw[i], lh[i]).i("u_prefilter", i == i0 ? 1 : 0).f("u_thr", BLOOM_REL, BLOOM_MIN, BLOOM_MAX, BLOOM_KNEE);
                if (i == i0) d.s("u_probe", P_AVG); out.add(d); }
        // The chain starts from down level 5. Only when i0 is 5 does it carry weight 1 + i0; then
        // the up loop is empty and the composite reads L+5 directly.
        int low = L + 5; float wLow = 5 == i0 ? 1 + i0 : 1f;
        // Going from level 4 up to i0, each step mixes down level L+i with the chain below,
        // weighted (wCur, wLow). Level i0 gets 1 + i0, one per level from 0 to i0. With i0 0 the
        // pairs run (1,1), (1,2) … (1,5).
        for (int i = 4; i >= i0; i--) { float wCur = i == i0 ? 1 + i0 : 1f;
                out.add(new Draw(Prog.BLOOM_UP, U + i, false)
                .s("u_cur", L + i).s("u_low", low).i("u_mode", 0)
                .f("u_outSize", lw[i], lh[i]).f("u_w", wCur, wLow).f("u_gain", 0f));
                // wLow becomes the running sum of weights already merged into the chain.
                low = U + i; wLow += wCur; }
        // Mode 1 adds the top of the chain to cur with gain 6·k, e.g. 6 at full strength.
        out.add(new Draw(Prog.BLOOM_UP, dst, false).s("u_cur", cur).s("u_low", low).i("u_mode", 1)
                .f("u_outSize", w, h).f("u_w", 1f, 1f).f("u_gain", BLOOM_GAIN * PostParams.k(p.effects().bloom().k())));
        return out;
    }

    // ── grade: cur → dst (фильтровая ступень) ──
    private List<Draw> grade(int cur, int dst) {
        float k = PostParams.k(p.filterK());
        var steps = PostLooks.steps(p.filter(), k);
        var d = new Draw(Prog.GRADE, dst, false).s("u_src", cur).f("u_outSize", w, h)
                .i("u_steps", steps.size());
        // Four matrix slots are always filled and u_steps tells the shader how many are real.
        for (int j = 0; j < 4; j++) {
            // Недостающие шаги — единичная матрица.
            float[] s = j < steps.size() ? steps.get(j) : PostLooks.IDENTITY;
            d.f("u_m" + j, PostLooks.mat3ColumnMajor(s)).f("u_o" + j, PostLooks.offset(s));
        }
        return List.of(d);
    }

    /** Фильтр Кувахары в опорном разрешении; радиус растёт с силой фильтра. */
    private List<Draw> kuwahara(int cur, int dst) {
        float k = PostParams.k(p.filterK());
        // The radius grows from 3 to 8 reference units with strength, scaled by px·refH/h and
        // floored at 1.5; px 2, refH 540, h 1080 and full strength give 8.
        float r = Math.max(1.5f, (KUW_R0 + KUW_R1 * k) * px * ((float) refH / h));
        // The first step of the "paint" look supplies the colour matrix applied inside this pass.
        float[] sat = PostLooks.steps("paint", k).get(0);
        return reference(cur, dst, (src, target) ->
                new Draw(Prog.KUWAHARA, target, true)
                        .s("u_src", src).f("u_outSize", refW, refH).f("u_radius", r)
                        .f("u_q", KUW_Q)
                        .f("u_m", PostLooks.mat3ColumnMajor(sat)).f("u_o", PostLooks.offset(sat)));
    }

    /** Графит: линии XDoG и, при наличии глубины, края по глубине. */
    private List<Draw> sketch(int cur, int dst) {
        float k = PostParams.k(p.filterK());
        float[] edg = PostLooks.steps("charcoal", k).get(0);
        // Converted in the same way as the Kuwahara radius.
        float sigma = SK_SIGMA * px * ((float) refH / this.h);
        return reference(cur, dst, (src, target) -> {
            var d = new Draw(Prog.SKETCH, target, true).s("u_src", src)
                    .f("u_outSize", refW, refH).f("u_sigma", sigma)
                    .f("u_xdog", SK_TAU, SK_EPS, SK_PHI0 + SK_PHI1 * k)
                    .f("u_line", SK_LINE0 + SK_LINE1 * k).f("u_zEdge", SK_Z0, SK_Z1, SK_ZDARK)
                    .i("u_hasDepth", depth ? 1 : 0).f("u_m", PostLooks.mat3ColumnMajor(edg))
                    .f("u_o", PostLooks.offset(edg));
            // Depth is bound only when present; otherwise u_depthKind 0 is set directly.
            return depth ? depthOf(d) : d.i("u_depthKind", 0);
        });
    }

    /** Проход в опорном разрешении: при большей высоте кадр уменьшается, обрабатывается и растягивается обратно. */
    private List<Draw> reference(int cur, int dst, RefDraw make) {
        // refH ≥ h means refH equals h and refW equals w, so the pass runs at full size straight
        // from cur to dst.
        if (refH >= h) return List.of(make.make(cur, dst));
        // Otherwise mode 3 shrinks cur into R0, the pass writes R1, and mode 2 stretches R1 back
        // into dst.
        return List.of(
                new Draw(Prog.COPY, R0, false).s("u_src", cur).f("u_outSize", refW, refH)
                        .f("u_rect", 0f, 0f, w, h).i("u_mode", 3).f("u_alphaOne", 0f),
                make.make(R0, R1),
                new Draw(Prog.COPY, dst, false).s("u_src", R1).f("u_outSize", w, h)
                        .f("u_rect", 0f, 0f, refW, refH).i("u_mode", 2).f("u_alphaOne", 0f));
    }

    /** Финишь: размытие краёв, хроматика, виньетка, зерно, пыль, полосы и рамка. */
    private List<Draw> finish(int cur, int dst) {
        var e = p.effects();
        var comp = PostLooks.companions(p.filter());
        float k = PostParams.k(p.filterK());
        var out = new ArrayList<Draw>(3);
        // Размытие краёв — через DoF с постоянным кругом нерезкости.
        float maxRHalf = comp.edgeBlurPx() > 0f ? 2f * comp.edgeBlurPx() * k / PostLooks.MOCK_H * halfH : 0f;
        boolean blur = maxRHalf >= .5f;
        if (blur) {
            // Reuses the DoF programs with gain 0 and a constant blur circle centred on the frame,
            // so no depth is read.
            out.add(new Draw(Prog.DOF, H0, false).s("u_src", cur).i("u_mode", 0)
                    .f("u_outSize", halfW, halfH).f("u_focus", .5f, .5f)
                    .f("u_gain", 0f).f("u_constCoc", 1f).i("u_depthKind", 0));
            out.add(new Draw(Prog.DOF, H1, false).s("u_src", H0).i("u_mode", 1)
                    .f("u_outSize", halfW, halfH).f("u_maxR", maxRHalf)
                    .i("u_taps", Consts.DOF_TAPS).i("u_depthKind", 0));
        }
        // Хроматика эффекта и компаньона фильтра складываются.
        float chromaMock = (!e.chroma().on() ? 0f : 6f * PostParams.k(e.chroma().k())) + comp.chromaPx() * k;
        // Converts the mock-scale amount to output pixels: 2·chromaMock / MOCK_H · h.
        float chroma = 2f * chromaMock / PostLooks.MOCK_H * this.h;
        // Виньетка и зерно — максимум из эффекта и компаньона фильтра.
        float vig = Math.max(e.vignette().on() ? PostParams.k(e.vignette().k()) : 0f, comp.vig() * k);
        // The effect's own grain reaches at most 0.6 at full strength.
        float grain = Math.max(e.grain().on() ? GRAIN_SPREAD * 2f * PostParams.k(e.grain().k()) : 0f,
                comp.grain() * k);
        // Bar height is clamped to BARS_H_MIN..BARS_H_MAX and then treated as a percentage, e.g.
        // 10 becomes 0.1.
        float bars = e.bars().on() ? Math.max(Consts.BARS_H_MIN, Math.min(Consts.BARS_H_MAX, e.bars().h())) / 100f : 0f;
        var d = new Draw(Prog.FINISH, dst, false).s("u_src", cur).f("u_outSize", w, h).f("u_px", px)
                .f("u_chroma", chroma).f("u_edgeBlur", blur ? 1f : 0f)
                .f("u_edge", comp.edge() * k, comp.edgeR(), comp.edgeG(), comp.edgeB())
                .f("u_fx", vig, grain, comp.dust() * k, bars)
                .f("u_grainDust", GRAIN_SPREAD, DUST_CELL, DUST_RMAX, DUST_P);
        if (blur) d.s("u_blur", H1);
        border(d);
        out.add(d);
        return out;
    }

    /** Рамка: до двух полос и тень; ширины пропорциональны ширине кадра. */
    private void border(Draw d) {
        // E.g. a 1920-wide frame gives 19.2, so the "thin" first band is about 10.6 px.
        float cqw = w / 100f; // 1% ширины
        // Unset bands keep width 0; "none" leaves every value at these defaults, and sigma stays 1
        // so the clamp below never sees zero.
        float b1 = 0, b2 = 0, spread = 0, sigma = 1, shA = 0;
        float[] c1 = {0, 0, 0}, c2 = {0, 0, 0}, sh = {0, 0, 0};
        switch (p.border()) {
            case "thin" -> {
                b1 = 0.55f * cqw; c1 = rgb(0x0B0B0C);
                b2 = 0.75f * cqw; c2 = rgb(0xC9B27C);
            }
            case "parchment" -> {
                b1 = 2.00f * cqw; c1 = rgb(0xCBB489);
                b2 = 2.25f * cqw; c2 = rgb(0x6D5433);
                spread = 2.30f * cqw; sigma = 1.20f * cqw; shA = 0.55f;
                // The shadow colour is built from separate bytes rather than through rgb().
                sh = new float[]{0x46 / 255f, 0x2D / 255f, 0x14 / 255f};
            }
            case "dark" -> {
                b1 = 1.60f * cqw; c1 = rgb(0x07080A);
                spread = 1.80f * cqw; sigma = 0.70f * cqw; shA = 0.85f;
            }
            default -> {}
        }
        // The 1e-3 floor keeps the shadow sigma positive.
        d.f("u_band1", b1, c1[0], c1[1], c1[2]).f("u_band2", b2, c2[0], c2[1], c2[2])
                .f("u_shadow", spread, Math.max(1e-3f, sigma), shA)
                .f("u_shadowColor", sh[0], sh[1], sh[2]);
    }

    // ── глубина: сэмплер и uniform-ы ──
    private Draw depthOf(Draw d) {
        // Without depth, only u_depthKind 0 is set and no depth sampler is bound.
        if (!depth) return d.i("u_depthKind", 0);
        // LOG2 depth maps to kind 2 and any other kind to 1; the rect and near/far describe where
        // and how to read EXT_DEPTH.
        return d.s("u_depth", EXT_DEPTH).i("u_depthKind", in.depth() == DepthKind.LOG2 ? 2 : 1)
                .f("u_depthRect", in.u0(), in.v0(), in.u1(), in.v1()).f("u_nearFar", in.near(), in.far())
                .f("u_zMax", (float) Consts.DEPTH_Z_MAX, (float) (Math.log(4097.0) / Math.log(2.0)));
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats, e.g. 0xFF8000 gives {1, 0.502, 0}.
     */
    private static float[] rgb(int c) {
        return new float[]{((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f};
    }
}
