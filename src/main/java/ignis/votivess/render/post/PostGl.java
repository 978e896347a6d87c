/*
 * Runs post-processing passes on the GPU, drawing each pass as one full-screen triangle into a
 * pooled or freshly made colour target. Shader programs are built once per PostPlan.Prog and
 * cached, and failed builds are remembered. A Run is made per plan and binds the samplers and
 * uniforms for each Draw. Its end() must be called afterwards: it puts back the input textures'
 * min filters and then recycles or deletes the targets. saveUnits/restoreUnits and prepareState
 * bracket the caller's GL state around a run. Half-float targets are tried first. After one fails,
 * RGBA8 is used until release() resets all static state.
 */
package ignis.votivess.render.post;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.core.TestHooks;
import ignis.votivess.quick.QuickGl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

final class PostGl {
    /**
     * Prefix for shader paths. program() pairs it with post.vsh and with each program's own file
     * name plus .fsh.
     */
    static final String DIR = "assets/votivess/shaders/post/";

    private PostGl() {}

    private static final class Program {
        final int id;
        /**
         * Cache of uniform locations, including -1 for absent names, so each name is queried from
         * GL only once per program.
         */
        final Map<String, Integer> locs = new HashMap<>();

        Program(int id) {
            this.id = id;
        }

        int loc(String name) {
            return locs.computeIfAbsent(name, n -> GL20C.glGetUniformLocation(id, n));
        }
    }

    /**
     * A colour texture paired with the framebuffer that renders into it. used marks it as taken by
     * the current run, and tex and fbo become zero after delete().
     */
    static final class Tex {
        final int w;
        final int h;
        final boolean f16;
        int tex;
        int fbo;
        boolean used;

        Tex(int w, int h, boolean f16) {
            this.w = w;
            this.h = h;
            this.f16 = f16;
        }

        long bytes() {
            // RGBA16F stores 4 channels of 2 bytes, so 8 bytes per pixel, and RGBA8 stores 4. For
            // example, 1920×1080 in half-float gives 16,588,800 bytes.
            return (long) w * h * (f16 ? 8 : 4);
        }
    }

    private static final EnumMap<PostPlan.Prog, Program> PROGRAMS = new EnumMap<>(PostPlan.Prog.class);
    /**
     * Programs whose build failed; program() throws for these without rebuilding until release()
     * clears the set.
     */
    private static final EnumSet<PostPlan.Prog> BROKEN = EnumSet.noneOf(PostPlan.Prog.class);
    /**
     * Targets shared by non-export runs and kept between them; export runs keep theirs in
     * Run.owned instead.
     */
    private static final List<Tex> POOL = new ArrayList<>();
    private static int vao;
    private static int vbo;
    /**
     * Null until the first half-float target is attempted. It becomes true after a success and
     * false once a failure switches the chain to RGBA8.
     */
    private static Boolean float16;
    /**
     * Count of successful create() calls since the last release().
     */
    private static int created;

    static boolean float16() {
        if (TestHooks.noFloat16()) return false;
        // Unknown counts as supported, so the first target tries RGBA16F. The test hook forces
        // RGBA8.
        return float16 == null || float16;
    }

    static int created() { return created; }
    static int programs() { return PROGRAMS.size(); }

    static String broken() {
        return BROKEN.isEmpty() ? "—" : BROKEN.toString();
    }

    static long poolBytes() {
        long b = 0L;
        for (Tex t : POOL) b += t.bytes();
        return b;
    }

    static int poolSize() { return POOL.size(); }

    /**
     * Bindings saved for texture units 0–3. tex[0] is never filled because unit 0's texture is
     * neither saved nor restored.
     */
    static final class Units {
        final int[] tex = new int[4];
        final int[] samplers = new int[4];
        boolean hasSamplers;
    }

    /**
     * Records the texture bindings of units 1–3, plus sampler bindings for all four when sampler
     * objects exist. Any bound sampler is unbound so the pass textures' own filter and wrap
     * parameters apply. Unit 0 is left active.
     */
    static Units saveUnits() {
        Units u = new Units();
        GLCapabilities caps = GL.getCapabilities();
        u.hasSamplers = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
        for (int i = 0; i < 4; i++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + i);
            if (i > 0) {
                u.tex[i] = GL11C.glGetInteger(GL13C.GL_TEXTURE_BINDING_2D);
            }
            if (u.hasSamplers) {
                u.samplers[i] = GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
                if (u.samplers[i] != 0) {
                    GL33C.glBindSampler(i, 0);
                }
            }
        }
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        return u;
    }

    static void restoreUnits(Units u) {
        // Walks from unit 3 down so unit 0 is the active unit when this returns.
        for (int i = 3; i >= 0; i--) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + i);
            if (i > 0) GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, u.tex[i]);
            if (u.hasSamplers) GL33C.glBindSampler(i, u.samplers[i]);
        }
    }

    /**
     * Turns off tests, blending and culling and opens all colour channels so the full-screen
     * triangle writes every pixel unchanged. The previous values are not recorded here.
     */
    static void prepareState() {
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        GL11C.glDisable(GL11C.GL_BLEND);
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        GL11C.glDepthMask(false);
        GL11C.glColorMask(true, true, true, true);
    }

    static void drainErrors() {
        // Clears queued GL errors so a later glGetError sees only new ones. It is capped at 16
        // reads so an error that keeps repeating cannot loop forever.
        for (int i = 0; i < 16 && GL11C.glGetError() != GL11C.GL_NO_ERROR; i++) { }
    }

    /**
     * One execution of a plan. export makes fresh targets that end() deletes and enables tiled
     * drawing; otherwise targets come from the shared pool.
     */
    static final class Run {
        final PostPlan plan;
        final boolean export;
        final int outFbo;
        final int colorTex;
        final int depthTex;
        final Map<Integer, Tex> assigned = new HashMap<>();
        final List<Tex> owned = new ArrayList<>();
        /**
         * Slot 0 is the colour input and slot 1 the depth input. A non-zero entry holds the min
         * filter to put back in end().
         */
        private final int[] extTex = new int[2];
        private final int[] extMin = new int[2];

        Run(PostPlan plan, boolean export, int outFbo) {
            this.plan = plan;
            this.export = export;
            this.outFbo = outFbo;
            this.colorTex = plan.in.colorTex();
            // A depth of 0 means no depth input; texId then returns 0, so a sampler asking for it
            // gets no texture bound.
            this.depthTex = plan.depth ? plan.in.depthTex() : 0;
            guardFilter(0, colorTex);
            guardFilter(1, depthTex);
        }

        /**
         * Any min filter other than NEAREST or LINEAR, that is a mipmapped one, is replaced by
         * NEAREST for this run so sampling reads only level 0. This binds the texture on whatever
         * unit is active.
         */
        private void guardFilter(int slot, int tex) {
            if (tex == 0) return;
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, tex);
            int min = GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER);
            if (min != GL11C.GL_NEAREST && min != GL11C.GL_LINEAR) {
                extTex[slot] = tex;
                extMin[slot] = min;
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            }
        }

        /**
         * Draws run in list order, and glGetError is checked once after the whole list. On error
         * the rest of the queue is drained and the first code is thrown in hex.
         */
        void pass(List<PostPlan.Draw> draws) {
            for (PostPlan.Draw d : draws) draw(d);
            int err = GL11C.glGetError();
            if (err != GL11C.GL_NO_ERROR) {
                drainErrors();
                throw new IllegalStateException("ошибка GL 0x" + Integer.toHexString(err));
            }
        }

        private void draw(PostPlan.Draw d) {
            Program pr = program(d.prog);
            int fbo;
            int tw;
            int th;
            // OUT targets the caller's output framebuffer
            if (d.target == PostPlan.OUT) {
                fbo = outFbo;
                tw = plan.w;
                th = plan.h;
            } else {
                Tex t = tex(d.target);
                fbo = t.fbo;
                tw = t.w;
                th = t.h;
            }
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            GL11C.glViewport(0, 0, tw, th);
            GL20C.glUseProgram(pr.id);
            GL30C.glBindVertexArray(vao());

            // Samplers take units 0, 1, 2… in the map's iteration order. A missing uniform (loc <
            // 0) still leaves its texture bound.
            int unit = 0;
            for (Map.Entry<String, Integer> e : d.samplers.entrySet()) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texId(e.getValue()));
                int loc = pr.loc(e.getKey());
                if (loc >= 0) GL20C.glUniform1i(loc, unit);
                unit++;
            }
            // Unbinds the unused units up to 3 so textures from an earlier draw are not left bound
            // while this one renders.
            for (; unit < 4; unit++) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            }
            // Unit 0 is made active again so later binds in create() and guardFilter() land on it.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            for (Map.Entry<String, Object> e : d.uniforms.entrySet()) {
                uniform(pr, e.getKey(), e.getValue());
            }

            // In export, a tiled draw is split into scissored tiles, and glFinish waits for each
            // tile before the next is issued. For example, at 1000×600 with tile 256, x takes 0,
            // 256, 512, 768 (the last 232 wide) and y takes 0, 256, 512 (the last 88 high), giving
            // 12 draws.
            if (d.tiled && export) {
                int tile = Consts.KUWAHARA_TILE;
                GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
                try {
                    for (int y = 0; y < th; y += tile) {
                        for (int x = 0; x < tw; x += tile) {
                            GL11C.glScissor(x, y, Math.min(tile, tw - x), Math.min(tile, th - y));
                            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
                            GL11C.glFinish();
                        }
                    }
                } finally {
                    // The scissor test is turned off even when a draw throws.
                    GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
                }
            } else {
                GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
            }
        }

        // EXT_COLOR is the input colour texture, EXT_DEPTH the input depth texture
        private int texId(int buf) {
            if (buf == PostPlan.EXT_COLOR) return colorTex;
            if (buf == PostPlan.EXT_DEPTH) return depthTex;
            return tex(buf).tex;
        }

        /**
         * Gives each plan buffer id one target for the whole run. Outside export, it first takes
         * an unused pool entry with the same size and format; otherwise it creates one. If a
         * half-float create fails, the session switches to RGBA8 and retries once; a second
         * failure throws.
         */
        Tex tex(int id) {
            Tex t = assigned.get(id);
            if (t != null) return t;
            int[] sz = plan.size(id);
            boolean f16 = float16();
            if (!export) {
                for (Tex p : POOL) {
                    if (!p.used && p.w == sz[0] && p.h == sz[1] && p.f16 == f16) {
                        p.used = true;
                        assigned.put(id, p);
                        return p;
                    }
                }
            }
            Tex n = create(sz[0], sz[1], f16);
            if (n == null && f16) {
                float16 = false;
                DaldelinSS.LOG.warn("DaldelinSS post: FBO RGBA16F {}×{} не собрался — цепочка на RGBA8 до конца сеанса", sz[0], sz[1]);
                n = create(sz[0], sz[1], false);
            }
            if (n == null) throw new IllegalStateException("буфер " + sz[0] + "×" + sz[1] + " не создан");
            // The first success marks half-float as working, so later runs skip the fallback path.
            if (f16 && float16 == null) float16 = true;
            n.used = true;
            (export ? owned : POOL).add(n);
            assigned.put(id, n);
            return n;
        }

        long bytes() {
            long b = 0L;
            for (Tex t : assigned.values()) b += t.bytes();
            return b;
        }

        boolean anyF16() {
            for (Tex t : assigned.values()) if (t.f16) return true;
            return false;
        }

        /**
         * Puts back the input filters first. In export, the owned targets are deleted. Otherwise,
         * pool entries this run did not use are deleted and the used flags are cleared, so the
         * pool keeps only what the last run needed.
         */
        void end() {
            for (int i = 0; i < 2; i++) {
                if (extTex[i] != 0) {
                    GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, extTex[i]);
                    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, extMin[i]);
                }
            }
            if (export) {
                for (Tex t : owned) delete(t);
                owned.clear();
            } else {
                POOL.removeIf(pooled -> {
                    if (pooled.used) return false;
                    delete(pooled);
                    return true;
                });
                for (Tex t : POOL) t.used = false;
            }
        }
    }

    /**
     * Builds the program on first use and caches it. A failed build is recorded so later calls
     * throw at once instead of compiling again.
     */
    private static Program program(PostPlan.Prog prog) {
        Program p = PROGRAMS.get(prog);
        if (p != null) return p;
        if (BROKEN.contains(prog)) throw new IllegalStateException("программа " + prog.file + " не собралась");
        int id = QuickGl.buildProgram(DIR + "post.vsh", DIR + prog.file + ".fsh", "in_pos");
        if (id == 0) {
            BROKEN.add(prog);
            throw new IllegalStateException("программа " + prog.file + " не собралась");
        }
        p = new Program(id);
        PROGRAMS.put(prog, p);
        return p;
    }

    /**
     * Builds the vertex array lazily, with one triangle at (-1,-1), (3,-1) and (-1,3). After
     * clipping, it covers the whole [-1,1] clip square, so three vertices fill the viewport. The
     * new VAO and buffer are left bound.
     */
    private static int vao() {
        if (vao == 0) {
            vao = GL30C.glGenVertexArrays();
            GL30C.glBindVertexArray(vao);
            vbo = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer tri = stack.floats(-1f, -1f, 3f, -1f, -1f, 3f);
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, tri, GL15C.GL_STATIC_DRAW);
            }
            GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 0, 0L);
            GL20C.glEnableVertexAttribArray(0);
        }
        return vao;
    }

    /**
     * An Integer is uploaded as an int uniform. A float[] picks the call by its length, and 9 is
     * uploaded as a mat3 with transpose false, so the array must already be column-major. Any
     * other length throws, and a value that is neither Integer nor float[] fails the cast.
     */
    private static void uniform(Program pr, String name, Object v) {
        int loc = pr.loc(name);
        if (loc < 0) return;
        if (v instanceof Integer i) {
            GL20C.glUniform1i(loc, i);
            return;
        }
        float[] f = (float[]) v;
        switch (f.length) {
            case 1 -> GL20C.glUniform1f(loc, f[0]);
            case 2 -> GL20C.glUniform2f(loc, f[0], f[1]);
            case 3 -> GL20C.glUniform3f(loc, f[0], f[1], f[2]);
            case 4 -> GL20C.glUniform4f(loc, f[0], f[1], f[2], f[3]);
            case 9 -> {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    GL20C.glUniformMatrix3fv(loc, false, stack.floats(f));
                }
            }
            default -> throw new IllegalArgumentException("униформа " + name + ": " + f.length + " чисел");
        }
    }

    private static Tex create(int w, int h, boolean f16) {
        Tex t = new Tex(w, h, f16);
        // Drains errors first so the glGetError below reflects only this allocation.
        drainErrors();
        t.tex = GL11C.glGenTextures();
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t.tex);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
        // Limiting the texture to level 0 makes it complete without mipmaps.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, f16 ? GL30C.GL_RGBA16F : GL11C.GL_RGBA8, w, h, 0,
                GL11C.GL_RGBA, f16 ? GL11C.GL_FLOAT : GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        t.fbo = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, t.fbo);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, t.tex, 0);
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        int err = GL11C.glGetError();
        // An incomplete framebuffer or any GL error deletes both objects and returns null, and
        // tex() takes that as the signal to fall back or throw.
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE || err != GL11C.GL_NO_ERROR) {
            DaldelinSS.LOG.warn("DaldelinSS post: буфер {}×{} {} не создан (FBO 0x{}, GL 0x{})",
                    w, h, f16 ? "RGBA16F" : "RGBA8", Integer.toHexString(status), Integer.toHexString(err));
            drainErrors();
            delete(t);
            return null;
        }
        created++;
        return t;
    }

    /**
     * Zeroes the ids so a second call deletes nothing.
     */
    private static void delete(Tex t) {
        if (t.fbo != 0) GL30C.glDeleteFramebuffers(t.fbo);
        if (t.tex != 0) GL11C.glDeleteTextures(t.tex);
        t.tex = 0;
        t.fbo = 0;
    }

    /**
     * Deletes the pooled targets, the programs and the vertex objects, and resets the broken set,
     * the half-float state and the counter. Targets held in a Run's owned list are not touched.
     */
    static void release() {
        for (Tex t : POOL) delete(t);
        POOL.clear();
        for (Program p : PROGRAMS.values()) GL20C.glDeleteProgram(p.id);
        PROGRAMS.clear();
        BROKEN.clear();
        if (vbo != 0) GL15C.glDeleteBuffers(vbo);
        if (vao != 0) GL30C.glDeleteVertexArrays(vao);
        vbo = 0;
        vao = 0;
        float16 = null;
        created = 0;
    }
}
