/*
 * Stores a cut plan per thread between set and clear, and builds replaymod Marker objects from its
 * planned markers on each markersOrNull call; without clear, the plan stays visible to later work
 * on the same thread.
 */
package daldelin.ss.spike.replay.cut;

import com.replaymod.replaystudio.data.Marker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ThreadLocal-контейнер текущего {@link CutPlanner.Plan}: маркеры плана
 * отдаются в replaymod как {@code Set<Marker>}.
 */
public final class CutContext {

    private static final ThreadLocal<CutPlanner.Plan> PLAN = new ThreadLocal<>();

    private CutContext() {
    }

    public static void set(CutPlanner.Plan plan) {
        PLAN.set(plan);
    }

    public static void clear() {
        PLAN.remove();
    }

    /** {@code Set<Marker>} для инжекта в replaymod, либо {@code null}, если cut-режим не активен. */
    public static Set<Marker> markersOrNull() {
        CutPlanner.Plan plan = PLAN.get();
        if (plan == null) {
            return null;
        }
        // LinkedHashSet keeps the time order of plan.markers(), and a new set is built on every
        // call.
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
        // Planned markers without a pose, such as the cut and split markers, get only a name and a
        // time.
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
