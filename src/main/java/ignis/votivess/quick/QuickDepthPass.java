/*
 * Copies the main world framebuffer's depth texture into a private single-channel 16-bit colour
 * target by drawing one screen-covering triangle through a linearising shader, and records camera
 * and environment data into the shot. prepare lazily builds the program, the vertex array and a
 * target sized to the frame; settled and ready let callers test that state without touching GL.
 * capture always fills the metadata, then draws into the target only when the shot, main
 * framebuffer and target sizes agree. Non-direct shots are read back asynchronously into a
 * pixel-pack buffer, while direct shots are later copied into native memory by readDirect. All GL
 * handles and sizes live in static fields shared by these calls.
 */
package ignis.votivess.quick;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Копирует depth-буфер основного framebuffer'а мира в цель {@code R16} (линеаризация — в
 * {@code depth_copy.fsh}) и снимает мету камеры и окружения кадра.
 */
final class QuickDepthPass {
    private QuickDepthPass() {
    }

    private static final String VSH = "assets/votivess/quick/shaders/depth_copy.vsh";
    private static final String FSH = "assets/votivess/quick/shaders/depth_copy.fsh";

    /**
     * Zero means no program has been built yet; programFailed is only ever set here, never
     * cleared, so a failed build disables the pass for the rest of the session.
     */
    private static int program;
    private static boolean programFailed;
    private static int uDepth = -1, uInvProj = -1, uSize = -1, uLogZMax = -1;
    private static int vao, vbo;
    /**
     * targetW and targetH hold the size the current target was built for and are zeroed whenever
     * the target is deleted, so a size check against them fails when no target exists.
     */
    private static int targetTex, targetFbo;
    private static int targetW, targetH;
    private static boolean targetFailed;

    /**
     * {@code true}, когда ресурсы под заданный размер готовы либо строить их бесполезно из-за
     * прежней ошибки.
     */
    static boolean settled(int w, int h) {
        // A recorded failure counts as settled so callers stop asking for a rebuild every frame.
        if (programFailed || targetFailed) {
            return true;
        }
        return program != 0 && vao != 0 && targetFbo != 0 && targetW == w && targetH == h;
    }

    /** FBO уже построен под ЭТИ размеры — можно захватывать. */
    static boolean ready(int w, int h) {
        return !programFailed && program != 0 && vao != 0
                && targetFbo != 0 && targetW == w && targetH == h;
    }

    static boolean unavailable() {
        return programFailed;
    }

    /**
     * Строит программу, VAO и цель {@code R16} под размер. Состояние GL сохраняется и
     * восстанавливается через {@link QuickGl}.
     *
     * @param force строить цель заново даже после прежней неудачи
     */
    static boolean prepare(int w, int h, boolean force) {
        // After a failed program build this always returns false, even with force set.
        if (programFailed) {
            return false;
        }
        // Without force, a target that once failed to become complete is not retried.
        if (targetFailed && !force) {
            return false;
        }
        QuickGl.Saved g = QuickGl.save(true, true);
        try {
            // The program and its uniform locations are built once and reused across size changes;
            // only the target depends on the frame size.
            if (program == 0) {
                program = QuickGl.buildProgram(VSH, FSH, "in_pos");
                if (program == 0) {
                    programFailed = true;
                    return false;
                }
                uDepth = GL20C.glGetUniformLocation(program, "u_depth");
                uInvProj = GL20C.glGetUniformLocation(program, "u_invProj");
                uSize = GL20C.glGetUniformLocation(program, "u_size");
                uLogZMax = GL20C.glGetUniformLocation(program, "u_logZMax");
            }
            if (vao == 0) {
                vao = GL30C.glGenVertexArrays();
                GL30C.glBindVertexArray(vao);
                vbo = GL15C.glGenBuffers();
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
                // один треугольник, накрывающий весь экран
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Corners (-1,-1), (3,-1) and (-1,3) form a triangle whose interior contains
                    // the whole clip square from -1 to 1, so every target pixel is shaded by a
                    // single draw.
                    FloatBuffer tri = stack.floats(-1f, -1f, 3f, -1f, -1f, 3f);
                    GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, tri, GL15C.GL_STATIC_DRAW);
                }
                // Attribute 0 reads two floats per vertex from offset 0 with stride 0, meaning
                // tightly packed pairs.
                GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 0, 0L);
                GL20C.glEnableVertexAttribArray(0);
            }
            // The target is rebuilt when it is missing or the size changed; clearing targetFailed
            // here is what lets a forced retry start from a clean state.
            if (targetTex == 0 || targetW != w || targetH != h) {
                deleteTarget();
                targetFailed = false;
                targetTex = GL11C.glGenTextures();
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, targetTex);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
                // A null data pointer only allocates storage: one 16-bit unsigned channel, so two
                // bytes per texel.
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R16, w, h, 0,
                        GL11C.GL_RED, GL11C.GL_UNSIGNED_SHORT, (ByteBuffer) null);
                targetFbo = GL30C.glGenFramebuffers();
                GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, targetFbo);
                GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                        GL11C.GL_TEXTURE_2D, targetTex, 0);
                int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
                // The size is recorded before the status check, but deleteTarget on failure zeroes
                // it again, so a failed target never looks ready.
                targetW = w;
                targetH = h;
                if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                    // цель R16 не собралась — дальше без глубины
                    DaldelinSS.LOG.error("DaldelinSS quick: цель R16 {}x{} неполна (0x{})", w, h,
                            Integer.toHexString(status));
                    deleteTarget();
                    targetFailed = true;
                }
            }
            return !targetFailed;
        } finally {
            QuickGl.restore(g);
        }
    }

    /**
     * Снимает мету кадра и рисует линеаризованную глубину в {@link #targetFbo}. Для
     * {@code shot.direct} результат остаётся в цели, иначе читается в PBO {@code shot.set.depth}.
     * {@code false} — глубины у кадра нет.
     */
    static boolean capture(WorldRenderContext ctx, QuickShot shot) {
        // Metadata is captured before any early return, so even thumbnail-only shots and shots
        // without depth carry camera and environment data.
        class_310 client = class_310.method_1551();
        Matrix4f proj = new Matrix4f(ctx.projectionMatrix());
        captureMeta(client, ctx, proj, shot);
        if (shot.thumbOnly || programFailed || targetFailed || program == 0 || targetFbo == 0) {
            return false;
        }
        // кадру не-direct нужен PBO-сет
        if (!shot.direct && shot.set == null) {
            return false;
        }
        class_276 main = client.method_1522();
        int w = shot.w;
        int h = shot.h;
        // размеры кадра, основного буфера и цели должны совпадать
        if (main.field_1482 != w || main.field_1481 != h || targetW != w || targetH != h) {
            return false;
        }
        int depthTex = main.method_30278();
        if (depthTex == 0) {
            return false;
        }
        // The shader receives the inverse projection so it can turn sampled depth values back into
        // view-space distances.
        Matrix4f inv = proj.invert(new Matrix4f());
        QuickGl.Saved g = QuickGl.save(true);
        int prevCompare = -1;
        try {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, targetFbo);
            GL11C.glViewport(0, 0, w, h);
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
            GL11C.glDisable(GL11C.GL_BLEND);
            GL11C.glDisable(GL11C.GL_CULL_FACE);
            GL11C.glDisable(GL11C.GL_STENCIL_TEST);
            GL11C.glDepthMask(false);
            GL11C.glColorMask(true, true, true, true);
            GL20C.glUseProgram(program);
            GL30C.glBindVertexArray(vao);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTex);
            // на время выборки режим сравнения глубины выключается, затем возвращается
            int cmp = GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE);
            if (cmp != GL11C.GL_NONE) {
                prevCompare = cmp;
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
            }
            GL20C.glUniform1i(uDepth, 0);
            GL20C.glUniform2f(uSize, w, h);
            // Evaluates to log2(4097), about 12.0004, and is passed unchanged on every capture.
            GL20C.glUniform1f(uLogZMax, (float) (Math.log(4097.0) / Math.log(2.0)));
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer m = stack.mallocFloat(16);
                inv.get(m);
                GL20C.glUniformMatrix4fv(uInvProj, false, m);
            }
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
            // Resetting to -1 after restoring keeps the finally block from applying the same
            // parameter a second time.
            if (prevCompare != -1) {
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, prevCompare);
                prevCompare = -1;
            }
            // Direct shots leave the result in the target for a later readDirect call in this GL
            // context.
            if (shot.direct) {
                return true;
            }
            // асинхронное чтение цели в PBO кадра
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, targetFbo);
            // Alignment 1 keeps rows tightly packed: with 2-byte texels and the default alignment
            // of 4, an odd width such as 1001 would pad every row by two bytes.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, shot.set.depth);
            // With a pack buffer bound, the last argument is an offset into shot.set.depth, so the
            // call queues the copy and returns without waiting for the GPU.
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RED, GL11C.GL_UNSIGNED_SHORT, 0L);
            return true;
        } finally {
            // Runs when an exception occurs between disabling and restoring compare mode, so the
            // main depth texture is not left with comparison turned off.
            if (prevCompare != -1) {
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, prevCompare);
            }
            QuickGl.restore(g);
        }
    }

    /**
     * Читает цель R16 в новый native-буфер {@code shot.depthMem}; при ошибке буфер освобождается.
     */
    static boolean readDirect(QuickShot shot) {
        int w = shot.w;
        int h = shot.h;
        if (targetFbo == 0 || targetW != w || targetH != h) {
            return false;
        }
        // Two bytes per texel: a 1920x1080 frame needs 4,147,200 bytes.
        ByteBuffer mem = MemoryUtil.memAlloc(w * h * 2);
        try {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, targetFbo);
            // Unbinding any pack buffer makes glReadPixels treat mem as client memory and fill it
            // before returning.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RED, GL11C.GL_UNSIGNED_SHORT, mem);
        } catch (Throwable t) {
            MemoryUtil.memFree(mem);
            throw t;
        }
        shot.depthMem = mem;
        return true;
    }

    private static void captureMeta(class_310 client, WorldRenderContext ctx, Matrix4f proj,
                                     QuickShot shot) {
        class_4184 camera = ctx.camera();
        class_243 pos = camera.method_19326();
        shot.camX = pos.field_1352;
        shot.camY = pos.field_1351;
        shot.camZ = pos.field_1350;
        shot.yaw = camera.method_19330();
        shot.pitch = camera.method_19329();
        // угол обзора и плоскости отсечения берутся из самой матрицы проекции
        shot.fovY = Math.toDegrees(2.0 * Math.atan(1.0 / proj.m11()));
        // With m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), these ratios reduce to n and f; near 0.05
        // and far 100 give m22 ≈ -1.001 and m32 ≈ -0.10005, and -0.10005 / -2.001 ≈ 0.05.
        shot.near = proj.m32() / (proj.m22() - 1.0);
        shot.far = proj.m32() / (proj.m22() + 1.0);
        shot.persp = client.field_1690.method_31044().name();
        class_638 world = ctx.world();
        // The partial tick value is fetched once so the sun angle and the rain level come from the
        // same interpolated moment.
        float tickDelta = ctx.tickCounter().method_60637(true);
        shot.dim = world.method_27983().method_29177().toString();
        shot.dayTime = world.method_8532();
        // направление на солнце по углу небесного тела
        float sunAngle = world.method_8442(tickDelta);
        // The direction lies in the x–y plane: an angle of 0 gives (0, 1, 0), straight up, and an
        // angle of π/2 gives (-1, 0, 0).
        shot.sunDir[0] = (float) -Math.sin(sunAngle);
        shot.sunDir[1] = (float) Math.cos(sunAngle);
        shot.sunDir[2] = 0f;
        float[] fog = RenderSystem.getShaderFogColor();
        for (int i = 0; i < 3; i++) {
            // A null or shorter fog array fills the missing components with 0.
            shot.fog[i] = fog != null && fog.length > i ? fog[i] : 0f;
        }
        shot.rain = world.method_8430(tickDelta);
        // Set last, so the flag is true only when every field above was written without an
        // exception.
        shot.metaCaptured = true;
    }

    /** Удаляет все GL-объекты; следующий {@link #prepare} соберёт их заново. */
    static void shutdown() {
        // The failure flags and uniform locations are left as they are, so a program that failed
        // to build stays unavailable after shutdown.
        deleteTarget();
        if (vbo != 0) {
            GL15C.glDeleteBuffers(vbo);
        }
        if (vao != 0) {
            GL30C.glDeleteVertexArrays(vao);
        }
        if (program != 0) {
            GL20C.glDeleteProgram(program);
        }
        // Handles are zeroed even when nothing was deleted, so the next prepare rebuilds each
        // object.
        program = 0;
        vao = 0;
        vbo = 0;
    }

    private static void deleteTarget() {
        if (targetFbo != 0) {
            GL30C.glDeleteFramebuffers(targetFbo);
        }
        if (targetTex != 0) {
            GL11C.glDeleteTextures(targetTex);
        }
        targetFbo = 0;
        targetTex = 0;
        // Zeroing the recorded size makes settled, ready, capture and readDirect all reject the
        // missing target.
        targetW = 0;
        targetH = 0;
    }
}
