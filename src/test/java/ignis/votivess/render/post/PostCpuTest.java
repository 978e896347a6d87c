/*
 * Runs the CPU reference of the post chain over every synthetic scene case and checks its result
 * against the case's plan: which passes ran, the output size, fully opaque alpha, and that each
 * pass changes the frame. run() turns a case into an optional depth image and a PostPlan, then
 * hands both to PostCpu.run together with the shared scene colour. frame() rebuilds the untouched
 * scene as 8-bit RGBA, so a chain that does nothing can be compared byte for byte. The second test
 * checks that haze without depth drops out, that noir yields grey pixels, and that bars black out
 * only the edge rows.
 */
package ignis.votivess.render.post;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The CPU reference of the post chain run over the synthetic scene, checked against its plan. */
class PostCpuTest {
    /**
     * Both tests compare outputs against frame(), which is exactly W×H pixels, so comparisons only
     * make sense for cases whose output has this size.
     */
    private static final int W = PostSynthScene.FW, H = PostSynthScene.FH;

    private static PostCpu.Out run(PostSynthScene.Case c) {
        // A case without depth passes a null image, and the first test then expects haze, rays and
        // dof to be absent from ran().
        PostCpu.Img depth = c.depth() == DepthKind.NONE ? null : PostSynthScene.depth(c.depth(), c.flip());
        PostPlan plan = new PostPlan(c.p(), PostSynthScene.input(c, 1, 2), c.outW(), c.outH(), c.px());
        return PostCpu.run(plan, PostSynthScene.color(), depth, false);
    }

    private static PostSynthScene.Case one(String name, PostParams p, DepthKind depth) {
        // Only the name, params and depth kind vary here; every other field of the case is fixed.
        return new PostSynthScene.Case(name, p, depth, false, true, false, 1f, W, H);
    }

    /** The frame cut out of the padded scene texture, as 8-bit RGBA. */
    private static byte[] frame() {
        byte[] out = new byte[W * H * 4];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                float[] c = PostSynthScene.rgb(x, y);
                // Each channel in 0..1 is scaled to 0..255 and rounded, e.g. 0.5 gives 127.5 and
                // then 128, which is stored as the byte -128. Every comparison is byte to byte, so
                // the sign does not matter.
                for (int k = 0; k < 3; k++) out[(y * W + x) * 4 + k] = (byte) Math.round(c[k] * 255);
                // Alpha is always 255 here, matching the per-pixel alpha check in the first test.
                out[(y * W + x) * 4 + 3] = (byte) 255;
            }
        }
        return out;
    }

    @Test
    void everyCaseRunsThePlannedPassesAndEachPassChangesTheFrame() {
        byte[] plain = frame();
        for (PostSynthScene.Case c : PostSynthScene.cases()) {
            PostCpu.Out out = run(c);
            List<String> want = new ArrayList<>(c.p().passes());
            // The expected order is the params' own pass order, minus the three depth passes when
            // the case has no depth image.
            if (c.depth() == DepthKind.NONE) want.removeAll(List.of("haze", "rays", "dof"));
            assertEquals(want, out.ran(), c.name());
            assertEquals(c.outW() * c.outH() * 4, out.rgba().length, c.name());
            // Alpha is the fourth byte of each pixel, so the index starts at 3 and steps by 4.
            for (int i = 3; i < out.rgba().length; i += 4) assertEquals((byte) 255, out.rgba()[i], c.name());
            // Only the case named copy must leave the frame untouched. Other cases are compared
            // only at full frame width, because a different output size cannot equal frame().
            if (c.name().equals("copy")) assertArrayEquals(plain, out.rgba(), "copy is exact");
            else if (c.outW() == W) assertFalse(Arrays.equals(plain, out.rgba()), c.name() + " changed nothing");
        }
    }

    @Test
    void depthPassesDropWithoutDepthAndFiltersAndBarsDoWhatTheyName() {
        var haze = ProjectState.Effects.DEFAULT.withHaze(new ProjectState.Fx(true, 80, null));
        // Haze is the only effect requested and it needs depth, so with no depth nothing runs and
        // the frame must come back unchanged.
        PostCpu.Out noDepth = run(one("haze-nodepth", new PostParams("none", 0, haze, "none"), DepthKind.NONE));
        assertTrue(noDepth.ran().isEmpty());
        assertArrayEquals(frame(), noDepth.rgba());

        PostCpu.Out noir = run(one("noir", new PostParams("noir", 100, null, "none"), DepthKind.DEVICE));
        byte[] g = noir.rgba();
        for (int i = 0; i < g.length; i += 4) {
            // Bytes are masked with 0xff to read them as 0..255, and a difference of 1 is allowed
            // for rounding between channels.
            assertTrue(Math.abs((g[i] & 0xff) - (g[i + 1] & 0xff)) <= 1
                && Math.abs((g[i + 1] & 0xff) - (g[i + 2] & 0xff)) <= 1, "noir pixel " + i / 4 + " not grey");
        }

        var bars = ProjectState.Effects.DEFAULT.withBars(new ProjectState.Bars(true, 10, null));
        byte[] b = run(one("bars", new PostParams("none", 0, bars, "none"), DepthKind.DEVICE)).rgba();
        byte[] plain = frame();
        for (int x = 0; x < W; x++) {
            for (int k = 0; k < 3; k++) {
                // Only row 0, row H-1 and the middle row H/2 are checked: the outer rows must be
                // black in RGB, and the middle row must match frame().
                assertEquals(0, b[x * 4 + k], "top bar");
                assertEquals(0, b[((H - 1) * W + x) * 4 + k], "bottom bar");
                int mid = ((H / 2) * W + x) * 4 + k;
                assertEquals(plain[mid], b[mid], "the middle stays");
            }
        }
    }
}
