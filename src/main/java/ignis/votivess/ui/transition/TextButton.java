package ignis.votivess.ui.transition;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Текстовая кнопка без обрамляющих полей. Три вида: k1 (колюсный акцентный
 * текст), k2 (спокойная) и k2-danger (красная, для деструктивных действий).
 * Клик срабатывает на отпускании над кнопкой.
 *
 * <p>При наведении на k1 под текстом плавно проявляется текстура
 * {@code DaldelinTokens.BUTTON_HOVER} (за {@code HOVER_FADE_MS}), если текстуры
 * плит включены. k2 и k2-danger подчёркнуты всегда, k1 — только без наведения.
 */
public final class TextButton {

    public enum Kind {
        K1,
        K2,
        K2_DANGER
    }

    /** Кегль колюсов; k2 держит кегль тела. */
    private static final float COLUS_U = 9F;

    /** Время проявления hover-плиты под k1 текстом, мс. */
    private static final long HOVER_FADE_MS = 140L;

    /** Пиковая яркость плиты под k1-текстом. */
    private static final float HOVER_ALPHA = 0.85F;

    /** Вылет hover-плиты за габарит кнопки по длине. */
    private static final int PLATE_OUT = 8;

    private final Kind kind;
    private final class_2561 label;
    private final Runnable onPress;
    /** Высота интерактива, unit. */
    public static final int H = 14;
    /** Раскладка: левая кромка и ширина, unit; {@link #place} пишет. */
    private int x;
    private int y;
    private int w;
    private boolean pressed;
    /** Время захода курсора (мс) для фейда плиты под k1; -1 — курсор не над кнопкой. */
    private long hoverSince = -1L;

    public TextButton(final Kind kind, final String label, final Runnable onPress) {
        this.kind = kind;
        // K1 stores the label already in the spaced colus form, so measure() and render() use a
        // different scale for it.
        this.label = kind == Kind.K1 ? DaldelinTokens.colus(DaldelinTokens.spaced(label)) : class_2561.method_43470(label);
        this.onPress = onPress;
    }

    public int measure(final class_327 font) {
        float scale = kind == Kind.K1 ? DaldelinTokens.colusScale(COLUS_U) : 1F;
        return Math.round(DaldelinTokens.width(font, label, scale));
    }

    /** Зафиксировать раскладку: вызывается раскладкой кадра. */
    public void place(final class_327 font, final int x, final int y) {
        // Until place() is called x, y and w are zero, and hovered() never fires because the width
        // is zero.
        this.x = x;
        this.y = y;
        this.w = measure(font);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return w;
    }

    /** Попадание курсора: полоса высотой H, сдвинутая на 2 вверх от {@code y}. */
    public boolean hovered(final int mx, final int my) {
        // Example: with y = 10 the button catches rows 8..21; the band is raised by 2 to match the
        // drawn text and underline.
        return mx >= x && mx < x + w && my >= y - 2 && my < y + H - 2;
    }

    /** Рисует hover-плиту под k1, текст и линию-подчёркивание. */
    public void render(
        final class_332 ctx,
        final class_327 font,
        final int mx,
        final int my
    ) {
        boolean hover = hovered(mx, my);
        long now = class_156.method_658();
        // hoverSince is reset when the cursor leaves, so each new hover starts the fade from zero.
        if (!hover) {
            hoverSince = -1L;
        } else if (hoverSince < 0) {
            hoverSince = now;
        }
        // While the button is held and the cursor is over it, all content shifts down by 1 as
        // feedback for the press.
        int top = y + (pressed && hover ? 1 : 0);

        // Под k1 при наведении проявляется плита, если текстуры плит включены.
        if (kind == Kind.K1 && hover && DaldelinTokens.plateTextures()) {
            // Fade reaches HOVER_ALPHA after 140 ms; at 70 ms plateAlpha = 0.5 · 0.85 ≈ 0.43.
            float plateAlpha = Math.min(1F, (now - hoverSince) / (float) HOVER_FADE_MS) * HOVER_ALPHA;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1F, 1F, 1F, plateAlpha);
            ctx.method_25293(DaldelinTokens.BUTTON_HOVER, x - PLATE_OUT, top - 6, w + 2 * PLATE_OUT, 20,
                0F, 0F, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H);
            // Shader colour and blending are restored so the alpha does not leak into the next
            // draw calls.
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.disableBlend();
        }

        int color = switch (kind) {
            case K1 -> hover ? 0xFFFFF6E8 : 0xFFCFC5B8;
            case K2 -> hover ? 0xFFFFF6E8 : 0xFFCFC5B8;
            case K2_DANGER -> hover ? 0xFFE07070 : 0xFFC85050;
        };
        float scale = kind == Kind.K1 ? DaldelinTokens.colusScale(COLUS_U) : 1F;
        DaldelinTokens.draw(ctx, font, label, x, top, scale, color);

        // Подчёркивание под текстом; у k1 под курсором его нет, опасные — приглушённым цветом текста.
        if (kind != Kind.K1 || !hover) {
            int line = kind == Kind.K2_DANGER
                ? DaldelinTokens.alpha(color, 0.28F)
                : 0x47E8E2D8;
            // The line is drawn 9 below top, right under a 1F text line.
            ctx.method_25294(x, top + 9, x + w, top + 9 + 1, line);
        }
    }

    /** Нажатие над кнопкой запоминается до отпускания. */
    public boolean mouseClicked(final int mx, final int my) {
        if (!hovered(mx, my)) {
            return false;
        }
        pressed = true;
        return true;
    }

    /** Отпускание над нажатой кнопкой — это и есть клик. */
    public boolean mouseReleased(final int mx, final int my) {
        if (!pressed) {
            return false;
        }
        // pressed is cleared before the hover check: releasing outside the button cancels the
        // press without a click.
        pressed = false;
        if (!hovered(mx, my)) {
            return false;
        }
        onPress.run();
        return true;
    }
}
