package ignis.votivess.capture;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsSettings;
import ignis.votivess.quick.QuickThumbs;
import ignis.votivess.ui.Icons;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Плавающий тост «Слепок №N» в правом верхнем углу HUD: миниатюра кадра,
 * номер слепка и, в варианте с подписью, строка текста под миниатюрой.
 */
public final class SnapshotToast {
    private SnapshotToast() {}

    /** Ширина плашки. */
    private static final int CARD_W = 136;
    /** Высота с миниатюрой в 16:9. */
    private static final int CARD_H = 82;
    /** Высота с подписью: под миниатюрой строится текст. */
    private static final int CARD_H_CAPTION = 92;
    /** Точка, от которой ведётся подпись; общая для отрисовки и {@link #describe()}. */
    private static final int CAPTION_X = 6;
    private static final int CAPTION_Y = 80;

    /** Отступ от правого и от верхнего края. */
    private static final int MARGIN = 8;

    /** Миниатюра по отношению к плашке. Подпись идёт под ней, а не поверх картинки. */
    private static final int THUMB_X = 6;
    private static final int THUMB_Y = 6;
    private static final int THUMB_W = 124;
    private static final int THUMB_H = 70;

    /** Длина усиков у каждого угла. */
    private static final int CORNER_LEN = 6;
    private static final int CORNER_OUT = 2;

    /** Бейдж — номер снимка в углу плашки. */
    private static final int BADGE_X = 8;
    private static final int BADGE_Y = 8;
    private static final int BADGE_W = 13;
    private static final int BADGE_H = 11;

    /** Начальная альфа белой вспышки при появлении. */
    private static final int FLASH_ALPHA = 0x80;

    private static final float TEXT_MIN_ALPHA = 0.05F;

    /** Подпись «Слепок №N сохранён». */
    private static final String CAPTION_HEAD = "Слепок ";
    private static final String CAPTION_TAIL = " сохранён";
    /** Хвост, когда кадра НЕ будет: текст следует за тем, что реально вышло. */
    private static final String CAPTION_TAIL_NO_FRAME = " · без кадра";

    /** Крестик «без кадра» сидит в правом верхнем углу миниатюры, зеркально бейджу номера. */
    private static final int CROSS_BADGE_X = CARD_W - MARGIN - BADGE_W;

    private static final int PANEL = 0xF20E0A08;
    private static final int HAIR = 0x29E8E2D8;
    private static final int ACCENT = 0xFFE8823C;
    private static final int INK = 0xFFE8E2D8;
    private static final int BG = 0xFF0A0705;
    private static final int BADGE_BG = 0xE00E0A08;
    private static final int DANGER = 0xFFC85050;

    /** Размер текстуры миниатюры. */
    private static final int THUMB_TEX_W = 320;
    private static final int THUMB_TEX_H = 180;

    private static String sid;
    private static int number;
    /** Момент срабатывания: от него считается общий предел ожидания и показа. */
    private static long firedAtMs;
    /** Когда плашка легла на экран: жизнь считается от показа, а не от ожидания кадра. */
    private static long shownAtMs;
    private static boolean slide;
    private static boolean noFrame;
    private static SsSettings.Toast variant = SsSettings.Toast.THUMB;
    /** Последний прямоугольник плашки на экране, для {@link #describe()}. */
    private static int[] lastRect;

    public static void register() {
        // При отключении от сервера плашку убираем сразу.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> hide());
        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            try {
                render(context);
            } catch (Throwable t) {
                // Сбой отрисовки не должен ронять HUD: пишем в лог и прячем тост.
                DaldelinSS.LOG.error("DaldelinSS: тост слепка", t);
                hide();
            }
        });
    }

    /**
     * Слепок сохранён, кадр считается успевшим.
     *
     * <p>Настройка {@link SsSettings.Toast#SOUND} тост не показывает.
     */
    public static void show(String snapSid, int n, long nowMs) { show(snapSid, n, nowMs, true); }

    /**
     * Слепок сохранён. {@code frame} — будет ли кадр; без него тост показывает
     * пометку «без кадра».
     */
    public static void show(String snapSid, int n, long nowMs, boolean frame) {
        SsSettings.Toast v = SsSettings.get().toast();
        // The SOUND setting also hides any toast already on screen, because the new snapshot has
        // no card of its own.
        if (v == SsSettings.Toast.SOUND) { hide(); return; }
        // Вариант берётся из настройки при каждом показе.
        variant = v;
        // Въезжает только плашка, которая появляется заново; если прежняя ещё
        // показана, новая встаёт на её место без слайда.
        slide = shownAtMs == 0L;
        sid = snapSid;
        number = n;
        firedAtMs = nowMs;
        shownAtMs = 0L;
        noFrame = !frame;
    }

    /**
     * Кадр не вышел: помечаем тост, если он всё ещё про этот слепок.
     */
    public static void frameFailed(String snapSid, int n) {
        // A late failure for an older snapshot is ignored when the toast has already moved on to a
        // newer sid or number.
        if (sid != null && sid.equals(snapSid) && number == n) noFrame = true;
    }

    public static void hide() {
        sid = null;
        shownAtMs = 0L;
        lastRect = null;
    }

    /** Текстовое состояние тоста для диагностики. */
    public static String describe() {
        StringBuilder sb = new StringBuilder("настройка=").append(SsSettings.get().toast());
        if (sid == null) return sb.append(" тоста нет").toString();
        sb.append(" вариант=").append(variant).append(" №").append(number);
        long now = System.currentTimeMillis();
        sb.append(" с F7 ").append(now - firedAtMs).append(" мс");
        sb.append(shownAtMs == 0L
                ? " ждёт миниатюру" : " показан " + (now - shownAtMs) + " мс");
        if (noFrame) sb.append(" без кадра");
        int[] r = lastRect;
        if (r != null) {
            sb.append(" rect=").append(r[0]).append(',').append(r[1])
                    .append(' ').append(r[2]).append('×').append(r[3]);
        }
        if (variant == SsSettings.Toast.CAPTION) {
            // Та же строка и та же точка, что рисует drawCaption.
            sb.append(" подпись=«").append(CAPTION_HEAD).append('№').append(number)
                    .append(noFrame ? CAPTION_TAIL_NO_FRAME : CAPTION_TAIL)
                    .append("» в (").append(CAPTION_X).append(", ").append(CAPTION_Y).append(')');
        }
        if (class_310.method_1551().field_1690.field_1842) sb.append(" F1: скрыт");
        return sb.toString();
    }

    private static void render(class_332 context) {
        if (sid == null) return;
        long now = System.currentTimeMillis();
        // The overall cap of 2500 ms runs from firing, so a thumbnail wait plus the 2000 ms of
        // showing can never keep a stale toast past that point.
        if (now - firedAtMs > 2500L) { hide(); return; }
        class_310 mc = class_310.method_1551();
        // F1 прячет плашку, но не останавливает таймер тоста.
        if (mc.field_1687 == null || mc.field_1690.field_1842) return;

        // Миниатюра может ещё грузиться: до 500 мс от срабатывания ждём её,
        // прежде чем показать плашку.
        class_2960 thumb = texture();
        if (shownAtMs == 0L) {
            // The card waits for the thumbnail only while a frame is still expected and less than
            // 500 ms have passed; after that it is shown with an empty canvas.
            if (thumb == null && !noFrame && now - firedAtMs < 500L) return;
            // Lifetime, fade and flash all count from this moment, so time spent waiting for the
            // thumbnail does not shorten the visible life.
            shownAtMs = now;
        }
        long shown = now - shownAtMs;

        // 2 с на экране, последние 400 мс — затухание.
        long life = 2000L;
        if (shown >= life) { hide(); return; }
        // Alpha holds at 1 until 1600 ms, then falls linearly to 0 at 2000 ms; at 1800 ms it is 1
        // - 200/400 = 0.5.
        float alpha = shown < 1600L ? 1.0F : 1.0F - (shown - 1600L) / 400.0F; // жизнь → затухание

        // Слайд въезда справа: 160 мс, ease-out по кубической кривой.
        int cardX = context.method_51421() - MARGIN - CARD_W;
        if (slide && shown < 160L) {
            // Cubic ease-out: at 80 ms p is 0.5, ease is 0.875, and the card is still offset by
            // round(0.125 * 144) = 18 px to the right.
            float p = shown / 160.0F;
            float ease = 1.0F - (1.0F - p) * (1.0F - p) * (1.0F - p);
            // The starting offset of CARD_W + MARGIN puts the card just past the right edge of the
            // screen.
            cardX += Math.round((1.0F - ease) * (CARD_W + MARGIN));
        }

        boolean caption = variant == SsSettings.Toast.CAPTION;
        int cardH = caption ? CARD_H_CAPTION : CARD_H;
        // The rectangle is in screen coordinates and is stored before the translate below, so
        // describe() reports where the card actually sits.
        lastRect = new int[]{cardX, MARGIN, CARD_W, cardH};

        // Everything up to the matching pop is drawn in card-local coordinates after the
        // translate; an exception between them leaves the stack unbalanced.
        context.method_51448().method_22903();
        context.method_51448().method_46416(cardX, MARGIN, 0.0F);

        context.method_25294(0, 0, CARD_W, cardH, fade(PANEL, alpha));
        context.method_49601(0, 0, CARD_W, cardH, fade(HAIR, alpha));
        if (thumb != null) drawThumb(context, thumb, alpha);
        else {
            // Холст 16:9 даже без кадра: плашка не прыгает, когда кадр приехал
            // посреди показа.
            context.method_25294(THUMB_X, THUMB_Y, THUMB_X + THUMB_W, THUMB_Y + THUMB_H, fade(BG, alpha));
        }
        drawCorners(context, alpha);
        if (noFrame) drawNoFrame(context, alpha);

        // Бейдж поверх миниатюры — номер всегда есть, кадр может опоздать.
        context.method_25294(BADGE_X, BADGE_Y, BADGE_X + BADGE_W, BADGE_Y + BADGE_H, fade(BADGE_BG, alpha));
        String digits = String.valueOf(number);
        // Text is skipped once alpha drops below TEXT_MIN_ALPHA, so nearly invisible glyphs are
        // not drawn in the final frames of the fade.
        if (alpha >= TEXT_MIN_ALPHA) {
            int textW = mc.field_1772.method_1727(digits);
            context.method_25303(mc.field_1772, digits,
                    BADGE_X + (BADGE_W - textW) / 2, BADGE_Y + (BADGE_H - mc.field_1772.field_2000) / 2 + 1,
                    fade(INK, alpha));

            if (caption) drawCaption(context, mc, digits, alpha);
        }

        // Короткая белая вспышка в начале показа.
        if (shown < 180L) {
            // The flash starts at FLASH_ALPHA times the toast alpha and fades to zero over 180 ms;
            // at 90 ms it is round(128 * 0.5) = 64.
            int flash = Math.round(FLASH_ALPHA * (1.0F - shown / 180.0F) * alpha);
            if (flash > 0) context.method_25294(0, 0, CARD_W, cardH, flash << 24 | 0x00FFFFFF);
        }
        context.method_51448().method_22909();
    }

    /**
     * Подпись под миниатюрой: «Слепок №N сохранён» или с пометкой «без кадра».
     */
    private static void drawCaption(class_332 context, class_310 mc, String digits, float alpha) {
        int ink = fade(INK, alpha);
        int accent = fade(ACCENT, alpha);
        int x = CAPTION_X;
        context.method_25303(mc.field_1772, CAPTION_HEAD, x, CAPTION_Y, ink);
        x += mc.field_1772.method_1727(CAPTION_HEAD);
        // Знак «№» рисуется иконкой, тень — затемнённый акцент со сдвигом (1;1).
        int shadow = (accent & 0xFF000000) | ((accent >> 2) & 0x003F3F3F);
        Icons.draw(context, Icons.NUMERO, x + 1, CAPTION_Y + 1, shadow);
        Icons.draw(context, Icons.NUMERO, x, CAPTION_Y, accent);
        x += Icons.widthWithNumero(mc.field_1772, "№");
        context.method_25303(mc.field_1772, digits, x, CAPTION_Y, accent);
        x += mc.field_1772.method_1727(digits);
        context.method_25303(mc.field_1772, noFrame ? CAPTION_TAIL_NO_FRAME : CAPTION_TAIL, x, CAPTION_Y, ink);
    }

    /** Крестик «без кадра» в правом верхнем углу миниатюры. */
    private static void drawNoFrame(class_332 context, float alpha) {
        context.method_25294(CROSS_BADGE_X, BADGE_Y, CROSS_BADGE_X + BADGE_W, BADGE_Y + BADGE_H, fade(BADGE_BG, alpha));
        Icons.drawIn(context, Icons.CROSS, CROSS_BADGE_X, BADGE_Y, BADGE_W, BADGE_H, fade(DANGER, alpha));
    }

    /** Миниатюра кадра с альфой тоста. */
    private static void drawThumb(class_332 context, class_2960 thumb, float alpha) {
        RenderSystem.enableBlend();
        // The shader colour carries the toast alpha into the texture and is reset to white
        // straight afterwards, so later HUD drawing is not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        context.method_25293(thumb, THUMB_X, THUMB_Y, THUMB_W, THUMB_H,
                0f, 0f, THUMB_TEX_W, THUMB_TEX_H, THUMB_TEX_W, THUMB_TEX_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** Усики по углам миниатюры. */
    private static void drawCorners(class_332 context, float alpha) {
        int color = fade(ACCENT, alpha);
        int x0 = THUMB_X - CORNER_OUT;
        int y0 = THUMB_Y - CORNER_OUT;
        int x1 = THUMB_X + THUMB_W + CORNER_OUT;
        int y1 = THUMB_Y + THUMB_H + CORNER_OUT;
        // верхние углы, затем нижние
        context.method_25294(x0, y0, x0 + CORNER_LEN, y0 + 1, color);
        context.method_25294(x0, y0, x0 + 1, y0 + CORNER_LEN, color);
        context.method_25294(x1 - CORNER_LEN, y0, x1, y0 + 1, color);
        context.method_25294(x1 - 1, y0, x1, y0 + CORNER_LEN, color);
        context.method_25294(x0, y1 - 1, x0 + CORNER_LEN, y1, color);
        context.method_25294(x0, y1 - CORNER_LEN, x0 + 1, y1, color);
        context.method_25294(x1 - CORNER_LEN, y1 - 1, x1, y1, color);
        context.method_25294(x1 - 1, y1 - CORNER_LEN, x1, y1, color);
    }

    /**
     * Текстура миниатюры слепка; при ошибке — {@code null}, и плашка остаётся без кадра.
     */
    private static class_2960 texture() {
        try {
            return QuickThumbs.texture(sid, number);
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS: миниатюра тоста — {}", t.toString());
            return null;
        }
    }

    /** Умножает альфу цвета на альфу тоста. */
    private static int fade(int argb, float alpha) {
        // Unsigned shift so an alpha of 0xF2 or 0xFF is not sign-extended; with alpha 0.5, 0xF2
        // becomes round(242 * 0.5) = 121.
        int a = Math.round(((argb >>> 24) & 0xFF) * alpha);
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
