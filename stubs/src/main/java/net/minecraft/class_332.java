// Stand-in for Minecraft 1.21 (host, not served by any registry): the GUI draw context (DrawContext).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;

/**
 * Draws GUI pieces at once through the shader pipeline: fills and gradients as coloured quads,
 * textures as textured quads, text through {@link class_327}. Every text it is asked to draw is
 * also recorded with its place and colour, so a screen can be read back ({@link #lastFrameTexts()}).
 */
public class class_332 {
    /** One text drawn: the visible string, where (GUI pixels, after the pose transform) and its ARGB. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private static final Object LOCK = new Object();
    private static List<DrawnText> current = new ArrayList<>();
    private static volatile List<DrawnText> last = List.of();

    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        // The vertex consumers are ignored and drawing happens at once, unlike Minecraft, which
        // batches draws into them.
        this.client = client;
    }

    /** Starts a new frame's text record; what the previous frame drew becomes {@link #lastFrameTexts()}. */
    public static void beginFrame() {
        synchronized (LOCK) {
            last = List.copyOf(current);
            current = new ArrayList<>();
        }
    }

    /** The texts drawn during the last finished frame, in drawing order. */
    public static List<DrawnText> lastFrameTexts() {
        return last;
    }

    /**
     * Recording drawn texts is an addition of this stub; Minecraft's DrawContext keeps no such
     * record.
     */
    private void record(String text, int x, int y, int color) {
        Vector3f p = matrices.method_23760().method_23761().transformPosition(x, y, 0, new Vector3f());
        synchronized (LOCK) {
            current.add(new DrawnText(text, Math.round(p.x()), Math.round(p.y()), color));
        }
    }

    /** getMatrices. */
    public class_4587 method_51448() {
        return matrices;
    }

    /** getScaledWindowWidth. */
    public int method_51421() {
        return client.method_22683().method_4486();
    }

    /** getScaledWindowHeight. */
    public int method_51443() {
        return client.method_22683().method_4502();
    }

    /** draw: flushes pending draws (the stand-in draws at once). */
    public void method_51452() {
    }

    /** setShaderColor. */
    public void method_51422(float r, float g, float b, float a) {
        // The flush does nothing here, while in Minecraft it draws the batched vertices before the
        // colour changes.
        method_51452();
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /** fill: an ARGB rectangle between the two corners. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        method_25296(x1, y1, x2, y2, color, color);
    }

    /** fillGradient: top colour to bottom colour. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        if (x1 > x2) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        if (x1 == x2 || y1 == y2) return;
        Matrix4f m = matrices.method_23760().method_23761();
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        b.method_22918(m, x1, y1, 0f).method_39415(colorTop);
        b.method_22918(m, x1, y2, 0f).method_39415(colorBottom);
        b.method_22918(m, x2, y2, 0f).method_39415(colorBottom);
        b.method_22918(m, x2, y1, 0f).method_39415(colorTop);
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> class_5944.builtin("position_color"));
        class_286.method_43433(b.method_60800());
        if (!blend) RenderSystem.disableBlend();
    }

    /** drawBorder: a one-pixel frame. */
    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** enableScissor: clips to the GUI box, inside any box already set. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] box = {x1, y1, x2, y2};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]),
                    Math.min(x2, outer[2]), Math.min(y2, outer[3])};
            box[2] = Math.max(box[0], box[2]);
            box[3] = Math.max(box[1], box[3]);
        }
        scissors.addLast(box);
        applyScissor(box);
    }

    /** disableScissor: back to the enclosing box, or none. */
    public void method_44380() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
        int[] outer = scissors.peekLast();
        if (outer == null) {
            RenderSystem.disableScissor();
        } else {
            applyScissor(outer);
        }
    }

    private void applyScissor(int[] box) {
        class_1041 w = client.method_22683();
        double s = w.method_4495();
        int fbH = w.method_4506();
        int x = (int) (box[0] * s);
        int y = (int) (fbH - box[3] * s);
        RenderSystem.enableScissor(x, y, (int) ((box[2] - box[0]) * s), (int) ((box[3] - box[1]) * s));
    }

    /** drawTextWithShadow(String). */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    /** drawTextWithShadow(Text). */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    /** drawTextWithShadow(OrderedText). */
    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return method_51430(textRenderer, text, x, y, color, true);
    }

    /** drawText(String). */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return method_51430(textRenderer, class_5481.of(class_5348.method_29430(text)), x, y, color, shadow);
    }

    /** drawText(Text). */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51430(textRenderer, text.method_30937(), x, y, color, shadow);
    }

    /** drawText(OrderedText): draws it and records it. Returns the x after the text. */
    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        record(class_5481.string(text), x, y, color);
        return textRenderer.draw(text, x, y, color, shadow, matrices.method_23760().method_23761());
    }

    /** drawCenteredTextWithShadow(String). */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    /** drawTexture(texture, x, y, u, v, width, height, textureWidth, textureHeight). */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        method_25293(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /**
     * drawTexture(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth,
     * textureHeight): the region at (u, v) stretched over the box.
     */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(() -> class_5944.builtin("position_tex"));
        Matrix4f m = matrices.method_23760().method_23761();
        float u0 = u / textureWidth;
        float u1 = (u + regionWidth) / textureWidth;
        float v0 = v / textureHeight;
        float v1 = (v + regionHeight) / textureHeight;
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        b.method_22918(m, x, y, 0f).method_22913(u0, v0);
        b.method_22918(m, x, y + height, 0f).method_22913(u0, v1);
        b.method_22918(m, x + width, y + height, 0f).method_22913(u1, v1);
        b.method_22918(m, x + width, y, 0f).method_22913(u1, v0);
        class_286.method_43433(b.method_60800());
    }

    /** Draws tooltip lines in a dark box near the mouse, kept inside the screen. */
    void drawTooltip(class_327 textRenderer, List<class_5481> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (class_5481 l : lines) w = Math.max(w, textRenderer.method_30880(l));
        int h = lines.size() == 1 ? 8 : 10 * lines.size() - 2;
        int tx = x + 12;
        int ty = y - 12;
        if (tx + w + 4 > method_51421()) tx = Math.max(4, x - 16 - w);
        if (ty + h + 4 > method_51443()) ty = method_51443() - h - 4;
        ty = Math.max(4, ty);
        method_25294(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0100010);
        method_49601(tx - 3, ty - 3, w + 6, h + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            method_51430(textRenderer, lines.get(i), tx, ty + i * 10, -1, true);
        }
    }
}
