// Stand-in for Minecraft 1.21 (host, not served by any registry): an entity renderer (EntityRenderer).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

/** Draws an entity as a plain box of its size, and the name above a player other than the camera's own. */
public class class_897<T extends class_1297> {
    /** Label text size: blocks per GUI pixel. */
    private static final float LABEL_SCALE = 0.025f;

    private final class_310 client;

    class_897(class_310 client) {
        this.client = client;
    }

    /**
     * render(entity, yaw, tickDelta, matrices, vertexConsumers, light): the matrices stand at the
     * entity's feet, relative to the camera.
     */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        // Unlike Minecraft, whose base entity renderer draws no body and leaves models to
        // subclasses, this stub draws a shaded box of the bounding box.
        class_238 box = entity.method_5829();
        float r = (float) (box.field_1320 - box.field_1323) / 2, h = (float) (box.field_1325 - box.field_1322);
        Matrix4f m = matrices.method_23760().method_23761();
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        float[][] faces = {
                {-r, 0, -r, r, 0, -r, r, h, -r, -r, h, -r}, {-r, 0, r, -r, h, r, r, h, r, r, 0, r},
                {-r, 0, -r, -r, h, -r, -r, h, r, -r, 0, r}, {r, 0, -r, r, 0, r, r, h, r, r, h, -r},
                {-r, h, -r, r, h, -r, r, h, r, -r, h, r}, {-r, 0, -r, -r, 0, r, r, 0, r, r, 0, -r}};
        int[] shades = {0xFF3A5BA0, 0xFF3A5BA0, 0xFF2E4880, 0xFF2E4880, 0xFF5577C0, 0xFF1E3060};
        for (int f = 0; f < faces.length; f++) {
            for (int v = 0; v < 12; v += 3) {
                b.method_22918(m, faces[f][v], faces[f][v + 1], faces[f][v + 2]).method_39415(shades[f]);
            }
        }
        RenderSystem.setShader(() -> class_5944.builtin("position_color"));
        class_286.method_43433(b.method_60800());
        if (entity instanceof class_1657 player && entity != client.field_1773.method_19418().method_19331()) {
            method_3926(entity, class_2561.method_43470(player.method_7334().getName()), matrices, vertexConsumers,
                    light, tickDelta);
        }
    }

    /**
     * renderLabelIfPresent(entity, text, matrices, vertexConsumers, light, tickDelta): the text half a
     * block above the head, facing the camera.
     */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light,
                               float tickDelta) {
        // This stub has no distance limit and no background, unlike Minecraft, which skips labels
        // beyond 64 blocks and draws a dark backing.
        class_332 context = new class_332(client, (class_4597.class_4598) vertexConsumers);
        Matrix4f m = context.method_51448().method_23760().method_23761();
        float h = (float) (entity.method_5829().field_1325 - entity.method_5829().field_1322);
        m.set(matrices.method_23760().method_23761()).translate(0, h + 0.5f, 0)
                .rotate(client.field_1773.method_19418().method_23767()).scale(LABEL_SCALE, -LABEL_SCALE, LABEL_SCALE);
        class_327 font = client.field_1772;
        context.method_27535(font, text, -font.method_27525(text) / 2, 0, 0xFFFFFFFF);
    }
}
