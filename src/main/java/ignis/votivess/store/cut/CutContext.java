package ignis.votivess.store.cut;

import com.replaymod.replaystudio.data.Marker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Привязанный к потоку план разреза; отдаёт его маркеры в виде {@link Marker}.
 */
public final class CutContext {

    /**
     * The plan lives per thread, so a caller that sets it must clear it in the same thread, or a
     * reused pool thread keeps a stale plan.
     */
    private static final ThreadLocal<CutPlanner.Plan> PLAN = new ThreadLocal<>();

    private CutContext() {
    }

    public static void set(CutPlanner.Plan plan) {
        PLAN.set(plan);
    }

    public static void clear() {
        PLAN.remove();
    }

    /** Маркеры текущего плана разреза либо {@code null}, если план в этом потоке не задан. */
    public static Set<Marker> markersOrNull() {
        CutPlanner.Plan plan = PLAN.get();
        if (plan == null) {
            return null;
        }
        // A new set is built on each call, in plan order; it shares no state with the plan.
        Set<Marker> out = new LinkedHashSet<>();
        for (CutPlanner.PlannedMarker pm : plan.markers()) {
            out.add(toMarker(pm));
        }
        return out;
    }

    static Marker toMarker(CutPlanner.PlannedMarker pm) {
        Marker m = new Marker();
        m.setName(pm.name());
        m.setTime(pm.time());
        CutPlanner.Pose p = pm.pose();
        // Without a pose, only name and time are set and the coordinates keep the Marker defaults.
        if (p != null) {
            m.setX(p.x());
            m.setY(p.y());
            m.setZ(p.z());
            m.setYaw(p.yaw());
            m.setPitch(p.pitch());
        }
        return m;
    }
}
