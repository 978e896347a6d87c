// Stand-in for Minecraft 1.21 (host, not served by any registry): the world renderer (WorldRenderer).
package net.minecraft;

import java.nio.FloatBuffer;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the world into the bound framebuffer: no chunks, only a plain scene that still fills the
 * colour and depth buffers like a real frame: the sky colour for the time of day and weather, and
 * the flat ground as a chequered plane fading into the sky, the entities as boxes and the outline of
 * the block looked at. Fabric's world render events fire around it: START first, AFTER_TRANSLUCENT
 * once the scene and its depth are drawn, END last.
 */
public class class_761 {
    /** How far the ground plane reaches around the camera, in blocks. */
    private static final float GROUND_RADIUS = 512.0f;
    /** How far the player reaches to target a block, in blocks. */
    private static final double REACH = 4.5;
    /** The block outline: its strips' width in blocks, and its colour. */
    private static final float OUTLINE_WIDTH = 0.03f;
    private static final int OUTLINE_COLOR = 0xFF202020;
    /** The light level packed as the renderers take it: full block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private static final String VERTEX = """
            #version 150
            in vec3 aPos;
            uniform mat4 uProj;
            uniform mat4 uView;
            uniform vec3 uCam;
            out vec3 vWorld;
            out vec3 vRel;
            void main() {
                vWorld = aPos + uCam;
                vRel = aPos;
                gl_Position = uProj * uView * vec4(aPos, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 150
            in vec3 vWorld;
            in vec3 vRel;
            uniform vec3 uSky;
            uniform float uLight;
            out vec4 fragColor;
            void main() {
                float c = mod(floor(vWorld.x) + floor(vWorld.z), 2.0);
                vec3 ground = mix(vec3(0.36, 0.60, 0.24), vec3(0.31, 0.53, 0.20), c) * uLight;
                float fog = clamp((length(vRel) - 96.0) / 160.0, 0.0, 1.0);
                fragColor = vec4(mix(ground, uSky, fog), 1.0);
            }
            """;

    private final class_310 client;
    private final class_897<class_1297> entityRenderer;
    private int program;
    private int vao;
    private int vbo;

    public class_761(class_310 client) {
        this.client = client;
        this.entityRenderer = new class_897<>(client);
    }

    /** isTerrainRenderComplete: there are no chunks to build, so always done. */
    public boolean method_3281() {
        return true;
    }

    /**
     * render(tickCounter, renderBlockOutline, camera, gameRenderer, positionMatrix, projectionMatrix):
     * clears to the sky colour and draws the ground, the entities (all but the camera's own in first
     * person) and, when asked, the outline of the targeted block, with depth.
     */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera, class_757 gameRenderer,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        class_638 world = client.field_1687;
        Context context = new Context(projectionMatrix, positionMatrix, camera, world, tickCounter);
        WorldRenderEvents.START.invoker().onStart(context);
        float tickDelta = tickCounter.method_60637(false);
        float[] sky = skyColor(world, tickDelta);
        float light = daylight(world, tickDelta);
        RenderSystem.setShaderFogColor(sky[0], sky[1], sky[2], 1.0f);
        GL11C.glClearColor(sky[0], sky[1], sky[2], 1.0f);
        // The fog takes the sky's colour, as the game's background renderer sets it each frame.
        RenderSystem.setShaderFogColor(sky[0], sky[1], sky[2], 1.0f);
        GL11C.glClearDepth(1.0);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        class_243 cam = camera.method_19326();
        drawGround(cam, positionMatrix, projectionMatrix, sky, 0.25f + 0.75f * light);
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().set(positionMatrix);
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        RenderSystem.enableDepthTest();
        try (class_9799 allocator = new class_9799(256)) {
            class_4597.class_4598 consumers = class_4597.method_22991(allocator);
            boolean firstPerson = client.field_1690.method_31044() == class_5498.field_26664;
            for (class_1297 e : List.copyOf(world.entities)) {
                if (e != camera.method_19331() || !firstPerson) {
                    method_22977(e, cam.field_1352, cam.field_1351, cam.field_1350, tickDelta, matrices, consumers);
                }
            }
        }
        if (renderBlockOutline) {
            drawTargetOutline(world, camera.method_19331(), cam, tickDelta, matrices);
        }
        setEnabled(GL11C.GL_DEPTH_TEST, depthTest);
        // Only START, AFTER_TRANSLUCENT and END fire here; Fabric also fires AFTER_SETUP, the
        // entity, block outline and debug render events, and LAST.
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
        WorldRenderEvents.END.invoker().onEnd(context);
    }

    /** renderEntity(entity, cameraX, cameraY, cameraZ, tickDelta, matrices, vertexConsumers). */
    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                              class_4587 matrices, class_4597 vertexConsumers) {
        class_243 p = entity.lerpedPos(tickDelta);
        matrices.method_22903();
        matrices.method_46416((float) (p.field_1352 - cameraX), (float) (p.field_1351 - cameraY),
                (float) (p.field_1350 - cameraZ));
        // Always full light here; Minecraft takes each entity's light from the world.
        entityRenderer.method_3936(entity, entity.lerpedYaw(tickDelta), tickDelta, matrices, vertexConsumers,
                FULL_BRIGHT);
        matrices.method_22909();
    }

    /** The block the entity looks at within reach (the crosshair target), outlined. */
    private void drawTargetOutline(class_638 world, class_1297 entity, class_243 cam, float tickDelta,
                                   class_4587 matrices) {
        if (entity == null) {
            return;
        }
        class_243 eye = entity.method_5836(tickDelta);
        double yaw = Math.toRadians(entity.lerpedYaw(tickDelta)), pitch = Math.toRadians(entity.lerpedPitch(tickDelta));
        class_243 look = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // This raycasts with a fixed 4.5-block reach; Minecraft outlines the client's crosshair
        // target, found by the game's own raycast.
        class_3965 hit = world.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(REACH)),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, class_3726.method_16194()));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = hit.method_17777();
            method_3294(matrices, class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576),
                    entity, cam.field_1352, cam.field_1351, cam.field_1350, pos, world.method_8320(pos));
        }
    }

    /**
     * drawBlockOutline(matrices, vertexConsumer, entity, cameraX, cameraY, cameraZ, pos, state): a thin
     * dark frame round the top of the block, put into the consumer (a buffer builder) and drawn at once.
     */
    private void method_3294(class_4587 matrices, class_4588 vertexConsumer, class_1297 entity, double cameraX,
                             double cameraY, double cameraZ, class_2338 pos, class_2680 state) {
        Matrix4f m = matrices.method_23760().method_23761();
        float x = (float) (pos.method_10263() - cameraX), y = (float) (pos.method_10264() + 1.002 - cameraY);
        float z = (float) (pos.method_10260() - cameraZ), t = OUTLINE_WIDTH;
        float[][] strips = {{x, z, x + 1, z + t}, {x, z + 1 - t, x + 1, z + 1}, {x, z, x + t, z + 1}, {x + 1 - t, z, x + 1, z + 1}};
        for (float[] r : strips) {
            vertexConsumer.method_22918(m, r[0], y, r[1]).method_39415(OUTLINE_COLOR);
            vertexConsumer.method_22918(m, r[0], y, r[3]).method_39415(OUTLINE_COLOR);
            vertexConsumer.method_22918(m, r[2], y, r[3]).method_39415(OUTLINE_COLOR);
            vertexConsumer.method_22918(m, r[2], y, r[1]).method_39415(OUTLINE_COLOR);
        }
        RenderSystem.setShader(() -> class_5944.builtin("position_color"));
        class_286.method_43433(((class_287) vertexConsumer).method_60800());
    }

    /** The frame as the world render events see it. */
    private record Context(Matrix4f projectionMatrix, Matrix4f positionMatrix, class_4184 camera, class_638 world,
                           class_9779 tickCounter) implements WorldRenderContext {
    }

    /** The sky: blue by day, dark at night, greyer and darker in rain and thunder. */
    private static float[] skyColor(class_638 world, float tickDelta) {
        float light = daylight(world, tickDelta);
        float r = 0.47f * light + 0.01f, g = 0.65f * light + 0.01f, b = 1.0f * light + 0.03f;
        float rain = world.method_8430(tickDelta);
        if (rain > 0) {
            float grey = (r * 0.3f + g * 0.59f + b * 0.11f) * 0.6f;
            float k = 1.0f - rain * 0.75f;
            r = r * k + grey * (1 - k);
            g = g * k + grey * (1 - k);
            b = b * k + grey * (1 - k);
        }
        float dark = 1.0f - world.method_8478(tickDelta) * 0.5f;
        return new float[] {r * dark, g * dark, b * dark};
    }

    /** 1 at noon, 0 at midnight, from the sky angle. */
    private static float daylight(class_638 world, float tickDelta) {
        double c = Math.cos(world.method_8442(tickDelta));
        return (float) Math.max(0.0, Math.min(1.0, c * 2.0 + 0.5));
    }

    private void drawGround(class_243 cam, Matrix4f view, Matrix4f proj, float[] sky, float light) {
        if (program == 0) {
            setup();
        }
        float y = (float) (class_1937.GROUND_Y - cam.field_1351);
        float r = GROUND_RADIUS;
        // The plane is centred under the camera, in camera-relative coordinates.
        float[] quad = {-r, y, -r, -r, y, r, r, y, r, -r, y, -r, r, y, r, r, y, -r};

        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        boolean cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        int depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        boolean depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        int prevProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
            GL11C.glDepthFunc(GL11C.GL_LESS);
            GL11C.glDepthMask(true);
            GL11C.glDisable(GL11C.GL_CULL_FACE);
            GL11C.glDisable(GL11C.GL_BLEND);
            GL20C.glUseProgram(program);
            FloatBuffer m = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "uProj"), false, proj.get(m));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "uView"), false, view.get(m));
            GL20C.glUniform3f(GL20C.glGetUniformLocation(program, "uCam"),
                    (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
            GL20C.glUniform3f(GL20C.glGetUniformLocation(program, "uSky"), sky[0], sky[1], sky[2]);
            GL20C.glUniform1f(GL20C.glGetUniformLocation(program, "uLight"), light);
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, stack.floats(quad), GL15C.GL_STREAM_DRAW);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 6);
        } finally {
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, prevBuffer);
            GL30C.glBindVertexArray(prevVao);
            GL20C.glUseProgram(prevProgram);
            GL11C.glDepthFunc(depthFunc);
            GL11C.glDepthMask(depthMask);
            setEnabled(GL11C.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11C.GL_CULL_FACE, cull);
            setEnabled(GL11C.GL_BLEND, blend);
        }
    }

    private static void setEnabled(int cap, boolean on) {
        if (on) {
            GL11C.glEnable(cap);
        } else {
            GL11C.glDisable(cap);
        }
    }

    private void setup() {
        int vs = compile(GL20C.GL_VERTEX_SHADER, VERTEX);
        int fs = compile(GL20C.GL_FRAGMENT_SHADER, FRAGMENT);
        program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, vs);
        GL20C.glAttachShader(program, fs);
        GL20C.glBindAttribLocation(program, 0, "aPos");
        GL20C.glLinkProgram(program);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("world shader link: " + GL20C.glGetProgramInfoLog(program));
        }
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        vao = GL30C.glGenVertexArrays();
        vbo = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 12, 0L);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, prevBuffer);
        GL30C.glBindVertexArray(prevVao);
    }

    private static int compile(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("world shader compile: " + GL20C.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
