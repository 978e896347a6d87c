// Stand-in for Minecraft 1.21 (host, not served by any registry): an axis-aligned box (Box).
package net.minecraft;

import java.util.Optional;

/** Axis-aligned box between two corners. */
public class class_238 {
    /** minX, minY, minZ. */
    public final double field_1323, field_1322, field_1321;
    /** maxX, maxY, maxZ. */
    public final double field_1320, field_1325, field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    /** expand(d): grown by d on every side. */
    public class_238 method_1014(double d) {
        return new class_238(field_1323 - d, field_1322 - d, field_1321 - d, field_1320 + d, field_1325 + d, field_1324 + d);
    }

    /** The box moved by (x, y, z). */
    class_238 moved(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    /** Whether the two boxes overlap. */
    boolean overlaps(class_238 b) {
        return field_1323 < b.field_1320 && field_1320 > b.field_1323 && field_1322 < b.field_1325
                && field_1325 > b.field_1322 && field_1321 < b.field_1324 && field_1324 > b.field_1321;
    }

    /** contains(x, y, z): min inclusive, max exclusive. */
    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
    }

    /** contains(vec). */
    public boolean method_1006(class_243 p) {
        return method_1008(p.field_1352, p.field_1351, p.field_1350);
    }

    /** raycast(from, to): the first point where the segment enters the box. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] hit = entry(from, to);
        // A start inside the box gives the start point itself here; Minecraft's raycast finds no
        // entered face then and gives empty.
        return hit == null ? Optional.empty() : Optional.of(from.method_1019(to.method_1020(from).method_1021(hit[0])));
    }

    /**
     * Slab test: {segment parameter in [0, 1] where it enters the box, axis of the entered face
     * (0 x, 1 y, 2 z, -1 when the start is inside)}, or null when it misses.
     */
    double[] entry(class_243 from, class_243 to) {
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        double[] lo = {field_1323, field_1322, field_1321};
        double[] hi = {field_1320, field_1325, field_1324};
        double tMin = 0.0, tMax = 1.0;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            double near = Math.min(a, b), far = Math.max(a, b);
            if (near > tMin) {
                tMin = near;
                axis = i;
            }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) return null;
        }
        return new double[] {tMin, axis};
    }

    @Override
    public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> "
                + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
