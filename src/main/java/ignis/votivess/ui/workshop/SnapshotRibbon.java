/*
 * Draws a horizontal strip of snapshot cards from the session's ribbon list. Cards with a
 * different base from their neighbour get a wider gap and a start-time label, and the strip
 * scrolls with arrow buttons when the cards are wider than it. Each render first calls measure to
 * rebuild card offsets and scroll bounds, then follow to bring the current snapshot into view,
 * then draws cards and records lastVisible and the hover start time. cardAt, the mouse handlers,
 * tooltip, describe and dump read the offsets, first and lastVisible left by the last render, so
 * place and render must run before hit-testing. A press on a card or arrow acts only when released
 * over the same target.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.gallery.ThumbCache;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.WorkshopSession;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class SnapshotRibbon {
    private static final int EDGE = 0x38E8E2D8;
    private static final int EDGE_HOVER = 0x99E8E2D8;
    private static final int OUTER_CURRENT = 0x99000000;
    private static final int BADGE_BG = 0xE00E0A08;
    private static final int BADGE_INK_CURRENT = 0xFF1A0E06;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Default card geometry; place overwrites all of these from the layout.
     */
    private int cardW = 96;
    private int cardH = 54;
    private int step = 104;
    private int captionDy = 57;
    private int strokeDy = 68;
    private boolean compact;
    /**
     * Extra horizontal gap inserted before a card whose base differs from the previous card's
     * base.
     */
    static final int SEP_EXTRA = 24;
    private static final int SEP_Y = 11;
    private static final int BADGE_W = 13;
    private static final int BADGE_H = 11;
    private static final int ARROW_W = 10;
    private static final int ARROW_GAP = 4;
    private static final int SPIN = 12;
    private static final float MISSING_BRIGHT = 0.4f;
    static final String MISSING_TIP = "Кусок не найден";
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private final WorkshopSession session;
    private final WorkshopScreen screen;
    /**
     * Index of the leftmost shown card; measure clamps it to the range 0..maxFirst.
     */
    private int first;
    /**
     * Key "base/n" of the snapshot last scrolled into view, paired with followedW so follow only
     * acts when the snapshot or the area width changes.
     */
    private String followed;
    private int followedW = -1;
    /**
     * Pressed card index (-1 for none); arrowPressed holds arrowAt's code, with -1 for back, 1 for
     * forward and 0 for none.
     */
    private int pressed = -1;
    private int arrowPressed;
    /**
     * Card under the pointer at the last render and the time it became hovered, used to delay the
     * tooltip.
     */
    private int hoverCard = -1;
    private long hoverSince;

    private List<SnapCatalog.Entry> list = List.of();

    /**
     * X offset of each card relative to card 0, separator gaps included.
     */
    private int[] pos = new int[0];
    private boolean overflow;

    private int areaX;
    private int areaW;
    /**
     * Last card drawn by the last render, or -1 when none was drawn.
     */
    private int lastVisible = -1;

    SnapshotRibbon(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
    }

    void place(EditorLayout l) {
        x = l.vfX();
        y = l.ribbonY();
        w = l.vfW();
        h = l.ribbonH();
        cardW = l.cardW();
        cardH = l.cardH();
        step = l.cardStep();
        captionDy = WorkshopLayout.captionDy(l);
        strokeDy = WorkshopLayout.strokeDy(l);
        compact = l.compact();
    }

    boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Example: step 104, SEP_EXTRA 24, cardW 96, three cards with the third on a new base give pos
     * 0, 104, 232 and a total of 328; with w 300 this overflows and the area loses 14 on each
     * side, so areaW is 272.
     */
    private void measure() {
        List<SnapCatalog.Entry> l = session.ribbon();
        list = l == null ? List.of() : l;
        int n = list.size();
        if (pos.length != n) {
            pos = new int[n];
        }
        int cx = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                cx += step + (boundary(i) ? SEP_EXTRA : 0);
            }
            pos[i] = cx;
        }
        int total = n == 0 ? 0 : pos[n - 1] + cardW;
        overflow = total > w;
        areaX = overflow ? x + ARROW_W + ARROW_GAP : x;
        areaW = overflow ? w - 2 * (ARROW_W + ARROW_GAP) : w;
        // Without overflow, any earlier scroll offset is dropped so the strip starts at card 0.
        if (!overflow) {
            first = 0;
        }
        first = Math.max(0, Math.min(first, maxFirst(n)));
    }

    private boolean boundary(int i) {
        return i > 0 && !list.get(i).base().equals(list.get(i - 1).base());
    }

    /**
     * Returns the smallest first index from which the last card still fits. With the example above
     * end is 328: f=0 needs 328 > 272, f=1 needs 224 ≤ 272, so 1. When no start fits (a card wider
     * than the area) it returns n-1.
     */
    private int maxFirst(int n) {
        if (n == 0) {
            return 0;
        }
        int end = pos[n - 1] + cardW;
        for (int f = 0; f < n; f++) {
            if (end - pos[f] <= areaW) {
                return f;
            }
        }
        return n - 1;
    }

    /**
     * True when card i lies wholly inside the area while scrolled to f; cards before f have a
     * negative offset and never fit.
     */
    private boolean fits(int i, int f) {
        int rel = pos[i] - pos[f];
        return rel >= 0 && rel + cardW <= areaW;
    }

    /**
     * Index of the session's snapshot in the list, matched on base and n, or -1 when there is no
     * snapshot.
     */
    int current() {
        SnapCatalog.Entry e = session.snap();
        return e == null ? -1 : WorkshopEditHost.indexOf(list, e.base(), e.n());
    }

    // Scrolls the current snapshot into view once per snapshot change or area resize.
    private void follow() {
        int cur = current();
        SnapCatalog.Entry e = session.snap();
        String key = e == null ? null : e.base() + "/" + e.n();
        // key is only dereferenced when cur >= 0, which requires a non-null snapshot, so the null
        // key never reaches equals.
        if (cur < 0 || (key.equals(followed) && areaW == followedW)) {
            return;
        }
        followed = key;
        followedW = areaW;
        // A current card left of the view becomes the first; otherwise first advances until the
        // current card fits, stopping at the current card itself.
        if (cur < first) {
            first = cur;
        } else {
            while (first < cur && !fits(cur, first)) {
                first++;
            }
        }
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        measure();
        follow();
        int n = pos.length;
        int cur = current();
        boolean moving = moving();
        int hover = cardAt(mx, my);
        lastVisible = -1;

        // The loop stops at the first card that does not fit, so partly visible cards are never
        // drawn.
        for (int i = first; i < n && fits(i, first); i++) {
            lastVisible = i;
            int cx = areaX + pos[i] - pos[first];
            if (i > first && boundary(i)) {
                // Centres the separator in the widened gap: with step 104, cardW 96 and SEP_EXTRA
                // 24 the gap is 32, so it sits 16 left of the card. No separator is drawn before
                // the first visible card.
                renderSeparator(ctx, font, list.get(i), cx - (step - cardW + SEP_EXTRA) / 2);
            }
            renderCard(ctx, font, list.get(i), i, cx, i == cur,
                    i == cur && moving, i == hover, i == pressed && i == hover);
        }

        if (overflow) {
            renderArrow(ctx, Icons.BACK, x, first > 0, mx, my);
            // Forward is enabled only while some card lies beyond the last drawn one.
            renderArrow(ctx, Icons.FORWARD, x + w - ARROW_W, lastVisible >= 0 && lastVisible < n - 1, mx, my);
        }

        // Hover timing is updated after drawing; tooltip compares against hoverCard and
        // hoverSince.
        if (hover != hoverCard) {
            hoverCard = hover;
            hoverSince = class_156.method_658();
        }
    }

    /**
     * Phases during which the current card shows a spinner over a half-shaded thumbnail.
     */
    private boolean moving() {
        WorkshopSession.Phase p = session.phase();
        return p == WorkshopSession.Phase.SEEK
                || p == WorkshopSession.Phase.PREROLL
                || p == WorkshopSession.Phase.DEVELOP;
    }

    private void renderSeparator(class_332 ctx, class_327 font, SnapCatalog.Entry e, int sx) {
        ctx.method_25294(sx, y + SEP_Y, sx + 1, y + SEP_Y + cardH, 0x29E8E2D8);
        // The start-time label appears only when one is found for the base, centred on the
        // separator line.
        String t = RecNames.startTime(e.base());
        if (t != null) {
            ctx.method_25303(font, t, sx - (font.method_1727(t) - 1) / 2, y, 0xFF9C958B);
        }
    }

    private void renderCard(class_332 ctx, class_327 font, SnapCatalog.Entry e,
                            int i, int cx, boolean current, boolean moving, boolean hover, boolean down) {
        // A hovered card lifts one pixel unless pressed; cardAt accepts y-1 so the lifted edge
        // still hits.
        int cy = y - (hover && !down ? 1 : 0);
        boolean missing = missing(e);
        class_2960 thumb = ThumbCache.get(e.sid(), e.n());

        ctx.method_25294(cx, cy, cx + cardW, cy + cardH, 0xFF0A0705);
        if (thumb != null) {
            // Missing entries are dimmed and flagged, a moving current card is half-shaded, others
            // are drawn unshaded.
            int shade = missing ? VssDraw.shade(MISSING_BRIGHT, 1f)
                    : moving ? VssDraw.shade(1f, 0.5f) : 0xFFFFFFFF;
            VssDraw.texture(ctx, thumb, cx, cy, cardW, cardH, 0f, 0f, 1f, 1f, shade, missing);
        }
        if (moving) {
            Icons.spinner(ctx, cx + (cardW - SPIN) / 2, cy + (cardH - SPIN) / 2, SPIN, 0xFFE8E2D8);
        }

        if (missing) {
            Icons.draw(ctx, Icons.CROSS, cx + cardW - Icons.CROSS.w() - 3, cy + 3, 0xFFC85050);
        }

        if (current) {
            VssDraw.border(ctx, cx - 1, cy - 1, cardW + 2, cardH + 2, 1, OUTER_CURRENT);
            VssDraw.border(ctx, cx, cy, cardW, cardH, 1, 0xFFE8823C);
        } else {
            VssDraw.border(ctx, cx, cy, cardW, cardH, 1, down ? 0xFFE8823C
                    : hover ? EDGE_HOVER : EDGE);
        }

        // The badge shows the 1-based position, matching the key number offered in the tooltip.
        String num = Integer.toString(i + 1);
        ctx.method_25294(cx + 2, cy + 2, cx + 2 + BADGE_W, cy + 2 + BADGE_H,
                current ? 0xFFE8823C : BADGE_BG);
        int nw = font.method_1727(num);
        if (current) {
            // Centres the number in the badge: a text width of 5 gives (13 - 5 + 1) / 2 = 4 pixels
            // of left offset.
            ctx.method_51433(font, num, cx + 2 + (BADGE_W - nw + 1) / 2, cy + 4, BADGE_INK_CURRENT, false);
        } else {
            ctx.method_25303(font, num, cx + 2 + (BADGE_W - nw + 1) / 2, cy + 4, 0xFFE8E2D8);
        }

        // Caption and stroke use y, not cy, so they stay put when the card lifts.
        ctx.method_25303(font, caption(e.wall()), cx, y + captionDy,
                current ? 0xFFE8E2D8 : 0xFF9C958B);
        if (current) {
            ctx.method_25294(cx + (cardW - 14) / 2, y + strokeDy, cx + (cardW - 14) / 2 + 14, y + strokeDy + 3, 0xFFE8823C);
        }
    }

    /**
     * An entry counts as missing when the host has no price for it, except for the current
     * snapshot, which never does.
     */
    private boolean missing(SnapCatalog.Entry e) {
        return screen.host().price(e) == null && !isCurrent(e);
    }

    private boolean isCurrent(SnapCatalog.Entry e) {
        SnapCatalog.Entry c = session.snap();
        return c != null && c.n() == e.n() && c.base().equals(e.base());
    }

    private void renderArrow(class_332 ctx, Icons.Icon icon, int ax, boolean enabled, int mx, int my) {
        // A disabled arrow never shows hover.
        boolean hover = enabled && mx >= ax && mx < ax + ARROW_W && my >= y && my < y + cardH;
        int color = enabled ? (hover ? 0xFFFFF6E8 : 0xFFCFC5B8)
                : DaldelinTokens.alpha(0xFFCFC5B8, 0.32f);
        Icons.drawIn(ctx, icon, ax, y, ARROW_W, cardH, color);
    }

    /**
     * Returns null until the pointer has stayed on the same card as in the last render for
     * delayMs. The first nine cards add a key hint, and the host's price forms a second line
     * except for the current card.
     */
    class_2561 tooltip(int mx, int my, long delayMs) {
        int i = cardAt(mx, my);
        if (i < 0 || i != hoverCard || class_156.method_658() - hoverSince < delayMs) {
            return null;
        }
        SnapCatalog.Entry e = list.get(i);
        if (missing(e)) {
            return VssDraw.tip(MISSING_TIP, null);
        }
        String s = "Слепок №" + e.n() + " · " + time(e.wall());
        if (i < 9) {
            s += " · клавиша " + (i + 1);
        }
        return twoLineTip(s, isCurrent(e) ? null : screen.host().price(e));
    }

    /**
     * With a second line, it is appended after a newline in a muted colour; otherwise the tip is
     * the first line alone.
     */
    private static class_2561 twoLineTip(String first, String second) {
        if (second == null) {
            return VssDraw.tip(first, null);
        }
        return class_2561.method_43473().method_10852(VssDraw.tip(first, null))
                .method_10852(class_2561.method_43470("\n" + second).method_27694(s -> s.method_36139(0xCFC5B8)));
    }

    /**
     * Hit-tests only cards drawn by the last render, with the vertical range extended one pixel up
     * for lifted cards.
     */
    private int cardAt(int mx, int my) {
        if (my < y - 1 || my >= y + cardH || mx < areaX || mx >= areaX + areaW) {
            return -1;
        }
        for (int i = first; i <= lastVisible && i < pos.length; i++) {
            int cx = areaX + pos[i] - pos[first];
            if (mx >= cx && mx < cx + cardW) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 over the back arrow, 1 over the forward arrow and 0 elsewhere or when there is no
     * overflow.
     */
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

    boolean mouseClicked(int mx, int my) {
        int arrow = arrowAt(mx, my);
        if (arrow != 0) {
            arrowPressed = arrow;
            return true;
        }
        int i = cardAt(mx, my);
        if (i < 0) {
            return false;
        }
        pressed = i;
        return true;
    }

    /**
     * An arrow press scrolls only if released over the same arrow. A card press requests
     * navigation only if released over the same card, which must not already be current.
     */
    boolean mouseReleased(int mx, int my) {
        if (arrowPressed != 0) {
            int arrow = arrowPressed;
            arrowPressed = 0;
            if (arrowAt(mx, my) != arrow) {
                return false;
            }
            scroll(arrow);
            return true;
        }
        if (pressed < 0) {
            return false;
        }
        int i = pressed;
        pressed = -1;
        // The size check guards against the list shrinking between press and release.
        if (cardAt(mx, my) != i || i >= list.size()) {
            return false;
        }
        SnapCatalog.Entry e = list.get(i);
        if (isCurrent(e)) {
            return false;
        }
        screen.requestGo(e);
        return true;
    }

    /**
     * Moves by one card, clamped with the bounds from the last measure.
     */
    void scroll(int dir) {
        if (!overflow) {
            return;
        }
        first = Math.max(0, Math.min(first + (dir > 0 ? 1 : -1), maxFirst(pos.length)));
    }

    /**
     * One-line text summary of the ribbon with each card's state, price and centre point, or
     * "hidden" for cards not drawn last render.
     */
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("cards=").append(list.size()).append(" first=").append(first).append(" overflow=").append(overflow)
                .append(" current=").append(current()).append(" phase=").append(session.phase());
        for (int i = 0; i < list.size(); i++) {
            SnapCatalog.Entry e = list.get(i);
            String state = isCurrent(e) ? moving() ? "moving" : "current" : missing(e) ? "missing" : "normal";
            String price = isCurrent(e) ? "-" : String.valueOf(screen.host().price(e));
            sb.append(" ; #").append(i + 1).append(" n=").append(e.n()).append(" base=").append(e.base())
                    .append(" time=").append(time(e.wall())).append(" state=").append(state).append(" price='")
                    .append(price).append('\'');
            if (i >= first && i <= lastVisible && i < pos.length) {
                int cx = areaX + pos[i] - pos[first];
                sb.append(String.format(Locale.ROOT, " at=%d,%d", cx + cardW / 2, y + cardH / 2));
            } else {
                sb.append(" hidden");
            }
        }
        return sb.toString();
    }

    /**
     * Compact layouts drop the seconds; a non-positive timestamp shows dashes.
     */
    String caption(long wall) {
        if (!compact) {
            return time(wall);
        }
        return wall <= 0L ? "--:--" : HM.format(Instant.ofEpochMilli(wall)
            .atZone(ZoneId.systemDefault()));
    }

    static String time(long wall) {
        return wall <= 0L ? "--:--:--" : HMS.format(Instant.ofEpochMilli(wall)
            .atZone(ZoneId.systemDefault()));
    }

    /**
     * Records the same rectangles render draws, named by 1-based card index; it relies on first
     * and lastVisible from the last render.
     */
    void dump(LayoutDump d, class_327 font) {
        d.add("ribbon", null, x, y, w, h);
        for (int i = first; i <= lastVisible && i < pos.length; i++) {
            int cx = areaX + pos[i] - pos[first];
            if (i > first && boundary(i)) {
                int sx = cx - (step - cardW + SEP_EXTRA) / 2;
                d.add("ribbon.sep." + (i + 1), "ribbon", sx, y + SEP_Y, 1, cardH);
                String t = RecNames.startTime(list.get(i).base());
                if (t != null) {
                    d.vanilla("ribbon.start." + (i + 1), "ribbon", font, t, sx - (font.method_1727(t) - 1) / 2, y);
                }
            }
            d.add("ribbon.card." + (i + 1), "ribbon", cx, y, cardW, cardH);
            d.vanilla("ribbon.cap." + (i + 1), "ribbon", font,
                caption(list.get(i).wall()), cx, y + captionDy);
            if (i == current()) {
                d.add("ribbon.stroke", "ribbon", cx + (cardW - 14) / 2, y + strokeDy, 14, 3);
            }
        }
        if (overflow) {
            d.add("ribbon.prev", "ribbon", x, y, ARROW_W, cardH);
            d.add("ribbon.next", "ribbon", x + w - ARROW_W, y, ARROW_W, cardH);
        }
    }
}
