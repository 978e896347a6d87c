/*
 * Draws the right-hand panel: a row of tab headers over a body that is either the frame tab or the
 * shared editor shell's roleplay view. Every tab change goes through setTab, which also tells the
 * shell whether its roleplay view is visible, so the two never disagree. A header click only
 * records which tab was pressed, and the switch happens on release over that same header. Mouse,
 * wheel and tooltip input reach the frame tab only while it is the selected tab. place supplies
 * the geometry that render, dump and the hit tests all rely on.
 */
package ignis.votivess.ui.quick;

import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditHost;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.EditorShell;
import ignis.votivess.ui.widgets.LayoutDump;

import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Right-hand panel with two tabs: the roleplay view of the shared {@link EditorShell} and the frame tab.
 */
final class QuickPanel {
    private static final int LEFT_LINE = 0x1AE8E2D8;
    private static final int TAB_INK = 0xB8CFC5B8;

    /** Stroke under a hovered tab. */
    private static final int STROKE_HOVER = 0x66E8823C;
    private static final int STROKE_W = 14, STROKE_H = 3;

    /** Letter tracking of tab labels in compact layout. */
    private static final float COMPACT_EM = 0.1f;

    /** Tab order matches {@link #LABELS}. */
    enum Tab {
        ROLEPLAY, FRAME
    }

    /**
     * One label per Tab constant, in ordinal order; its length also sizes labels and flashUntil.
     */
    private static final String[] LABELS = {
            "\u041e\u0422\u042b\u0413\u0420\u041e\u0412\u041a\u0418",
            "\u041a\u0410\u0414\u0420" };

    /**
     * Styled copies built once in the constructor for normal layout; compact layout draws the raw
     * LABELS strings with tracking instead.
     */
    private final class_2561[] labels = new class_2561[LABELS.length];

    /** Time until which each tab's stroke flashes. */
    private final long[] flashUntil = new long[LABELS.length];
    private static final long FLASH_MS = 400;

    private final FrameTab frameTab;
    private final EditorShell shell;

    /**
     * Starts on ROLEPLAY, which is why the constructor makes the shell's roleplay view visible.
     */
    private Tab tab = Tab.ROLEPLAY;
    private int x, y, w, h;
    private int tabTop = 24, tabBottom = 46;
    private boolean compact;
    /**
     * Index of the header pressed and not yet released, or -1; cleared on every release.
     */
    private int pressed = -1;

    QuickPanel(QuickSession session, EditorShell shell, EditHost host) {
        frameTab = new FrameTab(session, host);
        this.shell = shell;
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = DaldelinTokens.colus(DaldelinTokens.spaced(LABELS[i]));
        }
        shell.setRoleplayVisible(true);
    }

    void place(EditorLayout l) {
        x = l.panelX();
        y = l.headH();
        w = l.panelW();
        h = l.h() - l.headH();
        tabTop = l.tabsY0();
        tabBottom = l.tabsY1();
        compact = l.compact();
        frameTab.place(l);
    }

    /** Label top, vertically centred in {@code [tabTop, tabBottom)}. */
    private int labelY() {
        // Centres a 9-pixel label; with tabTop 24 and tabBottom 46, (22 - 9 + 1) / 2 = 7, so the
        // label top is 31, and the +1 rounds an odd leftover downward.
        return tabTop + (tabBottom - tabTop - 9 + 1) / 2;
    }

    FrameTab frameTab() {
        return frameTab;
    }

    Tab tab() {
        return tab;
    }

    /** Tab id used in {@link LayoutDump}. */
    static String name(Tab t) {
        return t.name().toLowerCase(Locale.ROOT);
    }

    private void setTab(Tab t) {
        tab = t;
        shell.setRoleplayVisible(t == Tab.ROLEPLAY);
    }

    /** Briefly highlights an inactive tab. */
    void flashTab(Tab t) {
        if (t != tab) {
            // The active tab already shows a full stroke, so only inactive tabs get a flash
            // deadline, stored on the same clock render compares against.
            flashUntil[t.ordinal()] = class_156.method_658() + FLASH_MS;
        }
    }

    /** Name of the currently flashing tab, or {@code "-"}. */
    String flashing() {
        long now = class_156.method_658();
        for (Tab t : Tab.values()) {
            if (now < flashUntil[t.ordinal()]) {
                // If several tabs are flashing, the one with the lowest ordinal is reported.
                return t.name();
            }
        }
        return "-";
    }

    void showRoleplay() {
        setTab(Tab.ROLEPLAY);
    }

    /** Switches to the next or previous tab, wrapping around. */
    void cycle(boolean back) {
        Tab[] all = Tab.values();
        // Adding length - 1 instead of subtracting 1 keeps the sum non-negative before the modulo;
        // with two tabs, ROLEPLAY going back gives (0 + 1) % 2 = 1, FRAME.
        int i = (tab.ordinal() + (back ? all.length - 1 : 1)) % all.length;
        setTab(all[i]);
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        ctx.method_25294(x, y, x + w, y + h, 0xF20E0A08);
        ctx.method_25294(x, y, x + 1, y + h, LEFT_LINE);

        // Integer division can leave a few pixels at the right edge outside every column; tabAt
        // clamps those to the last tab.
        int tw = w / labels.length;
        float cs = DaldelinTokens.colusScale(9);
        for (int i = 0; i < labels.length; i++) {
            int tx = x + i * tw;
            boolean active = tab.ordinal() == i;
            // Hover and the pressed sink apply only to inactive tabs, so the active label never
            // moves.
            boolean hover = !active && tabAt(mx, my) == i;
            int dy = hover && pressed == i ? 1 : 0; // pressed label sinks by one pixel
            int color = active ? 0xFFE8823C : hover ? 0xFFFFF6E8 : TAB_INK;
            if (compact) {
                DaldelinTokens.drawTrackedCentered(ctx, font, LABELS[i], tx + tw / 2.0f, labelY() + dy, 9, COMPACT_EM, color);
            } else {
                DaldelinTokens.drawCentered(ctx, font, labels[i], tx + tw / 2.0f, labelY() + dy, cs, color);
            }
            boolean flashing = !active && class_156.method_658() < flashUntil[i];
            // A stroke colour of 0 means no stroke; the active and flashing tabs share the full
            // accent.
            int stroke = active || flashing ? 0xFFE8823C
                    : hover ? STROKE_HOVER : 0;
            if (stroke != 0) {
                int sx = tx + (tw - STROKE_W) / 2;
                ctx.method_25294(sx, tabBottom - STROKE_H, sx + STROKE_W, tabBottom, stroke);
            }
        }
        ctx.method_25294(x, tabBottom, x + w, tabBottom + 1, 0x29E8E2D8);

        if (tab == Tab.FRAME) {
            frameTab.render(ctx, font, mx, my);
        } else {
            shell.renderRoleplay(ctx, font, mx, my);
        }
    }

    private int tabAt(int mx, int my) {
        if (my < tabTop || my >= tabBottom || mx < x || mx >= x + w) {
            return -1;
        }
        // Clamp example: w 101 gives tw 50, and mx - x = 100 yields 2, clamped to tab 1.
        return Math.min(labels.length - 1, (mx - x) / (w / labels.length));
    }

    void dump(LayoutDump d, class_327 font) {
        d.add("panel", null, x, y, w, h);
        d.add("tabs", "panel", x, tabTop, w, tabBottom - tabTop);
        int tw = w / labels.length;
        for (int i = 0; i < labels.length; i++) {
            String id = "tabs." + name(Tab.values()[i]);
            int tx = x + i * tw;
            d.add(id, "tabs", tx, tabTop, tw, tabBottom - tabTop);
            // Measured the same way render draws the label in each layout, so the dumped box
            // matches what is shown.
            int lw = Math.round(compact
                    ? DaldelinTokens.trackedWidth(font, LABELS[i], 9, COMPACT_EM)
                    : DaldelinTokens.width(font, labels[i], DaldelinTokens.colusScale(9)));
            d.add(id + ".label", id, Math.round(tx + tw / 2.0f - lw / 2.0f), labelY(), lw, 9)
                    .text(LABELS[i], LayoutDump.Font.COLUS, 9);
        }
        if (tab == Tab.FRAME) {
            frameTab.dump(d, font, "panel");
        }
    }

    /** Screen centre of a tab header. */
    int[] tabCenter(Tab t) {
        int tw = w / labels.length;
        return new int[] {
                x + t.ordinal() * tw + tw / 2,
                (tabTop + tabBottom) / 2
        };
    }

    /** @return whether the click was consumed */
    boolean mouseClicked(int mx, int my) {
        int i = tabAt(mx, my);
        if (i < 0) {
            // Clicks outside the headers are offered to the frame tab only while it is selected.
            return tab == Tab.FRAME && frameTab.mouseClicked(mx, my);
        }
        pressed = i;
        return true;
    }

    boolean mouseDragged(int mx, int my) {
        return tab == Tab.FRAME && frameTab.mouseDragged(mx, my);
    }

    boolean wheel(int mx, int my, double amount) {
        return tab == Tab.FRAME && frameTab.wheel(mx, my, amount);
    }

    /** Tooltip of the frame tab; the roleplay tab has none here. */
    class_2561 tip(int mx, int my) {
        return tab == Tab.FRAME ? frameTab.tip(mx, my) : null;
    }

    /** @return whether the release was consumed by the frame tab or switched tabs */
    boolean mouseReleased(int mx, int my) {
        // The frame tab sees the release first so its own press state is settled even when a
        // header press is also pending.
        boolean changed = tab == Tab.FRAME && frameTab.mouseReleased(mx, my);
        if (pressed < 0) {
            return changed;
        }
        int i = pressed;
        pressed = -1;
        // Switches only when released over the pressed header and that tab is not already active;
        // releasing elsewhere cancels the press.
        if (tabAt(mx, my) == i && tab.ordinal() != i) {
            setTab(Tab.values()[i]);
            return true;
        }
        return changed;
    }
}
