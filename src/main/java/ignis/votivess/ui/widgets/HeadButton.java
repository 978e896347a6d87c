package ignis.votivess.ui.widgets;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Кнопка головной полосы: подпись колусом, иконка и хоткей-плашка. Наведение —
 * подсветка {@link DaldelinTokens#BUTTON_HOVER}, на нажатии содержимое сдвигается
 * вниз на 1u. Без текстур плашек — только смена цвета текста.
 *
 * <p>{@code hovered} сверяется с нарисованным прямоугольником по {@code x/w}
 * и высоте полосы.</p>
 */
public final class HeadButton {

    private static final float LABEL_U = 9f;
    private static final int GAP = 4;
    private static final int KEY = 12;
    /** Обводка хоткей-плашки. */
    private static final int KEY_EDGE = 0x61E8E2D8;
    /** Нарастание подсветки, мс. */
    private static final long HOVER_FADE_MS = 140;
    /** Предельная альфа подсветки. */
    private static final float HOVER_ALPHA = .85f;
    /** Насколько подсветка выступает за кнопку с каждой стороны. */
    private static final int PLATE_OUT = 8;

    public static final int TOP = 2;
    public static final int H = 20;
    private static final int BAR_H = 24;

    private final class_2561 label;
    private final String labelText;
    private final Icons.Icon icon;
    private final String keyCap;
    private final Runnable onPress;

    private int x, w;
    private boolean enabled = true;
    private boolean pressed;
    /** Когда курсор лёг на кнопку: от этого момента нарастает подсветка. */
    private long hoverSince = -1;
    /** Высота полосы, по которой центрируются кнопки. */
    private int barH = BAR_H;

    public HeadButton(String label, Icons.Icon icon, String keyCap,
                      Runnable onPress) {
        // A null label stays null, so measure, render and dump all skip the label part.
        this.label = label == null ? null : DaldelinTokens.colus(DaldelinTokens.spaced(label));
        this.labelText = label;
        this.icon = icon; this.keyCap = keyCap;
        this.onPress = onPress;
    }

    /** Кнопка из одной хоткей-плашки. */
    public static HeadButton keyOnly(String keyCap, Runnable onPress) {
        return new HeadButton(null, null, keyCap, onPress);
    }

    /** Высота полосы: кнопки центрируются по ней. */
    public void setBar(int barH) {
        this.barH = barH;
    }

    public int measure(class_327 font) {
        // With no label, the width is only the key plate, or 0 when there is no key either, and
        // the icon is ignored.
        if (label == null) return keyCap == null ? 0 : KEY;
        float scale = DaldelinTokens.colusScale(LABEL_U);
        int w = Math.round(DaldelinTokens.width(font, label, scale));
        if (icon != null) w += icon.w() + GAP;
        if (keyCap != null) w += KEY + GAP;
        return w;
    }

    public void place(class_327 font, int x) {
        this.x = x;
        this.w = measure(font);
    }

    public int x() { return x; }
    public int right() { return x + w; }
    public int top() { return TOP; }
    /**
     * The button is inset by TOP at top and bottom; with a 24 bar this gives 20.
     */
    public int height() { return barH - TOP * 2; }

    /**
     * Вертикали текста и хоткей-плашки считаются одной формулой для рендера
     * и дампа.
     */
    public int textY() { return (barH - 8) / 2; }
    /**
     * The key plate is centred in the bar; with a 24 bar and KEY=12 it sits at y=6.
     */
    public int keyY() { return (barH - KEY) / 2; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) pressed = false;
    }

    public boolean hovered(int mx, int my) {
        return mx >= x && mx < x + w && my >= TOP && my < TOP + height();
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        boolean hover = enabled && hovered(mx, my);
        long now = class_156.method_658();
        // Leaving the button resets the fade, so every new hover starts again from zero.
        if (!hover) hoverSince = -1;
        else if (hoverSince < 0) hoverSince = now;

        int dy = pressed && hover ? 1 : 0;
        float alpha = enabled ? 1f : 0.32f;

        // Подсветка плашкой шире кнопки на PLATE_OUT с каждой стороны,
        // нарастает линейно за HOVER_FADE_MS.
        if (hover && DaldelinTokens.plateTextures()) {
            // Grows linearly to HOVER_ALPHA; after 70 ms of hover it is 0.5×0.85 = 0.425.
            float k = Math.min(1f, (now - hoverSince) / (float) HOVER_FADE_MS) * HOVER_ALPHA;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, k);
            ctx.method_25293(DaldelinTokens.BUTTON_HOVER,
                    x - PLATE_OUT, TOP + dy, w + PLATE_OUT * 2, height(),
                    0, 0, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H);
            // The shader colour goes back to opaque white so later drawing is not tinted.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }

        int color = DaldelinTokens.alpha(hover ? 0xFFFFF6E8 : 0xFFCFC5B8, alpha);
        int cx = x;
        int ty = textY() + dy;
        if (icon != null) {
            Icons.draw(ctx, icon, cx, ty, color);
            cx += icon.w() + GAP;
        }
        if (label != null) {
            float scale = DaldelinTokens.colusScale(LABEL_U);
            int lw = Math.round(DaldelinTokens.width(font, label, scale));
            DaldelinTokens.draw(ctx, font, label, cx, ty, scale, color);
            // Однопиксельное подчёркивание — только вне наведения.
            if (!hover) {
                ctx.method_25294(cx, ty + 9, cx + lw, ty + 9 + 1,
                        DaldelinTokens.alpha(0x47E8E2D8, alpha));
            }
            cx += lw + GAP;
        }
        if (keyCap != null) {
            int ky = keyY() + dy;
            VssDraw.border(ctx, cx, ky, KEY, KEY, 1, DaldelinTokens.alpha(KEY_EDGE, alpha));
            int kw = font.method_1727(keyCap);
            // Centres the key text in the 12-wide plate, rounding up; a 5-wide glyph sits at cx+4.
            ctx.method_25303(font, keyCap, cx + (KEY - kw + 1) / 2, ky + 2, color);
        }
    }

    /**
     * Те же цифры, что на экране: рамка кнопки, подпись и хоткей-плашка
     * дочерними узлами.
     */
    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        d.add(id, parent, x, TOP, w, height());
        // It adds the icon width to stay in step with render, but the icon itself is not dumped as
        // its own node.
        int cx = x + (icon != null ? icon.w() + GAP : 0);
        if (label != null) {
            int lw = Math.round(DaldelinTokens.width(font, label, DaldelinTokens.colusScale(LABEL_U)));
            // Reported at height 9 to match the underline at ty+9, without the press offset.
            d.add(id + ".label", id, cx, textY(), lw, 9)
                    .text(labelText, LayoutDump.Font.COLUS, LABEL_U);
            cx += lw + GAP;
        }
        if (keyCap != null) d.add(id + ".key", id, cx, keyY(), KEY, KEY);
    }

    public boolean mouseClicked(int mx, int my) {
        if (!(enabled && hovered(mx, my))) return false;
        pressed = true;
        return true;
    }

    public boolean mouseReleased(int mx, int my) {
        if (!pressed) return false;
        pressed = false;
        if (enabled && hovered(mx, my)) { onPress.run(); return true; }
        return false;
    }
}
