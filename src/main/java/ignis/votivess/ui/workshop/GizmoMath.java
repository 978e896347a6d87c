package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;

import java.util.Locale;
import java.util.Map;

/**
 * Чистая математика гизмо, без зависимостей от GUI: стрелки осей, попадания и привязка.
 */
final class GizmoMath {

    private GizmoMath() {}

    /** Радиус попадания по метке, в пикселях экрана. */
    static final double MARK_HIT_U = 5;

    /** Стрелка одной оси на экране. */
    record Arrow(int axis, double x0, double y0, double x1, double y1,
                 double ux, double uy, double blocksPerU) {}

    /** {@code null} — ось смотрит почти в камеру и на экране вырождается в точку. */
    static Arrow arrow(int axis, double x0, double y0, double ex, double ey, double worldLen) {
        double dx = ex - x0, dy = ey - y0, len = Math.hypot(dx, dy);
        // Below one pixel the direction is undefined and blocksPerU would blow up.
        if (len < 1) return null;
        double ux = dx / len, uy = dy / len;
        // Видимая длина стрелки зажата в 28..56 px.
        double shown = Math.max(Consts.GIZMO_MIN_U, Math.min(Consts.GIZMO_MAX_U, len));
        return new Arrow(axis, x0, y0, x0 + ux * shown, y0 + uy * shown,
                ux, uy, worldLen / len);
    }

    static double distToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
        // t is clamped to the segment; a zero-length segment degenerates to the distance to its
        // start.
        double t = l2 <= 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / l2));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /** Ось под курсором, {@code -1} — мимо: ближайшая стрелка не дальше 3 пикселей. */
    static int axisAt(Arrow[] arrows, double mx, double my) {
        int best = -1;
        // The tiny excess keeps exactly 3 px inside despite rounding; with <=, a later arrow at an
        // equal distance wins.
        double bestD = 3.000000001;
        for (Arrow a : arrows) {
            if (a == null) continue;
            double d = distToSegment(mx, my, a.x0(), a.y0(), a.x1(), a.y1());
            if (d <= bestD) { bestD = d; best = a.axis(); }
        }
        return best;
    }

    /** Шаг привязки: по умолчанию 1/16 блока, с Shift — полблока, с Ctrl — без привязки. */
    static double step(boolean shift, boolean ctrl) {
        return ctrl ? 0 : shift ? Consts.GIZMO_STEP_SHIFT : Consts.GIZMO_STEP;
    }

    static double snap(double v, double step) {
        // A step of zero or less means no snapping.
        return step <= 0 ? v : Math.round(v / step) * step;
    }

    /** Новая координата по оси после перетаскивания на {@code (dx, dy)} пикселей. */
    static double drag(Arrow a, double start, double dx, double dy, boolean shift, boolean ctrl) {
        // Projects the mouse movement onto the arrow direction, so perpendicular motion is
        // ignored.
        double along = dx * a.ux() + dy * a.uy(); // экранные px вдоль стрелки
        return snap(start + along * a.blocksPerU(), step(shift, ctrl));
    }

    /** Подпись координаты рядом с осью, с запятой в качестве десятичного разделителя. */
    static String axisTip(int axis, double v) {
        // Locale.ROOT fixes the dot, which is then swapped for a comma; e.g. X 1.5 gives "X
        // 1,500". Axis must be 0..2.
        return "XYZ".charAt(axis) + " " + String.format(Locale.ROOT, "%.3f", v).replace('.', ',');
    }

    // ── Захват цели ─────────────────────────────────────────────────────────────

    /** Что захватил курсор. Номер оси значим только для {@code AXIS}. */
    record Target(Target.Kind kind, int axis, String id) {
        enum Kind { PLAY, PLACE, AXIS, MARK }
    }

    /**
     * Что под курсором. Порядок проверки: кнопка воспроизведения, затем (на вкладке сцены)
     * режим размещения, оси и метка выбранного объекта, и наконец ближайшая метка.
     * При равном расстоянии побеждает метка с меньшим идентификатором, чтобы захват
     * не зависел от порядка обхода {@code marks}.
     */
    static Target target(double mx, double my, double[] play, boolean sceneTab,
                         boolean placing, boolean inFrame,
                         String selected, Arrow[] arrows, Map<String, double[]> marks) {
        if (play != null && inCircle(mx, my, play[0], play[1], Consts.PLAY_D / 2.0)) return new Target(Target.Kind.PLAY, -1, null);
        if (!sceneTab) return null;
        // While placing, nothing else in the scene can be captured.
        if (placing) return inFrame ? new Target(Target.Kind.PLACE, -1, null) : null;
        double[] sel = selected == null ? null : marks.get(selected);
        if (sel != null) {
            int axis = axisAt(arrows, mx, my);
            // Axes take priority over the selected mark, so a drag starting near the centre moves
            // along an axis.
            if (axis >= 0) return new Target(Target.Kind.AXIS, axis, selected);
            if (inCircle(mx, my, sel[0], sel[1], MARK_HIT_U)) return new Target(Target.Kind.MARK, -1, selected);
        }
        String best = null;
        double bestD = MARK_HIT_U;
        for (Map.Entry<String, double[]> e : marks.entrySet()) {
            double d = Math.hypot(mx - e.getValue()[0], my - e.getValue()[1]);
            // The first candidate may sit exactly on the radius; after that only strictly closer
            // marks or equal-distance marks with smaller ids win.
            boolean closer = best == null ? d <= bestD
                    : d < bestD || d == bestD && e.getKey().compareTo(best) < 0;
            if (closer) { bestD = d; best = e.getKey(); }
        }
        return best == null ? null : new Target(Target.Kind.MARK, -1, best);
    }

    static boolean inCircle(double px, double py, double cx, double cy, double r) {
        return Math.hypot(px - cx, py - cy) <= r;
    }
}
