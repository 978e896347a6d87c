package ignis.votivess.ui.quick;

import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.quick.session.QuickTexture;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Horizontal ribbon of frame cards under the preview. Cards are scrolled with arrows when the row overflows;
 * a separator with the start time is drawn between frames of different sessions.
 */
final class QuickLane {
    private int x, y, w, h;
    private int cardW = 96, cardH = 54, step = 104;
    private boolean compact;

    /** Extra gap between cards of different sessions. */
    static final int SEP_EXTRA = 24;
    private static final int SEP_Y = 11;
    private static final int BADGE_W = 13, BADGE_H = 11;
    private static final int ARROW_W = 10, ARROW_GAP = 4;
    private static final int SPIN = 12;
    private static final int EDGE = 0x38E8E2D8;
    private static final int EDGE_HOVER = 0x99E8E2D8;
    private static final int OUTER_CURRENT = 0x99000000;
    private static final int BADGE_BG = 0xE00E0A08;
    private static final int BADGE_INK_CURRENT = 0xFF1A0E06;
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Gap between a card and its caption. */
    private static final int CAPTION_DY = 3;
    /** Offset of the current-card stroke below the card. */
    private static final int STROKE_DY = 14;
    private final QuickSession session;

    /** First visible card. */
    private int firstCard;
    private int pressed = -1;
    private int arrowPressed;

    private int hoverCard = -1;
    private long hoverSince;

    /** Horizontal offset of every card relative to the first one. */
    private int[] pos = new int[0];

    /** Whether the row is wider than the ribbon and needs arrows. */
    private boolean overflow;
    private int vx, vw;

    /** Last card drawn in the previous frame, or -1. */
    private int lastVisible = -1;

    /** Current index and area width last scrolled into view. */
    private int followed = -1;
    private int followedW = -1;

    QuickLane(QuickSession session) {
        this.session = session;
    }

    void place(EditorLayout l) {
        x = l.vfX();
        y = l.ribbonY();
        w = l.vfW();
        h = l.ribbonH();
        cardW = l.cardW();
        cardH = l.cardH();
        step = l.cardStep();
        compact = l.compact();
    }

    boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Recomputes card offsets every frame, so a day that grew or shrank is laid out again; a null
     * day gives an empty row.
     */
    private void measure(QuickDay day) {
        int n = day == null ? 0 : day.size();
        if (pos.length != n) {
            pos = new int[n];
        }
        int cx = 0;
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                // Each card sits one step after the previous one, plus SEP_EXTRA where a new
                // session starts; with step 104 and cardW 96, three cards with a session change
                // before the third land at 0, 104 and 232.
                cx += step + (boundary(day, i) ? SEP_EXTRA : 0);
            }
            pos[i] = cx;
        }
        int total = n == 0 ? 0 : pos[n - 1] + cardW;
        overflow = total > w;
        // with overflow the cards sit between the two arrows
        vx = overflow ? x + ARROW_W + ARROW_GAP : x;
        vw = overflow ? w - 2 * (ARROW_W + ARROW_GAP) : w;
        if (!overflow) {
            firstCard = 0;
        }
        // Clamps the first visible card after the day or width changed, so it never points past
        // the last card or leaves empty space at the end.
        firstCard = Math.max(0, Math.min(firstCard, maxFirst(n)));
    }

    /** Whether card {@code i} starts a new session. */
    private static boolean boundary(QuickDay day, int i) {
        // Sessions are told apart by the frame's base name, so two frames of one session must
        // share an equal base.
        return i > 0 && !day.get(i).base().equals(day.get(i - 1).base());
    }

    /** Smallest first index that still shows the last card. */
    private int maxFirst(int n) {
        if (n == 0) {
            return 0;
        }
        int end = pos[n - 1] + cardW;
        // Linear scan from the left; with cards at 0, 104, 208 and vw 200, end is 304 and the
        // first f with 304 - pos[f] <= 200 is 2.
        for (int f = 0; f < n; ++f) {
            if (end - pos[f] <= vw) {
                return f;
            }
        }
        // Reached only when even the last card alone is wider than the area.
        return n - 1;
    }

    /** Whether card {@code i} is fully visible when {@code f} is the first card. */
    private boolean fits(int i, int f) {
        int rel = pos[i] - pos[f];
        // A card counts as visible only when it fits completely; partly shown cards are cut off
        // rather than clipped.
        return rel >= 0 && rel + cardW <= vw;
    }

    /** Scrolls the current card into view when it or the area width changes. */
    private void follow(int n) {
        int cur = session.index();
        // Runs once per change of the current index or area width, so manual arrow scrolling is
        // not undone on every frame.
        if (cur == followed && vw == followedW || cur < 0 || cur >= n) {
            return;
        }
        followed = cur;
        followedW = vw;
        if (cur < firstCard) {
            firstCard = cur;
        } else {
            // Advances one card at a time until the current card fits; stops at cur itself so a
            // card wider than the area still ends up first.
            while (firstCard < cur && !fits(cur, firstCard)) {
                ++firstCard;
            }
        }
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        QuickDay day = session.day();
        measure(day);
        int n = pos.length;
        follow(n);
        QuickTexture tex = session.textures();
        int cur = session.index();
        int hover = cardAt(mx, my);
        // Reset before drawing; cardAt, dump and the forward arrow rely on the value from the most
        // recent render.
        lastVisible = -1;
        for (int i = firstCard; i < n; ++i) {
            if (!fits(i, firstCard)) {
                break;
            }
            lastVisible = i;
            int cx = vx + pos[i] - pos[firstCard];
            if (i > firstCard && boundary(day, i)) {
                // Puts the separator in the middle of the widened gap: (step - cardW + SEP_EXTRA)
                // / 2 is 16 with the default sizes.
                renderSeparator(ctx, font, day.get(i), cx - (step - cardW + SEP_EXTRA) / 2);
            }
            renderCard(ctx, font, tex, day.get(i), i, cx, i == cur, i == hover, i == pressed && i == hover);
        }
        if (overflow) {
            // Back is enabled only when cards are hidden on the left; forward only when the last
            // drawn card is not the final one.
            renderArrow(ctx, Icons.BACK, x, firstCard > 0, mx, my);
            renderArrow(ctx, Icons.FORWARD, x + w - ARROW_W, lastVisible >= 0 && lastVisible < n - 1, mx, my);
        }
        // Restarts the hover timer only when the hovered card changes, which is what the tooltip
        // delay is measured from.
        if (hover != hoverCard) {
            hoverCard = hover;
            hoverSince = class_156.method_658();
        }
    }

    /** Vertical line with the session start time above it. */
    private void renderSeparator(class_332 ctx, class_327 font, QuickDay.Frame f, int sx) {
        ctx.method_25294(sx, y + SEP_Y, sx + 1, y + SEP_Y + cardH, 0x29E8E2D8);
        String t = startTime(f.base());
        if (t != null) {
            ctx.method_25303(font, t, sx - (font.method_1727(t) - 1) / 2, y, 0xFF9C958B);
        }
    }

    private void renderCard(class_332 ctx, class_327 font, QuickTexture tex, QuickDay.Frame f,
            int i, int cx, boolean current, boolean hover, boolean down) {
        // A hovered card lifts by one pixel, except while it is being pressed.
        int cy = y - (hover && !down ? 1 : 0);
        boolean failed = f.failed() || tex.broken(f);
        class_2960 thumb = tex.thumb(f);
        ctx.method_25294(cx, cy, cx + cardW, cy + cardH, 0xFF0A0705);
        if (thumb != null) {
            // pending thumbnails are drawn dimmed
            int shade = f.pending() ? VssDraw.shade(1.0f, 0.5f) : 0xFFFFFFFF;
            VssDraw.texture(ctx, thumb, cx, cy, cardW, cardH, 0, 0, 1f, 1f, shade, failed);
        }
        if (f.pending()) {
            Icons.spinner(ctx, cx + (cardW - SPIN) / 2, cy + (cardH - SPIN) / 2, SPIN, 0xFFE8E2D8);
        }
        if (failed) {
            Icons.draw(ctx, Icons.CROSS, cx + cardW - Icons.CROSS.w() - 3, cy + 3, 0xFFC85050);
        }
        if (current) {
            VssDraw.border(ctx, cx - 1, cy - 1, cardW + 2, cardH + 2, 1, OUTER_CURRENT);
            VssDraw.border(ctx, cx, cy, cardW, cardH, 1, 0xFFE8823C);
        } else {
            VssDraw.border(ctx, cx, cy, cardW, cardH, 1, down ? 0xFFE8823C
                    : hover ? EDGE_HOVER : EDGE);
        }

        // number badge in the top-left corner
        String num = Integer.toString(i + 1);
        ctx.method_25294(cx + 2, cy + 2, cx + 2 + BADGE_W, cy + 2 + BADGE_H,
                current ? 0xFFE8823C : BADGE_BG);
        int nw = font.method_1727(num);
        if (current) {
            // The current badge has a light background, so its number is drawn without shadow in
            // dark ink.
            ctx.method_51433(font, num, cx + 2 + (BADGE_W - nw + 1) / 2, cy + 4,
                    BADGE_INK_CURRENT, false);
        } else {
            ctx.method_25303(font, num, cx + 2 + (BADGE_W - nw + 1) / 2, cy + 4, 0xFFE8E2D8);
        }

        ctx.method_25303(font, caption(f), cx, y + cardH + CAPTION_DY,
                current ? 0xFFE8E2D8 : 0xFF9C958B);

        // stroke under the current card
        int sy = y + cardH + STROKE_DY;
        if (current) {
            ctx.method_25294(cx + (cardW - 14) / 2, sy, cx + (cardW - 14) / 2 + 14, sy + 3, 0xFFE8823C);
        }
    }

    /** Frame time, without seconds in compact layout. */
    private String caption(QuickDay.Frame f) {
        String t = time(f.wall());
        // Compact layout keeps the first five characters, "HH:mm", of the "HH:mm:ss" string; the
        // placeholder "--:--:--" becomes "--:--".
        return compact ? t.substring(0, 5) : t;
    }

    private void renderArrow(class_332 ctx, Icons.Icon icon, int ax, boolean enabled, int mx, int my) {
        boolean hover = enabled && mx >= ax && mx < ax + ARROW_W && my >= y && my < y + cardH;
        int color = !enabled ? DaldelinTokens.alpha(0xFFCFC5B8, 0.32f)
                : hover ? 0xFFFFF6E8 : 0xFFCFC5B8;
        Icons.drawIn(ctx, icon, ax, y, ARROW_W, cardH, color);
    }

    /** Tooltip of the hovered card once it has been hovered for {@code delayMs}. */
    class_2561 tooltip(int mx, int my, long delayMs) {
        int i = cardAt(mx, my);
        // Shows nothing until the same card has been hovered for delayMs; hoverSince is updated in
        // render, so render must run before this.
        if (i < 0 || i != hoverCard || class_156.method_658() - hoverSince < delayMs) {
            return null;
        }
        QuickDay.Frame f = session.day().get(i);
        String fail = QuickFrameSource.failTitle(f, session.textures());
        if (fail != null) {
            // Adds the decoded reason only for real failures that carry a reason other than
            // "missing".
            return VssDraw.tip(f.failed() && f.why() != null && !"missing".equals(f.why())
                    ? fail + " \u00b7 " + QuickDay.reason(f.why()) : fail, null);
        }
        String s = "Слепок №" + f.n() + " \u00b7 " + time(f.wall());
        // Only the first nine cards mention a number key, matching keys 1 to 9.
        if (i < 9) {
            s += " \u00b7 клавиша " + (i + 1);
        }
        return VssDraw.tip(s, null);
    }

    void dump(LayoutDump d, class_327 font) {
        d.add("ribbon", null, x, y, w, h);
        QuickDay day = session.day();
        if (day == null) {
            return;
        }
        for (int i = firstCard; i <= lastVisible && i < pos.length; i++) {
            int cx = vx + pos[i] - pos[firstCard];
            String id = "ribbon.card" + i;
            d.add(id, "ribbon", cx, y, cardW, cardH + STROKE_DY + CAPTION_DY);
            d.add(id + ".badge", id, cx + 2, y + 2, BADGE_W, BADGE_H);
            d.vanilla(id + ".time", id, font, caption(day.get(i)), cx, y + cardH + CAPTION_DY);
            if (i > firstCard && boundary(day, i)) {
                String t = startTime(day.get(i).base());
                int sx = cx - (step - cardW + SEP_EXTRA) / 2;
                if (t != null) {
                    d.vanilla("ribbon.sep" + i, "ribbon", font, t,
                            sx - (font.method_1727(t) - 1) / 2, y);
                }
            }
        }
        if (overflow) {
            d.add("ribbon.prev", "ribbon", x, y, ARROW_W, cardH);
            d.add("ribbon.next", "ribbon", x + w - ARROW_W, y, ARROW_W, cardH);
        }
    }

    /** Index of the visible card under the mouse, or -1. */
    private int cardAt(int mx, int my) {
        // Accepts one pixel above the row because a hovered card is drawn lifted by one pixel.
        if (my < y - 1 || my >= y + cardH || mx < vx || mx >= vx + vw) {
            return -1;
        }
        for (int i = firstCard; i <= lastVisible && i < pos.length; i++) {
            int cx = vx + pos[i] - pos[firstCard];
            if (mx >= cx && mx < cx + cardW) {
                return i;
            }
        }
        return -1;
    }

    /** Arrow under the mouse: {@code -1} back, {@code 1} forward, {@code 0} none. */
    private int arrowAt(int mx, int my) {
        if (!overflow || my < y || my >= y + cardH) {
            return 0;
        }
        if (mx >= x && mx < x + ARROW_W) {
            return -1;
        }
        if (mx >= x + w - ARROW_W && mx < x + w) {
            return 1;
        }
        return 0;
    }

    /** @return whether the click was consumed */
    boolean mouseClicked(int mx, int my) {
        int a = arrowAt(mx, my);
        if (a != 0) {
            arrowPressed = a;
            return true;
        }
        int i = cardAt(mx, my);
        if (i < 0) {
            return false;
        }
        pressed = i;
        return true;
    }

    /** Completes an arrow or card click started in {@link #mouseClicked}. */
    boolean mouseReleased(int mx, int my) {
        // An arrow press takes priority; the scroll happens only if the release is over the same
        // arrow.
        if (arrowPressed != 0) {
            int a = arrowPressed;
            arrowPressed = 0;
            if (arrowAt(mx, my) == a) {
                scroll(a);
            }
            return true;
        }
        if (pressed < 0) {
            return false;
        }
        int i = pressed;
        pressed = -1;
        // Selecting needs press and release on the same card; dragging off cancels.
        if (cardAt(mx, my) == i) {
            session.select(i);
        }
        return true;
    }

    /** Shifts the first visible card by one in the direction of {@code dir}. */
    void scroll(int dir) {
        if (!overflow) {
            return;
        }
        firstCard = Math.max(0, Math.min(firstCard + (dir > 0 ? 1 : -1), maxFirst(pos.length)));
    }

    static String time(long wall) {
        // A non-positive wall time means unknown and prints a placeholder; otherwise it is
        // formatted in the system time zone.
        return wall <= 0 ? "--:--:--"
                : HMS.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    /** {@code HH:mm} taken from a session name of the form {@code [nr_]yyyy-MM-dd_HH_mm...}, or null. */
    static String startTime(String base) {
        String s = base.startsWith("nr_") ? base.substring(3) : base;
        // Needs at least "yyyy-MM-dd_HH_mm" (16 chars) with underscores at 10 and 13; shorter or
        // differently shaped names give no label.
        if (s.length() < 16 || s.charAt(10) != '_' || s.charAt(13) != '_') {
            return null;
        }
        return s.substring(11, 13) + ":" + s.substring(14, 16);
    }
}
