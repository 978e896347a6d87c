package ignis.votivess.frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Checks a drawn layout against the framebuffer read before and after the
 * draw (4 bytes per pixel, rows bottom-up). It reports two things:
 *
 *   COVER   every changed pixel lies within one pixel of a row's rect or a
 *           group plate frame; any other changed pixel is a stray;
 *   BOUND   the bounds of the changed pixels around each row and plate fit
 *           its rect within one pixel.
 *
 * The result passes when no row or plate is bad and there are no strays.
 */
final class TextCheck {
    private TextCheck() {
    }

    /**
     * One row's checked area; covers() accepts a pixel up to one pixel outside the area on each
     * side.
     */
    private record RowRef(int group, int item, int row, TextLayout.Row r, boolean plate, TextLayout.Rect area) {
        boolean covers(int x, int y) {
            return x >= area.x() - 1 && x < area.right() + 1 && y >= area.y() - 1 && y < area.bottom() + 1;
        }
    }

    static String run(TextLayout.Layout layout, ByteBuffer before, ByteBuffer after, int w, int h) {
        List<RowRef> rows = new ArrayList<>();
        for (int gi = 0; gi < layout.groups().size(); gi++) {
            List<TextLayout.Item> items = layout.groups().get(gi).items();
            for (int ii = 0; ii < items.size(); ii++) {
                List<TextLayout.Row> rs = items.get(ii).rows();
                for (int ri = 0; ri < rs.size(); ri++) {
                    TextLayout.Row r = rs.get(ri);
                    // Only the top byte of the ARGB colour is tested, so a plate with zero alpha
                    // counts as absent.
                    boolean plate = (r.plateArgb() >>> 24) != 0;
                    // Rows with a visible plate are checked against the plate rect, others against
                    // the glyph rect.
                    rows.add(new RowRef(gi, ii, ri, r, plate, plate ? r.plateRect() : r.rect()));
                }
            }
        }
        // The frames of visible group plates also count as covered area.
        List<int[]> plates = new ArrayList<>();
        for (int gi = 0; gi < layout.groups().size(); gi++) {
            TextLayout.Group g = layout.groups().get(gi);
            if ((g.plateArgb() >>> 24) != 0) {
                TextLayout.Rect f = g.frame();
                // Stored as {group index, x, y, w, h}; the later loops index it by these
                // positions.
                plates.add(new int[]{gi, f.x(), f.y(), f.w(), f.h()});
            }
        }

        long changed = 0;
        long stray = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Every pixel is compared once here, so the cost is width times height times the
                // number of rows.
                if (!differs(before, after, w, h, x, y)) {
                    continue;
                }
                changed++;
                boolean inside = false;
                for (RowRef rr : rows) {
                    if (rr.covers(x, y)) {
                        inside = true;
                        break;
                    }
                }
                for (int k = 0; !inside && k < plates.size(); k++) {
                    int[] p = plates.get(k);
                    // Same one-pixel slack as RowRef.covers, applied to a group plate frame.
                    inside = x >= p[1] - 1 && x < p[1] + p[3] + 1 && y >= p[2] - 1 && y < p[2] + p[4] + 1;
                }
                if (!inside) {
                    stray++;
                }
            }
        }

        StringBuilder rep = new StringBuilder();
        TreeSet<String> pxs = new TreeSet<>();
        int bad = 0;
        long cells = 0;
        long partial = 0;
        for (RowRef rr : rows) {
            TextLayout.Row r = rr.r();
            TextLayout.Rect q = rr.area();
            pxs.add(fmt(r.px()));
            int bx0 = Integer.MAX_VALUE;
            int by0 = Integer.MAX_VALUE;
            int bx1 = Integer.MIN_VALUE;
            int by1 = Integer.MIN_VALUE;
            long n = 0;
            // One pixel of slack around the rect is scanned too.
            for (int y = Math.max(0, q.y() - 1); y < Math.min(h, q.bottom() + 1); y++) {
                for (int x = Math.max(0, q.x() - 1); x < Math.min(w, q.right() + 1); x++) {
                    if (differs(before, after, w, h, x, y)) {
                        n++;
                        bx0 = Math.min(bx0, x);
                        by0 = Math.min(by0, y);
                        // The right and bottom bounds are exclusive, so a single changed pixel at
                        // x=5 gives bx0=5 and bx1=6.
                        bx1 = Math.max(bx1, x + 1);
                        by1 = Math.max(by1, y + 1);
                    }
                }
            }
            // The px value is compared with its rounded value; 2.0 passes, while 1.5 fails and
            // marks the row bad below.
            boolean integerPx = r.px() == Math.rint(r.px());
            // The grid scan only applies to integer pixel sizes of at least 1.
            if (integerPx && r.px() >= 1) {
                long[] counts = grid(r, q, before, after, w, h);
                cells += counts[0];
                partial += counts[1];
            }
            String box;
            boolean boxOk;
            // A row that changed no pixels counts as bad even though it has no bounds to compare.
            if (n == 0) {
                box = "empty";
                boxOk = false;
            } else {
                box = bx0 + "," + by0 + "," + (bx1 - bx0) + "x" + (by1 - by0) + String.format(Locale.ROOT,
                        " d=%+d,%+d,%+d,%+d", bx0 - q.x(), by0 - q.y(), bx1 - q.right(), by1 - q.bottom());
                // Plate rows must match their rect within one pixel on every
                // side; other rows only must not reach more than one pixel
                // past it.
                boxOk = rr.plate()
                        ? Math.abs(bx0 - q.x()) <= 1 && Math.abs(by0 - q.y()) <= 1
                        && Math.abs(bx1 - q.right()) <= 1 && Math.abs(by1 - q.bottom()) <= 1
                        : bx0 >= q.x() - 1 && by0 >= q.y() - 1 && bx1 <= q.right() + 1 && by1 <= q.bottom() + 1;
            }
            // A fractional pixel size always counts as bad.
            boolean ok = boxOk && integerPx;
            if (!ok) {
                bad++;
            }
            rep.append(" | g").append(rr.group()).append('.').append(rr.item()).append('.').append(rr.row())
                    .append(" px=").append(fmt(r.px())).append(" plate=").append(rr.plate() ? "yes" : "0")
                    .append(" outline=").append(r.outline() ? "yes" : "no")
                    .append(" mask=").append(q.x()).append(',').append(q.y()).append(',').append(q.w()).append('x').append(q.h())
                    .append(" box=").append(box).append(" changed=").append(n);
            rep.append(ok ? " ok" : " BAD");
        }
        // Group plate frames: the changed bounds must match the frame within
        // one pixel on every side.
        for (int[] p : plates) {
            int bx0 = Integer.MAX_VALUE;
            int by0 = Integer.MAX_VALUE;
            int bx1 = Integer.MIN_VALUE;
            int by1 = Integer.MIN_VALUE;
            for (int y = Math.max(0, p[2] - 1); y < Math.min(h, p[2] + p[4] + 1); y++) {
                for (int x = Math.max(0, p[1] - 1); x < Math.min(w, p[1] + p[3] + 1); x++) {
                    if (differs(before, after, w, h, x, y)) {
                        bx0 = Math.min(bx0, x);
                        by0 = Math.min(by0, y);
                        bx1 = Math.max(bx1, x + 1);
                        by1 = Math.max(by1, y + 1);
                    }
                }
            }
            // bx1 > bx0 holds only if at least one pixel changed, since the bounds start at
            // MAX_VALUE and MIN_VALUE.
            boolean ok = bx1 > bx0
                    && Math.abs(bx0 - p[1]) <= 1 && Math.abs(by0 - p[2]) <= 1
                    && Math.abs(bx1 - (p[1] + p[3])) <= 1 && Math.abs(by1 - (p[2] + p[4])) <= 1;
            if (!ok) {
                bad++;
            }
            rep.append(" | g").append(p[0]).append(" groupPlate mask=")
                    .append(p[1]).append(',').append(p[2]).append(',').append(p[3]).append('x').append(p[4])
                    .append(" box=").append(bx1 > bx0 ? bx0 + "," + by0 + "," + (bx1 - bx0) + "x" + (by1 - by0) : "empty")
                    .append(ok ? " ok" : " BAD");
        }
        // The grid figure reads as partial/cells; both counts are summed over the rows with
        // integer pixel sizes only.
        return "rows=" + rows.size() + " plates=" + plates.size() + " bad=" + bad + " stray=" + stray
                + " changed=" + changed + " px=" + pxs + " grid=" + partial + "/" + cells
                + " style=" + TextLayer.outlineAlpha() + "/" + TextLayer.shadowAlpha()
                + (bad == 0 && stray == 0 ? " PASS" : " FAIL") + rep;
    }

    /**
     * Groups the changed pixels inside the row's rect into px-by-px cells
     * aligned to the row origin. Only cells lying wholly inside the rect are
     * counted. Returns {counted cells, counted cells not fully changed}.
     */
    private static long[] grid(TextLayout.Row r, TextLayout.Rect q,
                               ByteBuffer before, ByteBuffer after, int w, int h) {
        // Only called when px is an integer of at least 1, so the cast drops nothing and floorDiv
        // never divides by zero.
        int p = (int) r.px();
        HashMap<Long, Integer> hit = new HashMap<>();
        for (int y = Math.max(0, q.y()); y < Math.min(h, q.bottom()); y++) {
            for (int x = Math.max(0, q.x()); x < Math.min(w, q.right()); x++) {
                if (differs(before, after, w, h, x, y)) {
                    // floorDiv keeps cell numbering consistent left of or above the row origin;
                    // with p=2, x - r.x() = -1 gives cell -1, not 0.
                    long cx = Math.floorDiv(x - r.x(), p);
                    long cy = Math.floorDiv(y - r.y(), p);
                    // Packs the cell pair into one key, with cx in the high 32 bits and cy in the
                    // low 32 bits; the mask stops a negative cy from overwriting cx.
                    hit.merge((cx << 32) ^ (cy & 0xFFFFFFFFL), 1, Integer::sum);
                }
            }
        }
        long cells = 0;
        long partial = 0;
        for (Map.Entry<Long, Integer> e : hit.entrySet()) {
            long cx = e.getKey() >> 32;
            // Casting to int restores the sign of a negative cy stored in the low half.
            long cy = (int) (long) e.getKey();
            long x0 = r.x() + cx * p;
            long y0 = r.y() + cy * p;
            // Cells cut by the rect or the screen edge are skipped, so a short count there is
            // never reported as partial.
            if (x0 < Math.max(0, q.x()) || y0 < Math.max(0, q.y())
                    || x0 + p > Math.min(w, q.right()) || y0 + p > Math.min(h, q.bottom())) {
                continue;
            }
            cells++;
            // A full cell holds p*p changed pixels, so with p=3 any count below 9 marks the cell
            // partial.
            if (e.getValue() != p * p) {
                partial++;
            }
        }
        return new long[]{cells, partial};
    }

    private static int index(int w, int h, int x, int y) {
        // Rows are stored bottom-up, so screen row y maps to buffer row h-1-y; each pixel is 4
        // bytes.
        return ((h - 1 - y) * w + x) * 4;
    }

    private static boolean differs(ByteBuffer a, ByteBuffer b, int w, int h, int x, int y) {
        int i = index(w, h, x, y);
        // Only the first three bytes are compared; a change in the fourth byte alone does not
        // count.
        return a.get(i) != b.get(i) || a.get(i + 1) != b.get(i + 1) || a.get(i + 2) != b.get(i + 2);
    }

    private static String fmt(float px) {
        // Integer sizes print without decimals, so the px set and report hold "2" rather than
        // "2.000".
        return px == Math.rint(px) ? Integer.toString((int) px) : String.format(Locale.ROOT, "%.3f", px);
    }
}
