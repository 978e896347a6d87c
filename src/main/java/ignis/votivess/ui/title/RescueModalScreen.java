/*
 * Modal that asks what to do about a recording the rescue could not restore. openIfNeeded opens it
 * for the first lost entry not yet asked about; later and discard send their command to
 * RescueStatus and then chain to the next unasked entry or close. ASKED is static and only grows,
 * so each recording base is shown at most once per run. Layout is recomputed every frame in
 * method_25394 and the buttons are placed there, so mouse handling tests positions from the last
 * render.
 */
package ignis.votivess.ui.title;

import ignis.votivess.DaldelinSS;
import ignis.votivess.store.rescue.RescueStatus;
import ignis.votivess.store.save.SaveText;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.widgets.DangerButton;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Модалка о записи, которую не удалось восстановить после сбоя. */
public final class RescueModalScreen extends class_437 implements VssScreen {

    /**
     * Card widths are in layout units; the compact one is used when VssLayout.full() is false.
     */
    private static final int CARD_W = 300;
    /** На малом окне — чуть уже карточка. */
    private static final int CARD_W_COMPACT = 260;
    private static final int PAD = 12;
    private static final int GAP = 10;
    private static final float TITLE_U = 13f;
    /** Записи, о которых уже спрашивали в этом запуске. */
    private static final Set<String> ASKED = new HashSet<>();

    /**
     * Entry this modal asks about; its base is the key in ASKED and in the commands.
     */
    private final RescueStatus.Lost lost;
    private final LinkButton later;
    private final DangerButton discard;

    private RescueModalScreen(RescueStatus.Lost lost) {
        super(class_2561.method_43470("Запись не восстановилась"));
        this.lost = lost;
        this.later = new LinkButton(class_2561.method_43470("Позже"), this::later);
        this.discard = new DangerButton(class_2561.method_43470("Удалить запись"), this::discard);
    }

    /** Открывает модалку о первой пропавшей записи, о которой ещё не спрашивали. */
    static void openIfNeeded(class_310 mc) {
        // Does not stack a second modal over one that is already open.
        if (mc == null || mc.field_1755 instanceof RescueModalScreen) return;
        // Спасение идёт фоном: до вердикта списка ещё нет — спрашивать не о чем.
        if (!RescueStatus.done()) return;
        RescueStatus.Lost next = next();
        if (next == null) return;
        // Marked as asked before opening, so a repeat call will not reopen the same entry.
        ASKED.add(next.base());
        mc.method_1507(new RescueModalScreen(next));
    }

    /** Первый из пропавших, о котором ещё не спрашивали в этом запуске. */
    private static RescueStatus.Lost next() {
        // The list may be null, which means nothing to ask.
        var lost = RescueStatus.lost();
        if (lost == null) return null;
        for (RescueStatus.Lost one : lost) {
            // Skips null entries and bases already asked, and returns the first that remains.
            if (one != null && !ASKED.contains(one.base())) return one;
        }
        return null;
    }

    private void later() {
        // Dismisses the entry without deleting it.
        act(() -> RescueStatus.dismiss(lost.base()));
    }

    private void discard() {
        act(() -> RescueStatus.discard(lost.base()));
    }

    /**
     * Runs a command and then moves on: it opens the next unasked entry, or clears the screen if
     * none remain.
     */
    private void act(Runnable command) {
        // Сбой команды только пишется в лог — модалка всё равно идёт дальше.
        try {
            command.run();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: команда спасению записи {} не прошла", lost.base(), t);
        }
        // Falls back to the global client when this screen has none attached.
        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        if (mc == null) return;
        RescueStatus.Lost next = next();
        if (next == null) mc.method_1507(null);
        else {
            ASKED.add(next.base());
            mc.method_1507(new RescueModalScreen(next));
        }
    }

    @Override
    public boolean method_25422() {
        // Returns false; Escape is handled in method_25404 instead.
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape and both Enter keys all pick "later", so a keyboard choice never deletes a
        // recording.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER
                || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            later.press();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go to the base screen.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // Short-circuit order tests later first, and its press blocks discard from seeing the same
        // click.
        return later.mouseClicked(mx, my) || discard.mouseClicked(mx, my)
                || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25406(mouseX, mouseY, button);
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // A non-short-circuit or, so both buttons clear their pressed flag even when one takes the
        // release.
        boolean taken = later.mouseReleased(mx, my) | discard.mouseReleased(mx, my);
        return taken || super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int w = VssLayout.width();
        int h = VssLayout.height();
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);

        VssLayout.push(ctx);
        ctx.method_25294(0, 0, w, h, 0x9E080503); // затемнение под модалкой
        // Picks the card width, 300 or 260, from the layout mode.
        int cardW = VssLayout.full() ? CARD_W : CARD_W_COMPACT;
        int textW = cardW - PAD * 2;
        var lines = field_22793.method_1728(class_2561.method_43470(body()), textW);
        // Title height is the serif scale for 13 units applied to a 9-pixel line.
        int titleH = Math.round(DaldelinTokens.serifScale(TITLE_U) * 9);
        // Padding, title, gap, 10 px per wrapped line, gap, button and padding; three lines give
        // 12 + titleH + 10 + 30 + 10 + DangerButton.H + 12.
        int cardH = PAD + titleH + GAP + lines.size() * 10 + GAP + DangerButton.H + PAD;
        int cardX = (w - cardW) / 2;
        int cardY = (h - cardH) / 2;
        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xF0201510);
        PlateGlyphs.border(ctx, cardX, cardY, cardW, cardH, 0xFF533B2A);
        DaldelinTokens.draw(ctx, field_22793, DaldelinTokens.serif("Запись не восстановилась"),
                cardX + PAD, cardY + PAD, DaldelinTokens.serifScale(TITLE_U), 0xFFE8E2D8);
        int y = cardY + PAD + titleH + GAP;
        for (var line : lines) {
            ctx.method_35720(field_22793, line, cardX + PAD, y, 0xFFCFC5B8);
            y += 10;
        }
        // Buttons sit on the card's bottom padding line.
        int buttonsY = cardY + cardH - PAD - DangerButton.H;
        int discardW = discard.measureWidth(field_22793);
        discard.setBounds(cardX + cardW - PAD - discardW, buttonsY, discardW, DangerButton.H);
        // Later sits left of discard with a GAP between them, lowered 3 units within the button
        // row.
        later.place(field_22793, discard.x() - GAP - later.measureWidth(field_22793), buttonsY + 3);
        later.render(ctx, field_22793, mx, my);
        discard.render(ctx, field_22793, mx, my);
        VssLayout.pop(ctx);
    }

    /**
     * Body text: start day, session time, size and snapshot count of the lost recording.
     */
    private String body() {
        return SaveText.day(lost.startWall()) + " · сессия " + SaveText.time(lost.startWall())
                + " · " + SaveText.size(lost.bytes()) + " · слепков: " + lost.snaps()
                + ". ReplayMod не смог дописать её после сбоя игры.";
    }
}
