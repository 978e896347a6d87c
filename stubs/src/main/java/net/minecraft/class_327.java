// Stand-in for Minecraft 1.21 (host, not served by any registry): the text renderer (TextRenderer).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.stb.STBEasyFont;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * A fixed-advance font: every character is 6 pixels wide and a line 9 high. Printable ASCII is
 * drawn with stb_easy_font's glyphs; other characters as a hollow box in the cell.
 */
public class class_327 {
    /** The advance of every character. */
    private static final int ADVANCE = 6;

    /** fontHeight. */
    public final int field_2000 = 9;

    /**
     * This stub gives every character 6 whatever its style. In the game the width comes from each
     * glyph, and bold adds one.
     */
    private final class_5225 handler = new class_5225((cp, style) -> ADVANCE);
    private final Map<Integer, float[]> glyphRects = new HashMap<>();

    /** getWidth(String). */
    public int method_1727(String text) {
        return text == null ? 0 : (int) Math.ceil(handler.method_27488(class_5348.method_29430(text)));
    }

    /** getWidth(StringVisitable). */
    public int method_27525(class_5348 text) {
        return (int) Math.ceil(handler.method_27488(text));
    }

    /** getWidth(OrderedText). */
    public int method_30880(class_5481 text) {
        int[] n = {0};
        text.accept((i, st, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * ADVANCE;
    }

    /** trimToWidth. */
    public String method_27523(String text, int maxWidth) {
        return handler.method_27494(text, maxWidth, class_2583.field_24360);
    }

    /** wrapLines: word-wrapped lines no wider than the width. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> out = new ArrayList<>();
        for (class_5348 line : handler.method_27495(text, width, class_2583.field_24360)) {
            out.add(class_5481.of(line));
        }
        return out;
    }

    /** getTextHandler. */
    public class_5225 method_27527() {
        return handler;
    }

    /**
     * Draws the text at (x, y) under the matrix with the current shader colour; a style's colour
     * replaces the given RGB and keeps its alpha. An alpha of 0 in the colour means opaque.
     * Returns the x after the text.
     */
    int draw(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        int base = color;
        List<float[]> quads = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float[] pen = {x};
        text.accept((i, style, cp) -> {
            int c = style.method_10973() != null ? (base & 0xFF000000) | style.method_10973().method_27716() : base;
            float[] rects = rects(cp);
            if (shadow) {
                int sc = (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2);
                for (int r = 0; r < rects.length; r += 4) {
                    quads.add(new float[]{pen[0] + rects[r] + 1, y + rects[r + 1] + 1,
                            pen[0] + rects[r + 2] + 1, y + rects[r + 3] + 1});
                    colors.add(sc);
                }
            }
            for (int r = 0; r < rects.length; r += 4) {
                quads.add(new float[]{pen[0] + rects[r], y + rects[r + 1], pen[0] + rects[r + 2], y + rects[r + 3]});
                colors.add(c);
            }
            pen[0] += ADVANCE;
            return true;
        });
        if (!quads.isEmpty()) {
            class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (int q = 0; q < quads.size(); q++) {
                float[] r = quads.get(q);
                int c = colors.get(q);
                b.method_22918(matrix, r[0], r[1], 0f).method_39415(c);
                b.method_22918(matrix, r[0], r[3], 0f).method_39415(c);
                b.method_22918(matrix, r[2], r[3], 0f).method_39415(c);
                b.method_22918(matrix, r[2], r[1], 0f).method_39415(c);
            }
            boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> class_5944.builtin("position_color"));
            class_286.method_43433(b.method_60800());
            if (!blend) RenderSystem.disableBlend();
        }
        // The game adds 1 to the returned x when a shadow is drawn. In this stub the shadow never
        // changes it.
        return (int) pen[0];
    }

    /** The filled rectangles of one glyph in its cell, as x0, y0, x1, y1 quadruples. */
    private float[] rects(int cp) {
        return glyphRects.computeIfAbsent(cp, c -> {
            if (c == ' ' || Character.isWhitespace(c)) return new float[0];
            if (c < 33 || c > 126) {
                // A box outline for characters the easy font lacks.
                return new float[]{0, 1, 5, 2, 0, 7, 5, 8, 0, 2, 1, 7, 4, 2, 5, 7};
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer txt = stack.ASCII(String.valueOf((char) (int) c), true);
                ByteBuffer vb = MemoryUtil.memAlloc(16 * 4 * 64);
                try {
                    int n = STBEasyFont.stb_easy_font_print(0, 0, txt, null, vb);
                    float[] out = new float[n * 4];
                    for (int q = 0; q < n; q++) {
                        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
                        for (int v = 0; v < 4; v++) {
                            float vx = vb.getFloat((q * 4 + v) * 16);
                            float vy = vb.getFloat((q * 4 + v) * 16 + 4);
                            x0 = Math.min(x0, vx);
                            y0 = Math.min(y0, vy);
                            x1 = Math.max(x1, vx);
                            y1 = Math.max(y1, vy);
                        }
                        out[q * 4] = x0;
                        out[q * 4 + 1] = y0 + 1;
                        out[q * 4 + 2] = x1;
                        out[q * 4 + 3] = y1 + 1;
                    }
                    return out;
                } finally {
                    MemoryUtil.memFree(vb);
                }
            }
        });
    }
}
