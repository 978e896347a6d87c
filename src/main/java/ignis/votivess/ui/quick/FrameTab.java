/*
 * Draws the quick editor's frame tab as one scrolling column: a note picked by where the frame
 * came from, the format header and segments, a cropped-size line, then the effects panel. render
 * recomputes the note lines, positions and size texts on every call, and dump and the mouse
 * handlers reuse those stored values, so dump reflects the last render. A released format segment
 * goes through setFormat, which writes the new aspect into the project's view. Until setImported
 * is called, no frame counts as imported.
 */
package ignis.votivess.ui.quick;

import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditHost;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.FxPanel;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.ScrollArea;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Вкладка «Кадр» быстрого редактора: заметка, формат, размер кадра и эффекты в одной
 * прокручиваемой колонке.
 */
final class FrameTab {
    /**
     * Horizontal inset on each side; place subtracts it twice from the panel width.
     */
    static final int PAD = 8;
    /** Отступ заметки от верха области прокрутки. */
    private static final int NOTE_DY = 3;
    /** Наименьшее расстояние от заметки до заголовка формата. */
    private static final int FORMAT_DY = 27;
    /** Воздух между заголовком формата и сегментами. */
    private static final int HEAD_AIR = 4;
    /**
     * Gap from the top of the segments to the size line; the effects panel sits FX_DY below that
     * line.
     */
    private static final int SIZE_DY = 18;
    private static final int FX_DY = 24;

    static final String NOTE = "Ракурс и шейдерпак меняются в мастерской после выхода с сервера.";
    static final String NOTE_NO_RECORD = "Снят без записи ReplayMod: ракурс и шейдерпак не меняются.";
    static final String NOTE_IMPORT = "У своего скрина нет глубины — ГРИП, дымка и лучи недоступны";
    /** Начало подсказки эффектов про отсутствие глубины; для импортированного кадра её заменяет {@link #NOTE_IMPORT}. */
    private static final String FX_NO_DEPTH_TIP = "У этого кадра нет глубины";
    static final String FORMAT = "ФОРМАТ";

    /**
     * Segment index i, the label at i and the index returned by format.mouseReleased all map
     * through this array, and render selects by ordinal(), so this order must match the enum.
     */
    private static final FrameCrop.Aspect[] ASPECTS = FrameCrop.Aspect.values();

    private final QuickSession session;
    private Predicate<QuickDay.Frame> imported = f -> false;
    private final Segments format;
    private final FxPanel fx;

    private final ScrollArea area = new ScrollArea();
    /** Положение содержимого вкладки в колонке. */
    private int x, w, noteY = 55, areaTop = 52;
    /** Строки заметки после переноса под ширину колонки, как их нарисовал последний {@code render}. */
    private List<class_5481> noteLines = List.of();
    /**
     * Starting value used by dump before the first render.
     */
    private int formatY = 82;
    /**
     * Null when no size line was drawn; dump checks sizeText before writing either text.
     */
    private String sizeText;
    private String windowText;

    FrameTab(QuickSession session, EditHost host) {
        this.session = session;
        this.fx = new FxPanel(host);
        String[] labels = new String[ASPECTS.length];
        for (int i = 0; i < ASPECTS.length; i++) labels[i] = ASPECTS[i].id;
        this.format = new Segments(labels);
    }

    /** Пристроить вкладку в области содержимого редактора. */
    void place(EditorLayout l) {
        // Content is inset by PAD, while the scroll area below spans the full panel width.
        x = l.panelX() + PAD;
        w = l.panelW() - 2 * PAD;
        areaTop = l.contentY();
        area.place(l.panelX(), l.contentY(), l.panelW(), l.h());
    }

    FxPanel fx() {
        return fx;
    }

    /** Как узнать, что кадр импортирован из своего файла, а не снят в игре. */
    void setImported(Predicate<QuickDay.Frame> imported) {
        this.imported = imported;
    }

    ScrollArea area() {
        return area;
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        QuickDay.Frame f = session.frame();
        ProjectStore p = session.project();
        // The note, and everything below it, is laid out relative to the scroll area's top.
        noteY = area.top() + NOTE_DY;
        boolean in = area.contains(mx, my);
        // Outside the area, the pointer is moved to Integer.MIN_VALUE so clipped-away content
        // shows no hover.
        int cmx = in ? mx : Integer.MIN_VALUE, cmy = in ? my : Integer.MIN_VALUE;

        // The finally block ends the clip even if content rendering throws.
        area.beginClip(ctx);
        try {
            renderContent(ctx, font, f, p, cmx, cmy);
        } finally {
            area.endClip(ctx);
        }
        area.renderBar(ctx, mx, my);
    }

    private void renderContent(class_332 ctx, class_327 font, QuickDay.Frame f, ProjectStore p, int mx, int my) {
        // Checked in order: no frame gives the generic note, an imported frame wins over the
        // no-record case, and a base starting with "nr_" or a null marker means no recording.
        String note = f == null ? NOTE
                : imported.test(f) ? NOTE_IMPORT
                : f.base().startsWith("nr_") || f.marker() == null ? NOTE_NO_RECORD
                : NOTE;
        int ny = noteY;
        noteLines = font.method_1728(class_2561.method_43470(note), w);
        for (class_5481 l : noteLines) {
            ctx.method_35720(font, l, x, ny, DaldelinTokens.INK_OFF);
            ny += 9;
        }
        // The header keeps at least FORMAT_DY below the note's top but drops below a longer note:
        // one line gives max(noteY+27, noteY+18) = noteY+27, three lines give noteY+36.
        formatY = Math.max(noteY + FORMAT_DY, ny + 9);
        DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced(FORMAT)), x, formatY,
                DaldelinTokens.colusScale(9f), DaldelinTokens.ACCENT);
        int sy = formatY + 9 + HEAD_AIR;
        format.place(x, sy, w);
        format.setEnabled(f != null && p != null);
        // With no project, index -1 is passed and no segment is selected.
        format.render(ctx, font, p == null ? -1 : aspect(p.state()).ordinal(), mx, my);

        windowText = null;
        sizeText = null;
        // The size line appears only with a frame, a project and positive frame dimensions.
        if (f != null && p != null && f.w() > 0 && f.h() > 0) {
            ProjectState s = p.state();
            // Uses the view's aspect together with this frame's own crop, so the size shown is
            // what remains after cropping.
            FrameCrop.Rect r = FrameCrop.rect(f.w(), f.h(), s.view().aspect(), s.crop(f.n()));
            sizeText = r.w() + "×" + r.h();
            windowText = imported.test(f) ? " · файл " + f.w() + "×" + f.h()
                    : " · окно при " + SnapshotKey.label() + " " + f.w() + "×" + f.h();
            int ty = sy + SIZE_DY;
            ctx.method_25303(font, sizeText, x, ty, DaldelinTokens.INK2);
            ctx.method_25303(font, windowText, x + font.method_1727(sizeText), ty, DaldelinTokens.INK_OFF);
        }

        // The effects offset does not depend on whether the size line was drawn, so the panel
        // stays in place either way.
        int fy = sy + SIZE_DY + FX_DY;
        int fh = fx.layout(x, fy, w);
        // Content height runs from the area's top to the bottom of the effects panel, which bounds
        // scrolling.
        area.setContent(fy + fh - area.top());
        fx.render(ctx, font, mx, my);
    }

    /** Разложить вкладку в дамп раскладки; попадают только элементы, видимые в области прокрутки. */
    void dump(LayoutDump d, class_327 font, String parent) {
        area.dump(d, "frame.scroll", parent);
        String p = "frame.scroll";
        int c0 = area.viewTop(), c1 = area.viewBottom();
        // A 9-pixel text row counts only if it fits entirely inside the visible span.
        IntPredicate in = yy -> yy >= c0 && yy + 9 <= c1;

        int ny = noteY;
        for (int i = 0; i < noteLines.size(); i++, ny += 9) {
            if (in.test(ny)) {
                StringBuilder plain = new StringBuilder();
                // Flattens the styled line to plain text by collecting each code point.
                noteLines.get(i).accept((idx, style, cp) -> {
                    plain.appendCodePoint(cp);
                    return true;
                });
                d.add("frame.note" + i, p, x, ny, font.method_30880(noteLines.get(i)), 8)
                        .text(plain.toString(), LayoutDump.Font.VANILLA, 8f);
            }
        }
        int fw = Math.round(DaldelinTokens.width(font, DaldelinTokens.colus(DaldelinTokens.spaced(FORMAT)),
                DaldelinTokens.colusScale(9f)));
        if (in.test(formatY)) d.add("frame.formatHead", p, x, formatY, fw, 9)
                .text(FORMAT, LayoutDump.Font.COLUS, 9f);
        int sy = formatY + 9 + HEAD_AIR;
        // The segments have their own height, so they use their own visibility bound.
        if (sy >= c0 && sy + Segments.H <= c1) format.dump(d, "frame.format", p, font);
        if (sizeText != null && in.test(sy + SIZE_DY)) {
            d.vanilla("frame.size", p, font, sizeText, x, sy + SIZE_DY);
            d.vanilla("frame.window", p, font, windowText, x + font.method_1727(sizeText), sy + SIZE_DY);
        }
        fx.dump(d, p, c0, c1);
    }

    private static FrameCrop.Aspect aspect(ProjectState s) {
        return FrameCrop.Aspect.of(s.view().aspect());
    }

    boolean mouseClicked(int mx, int my) {
        // The scrollbar gets the click first; content clicks count only inside the visible area.
        if (area.mouseClicked(mx, my)) return true;
        if (!area.contains(mx, my)) return false;
        return format.mouseClicked(mx, my) || fx.mouseClicked(mx, my, 0);
    }

    boolean mouseDragged(int mx, int my) {
        // While the scrollbar is dragged, the effects panel gets no drag events.
        if (area.dragging()) {
            area.mouseDragged(my);
            return true;
        }
        return fx.mouseDragged(mx, my);
    }

    boolean mouseReleased(int mx, int my) {
        // A release that ends a scrollbar drag reaches neither the segments nor the effects.
        if (area.mouseReleased()) return false;
        int i = format.mouseReleased(mx, my);
        // Choosing the aspect already in use makes setFormat return false, so the release falls
        // through to the effects panel.
        if (i >= 0 && setFormat(ASPECTS[i])) return true;
        return fx.mouseReleased(mx, my);
    }

    boolean wheel(int mx, int my, double amount) {
        return area.wheel(mx, my, amount);
    }

    /** Подсказка от рычагов эффектов; у импортированного кадра подсказку про глубину заменяет заметка об импорте. */
    class_2561 tip(int mx, int my) {
        class_2561 t = area.contains(mx, my) ? fx.tip(mx, my) : null;
        QuickDay.Frame f = session.frame();
        // Only a tip that starts with the no-depth prefix, shown for an imported frame, is
        // replaced; any other tip is returned as it is.
        if (t == null || f == null || !imported.test(f)
                || !t.getString().startsWith(FX_NO_DEPTH_TIP)) return t;
        return VssDraw.tip(NOTE_IMPORT, null);
    }

    /** Поменять формат; {@code true}, когда формат действительно сменился. */
    boolean setFormat(FrameCrop.Aspect a) {
        ProjectStore p = session.project();
        // Without a project or a current frame there is nothing to change.
        if (p == null || session.frame() == null) return false;
        ProjectState s = p.state();
        // Re-selecting the current aspect applies nothing, so the project state is left as it is.
        if (aspect(s) == a) return false;
        p.apply(s.withView(s.view().withAspect(a.id)), null);
        return true;
    }
}
