/*
 * Shows a one-time main-menu plate saying how much space the background cleanup of unfinished
 * recordings freed. register attaches tick, render and click hooks to each main-menu screen. While
 * in WAIT, tick polls RescueStatus at most once a second and moves to SHOWING or DONE. render
 * fades the plate in and records its rectangle, which allowClick then uses to dismiss it. All
 * state is static and shared by every menu screen, and nothing ever sets WAIT again, so once DONE
 * the plate stays gone for the rest of the run.
 */
package ignis.votivess.ui.title;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.VersionGate;
import ignis.votivess.store.rescue.RescueStatus;
import ignis.votivess.store.storage.StorageText;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** Плашка в главном меню: сколько места освободила уборка недосохранённых записей. */
public final class JunkNotice {

    private JunkNotice() {}

    /** Меньше 100 МБ освобождённого не показываем. */
    private static final long MIN_BYTES = 100L * 1024 * 1024;
    /** Как часто проверять, закончилась ли уборка. */
    private static final long RETRY_MS = 1000L;
    /**
     * Fade-in time: 100 ms after showing, alpha is 0.5, and from 200 ms on it is 1.
     */
    private static final long IN_MS = 200L;
    /**
     * Vertical gap kept between a visible VssNotice plate and this one.
     */
    private static final int STACK_GAP = 6;

    /**
     * WAIT polls the cleanup result, SHOWING draws the plate, and DONE is final.
     */
    private enum State { WAIT, SHOWING, DONE }

    private static State state = State.WAIT;
    /**
     * Starting at minus one interval lets the very first tick pass the throttle at any
     * non-negative clock value.
     */
    private static long lastCheck = -RETRY_MS;
    private static String text;
    private static long shownAt;
    /**
     * Guards against attaching the global listeners twice.
     */
    private static boolean registered;
    /** Прямоугольник плашки [x, y, w, h] — для проверки клика. */
    private static int[] plateRect;

    /**
     * Hooks are attached per screen instance inside AFTER_INIT, so every newly built main menu
     * gets its own listeners.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_442)) return;
            // Tick and render run through safe, so any exception logs once and sets DONE instead
            // of failing every frame.
            ScreenEvents.afterTick(screen).register(s -> safe(JunkNotice::tick));
            ScreenEvents.afterRender(screen).register((s, ctx, mx, my, d) -> safe(() -> render(ctx)));
            ScreenMouseEvents.allowMouseClick(screen).register(JunkNotice::allowClick);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // в мире плашка уже не нужна
            if (state == State.SHOWING) state = State.DONE;
        });
    }

    /**
     * Runs a task, and on any Throwable logs it and retires the plate for good.
     */
    private static void safe(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: плашка уборки недосохранённых записей", t);
            state = State.DONE;
        }
    }

    /**
     * Runs on every menu tick, but the time check below limits real work to one pass per RETRY_MS.
     */
    private static void tick() {
        if (state != State.WAIT) return;
        long now = class_156.method_658();
        if (now - lastCheck < RETRY_MS) return;
        lastCheck = now;

        // Without the gate or full version the plate is retired without ever being shown.
        if (!BetaGate.allowed() || !VersionGate.full()) {
            state = State.DONE;
            return;
        }
        // Уборка идёт фоном: ждём, пока станет ясно, что освобождено.
        if (!RescueStatus.done()) return;
        long freed = RescueStatus.freedBytes();
        // For example, 50 MB freed is under the 100 MB floor, so the plate is skipped for good.
        if (freed < MIN_BYTES) {
            state = State.DONE;
            return;
        }
        text = StorageText.freedNotice(freed);
        // The fade-in in render measures from this moment.
        shownAt = now;
        state = State.SHOWING;
        DaldelinSS.LOG.info("DaldelinSS: главное меню — «{}»", text);
    }

    private static void render(class_332 ctx) {
        // Cleared every frame, so a click only hits the plate if it was actually drawn on the last
        // frame.
        plateRect = null;
        if (state != State.SHOWING || text == null) return;
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        // если видна плашка VssNotice — встаём под неё
        int x = TitleProgressPlate.noticeX();
        int y = TitleProgressPlate.noticeY();
        // Stacks below VssNotice when it is visible; both plates use the same height.
        if (VssNotice.visible()) y += VssNotice.height() + STACK_GAP;
        // Linear fade from 0 to 1 over IN_MS, clamped at 1.
        float alpha = Math.min(1f, (class_156.method_658() - shownAt) / (float) IN_MS);

        // VssNotice's padding on each side of the text.
        int w = 2 * VssNotice.PAD_X + font.method_1727(text);
        int h = VssNotice.height();
        VssLayout.push(ctx);
        ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.alpha(0xF20E0A08, alpha));
        PlateGlyphs.border(ctx, x, y, w, h, DaldelinTokens.alpha(0x29E8E2D8, alpha));
        // Text is skipped while nearly transparent, and only the background and border draw.
        if (alpha >= 0.05f) {
            DaldelinTokens.draw(ctx, font, class_2561.method_43470(text), x + VssNotice.PAD_X, y + VssNotice.PAD_Y, 1f,
                    DaldelinTokens.alpha(0xFFE8E2D8, alpha));
        }
        VssLayout.pop(ctx);
        // Stored in the same layout units that allowClick gets from VssLayout.toU.
        plateRect = new int[] {x, y, w, h};
    }

    /** ЛКМ по плашке — исчезает целиком; остальное экран видит как есть. */
    private static boolean allowClick(class_437 screen,
                                      double mouseX, double mouseY, int button) {
        // Local copy, so a render clearing the field mid-check cannot break the bounds test.
        int[] rect = plateRect;
        // Other buttons, other states or no drawn plate pass the click through to the screen.
        if (button != 0 || state != State.SHOWING || rect == null) return true;
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // Half-open bounds: x from rect[0] up to but not including rect[0] + rect[2].
        if (mx < rect[0] || mx >= rect[0] + rect[2] || my < rect[1] || my >= rect[1] + rect[3]) {
            return true;
        }
        state = State.DONE;
        // Returning false keeps the screen from getting this click.
        return false; // поглощено
    }

    /**
     * Diagnostic one-line summary of state, text and freed bytes.
     */
    public static String describe() {
        return "плашка=" + state
                + (text != null && state == State.SHOWING ? " «" + text + "»" : "")
                + " освобождено=" + RescueStatus.freedBytes();
    }
}
