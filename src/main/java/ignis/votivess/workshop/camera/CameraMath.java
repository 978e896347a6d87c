package ignis.votivess.workshop.camera;

import ignis.votivess.core.Consts;

import java.util.List;
import java.util.Locale;

/**
 * The workshop camera's maths, free of the game: poses, shots, the rig that
 * turns a pose into a shot against the world, free flight and presets.
 *
 * <p>Angles follow Minecraft: degrees, yaw 0 looks along +Z and 90 along −X,
 * pitch grows downwards.</p>
 */
final class CameraMath {

    private CameraMath() {
    }

    /** GUI units that one view height spans when a pan follows the cursor. */
    private static final double PAN_VIEW_UNITS = 240.0;
    /** Orbit degrees per GUI unit of drag. */
    private static final double ORBIT_DEG = 0.4;
    /** Seconds for free flight to reach full speed. */
    private static final double FLY_ACCEL_S = 0.15;

    record V3(double x, double y, double z) {
        V3 add(V3 o) {
            return new V3(x + o.x, y + o.y, z + o.z);
        }

        V3 sub(V3 o) {
            return new V3(x - o.x, y - o.y, z - o.z);
        }

        V3 mul(double k) {
            return new V3(x * k, y * k, z * k);
        }

        double dot(V3 o) {
            return x * o.x + y * o.y + z * o.z;
        }

        double len() {
            return Math.sqrt(dot(this));
        }

        double dist(V3 o) {
            return sub(o).len();
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", x, y, z);
        }
    }

    /** The rendered camera: eye, angles and vertical FOV. */
    record Shot(V3 eye, double yaw, double pitch, double fov) {
    }

    /**
     * A camera pose: looks at {@code pivot} shifted by the pan, from
     * {@code dist} behind it along the view direction.
     */
    record Pose(String preset, V3 pivot, double yaw, double pitch, double dist,
                double panX, double panY, double fov) {
        /** The snapshot's own view. */
        boolean own() {
            return "own".equals(preset);
        }

        Pose withPivot(V3 p, String id) {
            return new Pose(id, p, yaw, pitch, dist, panX, panY, fov);
        }
    }

    /** A player's eye and head yaw. */
    record Face(V3 head, double headYaw) {
    }

    /** Tangents of the crop's half-extents at the current FOV. */
    record Frame(double halfW, double halfH) {
    }

    /** The world the camera is collided against. */
    interface Space {
        /** Free fraction 0..1 of the segment before the first collider. */
        double clear(V3 from, V3 to);

        boolean solid(V3 p);

        /** Distance to the first entity or block along {@code dir}, NaN if none. */
        double sight(V3 from, V3 dir, double dist);
    }

    // ---- Directions ----

    static V3 forward(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // Examples: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (−1, 0, 0); pitch 90 gives (0,
        // −1, 0), straight down.
        return new V3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    static V3 right(double yaw) {
        double y = Math.toRadians(yaw);
        // Horizontal and independent of pitch; yaw 0 gives (−1, 0, 0).
        return new V3(-Math.cos(y), 0, -Math.sin(y));
    }

    static V3 up(double yaw, double pitch) {
        V3 r = right(yaw), f = forward(yaw, pitch);
        // Cross product right × forward; at yaw 0, pitch 0 this is (0, 1, 0).
        return new V3(r.y * f.z - r.z * f.y, r.z * f.x - r.x * f.z, r.x * f.y - r.y * f.x);
    }

    private static V3 aimOf(Pose p) {
        return p.pivot().add(right(p.yaw()).mul(p.panX())).add(up(p.yaw(), p.pitch()).mul(p.panY()));
    }

    /** The eye before any collision. */
    private static V3 eyeOf(Pose p) {
        return aimOf(p).sub(forward(p.yaw(), p.pitch()).mul(p.dist()));
    }

    // ---- Rig ----

    /** The snapshot's own shot plus the pose being edited. */
    static final class Rig {
        final Shot own;
        Pose target;
        /** Tether centre. */
        V3 anchor;
        int tetherCuts;

        Rig(Shot own, Pose start) {
            this.own = own;
            this.target = start != null ? start : ownPose(own);
            // A null own needs a non-null start, because the anchor then comes from the start's
            // pivot.
            this.anchor = own != null ? own.eye() : start.pivot();
        }

        /** The look-at point of the target. */
        V3 aim(Space s) {
            return aimOf(target);
        }

        /**
         * The target as it is drawn: the eye pulled in front of colliders and
         * out of solid blocks; the own pose is kept exactly.
         */
        Shot shot(Space s) {
            Pose p = target;
            if (p == null) {
                return null;
            }
            V3 aim = aimOf(p);
            V3 f = forward(p.yaw(), p.pitch());
            double d = Math.max(0, p.dist());
            V3 eye = aim.sub(f.mul(d));
            // The own pose is never collided, so its shot stays identical to the snapshot's.
            if (!p.own() && d > 0) {
                double c = s.clear(aim, eye);
                if (c < 1) {
                    // Example: dist 4 with half the segment clear puts the eye at 2, less the
                    // backoff.
                    d = Math.max(0, c * d - Consts.CAM_WALL_BACKOFF);
                    eye = aim.sub(f.mul(d));
                }
                // Each pass shortens d by the backoff until the eye leaves solid blocks or reaches
                // the aim.
                while (d > 0 && s.solid(eye)) {
                    d = Math.max(0, d - Consts.CAM_WALL_BACKOFF);
                    eye = aim.sub(f.mul(d));
                }
            }
            return new Shot(eye, p.yaw(), p.pitch(), p.fov());
        }

        /** Turns the target about its pivot. */
        void orbit(double dxU, double dyU, Space s) {
            Pose p = target;
            // Pitch is clamped to ±90 and yaw wrapped; any orbit turns the pose into "free".
            double pitch = Math.max(-90, Math.min(90, p.pitch() + ORBIT_DEG * dyU));
            target = tethered(new Pose("free", p.pivot(), wrap(p.yaw() + ORBIT_DEG * dxU), pitch,
                    p.dist(), p.panX(), p.panY(), p.fov()));
        }

        /**
         * Moves the target so that the eye becomes {@code base.eye + move},
         * stopped short of colliders and kept inside the tether.
         */
        boolean fly(Shot base, V3 move, Space s) {
            if (target == null || move == null || move.len() < 1e-9) {
                return false;
            }
            V3 want = base.eye().add(move);
            double c = s.clear(base.eye(), want);
            if (c < 1) {
                double len = move.len();
                // Shortens the move to stop the backoff before the collider, never going
                // backwards.
                want = base.eye().add(move.mul(Math.max(0, c * len - Consts.CAM_WALL_BACKOFF) / len));
            }
            V3 delta = want.sub(base.eye());
            if (delta.len() < 1e-9) {
                return false;
            }
            Pose p = target.withPivot(target.pivot().add(delta), "free");
            // The look-at point must stay in front of colliders too, or shot() would pull the eye
            // back to the wrong side of them: it is drawn towards the eye, shortening the distance.
            V3 aim = aimOf(p);
            double c2 = s.clear(want, aim);
            if (c2 < 1) {
                double dd = aim.dist(want);
                double back = Math.min(Math.min(dd, p.dist()), dd * (1 - c2) + Consts.CAM_WALL_BACKOFF);
                // The pivot moves back along the view by the same amount the distance shrinks, so
                // the eye stays at want. The back distance is capped by the distance, so it never
                // goes negative.
                p = new Pose("free", p.pivot().sub(forward(p.yaw(), p.pitch()).mul(back)), p.yaw(), p.pitch(),
                        p.dist() - back, p.panX(), p.panY(), p.fov());
            }
            target = tethered(p);
            return true;
        }

        /**
         * Sets the target to a named preset framed on the players; false
         * when nothing changed.
         */
        boolean preset(String id, Space s, List<Face> faces, Face self, Shot view, Frame frame) {
            Pose next;
            if ("own".equals(id)) {
                next = own == null ? null : ownPose(own);
            } else {
                next = framed(id, s, faces, self, view, frame);
            }
            // Record equality means re-picking the current preset reports no change.
            if (next == null || next.equals(target)) {
                return false;
            }
            target = tethered(next);
            return true;
        }

        private Pose framed(String id, Space s, List<Face> faces, Face self, Shot view, Frame frame) {
            // With neither a view nor a target, the preset falls back to FOV 70 and yaw 0.
            double fov = view != null ? view.fov() : target != null ? target.fov() : 70;
            double viewYaw = view != null ? view.yaw() : target != null ? target.yaw() : 0;
            V3 pivot;
            if (self != null) {
                pivot = self.head();
            } else if (view != null) {
                V3 f = forward(view.yaw(), view.pitch());
                double d = s.sight(view.eye(), f, Consts.CAM_TETHER);
                // The pivot is the first hit along the view, or a fixed distance ahead when
                // nothing is hit.
                pivot = view.eye().add(f.mul(Double.isNaN(d) ? Consts.CAM_PIVOT_MISS : d));
            } else {
                pivot = target != null ? target.pivot() : anchor;
            }
            double base = self != null ? self.headYaw() : viewYaw;
            double yaw, pitch, dist = Consts.CAM_PRESET_DIST;
            switch (id) {
                case "side" -> {
                    double a = wrap(base + Consts.CAM_SIDE_YAW), b = wrap(base - Consts.CAM_SIDE_YAW);
                    // The side nearer the current view, so the camera swings the short way.
                    yaw = Math.abs(wrap(a - viewYaw)) <= Math.abs(wrap(b - viewYaw)) ? a : b;
                    pitch = Consts.CAM_SIDE_PITCH;
                }
                case "top" -> {
                    yaw = wrap(viewYaw);
                    pitch = Consts.CAM_TOP_PITCH;
                }
                case "close" -> {
                    // In front of the face, looking back at it.
                    return new Pose(id, pivot, wrap(base + 180), 0, Consts.CAM_CLOSE_DIST, 0, 0, fov);
                }
                default -> {
                    return null;
                }
            }
            // The distance grows until every face fits the crop: its side or up offset divided by
            // the half-extent tangent, minus its depth. Example: a face 1 to the side at depth 0,
            // with halfW 0.5, needs a distance of 2.
            if (frame != null && frame.halfW() > 0 && frame.halfH() > 0) {
                V3 f = forward(yaw, pitch), r = right(yaw), u = up(yaw, pitch);
                for (Face face : faces) {
                    V3 o = face.head().sub(pivot);
                    double depth = o.dot(f);
                    dist = Math.max(dist, Math.abs(o.dot(r)) / frame.halfW() - depth);
                    dist = Math.max(dist, Math.abs(o.dot(u)) / frame.halfH() - depth);
                }
            }
            return new Pose(id, pivot, yaw, pitch, Math.min(dist, Consts.CAM_ZOOM_MAX), 0, 0, fov);
        }

        /** Shifts the pose so its eye stays within the tether, counting the cuts. */
        private Pose tethered(Pose p) {
            // The eye is pulled onto the tether sphere by moving the pivot, so the angles,
            // distance and pan all stay unchanged.
            V3 eye = eyeOf(p);
            V3 off = eye.sub(anchor);
            double len = off.len();
            if (len <= Consts.CAM_TETHER) {
                return p;
            }
            tetherCuts++;
            V3 shift = anchor.add(off.mul(Consts.CAM_TETHER / len)).sub(eye);
            return p.withPivot(p.pivot().add(shift), p.preset());
        }
    }

    // ---- Free flight ----

    /**
     * Spectator-style flight from held keys: accelerates to
     * {@link Consts#CAM_FLY_SPEED}, glides for {@code coast} seconds after
     * release (0 stops at once).
     */
    static final class Classic {
        private final double coast;
        private long last;
        private V3 vel = new V3(0, 0, 0);

        Classic(long nowMs, double coast) {
            this.last = nowMs;
            this.coast = coast;
        }

        /** World displacement since the last call, or null without motion. */
        V3 update(boolean fwd, boolean bwd, boolean left, boolean right, boolean up, boolean down,
                  double yaw, double pitch, long nowMs) {
            long gap = nowMs - last;
            last = nowMs;
            // A long pause (or a clock step back) restarts the timing instead of jumping.
            double dt = gap <= 0 || gap > Consts.CAM_FLY_GAP_MS ? 0 : gap / 1000.0;
            V3 f = forward(yaw, pitch), r = right(yaw);
            V3 want = new V3(0, 0, 0);
            if (fwd) want = want.add(f);
            if (bwd) want = want.sub(f);
            if (right) want = want.add(r);
            if (left) want = want.sub(r);
            if (up) want = want.add(new V3(0, 1, 0));
            if (down) want = want.sub(new V3(0, 1, 0));
            boolean keys = want.len() > 1e-9;
            if (keys) {
                want = want.mul(Consts.CAM_FLY_SPEED / want.len());
                // Each call closes the fraction dt/FLY_ACCEL_S of the gap to full speed, capped at
                // the whole gap; dt 0.05 closes a third of it.
                vel = vel.add(want.sub(vel).mul(Math.min(1, dt / FLY_ACCEL_S)));
            } else if (coast <= 0) {
                vel = new V3(0, 0, 0);
            } else {
                // Linear decay: with coast 0.5 and dt 0.1, 80% of the speed is kept.
                vel = vel.mul(Math.max(0, 1 - dt / coast));
            }
            // Near-zero speed snaps to zero so that idle() becomes true.
            if (vel.len() < 1e-6) {
                vel = new V3(0, 0, 0);
            }
            V3 move = vel.mul(dt);
            // Null after a restarted timing too, since dt is 0 then.
            return move.len() < 1e-9 ? null : move;
        }

        boolean idle() {
            return vel.len() < 1e-6;
        }

        void stop() {
            vel = new V3(0, 0, 0);
        }

        double motion() {
            return vel.len();
        }
    }

    // ---- Gestures ----

    /** Pan: the scene under the cursor follows it, scaled by the distance in front. */
    static V3 panMove(Shot base, double dxU, double dyU, Space s) {
        V3 f = forward(base.yaw(), base.pitch());
        double d = s.sight(base.eye(), f, Consts.CAM_TETHER);
        if (Double.isNaN(d)) {
            d = Consts.CAM_PIVOT_MISS;
        }
        // The view height at depth d is 2·d·tan(fov/2), spread over PAN_VIEW_UNITS. Example: fov
        // 90 and d 6 give a height of 12, so each unit is 0.05. The x term is negated so that the
        // scene follows the cursor.
        double k = 2 * d * Math.tan(Math.toRadians(base.fov()) / 2) / PAN_VIEW_UNITS;
        return right(base.yaw()).mul(-dxU * k).add(up(base.yaw(), base.pitch()).mul(dyU * k));
    }

    /** Dolly along the view, one step per wheel notch, at most {@link Consts#CAM_ZOOM_MAX}. */
    static V3 dollyMove(Shot base, double steps) {
        double d = Math.max(-Consts.CAM_ZOOM_MAX, Math.min(Consts.CAM_ZOOM_MAX, steps * Consts.CAM_DOLLY_STEP));
        return forward(base.yaw(), base.pitch()).mul(d);
    }

    /** The pose whose shot is exactly {@code own}. */
    static Pose ownPose(Shot own) {
        double d = Consts.CAM_PRESET_DIST;
        // With no pan, the eye comes back exactly to own.eye.
        V3 pivot = own.eye().add(forward(own.yaw(), own.pitch()).mul(d));
        return new Pose("own", pivot, own.yaw(), own.pitch(), d, 0, 0, own.fov());
    }

    static Shot mix(Shot a, Shot b, double k) {
        // Yaw takes the short way round: 170 to −170 passes through 180. The factor k is not
        // clamped.
        return new Shot(a.eye().add(b.eye().sub(a.eye()).mul(k)),
                a.yaw() + wrap(b.yaw() - a.yaw()) * k,
                a.pitch() + (b.pitch() - a.pitch()) * k,
                a.fov() + (b.fov() - a.fov()) * k);
    }

    /** Smoothstep on 0..1. */
    static double ease(double k) {
        double t = Math.max(0, Math.min(1, k));
        // Example: 0.25 gives 0.15625, and 0.5 stays 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Degrees to (−180, 180]. */
    static double wrap(double deg) {
        // Java's % keeps the sign of deg. Examples: −190 gives 170, 540 gives 180, and −180 gives
        // 180.
        double r = deg % 360;
        if (r <= -180) r += 360;
        if (r > 180) r -= 360;
        return r;
    }
}
