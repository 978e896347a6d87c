/*
 * Turns a frame's effect settings and a scene's live effects and weather into the FrameMeta
 * records stored with an exported frame. look walks the frame effects in the fixed EFFECT_ORDER
 * and adds only those that are on and not dropped. scene adds each live scene effect with its
 * position relative to the eye, rounded to 1/16, together with the weather.
 */
package ignis.votivess.frame;

import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Описание эффектов кадра и сцены для метаданных.
 */
final class FrameLook {
    private FrameLook() {
    }

    /** Порядок эффектов в метаданных. */
    static final List<String> EFFECT_ORDER =
            List.of("haze", "rays", "dof", "bloom", "bars", "vignette", "grain", "chroma");

    static final Set<String> DEPTH_EFFECTS = Set.of("haze", "rays", "dof");

    /** Включённые эффекты кадра, кроме перечисленных в {@code dropped}. */
    static FrameMeta.Look look(ProjectState.Frame f, Set<String> dropped) {
        // A null dropped set drops nothing.
        if (f == null) {
            return FrameMeta.Look.NONE;
        }
        ProjectState.Effects e = f.effects();
        List<FrameMeta.Fx> fx = new ArrayList<>();
        for (String id : EFFECT_ORDER) {
            if (dropped != null && dropped.contains(id)) {
                continue;
            }
            switch (id) {
                case "haze":
                case "rays":
                    fx(fx, id, id.equals("haze") ? e.haze() : e.rays());
                    break;
                case "dof":
                    // The focus point is rounded to three decimals, e.g. 0.12345 becomes 0.123.
                    if (e.dof().on()) {
                        ProjectState.Vec2 p = e.dof().focus();
                        fx.add(new FrameMeta.Fx(id, e.dof().k(), null,
                                new double[]{round3(p.x()), round3(p.y())}));
                    }
                    break;
                case "bloom":
                    fx(fx, id, e.bloom());
                    break;
                case "bars":
                    if (e.bars().on()) {
                        // Bars store their height h, with strength 0.
                        fx.add(new FrameMeta.Fx(id, 0, e.bars().h(), null));
                    }
                    break;
                case "vignette":
                case "grain":
                    fx(fx, id, id.equals("vignette") ? e.vignette() : e.grain());
                    break;
                default:
                    /* Остаётся только chroma. */
                    fx(fx, id, e.chroma());
                    break;
            }
        }
        String filter = f.filter().id();
        // With the "none" filter the strength is written as 0, whatever value is stored.
        return new FrameMeta.Look(filter, "none".equals(filter) ? 0 : f.filter().k(),
                List.copyOf(fx), f.border());
    }

    /**
     * Эффекты сцены, живые в кадре, с позициями относительно глаза
     * и погода.
     */
    static FrameMeta.SceneLook scene(ProjectState.Scene s, Set<String> live, double[] ownEye) {
        if (s == null) {
            return FrameMeta.SceneLook.NONE;
        }
        List<FrameMeta.SceneFx> out = new ArrayList<>();
        // A null live set adds no scene effects, but the weather is still written.
        if (live != null) {
            for (ProjectState.SceneFx fx : s.effects()) {
                if (!live.contains(fx.id())) {
                    continue;
                }
                double[] rel = ownEye != null && ownEye.length >= 3
                        ? new double[]{sixteenth(fx.pos().x() - ownEye[0]),
                        sixteenth(fx.pos().y() - ownEye[1]),
                        sixteenth(fx.pos().z() - ownEye[2])}
                        : null;
                // Colour is written only for "leaves" and "sparks" effects and is null for every
                // other kind.
                boolean colored = "leaves".equals(fx.kind()) || "sparks".equals(fx.kind());
                out.add(new FrameMeta.SceneFx(fx.kind(), rel, fx.size(), fx.power(),
                        colored ? fx.color() : null));
            }
        }
        ProjectState.Weather w = s.weather();
        return new FrameMeta.SceneLook(List.copyOf(out), w.kind(),
                "none".equals(w.kind()) ? 0 : w.k());
    }

    /**
     * Adds the entry only when the effect is on, with its strength and no extra data.
     */
    private static void fx(List<FrameMeta.Fx> out, String id, ProjectState.Fx fx) {
        if (fx.on()) {
            out.add(new FrameMeta.Fx(id, fx.k(), null, null));
        }
    }

    /** Округление до 1/16. */
    static double sixteenth(double v) {
        // 1.03×16 = 16.48 rounds to 16, giving 1.0; 1.05×16 = 16.8 rounds to 17, giving 1.0625.
        return Math.round(v * 16.0) / 16.0;
    }

    private static double round3(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }
}
