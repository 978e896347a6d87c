package ignis.votivess.ui.title;

import ignis.votivess.DaldelinSS;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Компактная плашка сообщения об ошибке: полупрозрачный прямоугольник, рамка,
 * красный крестик и светлый текст. Новое сообщение вытесняет предыдущее.
 *
 * <p>Вызывающий код зовёт {@link #error(String)}; плашка рисует себя сама — через
 * {@link HudRenderCallback} в игре без открытого экрана и через
 * {@code ScreenEvents.afterRender} поверх экранов. {@link #render} принимает
 * координаты в юнитах макета, в пиксели их переводит {@link VssLayout}.
 */
public final class VssNotice {

    /** Тайминг в мс: вход, удержание, выход. */
    private static final long IN_MS = 200L;
    private static final long HOLD_MS = 6000L;
    private static final long OUT_MS = 500L;

    /** Поля плашки в юнитах макета: текст и красный знак внутри. */
    static final int PAD_X = 6;

    static final int PAD_Y = 4;

    /** Размер красного знака. */
    private static final int ICON = 7;

    private static final int ICON_GAP = 5;

    /**
     * volatile lets error() be called from a thread other than the render thread; message and
     * shownAt are written separately, so a frame may see the new text with the old time.
     */
    private static volatile String message;
    private static volatile long shownAt;
    private static boolean registered;

    private VssNotice() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        HudRenderCallback.EVENT.register((ctx, tickCounter) -> {
            class_310 mc = class_310.method_1551();
            // In-game the HUD draws only with no screen open; with a screen open, drawing goes
            // through the afterRender hook below, so a single frame never draws it twice.
            if (mc != null && mc.field_1755 == null) {
                draw(ctx);
            }
        });
        // Attached to every screen, not only the title screen, so the notice stays visible over
        // any menu.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) ->
            ScreenEvents.afterRender(screen).register((s, ctx, mouseX, mouseY, delta) -> draw(ctx)));
    }

    /** Рисует сообщение, если оно видимо; без сообщения ничего не делает. */
    private static void draw(class_332 ctx) {
        if (!visible()) {
            return;
        }
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                return;
            }
            VssLayout.push(ctx);
            render(ctx, mc.field_1772, TitleProgressPlate.noticeX(), TitleProgressPlate.noticeY());
            VssLayout.pop(ctx);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: плашка сообщения не нарисована", t);
            // After a drawing error the message is dropped so the exception is not repeated every
            // frame.
            message = null;
        }
    }

    /** Показать ошибку: плашка одна, новая вытесняет предыдущую. */
    public static void error(final String text) {
        // null and blank text are ignored without replacing the current message.
        if (text == null || text.isBlank()) {
            return;
        }
        message = text;
        shownAt = class_156.method_658();
        DaldelinSS.LOG.warn("DaldelinSS: {}", text);
    }

    /** Сообщение на экране в этом кадре (после анимации очищает себя сам). */
    public static boolean visible() {
        if (message == null) {
            return false;
        }
        // Full lifetime is 200 + 6000 + 500 = 6700 ms; after that the message clears itself on the
        // first check.
        if (class_156.method_658() - shownAt > IN_MS + HOLD_MS + OUT_MS) {
            message = null;
            return false;
        }
        return true;
    }

    /** Ширина плашки в юнитах макета. */
    public static int width(final class_327 font) {
        String text = message;
        if (text == null) {
            return 0;
        }
        // Example: with 40-unit text the width is 12 + 7 + 5 + 40 = 64.
        return PAD_X * 2 + ICON + ICON_GAP + font.method_1727(text);
    }

    /** Высота плашки: поля плюс строка текста высотой 9. */
    public static int height() {
        // 9 is the font line height; with PAD_Y = 4 the plate is 17 units tall.
        return 2 * PAD_Y + 9;
    }

    /**
     * Рисует плашку с левым верхним углом в {@code (x, y)}. Позицию выбирает
     * вызывающий; прозрачность следует кривой входа, удержания и выхода.
     */
    public static void render(
        final class_332 ctx,
        final class_327 font,
        final int x,
        final int y
    ) {
        // Reads the field once so a concurrent error() cannot swap the text between the check and
        // drawing.
        String text = message;
        if (text == null || !visible()) {
            return;
        }
        float a = alpha();

        int w = width(font);
        int h = height();
        ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.alpha(0xE81E1812, a));
        PlateGlyphs.border(ctx, x, y, w, h, DaldelinTokens.alpha(0xFF533B2A, a));
        // The cross is offset 1 unit down to align with the text line.
        PlateGlyphs.cross(ctx, x + PAD_X, y + PAD_Y + 1, 0xFFC85050, a);
        DaldelinTokens.draw(ctx, font, class_2561.method_43470(text), x + PAD_X + ICON + ICON_GAP,
            y + PAD_Y, 1F, DaldelinTokens.alpha(0xFFE8E2D8, a));
    }

    /** Кривая прозрачности: вход, удержание, выход. */
    private static float alpha() {
        long passed = class_156.method_658() - shownAt;
        if (passed < IN_MS) {
            // Fade-in is linear: 100 ms after display alpha is 0.5; after HOLD it falls linearly,
            // at 6450 ms it is 0.5.
            return passed / (float) IN_MS;
        }
        long fadeStart = IN_MS + HOLD_MS;
        if (passed < fadeStart) {
            return 1F;
        }
        // max guards against negative alpha if render falls past the end of the lifetime.
        return Math.max(0F, 1F - (passed - fadeStart) / (float) OUT_MS);
    }
}
