package ignis.votivess.ui.edit;

import ignis.votivess.core.Consts;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure snapping maths. Editor-agnostic on purpose.
 */
final class Magnets {
    private Magnets() {}

    /** Snapped position plus the guide line caught on each axis (-1 = none). */
    record Snap(double x, double y, int guideX, int guideY) {}

    /** Snap threshold: 1.2% of the frame width, in frame px. */
    static double threshold(int fw) {
        // The threshold scales with the frame width only, so the same ratio applies on the y axis.
        // At fw=1000 it is 12 px.
        return Consts.MAGNET_THRESHOLD * fw;
    }

    /** Frame margin: 1.6% of the frame width, in frame px. */
    static double margin(int fw) {
        return Consts.MAGNET_MARGIN * fw;
    }

    /**
     * Snap box (x,y,w,h) on a frame (fw×fh). Per axis, nearest guide line
     * within {@link #threshold} wins; guides = margins, centre lines, and the
     * sibling anchors (other boxes' edges). Returns the snapped x,y
     * and the x/y hit line (-1 = no snap) for guide rendering.
     */
    static Snap snap(double x, double y, int w, int h, int fw, int fh, List<int[]> others) {
        double t = threshold(fw);
        double m = margin(fw);
        // candidate guides: position on the TARGET axis + dock on this BOX's
        // particular side (0 = min/left/top, 2 = max/right/bottom, 1 = centre).
        List<double[]> xs = new ArrayList<>();
        List<double[]> ys = new ArrayList<>();
        xs.add(new double[] {fw / 2d, 1});
        xs.add(new double[] {m, 0});
        xs.add(new double[] {fw - m, 2});
        ys.add(new double[] {fh / 2d, 1});
        ys.add(new double[] {m, 0});
        ys.add(new double[] {fh - m, 2});
        if (others != null) {
            for (int[] b : others) {
                // Each sibling is read as {left, top, right, bottom}, not as x,y,w,h. Every entry
                // must hold at least four values.
                xs.add(new double[] {b[0], 0});            // → our left edge
                xs.add(new double[] {b[2], 2});            // → our right edge
                xs.add(new double[] {b[0], 2});            // → our right butts their left (flush)
                xs.add(new double[] {b[2], 0});            // → our left butts their right (flush)
                ys.add(new double[] {b[1], 0});            // → our top edge
                ys.add(new double[] {b[3], 2});            // → our bottom edge
                ys.add(new double[] {b[3], 0});            // → our top butts their bottom (flush)
                ys.add(new double[] {b[1], 2});            // → our bottom butts their top (flush)
            }
        }
        // Starting the best distance at t + 1 means any candidate farther than the threshold can
        // still win the loop, but the final check against t rejects it. Ties keep the first
        // candidate, so the centre line beats the margins at equal distance.
        double bestX = t + 1, dx = 0, gX = -1;
        for (double[] c : xs) {
            // Which of the box's sides is measured depends on the dock code. For example, with
            // x=100 and w=40, dock 1 measures from 120 and dock 2 from 140.
            double edge = c[1] == 0 ? x : (c[1] == 1 ? x + w / 2d : x + w);
            double d = c[0] - edge;
            if (Math.abs(d) < bestX) { bestX = Math.abs(d); dx = d; gX = c[0]; }
        }
        double bestY = t + 1, dy = 0, gY = -1;
        for (double[] c : ys) {
            double edge = c[1] == 0 ? y : (c[1] == 1 ? y + h / 2d : y + h);
            double d = c[0] - edge;
            if (Math.abs(d) < bestY) { bestY = Math.abs(d); dy = d; gY = c[0]; }
        }
        int guideX = -1, guideY = -1;
        // The two axes snap independently, so a box may snap on x only. The guide is rounded to an
        // int because -1 is kept as the "no line" marker.
        if (bestX <= t) { x += dx; guideX = (int) Math.round(gX); }
        if (bestY <= t) { y += dy; guideY = (int) Math.round(gY); }
        return new Snap(x, y, guideX, guideY);
    }
}
