package daldelin.ss.spike.quick;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL30C.*;

/**
 * Copies the main depth buffer into an R16 target through a fullscreen pass (encoding in
 * {@code depth_copy.fsh}) and reads it back into the shot's pixel pack buffer.
 */
final class QuickDepthPass {

    private static final String VSH = "assets/votivess/quick/shaders/depth_copy.vsh";
    private static final String FSH = "assets/votivess/quick/shaders/depth_copy.fsh";

    private QuickDepthPass() {
    }

    // --- program -----------------------------------------------------------------------------------
    private static int program;
    private static int uDepth = -1;
    private static int uInvProj = -1;
    private static int uSize = -1;
    private static int uLogZMax = -1;

    /** {@code log2(zMax + 1)} for {@code zMax = 4096}; passed to {@code depth_copy.fsh} as
     *  {@code u_logZMax}. */
    private static final float LOG2_ZMAX1 = (float) (Math.log(4097.0) / Math.log(2.0));

    // --- fullscreen triangle (VAO + VBO) -------------------------------------------------------------
    private static int vao;
    private static int vbo;

    /** Result texture (R16) plus the FBO, resolution-dependent. */
    private static int targetTex;
    private static int targetFbo;
    private static int targetW;
    private static int targetH;

    /** Set when linking or the target framebuffer fails; capture is skipped while set. */
    private static boolean programFailed;
    private static boolean targetFailed;

    /**
     * Creates the program, the fullscreen triangle and the R16 target for the given size on demand.
     *
     * @return {@code false} if the depth cannot be captured at this size.
     */
    static boolean prepare(int w, int h) {
        if (programFailed) {
            return false;
        }
        // Building objects changes bindings such as the VAO, array buffer, texture and
        // framebuffer; save(true) covers all of them so the caller's state is left untouched.
        QuickGl.Saved saved = QuickGl.save(true);
        try {
            if (program == 0) {
                program = QuickGl.buildProgram(VSH, FSH, "in_pos");
                // A link failure is permanent: programFailed makes every later prepare return
                // false without retrying.
                if (program == 0) {
                    programFailed = true;
                    return false;
                }
                uDepth = glGetUniformLocation(program, "u_depth");
                uInvProj = glGetUniformLocation(program, "u_invProj");
                uSize = glGetUniformLocation(program, "u_size");
                uLogZMax = glGetUniformLocation(program, "u_logZMax");
            }
            if (vao == 0) {
                vao = glGenVertexArrays();
                glBindVertexArray(vao);
                vbo = glGenBuffers();
                glBindBuffer(GL_ARRAY_BUFFER, vbo);
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // fullscreen triangle (-1,-1) (3,-1) (-1,3): covers the whole NDC square
                    FloatBuffer tri = stack.floats(-1f, -1f, 3f, -1f, -1f, 3f);
                    glBufferData(GL_ARRAY_BUFFER, tri, GL_STATIC_DRAW);
                }
                // Attribute 0 is the one buildProgram binds to "in_pos"; the pointer reads from
                // vbo, which is bound to GL_ARRAY_BUFFER while the VAO is recorded.
                glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0L);
                glEnableVertexAttribArray(0);
            }
            // The target is rebuilt only when the size changes or none exists yet; a failed target
            // keeps its size, so retrying the same size stays disabled.
            if (targetTex == 0 || targetW != w || targetH != h) {
                deleteTarget();
                // A new size gets a new chance even after an earlier incomplete target.
                targetFailed = false;
                targetTex = glGenTextures();
                glBindTexture(GL_TEXTURE_2D, targetTex);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_R16, w, h, 0, GL_RED, GL_UNSIGNED_SHORT,
                    (ByteBuffer) null);
                targetFbo = glGenFramebuffers();
                glBindFramebuffer(GL_FRAMEBUFFER, targetFbo);
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, targetTex, 0);
                int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
                targetW = w;
                targetH = h;
                if (status != GL_FRAMEBUFFER_COMPLETE) {
                    // targetW/H stay set, so a failed target is only rebuilt on a size change
                    QuickSpike.LOG.error("DaldelinSS quick: цель R16 {}x{} неполна (0x{})", w, h,
                        Integer.toHexString(status));
                    targetFailed = true;
                }
            }
            return !targetFailed;
        } finally {
            QuickGl.restore(saved);
        }
    }

    /**
     * Captures the shot metadata, then copies the main depth into the R16 target and reads it back
     * into the pixel pack buffer {@code shot.set.depth}.
     *
     * @return {@code true} if the ReadPixels was issued into the PBO.
     */
    static boolean capture(WorldRenderContext ctx, QuickShot shot) {
        class_310 mc = class_310.method_1551();
        Matrix4f proj = new Matrix4f(ctx.projectionMatrix());
        // Metadata is captured before any early return, so a shot whose depth copy is skipped
        // still carries camera and world data.
        captureMeta(mc, ctx, proj, shot);

        if (programFailed || targetFailed || program == 0 || targetFbo == 0) {
            return false;
        }
        class_276 main = mc.method_1522();
        int w = shot.w;
        int h = shot.h;
        // All four sizes must agree: the main framebuffer, the shot and the target can lag one
        // another for a frame, and ReadPixels with w x h would then read outside the target or
        // overrun the PBO.
        if (main.field_1482 != w || main.field_1481 != h || targetW != w || targetH != h) {
            // size mismatch, e.g. right after a resize
            return false;
        }
        int depthTex = main.method_30278();
        if (depthTex == 0) {
            return false;
        }
        Matrix4f inv = proj.invert(new Matrix4f());

        QuickGl.Saved saved = QuickGl.save(true);
        int prevCompare = -1;
        try {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, targetFbo);
            glViewport(0, 0, w, h);
            glDisable(GL_SCISSOR_TEST);   // write the whole target
            glDisable(GL_DEPTH_TEST);
            glDisable(GL_BLEND);
            glDisable(GL_CULL_FACE);
            glDisable(GL_STENCIL_TEST);
            glDepthMask(false);
            glColorMask(true, true, true, true);

            glUseProgram(program);
            glBindVertexArray(vao);
            glBindTexture(GL_TEXTURE_2D, depthTex);
            // a depth compare mode would turn samples into comparison results; we read raw values
            int compare = glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE);
            if (compare != GL_NONE) {
                prevCompare = compare;
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
            }

            glUniform1i(uDepth, 0);
            glUniform2f(uSize, w, h);
            glUniform1f(uLogZMax, LOG2_ZMAX1);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer m = stack.mallocFloat(16);
                inv.get(m);
                glUniformMatrix4fv(uInvProj, false, m);
            }

            glDrawArrays(GL_TRIANGLES, 0, 3);

            // Restoring here, before the readback, keeps the shared depth texture in its original
            // compare mode as early as possible; clearing prevCompare stops the finally block from
            // setting it twice.
            if (prevCompare != -1) {       // QuickGl.restore does not touch the texture parameter
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, prevCompare);
                prevCompare = -1;
            }

            // readback into the shot's pixel pack buffer
            glBindFramebuffer(GL_READ_FRAMEBUFFER, targetFbo);
            glPixelStorei(GL_PACK_ALIGNMENT, 1);   // R16 rows are tightly packed
            glBindBuffer(GL_PIXEL_PACK_BUFFER, shot.set.depth);
            // The PBO at shot.set.depth must hold at least w * h * 2 bytes; offset 0 makes
            // ReadPixels write into that buffer asynchronously instead of client memory.
            glReadPixels(0, 0, w, h, GL_RED, GL_UNSIGNED_SHORT, 0L);
            return true;
        } finally {
            if (prevCompare != -1) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, prevCompare);
            }
            QuickGl.restore(saved);
        }
    }

    private static void captureMeta(class_310 mc, WorldRenderContext ctx, Matrix4f proj, QuickShot shot) {
        class_4184 camera = ctx.camera();
        class_243 cp = camera.method_19326();
        shot.camX = cp.field_1352;
        shot.camY = cp.field_1351;
        shot.camZ = cp.field_1350;
        shot.yaw = camera.method_19330();
        shot.pitch = camera.method_19329();
        // m11 is cot(fovY / 2); fov in degrees
        shot.fovY = Math.toDegrees(2.0 * Math.atan(1.0 / proj.m11()));
        // near/far from a standard OpenGL perspective matrix
        shot.near = proj.m32() / (proj.m22() - 1.0);
        shot.far = proj.m32() / (proj.m22() + 1.0);
        shot.persp = mc.field_1690.method_31044().name();

        class_638 world = ctx.world();
        float tickDelta = ctx.tickCounter().method_60637(true);
        shot.dim = world.method_27983().method_29177().toString();
        shot.dayTime = world.method_8532();
        float sunAngle = world.method_8442(tickDelta);
        // The sun direction is the angle rotated in the Y-Z... here in the X-Y plane: angle 0
        // gives (0, 1, 0), straight up, and the sign on X sets which side it rises on.
        shot.sunDir[0] = (float) -Math.sin(sunAngle);
        shot.sunDir[1] = (float) Math.cos(sunAngle);
        shot.sunDir[2] = 0f;
        float[] fog = RenderSystem.getShaderFogColor();
        for (int i = 0; i < 3; i++) {
            // Missing or short fog arrays fall back to 0 per channel, so shot.fog always holds
            // three finite values.
            shot.fog[i] = fog != null && fog.length > i ? fog[i] : 0f;
        }
        shot.rain = world.method_8430(tickDelta);

        // depth of the crosshair hit along the camera's forward axis; NaN without a hit or in third person
        class_239 hit = mc.field_1765;
        // A MISS-type hit counts as no hit, like null, and third person is excluded because the
        // camera is not at the eye the crosshair ray starts from.
        if (!camera.method_19333() && hit != null && hit.method_17783() != class_239.class_240.field_1333) {
            class_243 look = class_243.method_1030(camera.method_19329(), camera.method_19330());
            // Dot product of (hit - camera) with the unit look vector: distance along the view
            // axis rather than along the ray, which matches view-space depth.
            shot.rayZ = hit.method_17784().method_1020(cp).method_1026(look);
        } else {
            shot.rayZ = Double.NaN;
        }
        shot.metaCaptured = true;
    }

    /** Deletes all GL objects; the next {@link #prepare} rebuilds them. */
    static void shutdown() {
        deleteTarget();
        if (vbo != 0) {
            glDeleteBuffers(vbo);
        }
        if (vao != 0) {
            glDeleteVertexArrays(vao);
        }
        if (program != 0) {
            glDeleteProgram(program);
        }
        // The handles are reset even when they were already 0, so prepare always starts again from
        // scratch; programFailed and targetFailed are not cleared.
        program = 0;
        vao = 0;
        vbo = 0;
    }

    private static void deleteTarget() {
        if (targetFbo != 0) {
            glDeleteFramebuffers(targetFbo);
        }
        if (targetTex != 0) {
            glDeleteTextures(targetTex);
        }
        targetFbo = 0;
        targetTex = 0;
        targetW = 0;
        targetH = 0;
    }

}
