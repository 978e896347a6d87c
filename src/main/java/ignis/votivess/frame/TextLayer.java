package ignis.votivess.frame;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_2477;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Draws a TextLayout: the visible group plates, then per row its optional
 * plate, a darkening shadow and outline built from offset copies of the
 * glyphs, and the white ink on top.
 */
public final class TextLayer {
    private TextLayer() {
    }

    /**
     * Opaque white; the offset copies also use it, so in layer() they stamp full alpha into the
     * mask.
     */
    private static final int BASE_COLOR = 0xFFFFFFFF;
    private static final int MASK = 0xFFFFFFFF;

    /** Offsets of the eight outline copies around the ink. */
    private static final int[][] OUTLINE_SHIFTS = new int[][]{
            {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}
    };

    /** Offset of the single drop shadow copy. */
    private static final int[][] SHADOW_SHIFTS = new int[][]{{1, 1}};

    // Padding of the quads that clear and darken the area behind a row's
    // offset copies.
    private static final int LAYER_PAD_X = 2;
    private static final int LAYER_PAD_TOP = 4;
    private static final int LAYER_PAD_BOTTOM = 3;

    public static int outlineAlpha() {
        return outlineAlpha;
    }

    public static int shadowAlpha() {
        return shadowAlpha;
    }

    /**
     * Clamps to 0..255 because both values are used as 8-bit vertex alpha in quad().
     */
    static void setAlphas(int outline, int shadow) {
        outlineAlpha = Math.max(0, Math.min(255, outline));
        shadowAlpha = Math.max(0, Math.min(255, shadow));
    }

    /**
     * Volatile because a write from another thread must reach the draw loop; draw() reads each
     * value once per row.
     */
    private static volatile int outlineAlpha = 150;
    private static volatile int shadowAlpha = 110;

    private static final float Z_STEP = 0.1f;

    /** Draws the layout with its bubble origin at local (x, y). */
    public static void draw(class_332 gui, TextLayout.Layout layout, int x, int y, float scale) {
        if (layout == null || layout.groups().isEmpty()) {
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        class_4587 stack = gui.method_51448();
        boolean prev = BubbleGuard.begin();
        try {
            // Each plate and row is moved a further Z_STEP forward, so later draws sit above
            // earlier ones.
            float z = 0;
            for (TextLayout.Group group : layout.groups()) {
                if ((group.plateArgb() >>> 24) != 0) {
                    TextLayout.Rect frame = group.frame();
                    stack.method_22903();
                    stack.method_22905(scale, scale, 1.0f);
                    stack.method_46416(x, y, z);
                    z += Z_STEP;
                    gui.method_25294(frame.x(), frame.y(), frame.right(), frame.bottom(), group.plateArgb());
                    stack.method_22909();
                }
                for (TextLayout.Item item : group.items()) {
                    for (TextLayout.Row r : item.rows()) {
                        stack.method_22903();
                        stack.method_22905(scale, scale, 1.0f);
                        stack.method_46416(x + r.x(), y + r.y(), z);
                        z += Z_STEP;
                        // Everything after this line is in row units, so the row plate's height of
                        // ROW_H and the text offset (PAD_X, PAD_TOP) scale with px.
                        stack.method_22905(r.px(), r.px(), 1.0f);
                        if ((r.plateArgb() >>> 24) != 0) {
                            gui.method_25294(0, 0, r.plateWidth(), TextLayout.ROW_H, r.plateArgb());
                        }
                        class_5481 text = class_2477.method_10517().method_30934(r.text());
                        // Shadow first, then the outline, then the ink above both.
                        int shadowA = TextLayer.shadowAlpha;
                        int outlineA = TextLayer.outlineAlpha;
                        if (shadowA > 0) {
                            // The dz values 0.01, 0.02 and 0.03 keep shadow, outline and ink in
                            // that order within the row's Z_STEP.
                            layer(gui, font, text, r, SHADOW_SHIFTS, shadowA, 0.01f);
                        }
                        if (r.outline() && outlineA > 0) {
                            layer(gui, font, text, r, OUTLINE_SHIFTS, outlineA, 0.02f);
                        }
                        stack.method_22903();
                        stack.method_46416(0, 0, 0.03f);
                        gui.method_51430(font, text, TextLayout.PAD_X, TextLayout.PAD_TOP, BASE_COLOR, false);
                        stack.method_22909();
                        stack.method_22909();
                    }
                }
            }
        } finally {
            // Ends the guard with the value begin() returned, even when drawing throws.
            BubbleGuard.end(prev);
        }
    }

    /**
     * Darkens the area behind a row wherever one of its offset glyph copies
     * lands, using destination alpha as a scratch mask: clear it, stamp the
     * copies into it, scale it by the given alpha, then darken the colour by
     * it and reset alpha to opaque.
     */
    private static void layer(class_332 gui, class_327 font, class_5481 text,
                              TextLayout.Row r, int[][] shifts, int alpha, float dz) {
        // Flushes pending GUI draws first, so they do not render under the raw blend state set
        // below.
        gui.method_51452();
        class_4587 stack = gui.method_51448();
        stack.method_22903();
        stack.method_46416(0, 0, dz);
        Matrix4f mat = stack.method_23760().method_23761();
        float x0 = -LAYER_PAD_X, y0 = -LAYER_PAD_TOP;
        // The pads reach past the glyph area so the clear and darken quads also cover copies that
        // sit off the row.
        float x1 = r.plateWidth() + LAYER_PAD_X, y1 = TextLayout.ROW_H + LAYER_PAD_BOTTOM;
        try {
            // Clear destination alpha under the row.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO,
                    GlStateManager.class_4534.ONE,
                    GlStateManager.class_4535.ZERO,
                    GlStateManager.class_4534.ZERO);
            // A source factor of ZERO with alpha factors ZERO and ZERO writes alpha 0 over the
            // quad while leaving colour unchanged.
            quad(mat, x0, y0, x1, y1, 255);

            // Stamp the offset copies into alpha only.
            RenderSystem.depthMask(true);
            for (int[] s : shifts) {
                gui.method_51430(font, text, TextLayout.PAD_X + s[0], TextLayout.PAD_TOP + s[1], BASE_COLOR, false);
            }
            // Flushes the glyph copies so they land in the mask before the state changes again.
            gui.method_51452();

            // Scale the stamped alpha by the layer alpha.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO,
                    GlStateManager.class_4534.ONE,
                    GlStateManager.class_4535.ZERO,
                    GlStateManager.class_4534.SRC_ALPHA);
            quad(mat, x0, y0, x1, y1, alpha);

            // Darken the colour by that alpha and make alpha opaque again.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO,
                    GlStateManager.class_4534.ONE_MINUS_DST_ALPHA,
                    GlStateManager.class_4535.ONE,
                    GlStateManager.class_4534.ZERO);
            quad(mat, x0, y0, x1, y1, 255);
        } finally {
            // Restore the default GUI render state.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.defaultBlendFunc();
            // The finally block runs even on failure, so a stray colour mask or blend state never
            // leaks into later GUI draws.
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            stack.method_22909();
        }
    }

    private static void quad(Matrix4f mat, float x0, float y0, float x1, float y1, int color) {
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        buffer.method_22918(mat, x0, y0, 0).method_1336(0, 0, 0, color);
        buffer.method_22918(mat, x0, y1, 0).method_1336(0, 0, 0, color);
        buffer.method_22918(mat, x1, y1, 0).method_1336(0, 0, 0, color);
        buffer.method_22918(mat, x1, y0, 0).method_1336(0, 0, 0, color);
        RenderSystem.setShader(class_757::method_34540);
        class_286.method_43433(buffer.method_60800());
    }

    /**
     * Optional begin/end guard of the bubble chat mod, looked up reflectively.
     * When the mod is absent or any call fails, the guard does nothing.
     */
    static final class BubbleGuard {
        private static final MethodHandle BEGIN;
        private static final MethodHandle END;
        static {
            MethodHandle beginHandle = null;
            MethodHandle endHandle = null;
            try {
                // If this class or either method cannot be found, both handles stay null and
                // begin() and end() do nothing.
                Class<?> guard = Class.forName("ignis.bubblechat.animations.GuardRuntime");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                beginHandle = lookup.findStatic(guard, "beginGuard",
                        MethodType.methodType(boolean.class));
                endHandle = lookup.findStatic(guard, "endGuard",
                        MethodType.methodType(void.class, boolean.class));
            } catch (Throwable ignored) {
            }
            BEGIN = beginHandle;
            END = endHandle;
        }

        static boolean begin() {
            if (BEGIN == null) {
                return false;
            }
            try {
                // invokeExact needs the exact (boolean) return type; the cast supplies it.
                return (boolean) BEGIN.invokeExact();
            } catch (Throwable ignored) {
                return false;
            }
        }

        static void end(boolean prev) {
            if (END == null) {
                return;
            }
            try {
                END.invokeExact(prev);
            } catch (Throwable ignored) {
            }
        }
    }

}
