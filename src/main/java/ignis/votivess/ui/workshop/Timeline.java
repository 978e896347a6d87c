/*
 * Draws the timeline strip under the frame and turns mouse gestures on it into scrub,
 * snapshot-jump and reveal-line requests. Each render call fetches the session's timeline data
 * again, rebuilds the line marks and labels from it, and keeps them in fields. The hit tests, the
 * tip, describe and dump then read those fields, so they reflect the last render. place must run
 * before render so the strip rectangle and the row set are known. A press starts one gesture: a
 * track drag, a pressed snapshot or a pressed mark. The matching release completes it only while
 * data is active and, for snapshots and marks, only if the pointer is still on the same target.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.EditorShell;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.WorkshopSession;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Таймлайн кадра: тики, дорожка, маркеры строк, ромбы слепков, курсор и фантом перемотки.
 * Перетаскивание по дорожке запрашивает перемотку, клик по ромбу — переход к слепку,
 * клик по маркеру — показ строки в редакторе.
 */
final class Timeline {

    /** Вертикальные смещения строк от {@code y0}, px. */
    private record Rows(int markY, int markH, int track, int secY, int halfY, int diaY, int curY, int curH,
                        int labelY) {}

    /**
     * With FULL and y0 = 100, the track line sits at y 108, second ticks start at 106, diamonds at
     * 105, the cursor spans 102..113 and labels start at 117.
     */
    private static final Rows FULL = new Rows(1, 5, 8, 6, 7, 5, 2, 12, 17);
    private static final Rows COMPACT = new Rows(0, 4, 6, 4, 5, 3, 1, 10, 12);

    /**
     * The track and tick colours share one RGB and differ only in the alpha byte.
     */
    private static final int TRACK = 0x38E8E2D8;
    private static final int SECOND = 0x57E8E2D8;
    private static final int SECOND_H = 5;
    private static final int HALF = 0x2EE8E2D8;
    private static final int HALF_H = 3;
    private static final int CURSOR_SHADOW = 0x99000000;

    /** Половина ширины ромба-слепка. */
    private static final int DIAMOND_HALF = 3;
    /** Прозрачность фантома и занятого таймлайна. */
    private static final float GHOST_A = 0.70F;
    /**
     * Passed as the alpha factor to every colour while the session is busy; the ghost multiplies
     * it by GHOST_A.
     */
    private static final float BUSY_A = 0.32F;
    /** Задержка наведения до появления подсказки. */
    private static final long TIP_DELAY_MS = 500L;
    /**
     * Tip box height is lines × 9 + 2 × TIP_PAD_Y − 1, so two wrapped lines give a 23 px box.
     */
    private static final int TIP_PAD_X = 4;
    private static final int TIP_PAD_Y = 3;
    private static final int TIP_WRAP = 220;
    private static final int TIP_GAP = 3;
    /** Хвост подсказки, когда перемотка перезагрузит мир. */
    static final String RELOAD_TAIL = " — мир загрузится заново ~";

    private final WorkshopSession session;
    private final WorkshopScreen screen;

    /**
     * Set by place; a zero or negative width or height makes fetch report no timeline at all.
     */
    private int x0, y0, w, h;
    private Rows rows = FULL;
    private boolean compact;
    /** Данные текущего кадра; null — таймлайна нет. */
    private WorkshopSession.Timeline tl;
    /**
     * Rebuilt on every render; labels are also kept so describe and dump can report the last
     * layout.
     */
    private List<Mark> marks = List.of();
    private List<TimelineGeometry.Label> labels = List.of();
    /** Перемотка к фантому перезагрузит мир. */
    private boolean ghostReload;

    private boolean dragging;
    /**
     * Timeline time under the pointer during a drag, always within 0..length because it comes from
     * timeAt.
     */
    private int ghostT;

    /**
     * x is already clamped inside the track by TimelineGeometry.markX, and tip may be null.
     */
    private record Mark(String ref, int x, int argb, class_2561 tip) {}

    /** Номер нажатого слепка, -1 — нет. */
    private int pressedSnap = -1;

    /** Ссылка нажатого маркера строки. */
    private String pressedRef;

    /** Что под мышью и с какого момента — для задержки подсказки. */
    private Object hoverKey;
    /**
     * Read by tip, which shows hover tips only once TIP_DELAY_MS has passed since this moment.
     */
    private long hoverSince;

    Timeline(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
    }

    /**
     * Copies the viewfinder's x and width and the timeline's y and height; compact picks the
     * smaller row offsets.
     */
    void place(EditorLayout l) {
        x0 = l.vfX();
        y0 = l.timelineY();
        w = l.vfW();
        h = l.timelineH();
        compact = l.compact();
        rows = compact ? COMPACT : FULL;
    }

    /**
     * Drops data with non-positive length, so while tl is non-null pos and timeAt never divide by
     * zero.
     */
    private WorkshopSession.Timeline fetch() {
        if (h <= 0 || w <= 0) return null;
        WorkshopSession.Timeline t = StubGuard.call("session.timeline()", session::timeline, null);
        return (t == null || t.length() <= 0) ? null : t;
    }

    /** Ввод принимается только вне busy. */
    private boolean active() {
        return tl != null && !tl.busy();
    }

    /**
     * Linear mapping rounded to the nearest pixel, e.g. x0 = 10, w = 200, length = 4000, t = 1000
     * gives 60.
     */
    private int pos(int t) {
        return TimelineGeometry.pos(x0, w, tl.length(), t);
    }

    /**
     * Clamped to 0..length, so a pointer left of the track maps to 0 and one right of it maps to
     * length.
     */
    private int timeAt(int mx) {
        return TimelineGeometry.timeAt(x0, w, tl.length(), mx);
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        tl = fetch();
        if (tl == null) {
            // Without data, any gesture in progress is dropped so a later release cannot act on
            // stale state.
            cancel();
            marks = List.of();
            labels = List.of();
            return;
        }
        // Busy data still draws, but dimmed, and any gesture is cancelled because input is refused
        // while busy.
        if (tl.busy()) cancel();
        float alpha = tl.busy() ? BUSY_A : 1.0F;

        int len = tl.length();
        int cx = pos(tl.cur());

        refreshMarks(len);
        Mark hoverMark = active() ? markAt(mx, my) : null;
        boolean hoverCursor = active() && cursorAt(mx, my);
        // A mark under the pointer wins over the cursor for the hover key, and the key restarts
        // the tip delay when it changes.
        trackHover(hoverMark != null ? hoverMark.ref() : hoverCursor ? "cursor" : null);

        // Second ticks are taller than half ticks; both align to the snapshot point tl.at().
        for (TimelineGeometry.Tick t : TimelineGeometry.ticks(x0, w, len, tl.at())) {
            int ty = y0 + (t.second() ? rows.secY() : rows.halfY());
            ctx.method_25294(t.x(), ty, t.x() + 1, ty + (t.second() ? SECOND_H : HALF_H),
                    DaldelinTokens.alpha(t.second() ? SECOND : HALF, alpha));
        }

        int trackY = y0 + rows.track();
        ctx.method_25294(x0, trackY, x0 + w, trackY + 1, DaldelinTokens.alpha(TRACK, alpha));
        // Пройденная до курсора часть дорожки — градиентом.
        int passed = Math.min(cx, x0 + w) - x0;
        // passed is the cursor's offset from x0 capped at w, so a cursor at the left edge paints
        // no gradient.
        for (int i = 0; i < passed; i++) {
            // k runs from 0 to 1 across the passed pixels, e.g. passed = 5 gives 0, 0.25, 0.5,
            // 0.75, 1; the one-pixel case avoids dividing by zero.
            float k = passed == 1 ? 1.0F : (float) i / (passed - 1);
            ctx.method_25294(x0 + i, trackY, x0 + i + 1, trackY + 1,
                    DaldelinTokens.alpha(lerp(0xFFA34E1A, 0xFFE8823C, k), alpha));
        }

        // Маркеры строк — тонкие вертикальные черты на своей строке.
        int markY = y0 + rows.markY();
        for (Mark m : marks) {
            ctx.method_25294(m.x() - 1, markY, m.x() + 1, markY + rows.markH(),
                    DaldelinTokens.alpha(m.argb() | 0xFF000000, alpha));
            // The hovered mark gets a 4 px wide outline one pixel larger than the mark on each
            // side.
            if (m == hoverMark) VssDraw.border(ctx, m.x() - 2, markY - 1, 4, rows.markH() + 2, 1, 0xFFFFF6E8);
        }

        // The current snapshot's diamond is drawn in the accent colour and the others in the light
        // track colour.
        for (WorkshopSession.Timeline.Mark s : tl.snaps()) {
            Icons.draw(ctx, Icons.DIAMOND, pos(s.at()) - DIAMOND_HALF, y0 + rows.diaY(),
                    DaldelinTokens.alpha(s.current() ? 0xFFE8823C : 0xFFE8E2D8, alpha));
        }

        // Курсор с тенью.
        int curY = y0 + rows.curY();
        // The shadow is shifted one pixel right and down under the 3 px wide cursor body centred
        // on cx.
        ctx.method_25294(cx, curY + 1, cx + 3, curY + 1 + rows.curH(), DaldelinTokens.alpha(CURSOR_SHADOW, alpha));
        ctx.method_25294(cx - 1, curY, cx + 2, curY + rows.curH(),
                DaldelinTokens.alpha(hoverCursor ? 0xFFFFC489 : 0xFFE8823C, alpha));

        // ghostReload is recomputed every frame, so tip and describe see only the value from this
        // render.
        int ghost = ghost();
        ghostReload = false;
        if (ghost >= 0) {
            // A pending scrub (not dragging) is always marked as a reload; during a drag the
            // session's price for the ghost time decides, once per frame.
            ghostReload = !dragging
                    || StubGuard.call("session.scrubPrice", () -> session.scrubPrice(ghost), null)
                    == WorkshopSession.Price.RELOAD;
            // Фантом — там, куда встанет курсор после перемотки.
            int gx = Math.min(pos(ghost), x0 + w - 1);
            // The clamp keeps a ghost at time length one pixel inside the track's right edge.
            ctx.method_25294(gx, curY, gx + 1, curY + rows.curH(),
                    DaldelinTokens.alpha(ghostReload ? 0xFFC85050 : 0xFFFFF6E8, GHOST_A * alpha));
        }

        // Ярлыки; перекрывающие уже поставленные скрыты.
        labels = TimelineGeometry.labels(x0, w, len, tl.at(), tl.cur(), compact, font::method_1727);
        for (TimelineGeometry.Label l : labels) {
            if (!l.shown()) continue;
            ctx.method_25303(font, l.text(), l.x(), y0 + rows.labelY(),
                    DaldelinTokens.alpha(color(l), alpha));
        }
    }

    /** Время фантома: при перетаскивании или отложенной перемотке; -1 — фантома нет. */
    private int ghost() {
        if (dragging) return ghostT;
        int p = screen.pendingScrub();
        // A pending scrub outside 0..length of the current data yields no ghost.
        return (p >= 0 && p <= tl.length()) ? p : -1;
    }

    /** Цвет ярлыка по его виду. */
    private static int color(TimelineGeometry.Label l) {
        return switch (l.kind()) {
            case OFFSET -> 0xFFE8823C;
            case SNAP -> 0xFFCFC5B8;
            case LEFT, RIGHT -> 0xFF9C958B;
        };
    }

    /** Промежуточный непрозрачный цвет между {@code c0} и {@code c1}. */
    private static int lerp(int c0, int c1, float k) {
        // Channels at shifts 0, 8 and 16 are blended separately and the alpha is forced to FF,
        // e.g. red 0xA3 to 0xE8 at k = 0.5 gives 0xC6.
        int r = 0xFF000000;
        for (int sh = 0; sh <= 16; sh += 8) {
            int v0 = (c0 >> sh) & 0xFF;
            int v1 = (c1 >> sh) & 0xFF;
            r |= Math.round(v0 + (v1 - v0) * k) << sh;
        }
        return r;
    }

    private void refreshMarks(int len) {
        // Wall-clock span of the track: with wallAt = 10000 and at = 3000 the track covers
        // 7000..7000 + len.
        long from = tl.wallAt() - tl.at();
        long to = from + len;
        // Маркеры приходят во времени часов; переводим во время кадра и отбрасываем вышедшие за дорожку.
        List<EditorShell.LineMark> lineMarks = StubGuard.call("edit.lineMarks",
                () -> screen.shell().lineMarks(from, to), List.of());
        if (lineMarks == null) lineMarks = List.of();
        List<Mark> out = new ArrayList<>(lineMarks.size());
        for (EditorShell.LineMark m : lineMarks) {
            // Converting back: a mark at wall 8500 in that example lands at frame time 4500.
            long t = tl.at() + (m.wall() - tl.wallAt());
            // Marks before 0 or after len are dropped rather than clamped; only the kept ones are
            // clamped by markX.
            if (t < 0 || t > len) continue;
            out.add(new Mark(m.ref(), TimelineGeometry.markX(x0, w, len, (int) t), m.argb(), m.tip()));
        }
        marks = out;
    }

    /** Сбрасывает отсчёт задержки подсказки при смене цели наведения. */
    private void trackHover(Object key) {
        // Comparison is null-safe, and the same key keeps its start time so the delay keeps
        // counting.
        if (key == null ? hoverKey == null : key.equals(hoverKey)) return;
        hoverKey = key;
        hoverSince = class_156.method_658();
    }

    /**
     * Called separately from render and relies on tl, marks and ghostReload from the last render.
     */
    void renderTip(class_332 ctx, class_327 font, int fieldW) {
        Tip t = tip();
        if (t != null) drawTip(ctx, font, t.text(), t.x(), fieldW);
    }

    private record Tip(class_2561 text, int x) {}

    /** Подсказка: при перетаскивании — сдвиг и время, при наведении — после задержки. */
    private Tip tip() {
        if (tl == null) return null;
        if (dragging) {
            // A drag tip shows the ghost's signed offset from the snapshot point and its
            // wall-clock time in the system zone.
            String s = TimelineGeometry.offset(ghostT - tl.at()) + " · "
                    + TimelineGeometry.clock(tl.wallAt() + ghostT - tl.at(), ZoneId.systemDefault());
            // The reload wait is shown as at least one second even when the session reports zero.
            if (ghostReload) s += RELOAD_TAIL + Math.max(1, session.reloadSeconds()) + " с";
            int c = ghostReload ? 0xFFC85050 : 0xFFE6D4BA;
            // The colour's alpha byte is masked off because the style takes a 24-bit RGB value.
            return new Tip(class_2561.method_43470(s).method_27694(st -> st.method_36139(c & 0xFFFFFF)), pos(ghostT));
        }
        // Hover tips wait TIP_DELAY_MS after the target last changed; a drag tip shows at once.
        if (hoverKey == null || class_156.method_658() - hoverSince < TIP_DELAY_MS) return null;
        if ("cursor".equals(hoverKey)) {
            int off = tl.cur() - tl.at();
            // В полном режиме сдвиг уже показан ярлыком, подсказка нужна только в compact.
            if (!compact || Math.abs(off) < 100) return null;
            return new Tip(class_2561.method_43470(TimelineGeometry.offset(off))
                    .method_27694(st -> st.method_36139(0xE8823C)), pos(tl.cur()));
        }
        // The first mark with the hovered ref supplies the tip; a mark without a tip yields none.
        for (Mark m : marks) {
            if (m.ref().equals(hoverKey) && m.tip() != null) return new Tip(m.tip(), m.x());
        }
        return null;
    }

    /** Прямоугольник подсказки {x, y, w, h} над точкой {@code ax}; null — текст пуст. */
    private int[] tipRect(class_327 font, class_2561 text, int ax, int fieldW) {
        // Returns null when wrapping yields no lines, so callers skip drawing and dumping.
        List<class_5481> lines = font.method_1728(text, TIP_WRAP);
        if (lines.isEmpty()) return null;
        int tw = 0;
        for (class_5481 l : lines) tw = Math.max(tw, font.method_30880(l));
        int tipW = tw + TIP_PAD_X * 2;
        int tipH = lines.size() * 9 + TIP_PAD_Y * 2 - 1;
        // The box is first centred on ax within the track, then kept 2 px inside the field; the
        // field clamp wins if the two conflict.
        int x = Math.max(x0, Math.min(x0 + w - tipW, ax - tipW / 2));
        x = Math.max(2, Math.min(fieldW - 2 - tipW, x));
        // Placed TIP_GAP above the strip, but never higher than y = 2.
        return new int[] {x, Math.max(2, y0 - TIP_GAP - tipH), tipW, tipH};
    }

    private void drawTip(class_332 ctx, class_327 font, class_2561 text, int ax, int fieldW) {
        int[] r = tipRect(font, text, ax, fieldW);
        if (r == null) return;
        ctx.method_51448().method_22903();
        // The 400 offset on the third axis is applied only between the paired calls that open and
        // close it, so later drawing is unaffected.
        ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        ctx.method_25294(r[0], r[1], r[0] + r[2], r[1] + r[3], VssDraw.opaque(0xF0201510));
        VssDraw.border(ctx, r[0], r[1], r[2], r[3], 1, 0xFF533B2A);
        int ty = r[1] + TIP_PAD_Y;
        // Wraps with the same width as tipRect so the lines match the measured box.
        for (class_5481 l : font.method_1728(text, TIP_WRAP)) {
            ctx.method_51430(font, l, r[0] + TIP_PAD_X, ty, 0xFFE6D4BA, true);
            ty += 9;
        }
        ctx.method_51448().method_22909();
    }

    /** Полоса ввода с запасом на полуширину ромба по краям. */
    private boolean inBand(int mx, int my) {
        // The band extends DIAMOND_HALF pixels left and DIAMOND_HALF + 1 right, so diamonds at the
        // track ends stay clickable.
        return my >= y0 && my < y0 + h && mx >= x0 - DIAMOND_HALF && mx < x0 + w + DIAMOND_HALF + 1;
    }

    /** Слепок, в прямоугольник ромба которого попала точка. */
    private WorkshopSession.Timeline.Mark snapAt(int mx, int my) {
        // Only the diamond row counts, and the first snapshot in list order wins where diamonds
        // overlap.
        int top = y0 + rows.diaY();
        if (my < top || my >= top + Icons.DIAMOND.h()) return null;
        for (WorkshopSession.Timeline.Mark s : tl.snaps()) {
            int dx = pos(s.at()) - DIAMOND_HALF;
            if (mx >= dx && mx < dx + Icons.DIAMOND.w()) return s;
        }
        return null;
    }

    /** Самый близкий маркер не дальше 2px. */
    private Mark markAt(int mx, int my) {
        // The row test allows one pixel above and below the mark; on equal distances the earlier
        // mark is kept.
        int top = y0 + rows.markY();
        if (my < top - 1 || my > top + rows.markH()) return null;
        Mark best = null;
        for (Mark m : marks) {
            int d = Math.abs(mx - m.x());
            if (d <= Consts.TIMELINE_HIT_U && (best == null || d < Math.abs(mx - best.x()))) best = m;
        }
        return best;
    }

    /** Попадание в курсор. */
    private boolean cursorAt(int mx, int my) {
        // Matches the 3 px cursor body drawn in render, without its shadow.
        int cx = pos(tl.cur());
        int top = y0 + rows.curY();
        return mx >= cx - 1 && mx < cx + 2 && my >= top && my < top + rows.curH();
    }

    /** true — нажатие взято таймлайном. */
    boolean mouseClicked(int mx, int my) {
        // Priority is snapshot, then mark, then track drag; any press inside the band is consumed
        // even if it starts only a drag.
        if (!active() || !inBand(mx, my)) return false;
        WorkshopSession.Timeline.Mark s = snapAt(mx, my);
        if (s != null) {
            pressedSnap = s.n();
            return true;
        }
        Mark m = markAt(mx, my);
        if (m != null) {
            pressedRef = m.ref();
            return true;
        }
        dragging = true;
        // The ghost appears at the press point immediately, before any drag event.
        ghostT = timeAt(mx);
        return true;
    }

    void mouseDragged(int mx, int my) {
        if (dragging && active()) ghostT = timeAt(mx);
    }

    /** true — отпускание завершило жест таймлайна. */
    boolean mouseReleased(int mx, int my) {
        if (dragging) {
            dragging = false;
            // A drag ending while data is missing or busy is still consumed but requests nothing.
            if (!active()) return true;
            // The scrub uses the release position, not the last dragged ghostT.
            int t = timeAt(mx);
            ActionLog.note("tl:scrub " + t);
            screen.requestScrub(t);
            return true;
        }
        if (pressedSnap >= 0) {
            int n = pressedSnap;
            pressedSnap = -1;
            WorkshopSession.Timeline.Mark s = active() ? snapAt(mx, my) : null;
            // Pressing one diamond and releasing over another does nothing.
            if (s != null && s.n() == n) goToSnap(s);
            return true;
        }
        if (pressedRef != null) {
            String ref = pressedRef;
            pressedRef = null;
            Mark m = active() ? markAt(mx, my) : null;
            // The line is revealed only if the release lands on a mark with the same ref as the
            // press.
            if (m != null && m.ref().equals(ref)) {
                ActionLog.note("tl:line");
                StubGuard.run("edit.revealLine", () -> screen.shell().revealLine(ref));
            }
            return true;
        }
        // No gesture was in progress, so the release is left to other handlers.
        return false;
    }

    /** Текущий слепок — перемотка к его метке, иначе переход к слепку из ленты. */
    private void goToSnap(WorkshopSession.Timeline.Mark s) {
        ActionLog.note("tl:snap " + s.n());
        if (s.current()) {
            screen.requestScrub(s.at());
            return;
        }
        // A non-current snapshot is looked up in the ribbon by the current entry's base and the
        // snapshot number; without a current entry, a ribbon or a match, nothing happens.
        SnapCatalog.Entry cur = session.snap();
        List<SnapCatalog.Entry> ribbon = session.ribbon();
        if (cur == null || ribbon == null) return;
        int i = WorkshopEditHost.indexOf(ribbon, cur.base(), s.n());
        if (i >= 0) screen.requestGo(ribbon.get(i));
    }

    /** true, если был незавершённый жест. */
    boolean cancel() {
        // Reports whether any gesture was pending before everything is reset.
        boolean had = dragging || pressedSnap >= 0 || pressedRef != null;
        dragging = false;
        pressedSnap = -1;
        pressedRef = null;
        return had;
    }

    boolean dragging() {
        return dragging;
    }

    /** Текстовое описание состояния для отладки. */
    String describe() {
        // With no strip height the description explains why there is no timeline and stops there.
        if (h <= 0) return "tl=none (раскладка без таймлайна"
                + (StubGuard.missing("edit.EditorLayout.of(…, true)") ? ": заготовка edit)" : ")");
        // Pixel values are also reported multiplied by the layout scale, taken as at least 1.
        int s = Math.max(1, VssLayout.scale());
        StringBuilder sb = new StringBuilder();
        sb.append("tl=").append(x0).append(',').append(y0).append(',').append(w).append('x').append(h)
                .append(" px=").append(x0 * s).append(',').append(y0 * s).append(',').append(w * s).append('x')
                .append(h * s).append(" mode=").append(compact ? "COMPACT" : "FULL");
        // Layout exists but no data was fetched on the last render.
        if (tl == null) return sb.append(StubGuard.missing("session.timeline()")
                        ? " data=none (заготовка session)" : " data=none (слепка или куска нет)").toString();
        sb.append(" L=").append(tl.length()).append(" cur=").append(tl.cur())
                .append(" at=").append(tl.at()).append(" busy=").append(tl.busy())
                .append(" cursor=").append(pos(tl.cur()));

        List<String> sec = new ArrayList<>();
        List<String> half = new ArrayList<>();
        for (TimelineGeometry.Tick t : TimelineGeometry.ticks(x0, w, tl.length(), tl.at())) {
            (t.second() ? sec : half).add(Integer.toString(t.x()));
        }
        sb.append(" sec=[").append(String.join(",", sec)).append("] half=[")
                .append(String.join(",", half)).append(']');

        sb.append(" snaps=[");
        for (int i = 0; i < tl.snaps().size(); i++) {
            WorkshopSession.Timeline.Mark m = tl.snaps().get(i);
            sb.append(i > 0 ? "," : "").append(m.n()).append('@').append(pos(m.at()))
                    .append(m.current() ? "*" : "");
        }
        sb.append("] marks=[");
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            sb.append(i > 0 ? "," : "").append(m.ref()).append('@').append(m.x())
                    .append(String.format(Locale.ROOT, "#%06x", m.argb() & 0xFFFFFF));
        }
        sb.append("] labels=[");
        for (int i = 0; i < labels.size(); i++) {
            TimelineGeometry.Label l = labels.get(i);
            sb.append(i > 0 ? "; " : "").append(l.kind().name().toLowerCase(Locale.ROOT))
                    .append(" '").append(l.text()).append("' ").append(l.x()).append('+').append(l.w())
                    .append(l.shown() ? " shown" : " hidden");
        }
        // The ghost is reported as time@pixel with its reload flag from the last render, followed
        // by any pending scrub time.
        sb.append("] ghost=").append(ghost() < 0 ? "-"
                : ghost() + "@" + pos(ghost()) + (ghostReload ? " reload" : " now")).append(" pause=").append(screen.pendingScrub() < 0 ? "-"
                : String.valueOf(screen.pendingScrub()));
        return sb.toString();
    }

    void dump(LayoutDump d, class_327 font, int fieldW) {
        // Nothing is dumped without strip height; without data only the outer box is dumped.
        if (h <= 0) return;
        // The outer box uses the same side margins as inBand, so for DIAMOND_HALF = 3 it is w + 7
        // wide.
        d.add("timeline", null, x0 - DIAMOND_HALF, y0, w + DIAMOND_HALF * 2 + 1, h);
        if (tl == null) return;
        d.add("timeline.track", "timeline", x0, y0 + rows.track(), w, 1);
        for (TimelineGeometry.Label l : labels) {
            if (!l.shown()) continue;
            d.add("timeline.label." + l.kind().name().toLowerCase(Locale.ROOT), "timeline",
                            l.x(), y0 + rows.labelY(), l.w(), 8)
                    .text(l.text(), LayoutDump.Font.VANILLA, 8);
        }
        // The tip box is computed exactly as renderTip would place it.
        Tip t = tip();
        int[] r = t == null ? null : tipRect(font, t.text(), t.x(), fieldW);
        if (r != null) d.add("timeline.tip", null, r[0], r[1], r[2], r[3]).popup();
    }
}
