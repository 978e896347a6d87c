package ignis.votivess.render.post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CPU reference executor for the post graph: runs every draw of a
 * {@link PostPlan} per pixel in scalar Java, one kernel per program.
 *
 * <p>Stores to intermediate targets optionally round-trip through half
 * precision; stores to the output target are quantised to 8-bit unorm.
 */
final class PostCpu {

    private PostCpu() {}

    // ----- images ----------------------------------------------------------

    /** An RGBA float image, row-major, zero-initialised. */
    static final class Img {

        /** Texel width. */
        final int w;
        /** Texel height. */
        final int h;
        /** {@code rgba, rgba, …}, row-major. */
        final float[] d;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            this.d = new float[w * h * 4];
        }

        void set(int x, int y, float r, float g, float b, float a) {
            int i = (y * w + x) * 4;
            d[i] = r;
            d[i + 1] = g;
            d[i + 2] = b;
            d[i + 3] = a;
        }
    }

    /** The graph's output as 8-bit RGBA, plus the names of the passes that ran. */
    record Out(byte[] rgba, int w, int h, List<String> ran) {}

    // ----- the executor ----------------------------------------------------

    /**
     * Execute {@code plan} on the given scene colour and optional depth.
     *
     * @param half16 round-trip every intermediate store through half precision
     */
    static Out run(PostPlan plan, Img color, Img depth, boolean half16) {
        // Target ids used by this executor: EXT_COLOR holds the scene colour, EXT_DEPTH the depth
        // (only when given), OUT the output; 0 and 1 are the ping-pong intermediates.
        Ctx c = new Ctx(plan, color, depth, half16);

        // The input draws run first, so pass 0 always reads target 0.
        c.exec(plan.input());

        int cur = 0; // passes ping-pong between targets 0 and 1
        List<String> ran = new ArrayList<>();
        for (PostPlan.Pass p : plan.passes) {
            // Each pass writes the target it did not read; with three passes the chain is 0→1,
            // 1→0, 0→1 and the output then reads target 1.
            int dst = (cur == 0) ? 1 : 0;
            c.exec(p.builder().build(cur, dst));
            cur = dst;
            ran.add(p.name());
        }

        // The output draws must read whichever target the last pass wrote; with no passes that is
        // still target 0.
        c.exec(plan.output(cur));

        // This assumes the output draws write target OUT; without such a draw the get returns null
        // and the loop below throws.
        Img out = c.bufs.get(PostPlan.OUT); // the output target
        byte[] b = new byte[out.w * out.h * 4];
        for (int i = 0; i < b.length; i++) {
            // Output texels were already clamped and snapped to k/255 by store, so this rounding
            // recovers k exactly; for example 0.5019608 × 255 rounds back to 128, which becomes
            // byte -128 and reads as 128 unsigned.
            b[i] = (byte) Math.round(out.d[i] * 255.0f);
        }
        return new Out(b, out.w, out.h, ran);
    }

    /** One execution's mutable state: targets, the running draw, scratch. */
    private static final class Ctx {

        /** The plan under execution (for {@link PostPlan#size}). */
        final PostPlan plan;
        /** Whether intermediate stores round-trip through half precision. */
        final boolean half16;
        /** Logical target id → fully written image. */
        final Map<Integer, Img> bufs = new HashMap<>();
        /** The draw being executed (program, samplers, uniforms). */
        PostPlan.Draw d;
        /** Scratch taps — one per simultaneously-live fetch, so nothing aliases. */
        final float[] t0 = new float[4];
        final float[] t1 = new float[4];
        final float[] t2 = new float[4];
        final float[] t3 = new float[4];

        Ctx(PostPlan plan, Img color, Img depth, boolean half16) {
            this.plan = plan;
            this.half16 = half16;
            bufs.put(PostPlan.EXT_COLOR, color);
            if (depth != null) {
                bufs.put(PostPlan.EXT_DEPTH, depth);
            }
        }

        /**
         * Executes each draw: allocates a fresh target of the planned size,
         * shades every pixel at its centre and stores the result through
         * {@link #store}.
         */
        void exec(List<PostPlan.Draw> draws) {
            for (PostPlan.Draw draw : draws) {
                d = draw;
                // Every draw gets a new image; nothing is read back from an earlier image of the
                // same id, so a draw may sample its own target id only as it stood before the
                // draw.
                int[] sz = plan.size(draw.target);
                Img out = new Img(sz[0], sz[1]);
                float[] o = new float[4];
                for (int y = 0; y < out.h; y++) {
                    for (int x = 0; x < out.w; x++) {
                        shade(x + 0.5f, y + 0.5f, o); // texel centre
                        int i = (y * out.w + x) * 4;
                        for (int k = 0; k < 4; k++) {
                            // Intermediates are quantised to 8 bits like an RGBA8 target unless
                            // half16 is set; target OUT always is.
                            out.d[i + k] = store(o[k], draw.target == PostPlan.OUT);
                        }
                    }
                }
                // Replacing the map entry only after all pixels are shaded keeps a draw that reads
                // its own target id from seeing partly written data.
                bufs.put(draw.target, out);
            }
        }

        /**
         * The storage quantisation of a store: a half round-trip for
         * intermediate targets when {@link #half16} is set, otherwise a clamp
         * and 8-bit unorm quantisation.
         */
        float store(float v, boolean out) {
            if (!out && half16) {
                // The half round-trip neither clamps nor quantises to 8 bits, so intermediate
                // values outside [0, 1] survive; values beyond the half range become infinity.
                return Float.float16ToFloat(Float.floatToFloat16(v));
            }
            float c = v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
            // Rounding to the nearest step: 0.5 gives floor(128.0) = 128, stored as 128/255.
            return (float) Math.floor(c * 255.0f + 0.5f) / 255.0f; // 8-bit unorm
        }

        /** Dispatches to the kernel of the current draw's program. */
        void shade(float px, float py, float[] o) {
            switch (d.prog) {
                case COPY -> copy(px, py, o);
                case PROBE -> probe(o);
                case HAZE -> haze(px, py, o);
                case RAYS -> rays(px, py, o);
                case DOF -> dof(px, py, o);
                case BLOOM_DOWN -> bloomDown(px, py, o);
                case BLOOM_UP -> bloomUp(px, py, o);
                case GRADE -> grade(px, py, o);
                case KUWAHARA -> kuwahara(px, py, o);
                case SKETCH -> sketch(px, py, o);
                case FINISH -> finish(px, py, o);
            }
        }

        // ----- binding lookups ----------------------------------------

        /** The image bound to sampler {@code name}. */
        Img tex(String name) {
            Integer id = d.samplers.get(name);
            // Yields null both for an unbound sampler and for a bound id whose target has not been
            // written yet; the kernels dereference the result without checking.
            return id == null ? null : bufs.get(id);
        }

        /** An int-typed uniform, 0 when absent. */
        int i1(String name) {
            Object v = d.uniforms.get(name);
            // A non-Integer value here throws ClassCastException.
            return v == null ? 0 : ((Integer) v);
        }

        /** A float/vec-typed uniform. */
        float[] fv(String name) {
            return d.fv(name);
        }

        // ----- texture reads ------------------------------------------

        /** Integer texel fetch, coordinates clamped to the image edge. */
        static void fetch(Img t, int x, int y, float[] o) {
            // Clamp-to-edge, so a fetch outside the image repeats the border texel and never
            // throws for a non-empty image.
            x = x < 0 ? 0 : x >= t.w ? t.w - 1 : x;
            y = y < 0 ? 0 : y >= t.h ? t.h - 1 : y;
            int i = (y * t.w + x) * 4;
            o[0] = t.d[i];
            o[1] = t.d[i + 1];
            o[2] = t.d[i + 2];
            o[3] = t.d[i + 3];
        }

        /** Bilinear sample at normalised {@code (u, v)}, texel-centred, clamp-to-edge. */
        static void sample(Img t, float u, float v, float[] o) {
            // The half-texel shift puts u = (x + 0.5) / w exactly on texel x, so sampling a texel
            // centre returns that texel unblended.
            float x = u * t.w - 0.5f;
            float y = v * t.h - 0.5f;
            int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
            float fx = x - x0, fy = y - y0;
            // Both neighbours are clamped separately, so at the border the two taps coincide and
            // the result equals the edge texel.
            int xa = clampI(x0, t.w), xb = clampI(x0 + 1, t.w);
            int ya = clampI(y0, t.h), yb = clampI(y0 + 1, t.h);
            for (int k = 0; k < 4; k++) {
                float c00 = t.d[(ya * t.w + xa) * 4 + k];
                float c10 = t.d[(ya * t.w + xb) * 4 + k];
                float c01 = t.d[(yb * t.w + xa) * 4 + k];
                float c11 = t.d[(yb * t.w + xb) * 4 + k];
                o[k] = mix(mix(c00, c10, fx), mix(c01, c11, fx), fy);
            }
        }

        static int clampI(int v, int n) {
            return v < 0 ? 0 : v >= n ? n - 1 : v;
        }

        /**
         * The view depth at {@code (u, v)}: reads the scene depth through
         * {@code u_depthRect} and decodes it either logarithmically or from a
         * hyperbolic depth with {@code u_nearFar}, capped at {@code u_zMax.x}.
         */
        float sceneZ(float u, float v) {
            float[] r = fv("u_depthRect");
            float tx = mix(r[0], r[2], u);
            float ty = mix(r[1], r[3], v);
            Img dep = bufs.get(PostPlan.EXT_DEPTH);
            // The small bias keeps an exact texel boundary in the lower texel; for example tx·w =
            // 3.0 reads texel 2, not 3.
            int qx = clampI((int) Math.floor(tx * dep.w - 0.001f), dep.w);
            int qy = clampI((int) Math.floor(ty * dep.h - 0.001f), dep.h);
            float dd = dep.d[(qy * dep.w + qx) * 4]; // depth in the red channel
            float[] zm = fv("u_zMax");
            if (i1("u_depthKind") == 2) {
                // Decodes a depth stored as log2(1 + z) / u_zMax.y: dd = 0.5 with u_zMax.y = 10
                // gives 2^5 − 1 = 31.
                return (float) Math.pow(2.0, dd * zm[1]) - 1.0f; // logarithmic encoding
            }
            // A depth at or near the far plane counts as sky and returns the cap directly, before
            // the division below, which would otherwise give the far value or blow up as f − n
            // grows.
            if (dd >= 0.9999999f) {
                return zm[0];
            }
            float[] nf = fv("u_nearFar");
            float n = nf[0], f = nf[1];
            // Linearises a [0, 1] hyperbolic depth: dd = 0 gives n and dd = 1 gives f; with n = 1
            // and f = 100, dd = 0.5 gives 100 / 50.5 ≈ 1.98.
            return Math.min(n * f / (f - dd * (f - n)), zm[0]);
        }

        // ----- the kernels --------------------------------------------

        /**
         * {@code copy} — mode 0 fetches pixel for pixel from the source rect,
         * mode 1 filters bilinearly inside the rect, mode 2 samples bilinearly,
         * any other mode averages four bilinear taps; optionally forces alpha to 1.
         */
        void copy(float px, float py, float[] o) {
            float[] r = fv("u_rect");
            float[] os = fv("u_outSize");
            Img s = tex("u_src");
            int mode = i1("u_mode");
            if (mode == 0) {
                // Integer copy with no scaling; it reads outside the rect when the output is
                // larger than the rect, and fetch then clamps to the image edge only.
                fetch(s, (int) r[0] + (int) px, (int) r[1] + (int) py, o);
            } else {
                // Maps the output pixel centre into source texel space inside the rect.
                float sx = r[0] + px / os[0] * r[2];
                float sy = r[1] + py / os[1] * r[3];
                if (mode == 1) {
                    // Bilinear from four fetches clamped to the source rect, so
                    // texels outside the rect never contribute.
                    float tx = sx - 0.5f, ty = sy - 0.5f;
                    // Floats are floored before the int casts so that negative coordinates round
                    // down rather than towards zero.
                    float ix = (float) Math.floor(tx), iy = (float) Math.floor(ty);
                    float fx = tx - ix, fy = ty - iy;
                    int lox = (int) r[0], loy = (int) r[1];
                    // Inclusive upper bounds of the rect in texels.
                    int hix = lox + (int) r[2] - 1, hiy = loy + (int) r[3] - 1;
                    int ax = clampR((int) ix, lox, hix), ay = clampR((int) iy, loy, hiy);
                    int bx = clampR((int) ix + 1, lox, hix), by = clampR((int) iy + 1, loy, hiy);
                    fetch(s, ax, ay, t0);
                    fetch(s, bx, ay, t1);
                    fetch(s, ax, by, t2);
                    fetch(s, bx, by, t3);
                    for (int k = 0; k < 4; k++) {
                        o[k] = mix(mix(t0[k], t1[k], fx), mix(t2[k], t3[k], fx), fy);
                    }
                } else if (mode == 2) { // plain bilinear sample
                    sample(s, sx / s.w, sy / s.h, o);
                } else { // four bilinear taps a quarter of the scale off centre, averaged
                    // A quarter of the source-per-output scale each side; at a 2:1 reduction the
                    // taps sit half a source texel off the centre.
                    float dx = 0.25f * r[2] / os[0], dy = 0.25f * r[3] / os[1];
                    sample(s, (sx - dx) / s.w, (sy - dy) / s.h, t0);
                    sample(s, (sx + dx) / s.w, (sy - dy) / s.h, t1);
                    sample(s, (sx - dx) / s.w, (sy + dy) / s.h, t2);
                    sample(s, (sx + dx) / s.w, (sy + dy) / s.h, t3);
                    for (int k = 0; k < 4; k++) {
                        o[k] = 0.25f * (t0[k] + t1[k] + t2[k] + t3[k]);
                    }
                }
            }
            // Applied after every mode, so it also overrides alpha produced by the modes above.
            if (fv("u_alphaOne")[0] > 0.5f) {
                o[3] = 1.0f;
            }
        }

        static int clampR(int v, int lo, int hi) {
            return v < lo ? lo : v > hi ? hi : v;
        }

        /**
         * {@code luminance_probe} over a {@code u_grid} of taps. Mode 0 averages
         * the colour of sky taps (depth at {@code zMax}) in the last third of the
         * image, with the sky fraction in alpha; mode 2 averages luminance; any
         * other mode stores the alpha-weighted centroid and the mean alpha.
         */
        void probe(float[] o) {
            float[] grid = fv("u_grid");
            int nx = (int) grid[0], ny = (int) grid[1];
            // A zero grid makes every average below divide by zero.
            float total = nx * ny;
            Img s = tex("u_src");
            if (i1("u_mode") == 0) {
                float ar = 0, ag = 0, ab = 0, n = 0;
                float zMax = fv("u_zMax")[0];
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        float u = (i + 0.5f) / nx;
                        // The taps cover only the bottom third in v (v from 2/3 to 1).
                        float v = 0.6666667f + (j + 0.5f) / ny / 3.0f;
                        // Sky means a depth within 0.1% of the cap, so this matches the value
                        // sceneZ returns for far-plane depths.
                        if (sceneZ(u, v) >= zMax * 0.999f) {
                            sample(s, u, v, t0);
                            ar += t0[0];
                            ag += t0[1];
                            ab += t0[2];
                            n += 1.0f;
                        }
                    }
                }
                if (n > 0.0f) {
                    set(o, ar / n, ag / n, ab / n, n / total);
                } else {
                    set(o, 0, 0, 0, 0.0f); // no sky seen
                }
            } else if (i1("u_mode") == 2) {
                float acc = 0;
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        sample(s, (i + 0.5f) / nx, (j + 0.5f) / ny, t0);
                        acc += t0[0] * 0.2126f + t0[1] * 0.7152f + t0[2] * 0.0722f;
                    }
                }
                set(o, acc / total, 0, 0, 1.0f);
            } else { // centroid of the source alpha
                float au = 0, av = 0, sum = 0;
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        float u = (i + 0.5f) / nx, v = (j + 0.5f) / ny;
                        sample(s, u, v, t0);
                        float m = t0[3]; // alpha is the weight
                        au += m * u;
                        av += m * v;
                        sum += m;
                    }
                }
                // The floor treats a nearly transparent source as empty instead of dividing by a
                // tiny sum.
                if (sum > 1e-4f) {
                    set(o, au / sum, av / sum, sum / total, 1.0f);
                } else {
                    set(o, 0.5f, 0.5f, 0.0f, 1.0f); // empty: the centre
                }
            }
        }

        /**
         * {@code aerial_haze} — exponential distance fog towards {@code u_fog},
         * or towards the probe's colour when the fog colour is not known.
         * Alpha is kept from the source.
         */
        void haze(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            // The colour is read unfiltered at the pixel, so the output size is expected to match
            // the source texel grid.
            fetch(tex("u_src"), (int) px, (int) py, o);
            float z = sceneZ(px / os[0], py / os[1]);
            float zMax = fv("u_zMax")[0];
            if (z >= zMax * 0.999f) {
                z = fv("u_skyZ")[0]; // sky gets a fixed distance
            }
            // Transmittance falls exponentially with distance: with u_k = 1 and z = 64, a = 1 −
            // e^−1 ≈ 0.63.
            float a = 1.0f - (float) Math.exp(-fv("u_k")[0] * z / 64.0f);
            // Cloned so that the probe colour written below does not change the draw's uniform
            // array.
            float[] fog = fv("u_fog").clone();
            if (fv("u_fogKnown")[0] < 0.5f) { // fog colour from the probe
                fetch(tex("u_probe"), 0, 0, t0);
                // A probe alpha of 0 means no sky was seen, and the uniform fog colour is kept.
                if (t0[3] > 0.0f) {
                    fog[0] = t0[0];
                    fog[1] = t0[1];
                    fog[2] = t0[2];
                }
            }
            for (int k = 0; k < 3; k++) {
                o[k] = mix(o[k], fog[k], a);
            }
        }

        /**
         * {@code god_rays} — mode 0 masks bright, far texels; mode 1 walks
         * {@code u_taps} decaying taps towards the sun position (from
         * {@code u_sun} or from the {@code u_aux} probe); any other mode
         * screen-blends the rays over the source.
         */
        void rays(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            float u = px / os[0], v = py / os[1];
            int mode = i1("u_mode");
            if (mode == 0) {
                box4(tex("u_src"), u, v, 0.25f / os[0], 0.25f / os[1], o);
                float[] thr = fv("u_thr");
                // Reproduces the logarithmic depth encoding, so u_thr.z is a threshold in encoded
                // [0, 1] units whatever the depth kind.
                float dv = log2(1.0f + sceneZ(u, v)) / fv("u_zMax")[1];
                float far = dv >= thr[2] ? 1.0f : 0.0f; // step on depth
                float luma = o[0] * 0.2126f + o[1] * 0.7152f + o[2] * 0.0722f;
                float m = smoothstep(thr[0], thr[1], luma) * far;
                set(o, o[0] * m, o[1] * m, o[2] * m, m);
            } else if (mode == 1) {
                float cu, cv;
                if (i1("u_sunMode") == 0) {
                    cu = fv("u_sun")[0];
                    cv = fv("u_sun")[1];
                } else {
                    fetch(tex("u_aux"), 0, 0, t0); // the probe centroid
                    cu = t0[0];
                    cv = t0[1];
                }
                int taps = i1("u_taps");
                float[] ray = fv("u_ray");
                // The step is u_ray.x / taps of the way to the sun per tap, so the last tap stops
                // short of reaching u_ray.x of the distance.
                float su = (cu - u) * (ray[0] / taps);
                float sv = (cv - v) * (ray[0] / taps);
                float ar = 0, ag = 0, ab = 0, wsum = 0, w = 1.0f;
                Img s = tex("u_src");
                for (int i = 0; i < taps; i++) {
                    // The first tap has weight 1 at the pixel itself, and each later tap is scaled
                    // by u_ray.y once more.
                    sample(s, u + su * i, v + sv * i, t0); // tap first, decay after
                    ar += t0[0] * w;
                    ag += t0[1] * w;
                    ab += t0[2] * w;
                    wsum += w;
                    w *= ray[1];
                }
                set(o, ar / wsum, ag / wsum, ab / wsum, 1.0f);
            } else { // screen composite
                fetch(tex("u_src"), (int) px, (int) py, o);
                sample(tex("u_aux"), u, v, t0);
                float k = fv("u_k")[0];
                for (int c = 0; c < 3; c++) {
                    // The screen blend never darkens the source; rays scaled beyond 1 are clamped
                    // so the result stays within [0, 1].
                    o[c] = 1.0f - (1.0f - o[c]) * (1.0f - clamp01(t0[c] * k)); // screen
                }
            }
        }

        // ----- dof ----------------------------------------------------

        /** Circle of confusion in [0, 1]: constant when {@code u_constCoc >= 0}, else from depth vs focus. */
        float coc(float u, float v) {
            float cc = fv("u_constCoc")[0];
            if (cc >= 0.0f) {
                return cc;
            }
            float[] f = fv("u_focus");
            float zf = sceneZ(f[0], f[1]); // depth at the focus point
            float z = sceneZ(u, v);
            // The relative depth difference, so the same absolute gap blurs less far away; the
            // 0.001 floor avoids dividing by zero depth.
            return clamp01(fv("u_gain")[0] * Math.abs(z - zf) / Math.max(z, 0.001f));
        }

        /** {@code dof} — prefilter (mode 0), disc blur (mode 1), composite (otherwise). */
        void dof(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            float u = px / os[0], v = py / os[1];
            int mode = i1("u_mode");
            if (mode == 0) { // box 2x2, coc in alpha
                box4(tex("u_src"), u, v, 0.25f / os[0], 0.25f / os[1], o);
                o[3] = coc(u, v);
            } else if (mode == 1) { // golden-angle disc gather
                Img s = tex("u_src");
                fetch(s, (int) px, (int) py, o);
                float maxR = fv("u_maxR")[0];
                float r0 = o[3] * maxR;
                // A radius below half a pixel would gather nothing visible, so the pixel is
                // returned unchanged.
                if (r0 < 0.5f) {
                    return; // in focus
                }
                // The centre pixel is seeded with weight 1, so wsum is never zero.
                float ar = o[0], ag = o[1], ab = o[2], wsum = 1.0f;
                int taps = i1("u_taps");
                for (int i = 0; i < taps; i++) {
                    // Square-root spacing spreads the taps evenly over the disc's area.
                    float r = r0 * (float) Math.sqrt((i + 0.5f) / taps);
                    float th = i * 2.3999631f; // the golden angle
                    sample(s, (px + (float) Math.cos(th) * r) / os[0],
                            (py + (float) Math.sin(th) * r) / os[1], t0);
                    // A tap counts fully only when its own blur radius covers the distance r,
                    // which keeps sharp foreground from bleeding into the blur; the weight ramps
                    // over one pixel.
                    float w = clamp01(t0[3] * maxR - r + 1.0f); // taps only count within their own coc
                    ar += t0[0] * w;
                    ag += t0[1] * w;
                    ab += t0[2] * w;
                    wsum += w;
                }
                o[0] = ar / wsum;
                o[1] = ag / wsum;
                o[2] = ab / wsum; // alpha keeps this pixel's coc
            } else { // composite: blend the sharp scene towards the blurred one by coc
                fetch(tex("u_src"), (int) px, (int) py, o);
                sample(tex("u_aux"), u, v, t0);
                float[] b = fv("u_blend");
                float t = smoothstep(b[0], b[1], coc(u, v));
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], t0[c], t);
                }
            }
        }

        // ----- bloom --------------------------------------------------

        /**
         * {@code bloom} downsample — the 13-tap filter, weights summing to 1,
         * with an optional soft-knee threshold prefilter whose threshold scales
         * with the probe's value. Stores alpha 1.
         */
        void bloomDown(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            Img s = tex("u_src");
            float u = px / os[0], v = py / os[1];
            // Offsets below are in source texels, so the filter reaches ±2 source texels
            // regardless of the output size.
            float tu = 1.0f / s.w, tv = 1.0f / s.h; // source texel size
            float[] c = new float[3], a = new float[3];
            tapAdd(s, u, v, tu, tv, 0, 0, c);
            mul(c, 0.125f);
            zero(a);
            tapAdd(s, u, v, tu, tv, -2, 2, a);
            tapAdd(s, u, v, tu, tv, 2, 2, a);
            tapAdd(s, u, v, tu, tv, -2, -2, a);
            tapAdd(s, u, v, tu, tv, 2, -2, a);
            // Weights: centre 0.125, four corners at ±2 each 0.03125, four edges 0.0625, and the
            // inner four at ±1 each 0.125; together 0.125 + 0.125 + 0.25 + 0.5 = 1.
            addMul(c, a, 0.03125f);
            zero(a);
            tapAdd(s, u, v, tu, tv, 0, 2, a);
            tapAdd(s, u, v, tu, tv, -2, 0, a);
            tapAdd(s, u, v, tu, tv, 2, 0, a);
            tapAdd(s, u, v, tu, tv, 0, -2, a);
            addMul(c, a, 0.0625f);
            zero(a);
            tapAdd(s, u, v, tu, tv, -1, 1, a);
            tapAdd(s, u, v, tu, tv, 1, 1, a);
            tapAdd(s, u, v, tu, tv, -1, -1, a);
            tapAdd(s, u, v, tu, tv, 1, -1, a);
            addMul(c, a, 0.125f);

            if (i1("u_prefilter") == 1) { // soft-knee threshold
                float[] th = fv("u_thr");
                fetch(tex("u_probe"), 0, 0, t1);
                // The threshold scales the probe's red channel by u_thr.x and is clamped to
                // [u_thr.y, u_thr.z].
                float thr = Math.max(th[1], Math.min(th[2], t1[0] * th[0]));
                float knee = thr * th[3];
                float b = Math.max(c[0], Math.max(c[1], c[2]));
                float soft = Math.max(0.0f, Math.min(2.0f * knee, b - thr + knee));
                // A quadratic knee: soft rises from 0 at b = thr − knee to knee at b = thr + knee,
                // matching b − thr there; the epsilon keeps a zero knee finite.
                soft = soft * soft / (4.0f * knee + 1e-5f);
                // Scales the colour by its thresholded brightness over its brightness, keeping the
                // hue; the floor avoids dividing by black.
                mul(c, Math.max(soft, b - thr) / Math.max(b, 1e-4f));
            }
            set(o, c[0], c[1], c[2], 1.0f);
        }

        /**
         * {@code bloom} upsample — a 3x3 tent over the lower level, then either
         * a weighted average with the current level (mode 0, alpha 1) or a
         * screen blend scaled by {@code u_gain}.
         */
        void bloomUp(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            Img low = tex("u_low");
            float u = px / os[0], v = py / os[1];
            float tu = 1.0f / low.w, tv = 1.0f / low.h;
            float[] up = new float[3], a = new float[3];
            // Tent weights 1/16 corners, 2/16 edges, 4/16 centre.
            tapAdd(low, u, v, tu, tv, -1, -1, up);
            tapAdd(low, u, v, tu, tv, 1, -1, up);
            tapAdd(low, u, v, tu, tv, -1, 1, up);
            tapAdd(low, u, v, tu, tv, 1, 1, up);
            tapAdd(low, u, v, tu, tv, 0, -1, a);
            tapAdd(low, u, v, tu, tv, -1, 0, a);
            tapAdd(low, u, v, tu, tv, 1, 0, a);
            tapAdd(low, u, v, tu, tv, 0, 1, a);
            addMul(up, a, 2.0f);
            zero(a);
            tapAdd(low, u, v, tu, tv, 0, 0, a);
            addMul(up, a, 4.0f);
            // The weights sum to 4 + 8 + 4 = 16, so this normalises the tent.
            mul(up, 0.0625f);

            fetch(tex("u_cur"), (int) px, (int) py, o); // this level's own texel
            if (i1("u_mode") == 0) {
                float[] w = fv("u_w");
                for (int k = 0; k < 3; k++) {
                    // The weights need not sum to 1; the division normalises them, and a zero sum
                    // gives NaN.
                    o[k] = (o[k] * w[0] + up[k] * w[1]) / (w[0] + w[1]);
                }
                o[3] = 1.0f;
            } else {
                float g = fv("u_gain")[0];
                for (int k = 0; k < 3; k++) {
                    o[k] = 1.0f - (1.0f - o[k]) * (1.0f - clamp01(up[k] * g)); // screen
                }
            }
        }

        // ----- grade --------------------------------------------------

        /** {@code color_grade} — up to four affine colour steps, each clamped to [0, 1]. */
        void grade(float px, float py, float[] o) {
            fetch(tex("u_src"), (int) px, (int) py, o);
            int steps = i1("u_steps");
            // At most four steps are applied, whatever u_steps says.
            for (int s = 0; s < steps && s < 4; s++) {
                mat3(fv("u_m" + s), fv("u_o" + s), o);
            }
        }

        /** {@code saturate(M·rgb + o)} with {@code m[9]} column-major; alpha untouched. */
        static void mat3(float[] m, float[] off, float[] v) {
            float r = v[0], g = v[1], b = v[2];
            v[0] = clamp01(m[0] * r + m[3] * g + m[6] * b + off[0]);
            v[1] = clamp01(m[1] * r + m[4] * g + m[7] * b + off[1]);
            v[2] = clamp01(m[2] * r + m[5] * g + m[8] * b + off[2]);
        }

        // ----- kuwahara -----------------------------------------------

        /**
         * {@code kuwahara} — an eight-sector Kuwahara filter over a disc of
         * radius {@code u_radius}: sectors are weighted by the inverse of
         * their variance raised by {@code u_q}, alpha comes from the centre
         * texel, and the result goes through a final colour matrix.
         */
        void kuwahara(float px, float py, float[] o) {
            Img s = tex("u_src");
            int x = (int) px, y = (int) py;
            float radius = fv("u_radius")[0];
            float q = fv("u_q")[0];
            int rr = (int) radius;
            // The sector polynomials are scaled to the disc's radius in the normalised coordinates
            // below.
            float zeta = 2.0f / radius;
            float eta = (zeta + 0.9238795f) / 0.1464466f;
            // Maps offsets so the disc edge lies at radius 0.5, hence the 0.25 test on its square.
            float inv = 0.5f / radius;

            float[] m = new float[32]; // 8 × {r, g, b, w}
            float[] sq = new float[24]; // 8 × {r², g², b²}
            float[] w = new float[8];
            for (int j = -rr; j <= rr; j++) {
                for (int i = -rr; i <= rr; i++) {
                    float vx = i * inv, vy = j * inv;
                    if (vx * vx + vy * vy > 0.25f) {
                        continue; // only the disc
                    }
                    fetch(s, x + i, y + j, t0);
                    // Sector weight polynomials, then the same rotated by 45°.
                    float vxx = zeta - eta * vx * vx;
                    float vyy = zeta - eta * vy * vy;
                    w[0] = sq0(vy + vxx);
                    w[2] = sq0(-vx + vyy);
                    w[4] = sq0(-vy + vxx);
                    w[6] = sq0(vx + vyy);
                    float rx = 0.70710677f * (vx - vy);
                    float ry = 0.70710677f * (vx + vy);
                    vxx = zeta - eta * rx * rx;
                    vyy = zeta - eta * ry * ry;
                    w[1] = sq0(ry + vxx);
                    w[3] = sq0(-rx + vyy);
                    w[5] = sq0(-ry + vxx);
                    // This is w[7].
                    w[6 + 1] = sq0(rx + vyy);

                    float sum = w[0] + w[1] + w[2] + w[3] + w[4] + w[5] + w[6] + w[7];
                    // Gaussian falloff, normalised over the sectors; the floor
                    // keeps the division finite when every weight is zero.
                    float g = (float) Math.exp(-3.125f * (vx * vx + vy * vy))
                            / Math.max(sum, 1e-8f);
                    for (int k = 0; k < 8; k++) {
                        float wk = w[k] * g;
                        m[4 * k] += t0[0] * wk;
                        m[4 * k + 1] += t0[1] * wk;
                        m[4 * k + 2] += t0[2] * wk;
                        m[4 * k + 3] += wk;
                        sq[3 * k] += t0[0] * t0[0] * wk;
                        sq[3 * k + 1] += t0[1] * t0[1] * wk;
                        sq[3 * k + 2] += t0[2] * t0[2] * wk;
                    }
                }
            }

            float or = 0, og = 0, ob = 0, ow = 0;
            for (int k = 0; k < 8; k++) {
                float mw = m[4 * k + 3];
                // A sector with zero total weight makes mw 0 and produces NaN.
                float mr = m[4 * k] / mw, mg = m[4 * k + 1] / mw, mb = m[4 * k + 2] / mw;
                float var = Math.abs(sq[3 * k] / mw - mr * mr)
                        + Math.abs(sq[3 * k + 1] / mw - mg * mg)
                        + Math.abs(sq[3 * k + 2] / mw - mb * mb);
                // Variance is scaled to 8-bit units before the power, so higher u_q sharpens the
                // preference for the flattest sector.
                float wk = 1.0f / (1.0f + (float) Math.pow(255.0f * var, 0.5f * q));
                or += mr * wk;
                og += mg * wk;
                ob += mb * wk;
                ow += wk;
            }
            fetch(s, x, y, t1); // centre texel for alpha
            set(o, or / ow, og / ow, ob / ow, t1[3]);
            mat3(fv("u_m"), fv("u_o"), o); // only rgb is touched
        }

        static float sq0(float z) {
            z = Math.max(0.0f, z);
            return z * z;
        }

        // ----- sketch -------------------------------------------------

        /** Scene depth floored at 0.01, for the sketch depth edges. */
        float zc(float u, float v) {
            return Math.max(sceneZ(u, v), 0.01f);
        }

        /**
         * {@code sketch} — XDoG lines on a lightened greyscale, optionally
         * darkened further along depth edges, then a final colour matrix.
         * Alpha is kept from the source.
         */
        void sketch(float px, float py, float[] o) {
            Img s = tex("u_src");
            float[] os = fv("u_outSize");
            int x = (int) px, y = (int) py;
            float s1 = fv("u_sigma")[0];
            float s2 = 1.6f * s1; // wide sigma
            // The kernel extends to three wide sigmas; sigma 1 gives s2 = 1.6 and rr = 5, an 11×11
            // window.
            int rr = (int) Math.ceil(3.0f * s2);
            float a1 = -0.5f / (s1 * s1), a2 = -0.5f / (s2 * s2);
            float g1 = 0, n1 = 0, g2 = 0, n2 = 0;
            for (int j = -rr; j <= rr; j++) {
                for (int i = -rr; i <= rr; i++) {
                    float d2 = i * i + j * j;
                    fetch(s, x + i, y + j, t0);
                    float g = t0[0] * 0.2126f + t0[1] * 0.7152f + t0[2] * 0.0722f;
                    float e1 = (float) Math.exp(d2 * a1); // the narrow blur
                    float e2 = (float) Math.exp(d2 * a2); // the wide blur
                    g1 += g * e1;
                    n1 += e1;
                    g2 += g * e2;
                    n2 += e2;
                }
            }
            float[] xd = fv("u_xdog");
            // Difference of Gaussians scaled by u_xdog.x, soft-thresholded at
            // u_xdog.y with steepness u_xdog.z.
            float dog = g1 / n1 - xd[0] * (g2 / n2);
            // At or above the threshold the value is white; below it, tanh drops the value
            // smoothly towards 0 as the DoG falls.
            float e = dog >= xd[1] ? 1.0f : 1.0f + (float) Math.tanh(xd[2] * (dog - xd[1]));
            float line = mix(1.0f, e, fv("u_line")[0]); // 1 = paper, 0 = ink

            if (i1("u_hasDepth") == 1) {
                // Second difference of inverse depth around the pixel.
                float u = (x + 0.5f) / os[0], v = (y + 0.5f) / os[1];
                float ou = 1.0f / os[0], ov = 1.0f / os[1];
                // w0 is twice the centre's inverse depth, so ex and ey are second differences of
                // 1/z along each axis.
                float z0 = zc(u, v), w0 = 2.0f / z0;
                float ex = Math.abs(1.0f / zc(u + ou, v) + 1.0f / zc(u - ou, v) - w0);
                float ey = Math.abs(1.0f / zc(u, v + ov) + 1.0f / zc(u, v - ov) - w0);
                float[] ze = fv("u_zEdge");
                // Multiplying by z0 makes the edge measure relative to the depth of the centre.
                line *= 1.0f - ze[2] * smoothstep(ze[0], ze[1], Math.max(ex, ey) * z0);
            }

            fetch(s, x, y, t1);
            // Lightens the greyscale into [0.45, 1] before the lines are applied.
            float val = 0.55f * (t1[0] * 0.2126f + t1[1] * 0.7152f + t1[2] * 0.0722f) + 0.45f;
            val *= line;
            set(o, val, val, val, t1[3]); // alpha kept from the source
            mat3(fv("u_m"), fv("u_o"), o);
        }

        // ----- finish -------------------------------------------------

        /**
         * {@code final} — chromatic aberration → edge blur → edge tint →
         * vignette → dust → grain → bars → shadow → bands. Alpha is 1.
         */
        void finish(float px, float py, float[] o) {
            float[] os = fv("u_outSize");
            float W = os[0], H = os[1];
            float p0x = (float) Math.floor(px), p0y = (float) Math.floor(py);
            float u = px / W, v = py / H;
            Img s = tex("u_src");
            fetch(s, (int) px, (int) py, o);
            // The output is opaque whatever the source alpha holds.
            o[3] = 1.0f;

            float chroma = fv("u_chroma")[0];
            if (chroma > 0.0f) { // red and blue sampled radially apart
                float cx = 0.5f * W, cy = 0.5f * H;
                // The offset is normalised by the half-diagonal, so the shift reaches the full
                // u_chroma pixels only at the corners.
                float len = (float) Math.sqrt(cx * cx + cy * cy);
                float ox = (px - cx) / len * chroma;
                float oy = (py - cy) / len * chroma;
                sample(s, (px - ox) / W, (py - oy) / H, t0);
                sample(s, (px + ox) / W, (py + oy) / H, t1);
                o[0] = t0[0];
                o[2] = t1[2];
            }

            // Normalised distance from the centre, 1 at the corners.
            float du0 = (u - 0.5f) * 2.0f, dv0 = (v - 0.5f) * 2.0f;
            // The 1/√2 factor makes t equal to 1 at the corners and 0.707 at the edge midpoints.
            float t = (float) Math.sqrt(du0 * du0 + dv0 * dv0) * 0.70710677f;

            if (fv("u_edgeBlur")[0] > 0.5f) { // blend towards the blurred image near the edges
                sample(tex("u_blur"), u, v, t0);
                float m = clamp01((t - 0.38f) / 0.47f);
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], t0[c], m);
                }
            }
            float[] edge = fv("u_edge");
            if (edge[0] > 0.0f) { // tint towards the edge colour
                float m = edge[0] * clamp01((t - 0.45f) / 0.73f);
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], edge[c + 1], m);
                }
            }
            float[] fx = fv("u_fx"); // {vignette, grain, dust, bars}
            float[] gd = fv("u_grainDust"); // {grain spread, dust cell, dust radius, dust density}
            float pxr = fv("u_px")[0];
            if (fx[0] > 0.0f) { // vignette
                float m = 1.0f - fx[0] * clamp01((t - 0.42f) / 0.73f);
                for (int c = 0; c < 3; c++) {
                    o[c] *= m;
                }
            }
            if (fx[2] > 0.0f) { // dust
                float a = fx[2] * dustAt(px / pxr, py / pxr, gd, pxr);
                o[0] = mix(o[0], 0.12f, a);
                o[1] = mix(o[1], 0.09f, a);
                o[2] = mix(o[2], 0.06f, a);
            }
            if (fx[1] > 0.0f) { // grain, overlay blend
                // The grain uses the pixel's integer corner so its area can be integrated over.
                float n = grainAt(p0x, p0y, gd[0], pxr);
                for (int c = 0; c < 3; c++) {
                    float cc = o[c];
                    // Overlay: grain 0.5 leaves the colour unchanged.
                    float ov = cc >= 0.5f
                            ? 1.0f - 2.0f * (1.0f - cc) * (1.0f - n)
                            : 2.0f * cc * n;
                    o[c] = mix(cc, ov, fx[1]);
                }
            }
            if (fx[3] > 0.0f) { // black bars at top and bottom
                float bp = fx[3] * H;
                // Coverage is fractional in the pixel straddling a bar edge, so bars with
                // non-integer height are anti-aliased.
                float cov = Math.max(clamp01(bp - p0y), clamp01(p0y + 1.0f - (H - bp)));
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], 0.0f, cov);
                }
            }

            float[] sh = fv("u_shadow");
            if (sh[2] > 0.0f) { // soft inner shadow along the borders
                float sp = sh[0], sg = sh[1];
                // Each factor is close to 1 inside the frame and falls to 0.5 at distance sp from
                // a border, softening over width sg.
                float ix = phi((px - sp) / sg) - phi((px - (W - sp)) / sg);
                float iy = phi((py - sp) / sg) - phi((py - (H - sp)) / sg);
                // The shadow amount is strongest at the corners, where both factors drop.
                float a = sh[2] * (1.0f - ix * iy);
                float[] sc = fv("u_shadowColor");
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], sc[c], a);
                }
            }
            float[] b2 = fv("u_band2");
            if (b2[0] > 0.0f) {
                float cov = ring(p0x, p0y, b2[0], W, H);
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], b2[c + 1], cov);
                }
            }
            float[] b1 = fv("u_band1");
            if (b1[0] > 0.0f) { // drawn last, on top
                float cov = ring(p0x, p0y, b1[0], W, H);
                for (int c = 0; c < 3; c++) {
                    o[c] = mix(o[c], b1[c + 1], cov);
                }
            }
        }

        /** Pixel coverage of the border band of width {@code b} around a {@code W×H} screen. */
        static float ring(float x, float y, float b, float W, float H) {
            // Overlap of the pixel span [x, x+1] with the interior [b, W − b]; coverage is 1 minus
            // the interior part.
            float ix = clamp01(Math.min(x + 1.0f, W - b) - Math.max(x, b));
            float iy = clamp01(Math.min(y + 1.0f, H - b) - Math.max(y, b));
            return 1.0f - ix * iy;
        }

        /** One cell of the grain lattice, in {@code [0.5−spread, 0.5+spread]}. */
        static float grainCell(int x, int y, float spread) {
            // The two 16-bit halves of one hash, summed for a triangular distribution.
            int h = hash2(x, y, 1592617489);
            // Each half lies in [0, 1]; their sum less 1 spans [−1, 1] peaked at 0.
            return 0.5f
                    + ((h & 0xffff) / 65535.0f + (h >>> 16) / 65535.0f - 1.0f) * spread;
        }

        /**
         * The grain value of the pixel at {@code (p0x, p0y)}: the grain cells of
         * size {@code pxr} averaged over the pixel's area, at most 8 per axis.
         */
        static float grainAt(float p0x, float p0y, float spread, float pxr) {
            float ax = p0x / pxr, ay = p0y / pxr, bx = (p0x + 1.0f) / pxr, by = (p0y + 1.0f) / pxr;
            int x0 = (int) Math.floor(ax), y0 = (int) Math.floor(ay);
            // The cap bounds the work when pxr is very small; cells beyond the eighth are dropped
            // from the average.
            int x1 = Math.min((int) Math.ceil(bx) - 1, x0 + 7);
            int y1 = Math.min((int) Math.ceil(by) - 1, y0 + 7);
            float acc = 0, wsum = 0;
            for (int y = y0; y <= y1; y++) {
                // Each cell's weight is its overlap with the pixel, so partial cells count in
                // proportion.
                float wy = Math.min(by, y + 1) - Math.max(ay, y);
                for (int x = x0; x <= x1; x++) {
                    float wxy = (Math.min(bx, x + 1) - Math.max(ax, x)) * wy;
                    acc += wxy * grainCell(x, y, spread);
                    wsum += wxy;
                }
            }
            // wsum is the covered area, which is positive for any positive pxr.
            return acc / wsum;
        }

        /**
         * The dust coverage at {@code (qx, qy)}: each cell of size {@code gd[1]}
         * holds a round speck with probability {@code gd[3]}, at a hashed
         * position and with a hashed radius up to {@code gd[2]}, anti-aliased
         * over half a screen pixel.
         */
        static float dustAt(float qx, float qy, float[] gd, float pxr) {
            float cell = gd[1];
            // Only the 3×3 neighbouring cells are searched, so a speck larger than one cell from
            // its own cell is clipped.
            int cx0 = (int) Math.floor(qx / cell), cy0 = (int) Math.floor(qy / cell);
            float aa = 0.5f / pxr;
            float a = 0;
            for (int j = -1; j <= 1; j++) {
                for (int i = -1; i <= 1; i++) {
                    int cx = cx0 + i, cy = cy0 + j;
                    int h = hash2(cx, cy, -799563490);
                    // The low 16 bits are compared against density times 65536, so u_grainDust.w =
                    // 0.25 fills about a quarter of the cells.
                    if ((h & 0xffff) >= gd[3] * 65536.0f) {
                        continue; // empty cell
                    }
                    // Rehashing gives independent bits for the position and radius.
                    int k = hash(h);
                    // The centre stays within 20%–80% of the cell.
                    float ctrx = (cx + 0.2f + 0.6f * (k & 0xff) / 255.0f) * cell;
                    float ctry = (cy + 0.2f + 0.6f * ((k >>> 8) & 0xff) / 255.0f) * cell;
                    // The radius lies between 40% and 100% of u_grainDust.z.
                    float r = (0.4f + 0.6f * ((k >>> 16) & 0xff) / 255.0f) * gd[2];
                    float dx = qx - ctrx, dy = qy - ctry;
                    a = Math.max(a, 1.0f - smoothstep(r - aa, r + aa, (float) Math.sqrt(dx * dx + dy * dy)));
                }
            }
            return a;
        }

        /** Standard normal CDF via a polynomial erf approximation. */
        static float phi(float x) {
            float z = Math.abs(x) * 0.70710677f;
            float t = 1.0f / (1.0f + 0.3275911f * z);
            // The absolute error of this erf approximation is about 1.5e−7.
            float y = 1.0f - (((((1.0614054f * t - 1.4531521f) * t) + 1.4214138f) * t
                    - 0.28449672f) * t + 0.2548296f) * t * (float) Math.exp(-z * z);
            // Uses the symmetry Φ(−x) = 1 − Φ(x).
            return x >= 0.0f ? 0.5f + 0.5f * y : 0.5f - 0.5f * y;
        }

        // ----- small helpers ------------------------------------------

        /** Average of four bilinear taps at {@code (±du, ±dv)}; alpha set to 1. */
        void box4(Img s, float u, float v, float du, float dv, float[] o) {
            sample(s, u - du, v - dv, t0);
            sample(s, u + du, v - dv, t1);
            sample(s, u - du, v + dv, t2);
            sample(s, u + du, v + dv, t3);
            for (int k = 0; k < 3; k++) {
                o[k] = 0.25f * (t0[k] + t1[k] + t2[k] + t3[k]);
            }
            o[3] = 1.0f;
        }

        void tapAdd(Img s, float u, float v, float tu, float tv, float x, float y, float[] acc) {
            sample(s, u + x * tu, v + y * tv, t0);
            acc[0] += t0[0];
            acc[1] += t0[1];
            acc[2] += t0[2];
        }

        static void zero(float[] a) {
            a[0] = a[1] = a[2] = 0.0f;
        }

        static void mul(float[] a, float k) {
            a[0] *= k;
            a[1] *= k;
            a[2] *= k;
        }

        static void addMul(float[] a, float[] b, float k) {
            a[0] += b[0] * k;
            a[1] += b[1] * k;
            a[2] += b[2] * k;
        }

        static void set(float[] o, float r, float g, float b, float a) {
            o[0] = r;
            o[1] = g;
            o[2] = b;
            o[3] = a;
        }
    }

    // ----- shared scalar helpers --------------------------------------

    static float mix(float a, float b, float t) {
        return a * (1.0f - t) + b * t;
    }

    static float clamp01(float v) {
        return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
    }

    static float smoothstep(float e0, float e1, float x) {
        // Equal edges divide by zero; with e0 = e1 the result is NaN, or 0 or 1 at infinity.
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3.0f - 2.0f * t);
    }

    static float log2(float v) {
        return (float) (Math.log(v) / Math.log(2.0));
    }

    /**
     * Integer avalanche hash (xor-shift-multiply). Deterministic across
     * platforms: int multiplication wraps the same way everywhere.
     */
    static int hash(int x) {
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return x;
    }

    /** Hash of a 2D lattice coordinate with a seed. */
    static int hash2(int x, int y, int seed) {
        // The seed enters through the inner hash, so different seeds give unrelated lattices.
        return hash(x ^ hash(y + seed));
    }
}
