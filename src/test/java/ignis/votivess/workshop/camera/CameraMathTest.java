/*
 * Checks CameraMath's Rig and helpers against WALL, a made-up world whose only solid blocks form
 * the slab 5 <= z < 6. The first two tests build a Rig from a fixed shot, drive it with fly,
 * orbit, pan, dolly and preset gestures, and read the result back through rig.shot(WALL). The
 * invariants are checked with WALL.solid and WALL.clear and with the rig's target, anchor and
 * tetherCuts fields. The third test pins down angle wrapping, easing and the blending of two
 * shots.
 */
package ignis.votivess.workshop.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.core.Consts;
import ignis.votivess.workshop.camera.CameraMath.Face;
import ignis.votivess.workshop.camera.CameraMath.Rig;
import ignis.votivess.workshop.camera.CameraMath.Shot;
import ignis.votivess.workshop.camera.CameraMath.V3;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The workshop camera's rules: the own shot kept, the eye kept out of walls and on its tether. */
class CameraMathTest {
    /** A wall of blocks filling 5 <= z < 6, endless in x and y. */
    static final CameraMath.Space WALL = new CameraMath.Space() {
        @Override
        public double clear(V3 a, V3 b) {
            // A start inside the slab counts as blocked at once (0). Otherwise the segment is cut
            // against the face nearer the start: z=5 from below, z=6 from above. For example,
            // a.z=0.5 to b.z=10.5 gives t=(5-0.5)/10=0.45.
            if (solid(a)) return 0;
            // With equal z the segment runs parallel to the slab, and a is already known to lie
            // outside it, so nothing can block it; this check also keeps the next line from
            // dividing by zero.
            if (a.z() == b.z()) return 1;
            double t = ((a.z() < 5 ? 5 : 6) - a.z()) / (b.z() - a.z());
            // A t outside [0,1] means the face lies beyond b or behind a, so the whole segment
            // counts as clear.
            return t >= 0 && t <= 1 ? t : 1;
        }

        @Override
        public boolean solid(V3 p) {
            return Math.floor(p.z()) == 5;
        }

        @Override
        public double sight(V3 from, V3 dir, double dist) {
            double c = clear(from, from.add(dir.mul(dist)));
            // Turns the clear fraction into a hit distance in units of dist: c=0.45 over dist 10
            // gives 4.5. NaN means nothing was hit within dist.
            return c < 1 ? c * dist : Double.NaN;
        }
    };

    private static final Shot OWN = new Shot(new V3(0.5, 70, 0.5), 0, 0, 70); // looks at the wall

    @Test
    void theOwnShotIsKeptExactlyEvenWhereItWouldCollide() {
        // z=5.5 is solid, so any wall correction would move this eye; the assertions require it to
        // come back untouched.
        Shot own = new Shot(new V3(0.37, 71.62, 5.5), 33.3, -12.5, 71); // inside the wall
        Shot s = new Rig(own, null).shot(WALL);
        assertTrue(s.eye().dist(own.eye()) < 1e-9, s.eye().toString());
        assertEquals(own.yaw(), s.yaw());
        assertEquals(own.pitch(), s.pitch());
        assertEquals(own.fov(), s.fov());
    }

    @Test
    void flightStopsShortOfTheWallAndEveryGestureKeepsTheInvariants() {
        Rig rig = new Rig(OWN, null);
        // From z=0.5, a +10 move would end at 10.5, past the slab, so the eye must stop the
        // backoff short of the z=5 face. fly reports true for this clipped move and false for the
        // zero move below.
        assertTrue(rig.fly(rig.shot(WALL), new V3(0, 0, 10), WALL));
        assertEquals(5 - Consts.CAM_WALL_BACKOFF, rig.shot(WALL).eye().z(), 1e-9);
        assertFalse(rig.fly(rig.shot(WALL), new V3(0, 0, 0), WALL));

        Face self = new Face(OWN.eye(), 20);
        // The fixed seed replays the same gesture sequence, so the failing step number in a
        // message can be reproduced.
        Random r = new Random(1);
        for (int i = 0; i < 400; i++) {
            Shot base = rig.shot(WALL);
            // Each pass picks one of five gestures: orbit, pan, dolly, a free flight, or one of
            // three presets aimed at a single face placed at the own eye.
            switch (r.nextInt(5)) {
                case 0 -> rig.orbit(r.nextGaussian() * 60, r.nextGaussian() * 40, WALL);
                case 1 -> rig.fly(base, CameraMath.panMove(base, r.nextGaussian() * 50, r.nextGaussian() * 50, WALL), WALL);
                case 2 -> rig.fly(base, CameraMath.dollyMove(base, r.nextGaussian() * 3), WALL);
                case 3 -> rig.fly(base, new V3(r.nextGaussian() * 9, r.nextGaussian() * 3, r.nextGaussian() * 9), WALL);
                default -> rig.preset(new String[] {"side", "top", "close"}[r.nextInt(3)], WALL, List.of(self),
                    self, base, new CameraMath.Frame(0.7, 0.4));
            }
            Shot s = rig.shot(WALL);
            String at = "step " + i + " " + rig.target + " eye " + s.eye();
            // After every gesture the eye must be outside the slab, have an unbroken line from the
            // aim point, and stay within the tether of the anchor; 1e-9 absorbs rounding.
            assertFalse(WALL.solid(s.eye()), at);
            assertEquals(1, WALL.clear(rig.aim(WALL), s.eye()), at);
            assertTrue(s.eye().dist(rig.anchor) <= Consts.CAM_TETHER + 1e-9, at);
        }
        // Twenty moves of -10 in x, 200 blocks in all, must end pinned at exactly the tether
        // length and must register at least one tether cut.
        for (int i = 0; i < 20; i++) rig.fly(rig.shot(WALL), new V3(-10, 0, 0), WALL);
        assertEquals(Consts.CAM_TETHER, rig.shot(WALL).eye().dist(rig.anchor), 1e-9);
        assertTrue(rig.tetherCuts > 0);
    }

    @Test
    void wrapEaseAndMixTakeTheShortWay() {
        // wrap lands in (-180, 180]: 190 loses 360 to give -170, -180 and 540 both map to +180,
        // and -710 gains 720 to give 10.
        assertEquals(-170, CameraMath.wrap(190), 1e-9);
        assertEquals(180, CameraMath.wrap(-180), 1e-9);
        assertEquals(180, CameraMath.wrap(540), 1e-9);
        assertEquals(10, CameraMath.wrap(-710), 1e-9);
        // ease clamps below 0 and above 1, keeps 0.5 fixed, and moves slower than linear near both
        // ends.
        assertEquals(0, CameraMath.ease(-1));
        assertEquals(1, CameraMath.ease(2));
        assertEquals(0.5, CameraMath.ease(0.5), 1e-12);
        assertTrue(CameraMath.ease(0.1) < 0.1 && CameraMath.ease(0.9) > 0.9);

        Shot a = new Shot(new V3(0, 0, 0), 170, 10, 60), b = new Shot(new V3(2, 4, -6), -170, 30, 80);
        // Halfway from yaw 170 to -170 is 180, a 20-degree step, rather than 0 by the 340-degree
        // way. Eye, pitch and fov mix linearly, giving (1,2,-3), 20 and 70.
        Shot m = CameraMath.mix(a, b, 0.5);
        assertEquals(180, Math.abs(CameraMath.wrap(m.yaw())), 1e-9, "across ±180, not through 0");
        assertTrue(m.eye().dist(new V3(1, 2, -3)) < 1e-12);
        assertEquals(20, m.pitch(), 1e-12);
        assertEquals(70, m.fov(), 1e-12);
        // The yaw is compared after wrapping, so any 360-degree equivalent of -170 passes.
        assertEquals(b.yaw(), CameraMath.wrap(CameraMath.mix(a, b, 1).yaw()), 1e-9);
    }
}
