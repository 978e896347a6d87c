package ignis.votivess.ui.title;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.store.rescue.RescueStatus;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.transition.TransitionStand;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Плашка очереди слепков в главном меню: сверху слева спиннер (или красный
 * крестик при неудаче), заголовок «СЛЕПКИ» и текст этапа из {@link TitleProgress}.
 *
 * <p>Пока {@link RescueStatus} восстанавливает записи, плашка показывает его фазу
 * поверх собственного состояния. {@code RescueStatus} здесь только читается;
 * модалка «Запись не восстановилась» открывается на тике меню через
 * {@code RescueModalScreen.openIfNeeded}. Клик по плашке передаётся в
 * {@code TitleProgress.click()}.
 */
public final class TitleProgressPlate {

    /** Геометрия плашки, в юнитах {@link VssLayout} от левого края. */
    private static final int X = 8;

    private static final int Y = 8;
    private static final int W = 184;
    private static final int H = 28;

    private static final int ICON_X = 8;
    private static final int ICON_Y = 8; // центр спиннера: (16, 16)
    private static final int ICON_SIZE = 12;
    private static final int TEXT_X = 26;
    private static final int TITLE_Y = 5;
    private static final int LINE_Y = 16;
    private static final float TITLE_U = 9.0F;
    private static final int NOTICE_GAP = 6;

    private static boolean registered;

    private TitleProgressPlate() {
    }

    /**
     * Guarded so that repeated calls do not stack duplicate per-screen listeners or register the
     * stand twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // AFTER_INIT fires on every init of a screen, including resizes, and the per-screen events
        // are tied to that screen instance, so hooks are attached only to the title screen
        // (class_442).
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_442)) {
                return;
            }
            ScreenEvents.afterRender(screen).register(TitleProgressPlate::afterRender);
            ScreenEvents.afterTick(screen).register(TitleProgressPlate::afterTick);
            ScreenMouseEvents.allowMouseClick(screen).register(TitleProgressPlate::allowClick);
        });
        if (SpikeGate.enabled()) {
            TransitionStand.register();
        }
    }

    /** То, что плашка рисует в этом кадре. Восстановление записей — поверх нашего run'а. */
    private record View(TitleProgress.State state, String text, float alpha) {

        static final View NONE = new View(TitleProgress.State.HIDDEN, "", 0F);
    }

    /**
     * Rescue progress takes priority over our own state: while a phase is present the plate is
     * forced visible at full alpha, even if TitleProgress is HIDDEN.
     */
    private static View view() {
        TitleProgress.State own = TitleProgress.state();
        String phase = rescuePhase();
        if (phase != null) {
            return new View(TitleProgress.State.WORKING, phase, 1F);
        }
        if (own == TitleProgress.State.HIDDEN) {
            return View.NONE;
        }
        return new View(own, TitleProgress.text(), TitleProgress.alpha());
    }

    /** Фаза восстановления записей, пока {@code RescueStatus} её держит. */
    private static String rescuePhase() {
        // Any failure while reading rescue state is logged and treated as "no rescue", so
        // rendering and click handling still fall back to our own state.
        try {
            if (!RescueStatus.working()) {
                return null;
            }
            String phase = RescueStatus.phase();
            // A blank phase counts as absent, so the plate is never shown with an empty stage
            // line.
            return phase == null || phase.isBlank() ? null : phase;
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: состояние спасения записей не прочитано", t);
            return null;
        }
    }

    /** Открыть модалку восстановления, если она нужна. */
    private static void afterTick(final class_437 screen) {
        try {
            // Runs on every title-screen tick; the error is caught so a failed modal cannot break
            // the menu tick.
            RescueModalScreen.openIfNeeded(class_310.method_1551());
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: модалка «Запись не восстановилась» не открыта", t);
        }
    }

    private static void afterRender(class_437 screen, class_332 ctx, int mouseX, int mouseY, float delta) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                return;
            }
            class_327 font = mc.field_1772;
            View view = view();
            // Layout units are converted to pixels between push and pop; if render throws, pop is
            // skipped and only the catch below runs.
            VssLayout.push(ctx);
            render(ctx, font, view);
            VssLayout.pop(ctx);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: плашка слепков не нарисована", t);
            // After a drawing error our own state is reset so the same failure is not repeated
            // every frame; rescue phases are not cleared.
            TitleProgress.clear();
        }
    }

    private static void render(
        final class_332 ctx,
        final class_327 font,
        final View view
    ) {
        if (view.state() == TitleProgress.State.HIDDEN) {
            return;
        }
        float a = view.alpha();
        if (a <= 0F) {
            return;
        }

        // Background and border go first so the icon and both text lines are drawn over them;
        // every colour is scaled by the same alpha so the whole plate fades together.
        ctx.method_25294(X, Y, X + W, Y + H, DaldelinTokens.alpha(0xF20E0A08, a));
        PlateGlyphs.border(ctx, X, Y, W, H, DaldelinTokens.alpha(0x29E8E2D8, a));

        // FAILED swaps the spinner for a red cross at the same spot, so the text column at TEXT_X
        // never shifts between states.
        if (view.state() == TitleProgress.State.FAILED) {
            PlateGlyphs.crossIn(ctx, X + ICON_X, Y + ICON_Y, ICON_SIZE,
                0xFFC85050, a);
        } else {
            PlateGlyphs.spinner(ctx, X + ICON_X, Y + ICON_Y, ICON_SIZE,
                0xFFE8823C, a);
        }

        DaldelinTokens.draw(
            ctx,
            font,
            DaldelinTokens.colus(DaldelinTokens.spaced("СЛЕПКИ")),
            X + TEXT_X,
            Y + TITLE_Y,
            DaldelinTokens.colusScale(TITLE_U),
            DaldelinTokens.alpha(0xFFCFC5B8, a)
        );
        // The stage line turns red only on failure; the title colour does not depend on state.
        int lineColor = view.state() == TitleProgress.State.FAILED
            ? 0xFFC85050
            : 0xFF9C958B;
        DaldelinTokens.draw(
            ctx,
            font,
            class_2561.method_43470(view.text()),
            X + TEXT_X,
            Y + LINE_Y,
            1F,
            DaldelinTokens.alpha(lineColor, a)
        );
    }

    /** Плашка на экране в этом кадре. */
    static boolean drawn() {
        // Uses the same view() as rendering, so hit testing and notice placement match exactly
        // what is drawn in this frame.
        View view = view();
        return view.state() != TitleProgress.State.HIDDEN && view.alpha() > 0F;
    }

    /**
     * Верхний край сообщения канала. В главном меню, пока плашка нарисована,
     * сообщение встаёт под неё (ниже {@code Y + H} с зазором); иначе — на {@code Y}.
     */
    static int noticeY() {
        class_310 mc = class_310.method_1551();
        // Outside the title screen the plate is never drawn, so the notice stays at the top even
        // if TitleProgress is active.
        boolean inMenu = mc != null && mc.field_1755 instanceof class_442;
        // With the current constants, 8 + 28 + 6 = 42 units, just below the plate's bottom edge at
        // 36.
        return inMenu && drawn() ? Y + H + NOTICE_GAP : Y;
    }

    /** Левый край канала — всегда по левому краю плашки. */
    static int noticeX() {
        return X;
    }

    /**
     * Левый клик по видимой плашке (при заданном {@code TitleProgress.base()})
     * уходит в {@code TitleProgress.click()} и дальше не передаётся.
     */
    private static boolean allowClick(
        final class_437 screen,
        final double mouseX,
        final double mouseY,
        final int button
    ) {
        // Only the left button (0) is intercepted; all other clicks pass through to the menu.
        if (button != 0) {
            return true;
        }
        // Without base() the visible plate does not swallow clicks, and the click reaches the
        // buttons underneath.
        if (!drawn() || TitleProgress.base() == null) {
            return true;
        }
        // The cursor is converted to layout units so it can be compared with X/Y/W/H; the right
        // and bottom edges are exclusive.
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        if (mx < X || mx >= X + W || my < Y || my >= Y + H) {
            return true;
        }
        TitleProgress.click();
        // false cancels further handling of the click by the screen.
        return false;
    }
}
