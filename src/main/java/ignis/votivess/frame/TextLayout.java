package ignis.votivess.frame;

import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_5348;

/**
 * Геометрия текстовых групп кадра без рендера: перенос строк, плашки, рамки групп и хит-тест.
 * Пиксель шрифта считается в экспортном кадре и переносится во фрейм рендера ({@link #px}).
 */
public final class TextLayout {

    /** Высота строки в пикселях шрифта. */
    public static final int ROW_H = 10;
    /** Просвет между строками, в пикселях шрифта. */
    public static final int GAP = 1;
    public static final int PAD_X = 2;
    public static final int PAD_TOP = 1;
    /** Отступ плашки группы, в пикселях шрифта группы. */
    public static final int GROUP_PAD = 2;
    /** Толщина контура, в пикселях шрифта строки. */
    public static final int OUTLINE_PAD = 1;
    private static final double EPS = 1e-7;
    /** Поле рамки (доля ширины кадра). */
    public static final double MARGIN = 0.016;
    /** Диапазон размера строки, %. */
    public static final int SIZE_MIN = 50;
    public static final int SIZE_MAX = 200;

    private TextLayout() {}

    /** Горизонталь строк внутри группы. */
    public enum Align {
        LEFT, CENTER, RIGHT;
        public static Align of(String token) {
            if ("center".equals(token)) return CENTER;
            if ("right".equals(token)) return RIGHT;
            return LEFT;
        }
    }

    /**
     * Одна строка группы. {@code plate} — непрозрачность плашки строки, процент;
     * {@code rowPlate == false} — строка своей плашки не рисует.
     */
    public record LineSpec(String ref, int size, int plate, class_5348 text, boolean outline, boolean rowPlate) {
        public LineSpec(String ref, int size, int plate, class_5348 text, boolean outline) {
            this(ref, size, plate, text, outline, true);
        }
        /** Конструктор без контура. */
        public LineSpec(String ref, int size, int plate, class_5348 text) {
            this(ref, size, plate, text, false, true);
        }
    }

    /**
     * Одна группа строк. {@code plate} — непрозрачность общей плашки группы, процент;
     * {@code size} — размер шрифта, по которому меряется отступ этой плашки.
     */
    public record GroupSpec(String id, double x, double y, Align align, int width, List<LineSpec> lines, int plate, int size) {
        public GroupSpec(String id, double x, double y, Align align, int width, List<LineSpec> lines) {
            this(id, x, y, align, width, lines, ProjectState.Group.DEFAULT_PLATE, ProjectState.Line.DEFAULT_SIZE);
        }
    }

    /** Прямоугольник в TL-пикселях фрейма. */
    public record Rect(int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
        public int right() { return x + w; }
        public int bottom() { return y + h; }

        /** Объемлющий прямоугольник двух; при {@code a == null} — {@code b}. */
        static Rect union(Rect a, Rect b) {
            if (a == null) {
                return b;
            }
            int x0 = Math.min(a.x, b.x);
            int y0 = Math.min(a.y, b.y);
            return new Rect(x0, y0, Math.max(a.right(), b.right()) - x0, Math.max(a.bottom(), b.bottom()) - y0);
        }
    }

    /** Одна нарисованная строка в координатах фрейма, со своей плашкой и флажком контура. */
    public record Row(int x, int y, float px, int plateWidth, int plateArgb, class_5348 text, boolean outline) {
        /** Прямоугольник строки для хит-теста: плашка, а с контуром — расширенная на толщину контура. */
        public Rect rect() {
            // The plate rect is taken first so both branches share the same width math; the
            // outline branch recomputes from unrounded edges.
            final Rect p = plateRect();
            if (outline) {
                final double pad = (double) OUTLINE_PAD * px;
                // Outer edges are floored and inner edges ceiled with EPS so exact fractional
                // pixels are not widened by one.
                final int x0 = (int) Math.floor(x - pad + EPS);
                final int y0 = (int) Math.floor(y - pad + EPS);
                final int x1 = (int) Math.ceil(x + (double) plateWidth * px + pad - EPS);
                final int y1 = (int) Math.ceil(y + (double) ROW_H * px + pad - EPS);
                return new Rect(x0, y0, x1 - x0, y1 - y0);
            }
            return p;
        }

        /** Прямоугольник плашки строки. */
        public Rect plateRect() {
            return new Rect(x, y, (int) Math.ceil((double) plateWidth * px - EPS), (int) Math.ceil((double) ROW_H * px - EPS));
        }
    }

    /** Одна строка группы после переноса в координатах фрейма; {@code bounds} — объемлющий её рядов. */
    public record Item(String ref, int group, int index, int size, int plate, float px, Rect bounds, List<Row> rows, boolean outline) {}

    /** Одна группа в координатах фрейма; {@code shownX}/{@code shownY} — позиция после сдвига внутрь кадра. */
    public record Group(String id, Align align, int width, double x, double y,
                        double shownX, double shownY,
                        Rect box, Rect bounds,
                        List<Item> items, Rect frame, int plateArgb) {}

    public record Layout(int frameW, int frameH, int outH, int fontWidth, List<Group> groups) {
        public static final Layout EMPTY = new Layout(1, 1, 1, 640, List.of());

        public List<Item> items() {
            final List<Item> out = new ArrayList<>();
            for (final Group g : groups) out.addAll(g.items());
            return out;
        }
        /** Строка под точкой фрейма: поздние группы и строки проверяются первыми, попадание — по
         *  прямоугольнику любого её ряда. {@code null} — мимо. */
        public Item itemAt(double px, double py) {
            // Scans in reverse so the group and line drawn last, which is on top, wins the hit.
            for (int gi = groups.size() - 1; gi >= 0; gi--) {
                final List<Item> items = groups.get(gi).items();
                for (int i = items.size() - 1; i >= 0; i--) {
                    for (final Row r : items.get(i).rows()) {
                        if (r.rect().contains(px, py)) {
                            return items.get(i);
                        }
                    }
                }
            }
            return null;
        }
    }

    /** Раскладка, где экспортный кадр равен рендерному. */
    public static Layout layout(final ProjectState.Text text, final Map<String, ProjectLog.RpLine> lines, final int w, final int h, final GlyphMetrics glyphs) {
        return layout(text, lines, w, h, h, glyphs);
    }

    /** {@link #layout(ProjectState.Text, Map, int, int, GlyphMetrics)} с явной высотой экспортного кадра. */
    public static Layout layout(final ProjectState.Text text, final Map<String, ProjectLog.RpLine> lines, final int w, final int h, final int outH, final GlyphMetrics glyphs) {
        return layout(FrameText.specs(text, lines, FrameText.cachedBook()), w, h, outH, glyphs);
    }

    public static double yForBottom(final Group group, final Layout layout, final double bottom) {
        // Group y is the top edge, so the box height is subtracted to make the group end at the
        // given bottom.
        return bottom - (double) group.box().h() / layout.frameH();
    }

    /** Стандартный нижний край в долях высоты кадра. */
    public static double defaultBottom(final Layout layout) {
        // MARGIN is a share of frame width and is converted into a share of height, so the bottom
        // margin matches the side margin in pixels.
        return 1.0 - MARGIN * layout.frameW() / layout.frameH();
    }

    /** Пиксель шрифта в экспортном кадре для {@code size}%, зажатый в диапазон {@link #SIZE_MIN}..{@link #SIZE_MAX}. */
    public static int pxOut(final int size, final int outH) {
        final int outs = Math.max(1, outH);
        // Size is a percentage of one font pixel per 360 rows of export height: size 100 at outH
        // 1080 gives 1080/360 = 3 export pixels.
        int n = (int) Math.round(Math.max(1, size) / 100.0 * outs / 360.0);
        final int lo = evenLo(outs), hi = evenHi(outs);
        // Clamp only when the range holds more than one whole pixel; at small outH (below about
        // 360) lo can meet or pass hi and the rounded value stands. The result is never below 1.
        if (hi > lo) n = Math.max(lo, Math.min(hi, n));
        return Math.max(1, n);
    }

    /** Фактический размер в процентах после округления до целого экспортного пикселя. */
    public static double sizeEff(final int size, final int outH) {
        // Inverse of pxOut: outH 1080 and size 110 round to 3 pixels, so the effective size is
        // 3*36000/1080 = 100%.
        return pxOut(size, outH) * 36000.0 / Math.max(1, outH);
    }

    /**
     * Smallest whole export pixel not under SIZE_MIN; EPS keeps an exact 50% from rounding up by
     * float error.
     */
    private static int evenLo(final int outH) { return (int) Math.ceil(SIZE_MIN * outH / 36000.0 - EPS); }
    private static int evenHi(final int outH) { return (int) Math.floor(SIZE_MAX * outH / 36000.0 + EPS); }

    /** Размеры в процентах, дающие целый экспортный пиксель; {@code null}, если выбора нет. */
    public static int[] evenSizes(final int outH) {
        final int outs = Math.max(1, outH);
        final int lo = Math.max(1, evenLo(outs)), hi = evenHi(outs);
        // With one or no whole pixel in range the caller gets null rather than a single choice.
        if (hi <= lo) return null;
        final int[] out = new int[hi - lo + 1];
        // Each whole pixel n maps back to a percent, so at outH 1080 the list is 50..200 in steps
        // of 33 or 34 (n = 2..6 gives 67, 100, 133, 167, 200).
        for (int n = lo; n <= hi; n++) out[n - lo] = (int) Math.round(n * 36000.0 / outs);
        return out;
    }

    /** Экспортный пиксель шрифта, перенесённый во фрейм рендера. */
    public static float px(final int size, final int frameH, final int outH) {
        return (float) ((double) pxOut(size, outH) * frameH / Math.max(1, outH));
    }

    /** Ширина переноса в пикселях шрифта. */
    public static int wrapWidth(final int width, final int pxOut, final int outH, final int fontWidth) {
        // Width is a percent of fontWidth in 360ths of export height, divided by the export font
        // pixel, so wrapping depends on outH and not on the render frame size.
        final double w = (double) width * fontWidth * outH / (36000.0 * Math.max(1, pxOut));
        // Minus 4 reserves the 2+2 plate pixels added around each row; the result is never below
        // 1.
        return Math.max(1, (int) Math.floor(w + EPS) - 4);
    }

    /** Чёрный цвет плашки с альфой из процента непрозрачности. */
    public static int plateArgb(final int plate) {
        final int p = Math.max(0, Math.min(100, plate));
        // Rounded percent-to-byte: 50% gives (12750+50)/100 = 128 as the alpha, with RGB left
        // black.
        return ((p * 255 + 50) / 100) << 24;
    }

    /** {@link #layout(List, int, int, int, GlyphMetrics)}, где экспортный кадр равен рендерному. */
    public static Layout layout(final List<GroupSpec> groups, final int w, final int h, final GlyphMetrics glyphs) {
        return layout(groups, w, h, h, glyphs);
    }

    public static Layout layout(final List<GroupSpec> groups, final int w, final int h, final int outH, final GlyphMetrics glyphs) {
        final int frameW = Math.max(1, w), frameH = Math.max(1, h), outs = Math.max(1, outH);
        // fontWidth comes from the nearest known aspect, so wrap width follows aspect rather than
        // exact pixel width.
        final int fontWidth = FrameCrop.Aspect.nearest(frameW, frameH).fontWidth;
        final double unit = frameH / 360.0;
        final List<Group> out = new ArrayList<>(groups.size());
        for (int gi = 0; gi < groups.size(); gi++) {
            final Group g = group(groups.get(gi), gi, frameW, frameH, outs, fontWidth, unit, glyphs);
            // Группы без строк пропускаются.
            if (g != null) out.add(g);
        }
        return new Layout(frameW, frameH, outs, fontWidth, List.copyOf(out));
    }

    /** Ряд строки относительно начала группы, до сдвига внутрь кадра. */
    private record Draft(double x, double y, float px, int plateWidth, class_5348 text) {}

    /** Толщина контура строки во фрейме рендера. */
    private static double outlinePad(final LineSpec line, final float px) {
        return line.outline() ? (double) OUTLINE_PAD * px : 0;
    }

    private static Group group(final GroupSpec g, final int gi, final int frameW, final int frameH, final int outH, final int fontWidth, final double unit, final GlyphMetrics glyphs) {
        // Group width is clamped to 1..100 percent of fontWidth.
        final int width = Math.max(1, Math.min(100, g.width()));
        final double boxW = width / 100.0 * fontWidth * unit;
        final List<List<Draft>> drafts = new ArrayList<>();
        final List<LineSpec> kept = new ArrayList<>();
        double cursor = 0;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double lastBottom = 0;
        // -1 means no line has set the top outline pad yet; only the first kept line sets it, and
        // the last kept line sets the bottom pad.
        double topPad = -1, bottomPad = 0;

        for (final LineSpec line : g.lines()) {
            // Lines without text, or those that wrap to nothing, do not move the cursor and get no
            // item, so the item index counts kept lines only.
            if (line.text() == null) continue;
            final int pxOut = pxOut(line.size(), outH);
            final float px = (float) (pxOut * (double) frameH / outH);
            final List<class_5348> wrapped = glyphs.wrap(line.text(), wrapWidth(width, pxOut, outH, fontWidth));
            if (wrapped.isEmpty()) continue;

            // Просвет до следующей строки — в пикселе шрифта предыдущей строки.
            if (!drafts.isEmpty()) cursor = lastBottom + (double) GAP * pxOf(drafts);

            final List<Draft> rows = new ArrayList<>(wrapped.size());
            final double pad = outlinePad(line, px);
            if (topPad < 0) topPad = pad;
            bottomPad = pad;
            for (final class_5348 row : wrapped) {
                // +4: по 2 пикселя плашки с каждой стороны текста.
                final int plateW = (int) Math.ceil(glyphs.width(row) - EPS) + 4;
                final double w = plateW * (double) px;
                final double rx = switch (g.align()) {
                    case LEFT -> 0;
                    case CENTER -> (boxW - w) / 2;
                    case RIGHT -> boxW - w;
                };
                rows.add(new Draft(rx, cursor, px, plateW, row));
                minX = Math.min(minX, rx - pad);
                maxX = Math.max(maxX, rx + w + pad);
                // Each wrapped row advances by ROW_H font pixels; the gap is added only between
                // lines, not between wrapped rows.
                cursor += (double) ROW_H * px;
            }
            lastBottom = cursor;
            drafts.add(rows);
            kept.add(line);
        }
        if (drafts.isEmpty()) return null;

        // Плашка группы расширяет занятую область на свой отступ.
        final int groupArgb = plateArgb(g.plate());
        // The group plate pad uses the group size, not any line size, and is converted to render
        // pixels the same way as row px.
        double padPx = GROUP_PAD * (double) pxOut(g.size(), outH) * frameH / outH;
        // Fully transparent group plates add no margin and take no part in bounds or clamping.
        if (groupArgb >>> 24 != 0) {
            minX = Math.min(minX, -padPx);
            maxX = Math.max(maxX, boxW + padPx);
            topPad = Math.max(topPad, padPx);
            bottomPad = Math.max(bottomPad, padPx);
        }
        double gx = g.x() * frameW;
        double gy = g.y() * frameH;
        // Сдвиг группы внутрь кадра.
        gx += shift(gx + minX, gx + maxX, frameW);
        // Vertical clamp uses the outline/plate pads, so outlines are kept in frame as well as
        // text.
        gy += shift(gy - Math.max(0, topPad), gy + lastBottom + bottomPad, frameH);

        final List<Item> items = new ArrayList<>(drafts.size());
        Rect bounds = null;
        for (int i = 0; i < drafts.size(); i++) {
            final LineSpec line = kept.get(i);
            final List<Row> rows = new ArrayList<>(drafts.get(i).size());
            Rect ib = null;
            final int argb = line.rowPlate() ? plateArgb(line.plate()) : 0;
            for (final Draft d : drafts.get(i)) {
                // Rows are snapped to whole pixels after the shift; drafts stay fractional so
                // rounding does not add up down the group.
                final Row r = new Row((int) Math.floor(gx + d.x + EPS), (int) Math.floor(gy + d.y + EPS), d.px, d.plateWidth, argb, d.text, line.outline());
                rows.add(r);
                ib = Rect.union(ib, r.rect());
            }
            items.add(new Item(line.ref(), gi, i, line.size(), line.plate(), drafts.get(i).get(0).px, ib, List.copyOf(rows), line.outline()));
            bounds = Rect.union(bounds, ib);
        }
        final int bx = (int) Math.floor(gx + EPS), by = (int) Math.floor(gy + EPS);
        // Box height runs to the last row bottom without pads; the frame rect then adds the
        // rounded group pad on every side.
        final Rect box = new Rect(bx, by, (int) Math.round(boxW), (int) Math.ceil(gy + lastBottom - EPS) - by);
        final int pad = (int) Math.round(padPx);
        final Rect frame = new Rect(box.x() - pad, box.y() - pad, box.w() + 2 * pad, box.h() + 2 * pad);
        if (groupArgb >>> 24 != 0) bounds = Rect.union(bounds, frame);
        return new Group(g.id(), g.align(), width, g.x(), g.y(), gx / frameW, gy / frameH, box, bounds,
                List.copyOf(items), frame, groupArgb);
    }

    /** Пиксель шрифта последнего ряда. */
    private static float pxOf(final List<List<Draft>> drafts) {
        final List<Draft> last = drafts.get(drafts.size() - 1);
        return last.get(last.size() - 1).px;
    }

    /** Сдвиг отрезка [lo, hi] внутрь [0, size]; левый/верхний край имеет приоритет. */
    private static double shift(final double lo, final double hi, final int size) {
        if (lo < 0) return -lo;
        // When the segment is longer than the frame, the shift stops at the one that puts lo at 0,
        // so the top-left edge stays visible.
        if (hi > size) return Math.max(size - hi, -lo);
        return 0;
    }
}
