// Stand-in for Minecraft 1.21 (host, not served by any registry): the game renderer (GameRenderer).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws a frame in three parts: the world (when there is one) through the world renderer, the
 * in-game HUD, then the current screen. The world's projection comes from {@link #method_3196}
 * (the field of view) and {@link #method_22973} (the matrix).
 */
public class class_757 {
    /** Near clip plane, in blocks. */
    private static final float NEAR = 0.05f;
    /** Far clip plane: four times a 12-chunk view distance. */
    private static final float FAR = 12 * 16 * 4.0f;

    private final class_310 client;
    private final class_4184 camera = new class_4184();
    /** renderHand: whether the first-person hand is drawn (the stand-in has no hand model to draw). */
    private boolean field_4015 = true;

    public class_757(class_310 client) {
        this.client = client;
    }

    /** getCamera. */
    public class_4184 method_19418() {
        return camera;
    }

    /** setRenderHand. */
    public void method_35768(boolean renderHand) {
        this.field_4015 = renderHand;
    }

    /** tick: once a game tick, the camera's eye height follows its entity. */
    public void method_3182() {
        camera.method_19317();
    }

    /** getFov(camera, tickDelta, changingFov): the options' field of view, or a fixed 70 for the hand. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Only the option's value here; Minecraft also scales it for sprinting, water and the
        // death animation.
        return changingFov ? client.field_1690.method_41808().method_41753().doubleValue() : 70.0;
    }

    /** getBasicProjectionMatrix(fov): perspective at the main framebuffer's aspect. */
    public Matrix4f method_22973(double fov) {
        class_276 fb = client.method_1522();
        // The far plane is fixed here; in Minecraft it follows the view distance option.
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) fb.field_1482 / Math.max(1, fb.field_1481), NEAR, FAR);
    }

    /** getPositionColorProgram. */
    public static class_5944 method_34540() {
        return class_5944.builtin("position_color");
    }

    /** getPositionTexProgram. */
    public static class_5944 method_34542() {
        return class_5944.builtin("position_tex");
    }

    /**
     * render(tickCounter, tick): the world when there is one and {@code tick} is set, then the HUD
     * (in game), then the screen, into the bound main framebuffer with the GUI projection the
     * client set.
     */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        if (tick && client.field_1687 != null) {
            method_3188(tickCounter);
            client.setGuiProjection();
        }
        try (class_9799 allocator = new class_9799(256)) {
            class_332 context = new class_332(client, class_4597.method_22991(allocator));
            if (client.field_1687 != null) {
                client.field_1705.method_1753(context, tickCounter);
            }
            if (client.field_1755 != null) {
                renderScreen(context, tickCounter);
            }
            context.method_51452();
        }
    }

    /**
     * renderWorld(tickCounter): places the camera on the camera entity (or the player), builds the
     * projection and the view rotation, and has the world renderer draw.
     */
    public void method_3188(class_9779 tickCounter) {
        class_1297 focused = client.method_1560() != null ? client.method_1560() : client.field_1724;
        if (focused == null) {
            return;
        }
        float tickDelta = tickCounter.method_60637(true);
        class_5498 perspective = client.field_1690.method_31044();
        camera.method_19321(client.field_1687, focused, perspective != class_5498.field_26664,
                perspective == class_5498.field_26666, tickDelta);
        double fov = method_3196(camera, tickDelta, true);
        Matrix4f projection = method_22973(fov);
        RenderSystem.setProjectionMatrix(projection, class_8251.field_43361);
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            client.field_1769.method_22710(tickCounter, true, camera, this, view, projection);
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** The current screen, at the mouse position in GUI pixels. */
    private void renderScreen(class_332 context, class_9779 tickCounter) {
        class_1041 window = client.method_22683();
        int mouseX = (int) (client.field_1729.method_1603() * window.method_4486() / Math.max(1, window.method_4480()));
        int mouseY = (int) (client.field_1729.method_1604() * window.method_4502() / Math.max(1, window.method_4507()));
        client.field_1755.method_47413(context, mouseX, mouseY, tickCounter.method_60637(false));
    }
}
