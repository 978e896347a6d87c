/*
 * Produces a post-processed preview texture from a cropped region of a full-size frame. texture()
 * builds a cache key from the frame, the source GL ids, the crop, the target size, the effect
 * parameters and the metadata. Only when that key changes does compute() shrink the crop into an
 * input target by repeated linear blits and then run PostChain into an output target. The two w×h
 * targets persist across calls, while the intermediate targets are freed after each compute. A
 * failure while building parameters sets a sticky broken flag that makes texture() return 0 until
 * release() clears it along with the GL objects.
 */
package ignis.votivess.ui.quick;

import ignis.votivess.DaldelinSS;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectState;
import ignis.votivess.quick.QuickGl;
import ignis.votivess.quick.session.QuickFrameMeta;
import ignis.votivess.quick.session.QuickTexture;
import ignis.votivess.render.post.DepthKind;
import ignis.votivess.render.post.PostChain;
import ignis.votivess.render.post.PostInput;
import ignis.votivess.render.post.PostParams;
import ignis.votivess.ui.edit.FxPanel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL30C;

final class QuickPreview {

    /**
     * Record equality over all components decides reuse: texture() recomputes only when a newly
     * built Key is not equal to the stored one.
     */
    private record Key(String frame, int colorId, int depthId, FrameCrop.Rect crop, int w, int h,
                       PostParams params, QuickFrameMeta meta) {}

    private Key key;
    /**
     * Set when parameter building throws; from then on texture() returns 0 at once until release()
     * resets it.
     */
    private boolean broken;

    private int inTex, inFbo;
    private int outTex, outFbo;
    private int texW, texH;
    /**
     * True only after a compute whose shrink and post chain both succeeded; outTex is handed out
     * only while this holds.
     */
    private boolean ready;
    /**
     * Kept for describe(), which reports which passes ran or which one failed.
     */
    private PostChain.Result last;

    private double lastMs;
    private int recomputes;

    /**
     * Returns the GL id of the processed preview, or 0 meaning the caller should show the raw
     * frame. That covers invalid arguments, the broken state, identity parameters and a failed
     * compute. Equal inputs return the cached texture without GPU work.
     */
    int texture(String frameKey, QuickTexture.Full full,
                FrameCrop.Rect crop, int w, int h, ProjectState.Frame frame,
                QuickFrameMeta meta) {
        if (broken || full == null || crop == null || w <= 0 || h <= 0 || frame == null) return 0;
        // Without a depth texture, the depth-based effects are stripped before parameters are
        // built, so they neither change the key nor request depth.
        ProjectState.Frame usable = full.hasDepth() ? frame : withoutDepthEffects(frame);
        PostParams params;
        try {
            params = PostParams.of(usable);
            // Identity parameters leave the image unchanged, so nothing is computed and the raw
            // frame is used.
            if (params.identity()) return 0;
        } catch (Throwable t) {
            broken = true;
            DaldelinSS.LOG.error("DaldelinSS quick: \u043f\u0440\u0435\u0432\u044c\u044e \u2014 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043f\u043e\u0441\u0442-\u0446\u0435\u043f\u043e\u0447\u043a\u0438 \u043d\u0435 \u0441\u043e\u0431\u0440\u0430\u043b\u0438\u0441\u044c", t);
            return 0;
        }
        Key newKey = new Key(frameKey, full.glId(), full.depthGlId(), crop, w, h, params, meta);
        // The key is stored even if compute fails, so the same inputs are not retried on every
        // call and keep returning 0 until something in the key changes.
        if (!newKey.equals(key)) {
            key = newKey;
            compute(full, crop, w, h, params, meta);
        }
        return ready ? outTex : 0;
    }

    static ProjectState.Frame withoutDepthEffects(ProjectState.Frame f) {
        return FxPanel.withoutDepthEffects(f);
    }

    /**
     * Two stages: blits reduce the crop into inTex, then PostChain renders from inTex into outFbo.
     * GL state is saved first and restored in finally, so the caller's bindings survive even when
     * a blit throws.
     */
    private void compute(QuickTexture.Full full, FrameCrop.Rect crop, int w, int h,
                         PostParams params, QuickFrameMeta meta) {
        long t0 = System.nanoTime();
        ready = false;
        recomputes++;

        QuickGl.Saved saved = QuickGl.save(true, true);
        List<int[]> temp = new ArrayList<>();
        int readFbo = 0;
        boolean shrunk = false;
        try {
            ensureTargets(w, h);
            readFbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30C.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, full.glId(), 0);
            int sx = crop.x(), sy = crop.y(), sw = crop.w(), sh = crop.h();
            // halve the crop step by step while it is at least twice the target size
            while (sw >= 2 * w && sh >= 2 * h) {
                int nw = sw / 2, nh = sh / 2;
                int[] t = target(nw, nh);
                temp.add(t);
                GL30C.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, t[0]);
                GL30C.glBlitFramebuffer(sx, sy, sx + sw, sy + sh, 0, 0, nw, nh,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                // Each half-size target becomes the read source for the next step, and the offsets
                // reset to 0 because the crop has already been applied.
                GL30C.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, t[0]);
                sx = sy = 0;
                sw = nw; sh = nh;
            }
            // final blit flips vertically into the input texture
            GL30C.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, inFbo);
            // The destination y runs from h to 0. input() uses the same flip for depth, taking v0
            // from the crop's far edge and v1 from its near edge.
            GL30C.glBlitFramebuffer(sx, sy, sx + sw, sy + sh, 0, h, w, 0,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            shrunk = true;
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: \u043f\u0440\u0435\u0432\u044c\u044e \u2014 \u0443\u043c\u0435\u043d\u044c\u0448\u0435\u043d\u0438\u0435 \u043a\u0430\u0434\u0440\u0430 \u0443\u043f\u0430\u043b\u043e", t);
        } finally {
            QuickGl.restore(saved);
            deleteTemp(temp, readFbo);
        }
        // After a failed blit, ready stays false and the post chain is skipped.
        if (!shrunk) return;

        PostInput in = input(full, crop, w, h, params, meta);
        try {
            last = PostChain.run(in, params, outFbo, w, h, PostChain.Mode.PREVIEW);
            // A null or not-ok result leaves ready false, so texture() returns 0 for this key.
            ready = last != null && last.ok();
            if (!ready) {
                DaldelinSS.LOG.warn("DaldelinSS quick: \u043f\u0440\u0435\u0432\u044c\u044e \u2014 \u043f\u0440\u043e\u0445\u043e\u0434 {} \u043d\u0435 \u043f\u0440\u043e\u0448\u0451\u043b, \u043a\u0430\u0434\u0440 \u0431\u0435\u0437 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432",
                        last == null ? "?" : last.failedPass());
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: \u043f\u0440\u0435\u0432\u044c\u044e \u2014 \u043f\u043e\u0441\u0442-\u0446\u0435\u043f\u043e\u0447\u043a\u0430 \u0443\u043f\u0430\u043b\u0430", t);
            ready = false;
        }
        // Reached only when the shrink succeeded, so a failed shrink leaves the previous timing in
        // place.
        lastMs = (System.nanoTime() - t0) / 1e6;
    }

    /**
     * The color source is the already shrunk inTex covering all of w×h, while depth stays
     * full-size and is addressed through normalized crop coordinates. Example: a 2000×1000 frame
     * with a crop at x=500, y=250, w=1000, h=500 gives u0=0.25, u1=0.75, v0=0.75, v1=0.25.
     */
    private PostInput input(QuickTexture.Full full, FrameCrop.Rect crop, int w, int h,
                            PostParams params, QuickFrameMeta meta) {
        // When depth is not passed, id 0 and DepthKind.NONE are used.
        boolean depth = full.hasDepth() && params.needsDepth();
        float u0 = (float) crop.x() / full.w();
        float u1 = (float) (crop.x() + crop.w()) / full.w();
        float v0 = (float) (crop.y() + crop.h()) / full.h();
        float v1 = (float) crop.y() / full.h();
        float sunU = .5f, sunV = .5f, sunUp = 0f;
        boolean sunIn = false;
        float fr = 0f, fg = 0f, fb = 0f;
        boolean fogKnown = false;
        if (meta != null) {
            float[] sun = meta.sunScreen(full.w(), full.h());
            // Remaps the sun from full-frame normalized coordinates into crop-relative ones; with
            // the crop above and sun[0]=0.5, sunU=(1000−500)/1000=0.5. A result outside 0..1, or
            // sun[2] not positive, clears sunIn.
            sunU = (sun[0] * full.w() - crop.x()) / crop.w();
            sunV = (sun[1] * full.h() - crop.y()) / crop.h();
            sunIn = sun[2] > 0f && sunU >= 0f && sunU <= 1f && sunV >= 0f && sunV <= 1f;
            sunUp = sun[3];
            // Without fog data the color stays black and fogKnown stays false.
            if (meta.fog() != null) {
                fr = meta.fog()[0];
                fg = meta.fog()[1];
                fb = meta.fog()[2];
                fogKnown = true;
            }
        }
        return new PostInput(inTex, w, h,
                0, 0, w, h,
                depth ? full.depthGlId() : 0, depth ? DepthKind.LOG2 : DepthKind.NONE,
                u0, v0, u1, v1,
                0f, 0f,
                sunU, sunV, sunIn, sunUp,
                fr, fg, fb, fogKnown);
    }

    /**
     * Reuses the pair while the size matches. A size change deletes both targets and allocates new
     * ones, so the ids of inTex and outTex change.
     */
    private void ensureTargets(int w, int h) {
        if (inTex != 0 && texW == w && texH == h) return;
        deleteTargets();
        int[] a = target(w, h);
        int[] b = target(w, h);
        inFbo = a[0];
        inTex = a[1];
        outFbo = b[0];
        outTex = b[1];
        texW = w;
        texH = h;
    }

    /**
     * Allocates an RGBA8 texture with a single mip level and clamped linear sampling, attaches it
     * to a new framebuffer, and returns {fbo, tex}. Both stay bound, which compute tolerates
     * because it runs inside saved GL state.
     */
    private static int[] target(int w, int h) {
        int tex = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11C.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11C.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11C.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        int fbo = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30C.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, tex, 0);
        return new int[] {fbo, tex};
    }

    /**
     * Called from finally, so the temporary targets and the read framebuffer are freed whether or
     * not the blits succeeded; readFbo 0 means none was created.
     */
    private static void deleteTemp(List<int[]> temp, int readFbo) {
        for (int[] t : temp) {
            GL30C.glDeleteFramebuffers(t[0]);
            GL11C.glDeleteTextures(t[1]);
        }
        temp.clear();
        if (readFbo != 0) GL30C.glDeleteFramebuffers(readFbo);
    }

    private void deleteTargets() {
        if (inFbo != 0) GL30C.glDeleteFramebuffers(inFbo);
        if (outFbo != 0) GL30C.glDeleteFramebuffers(outFbo);
        if (inTex != 0) GL11C.glDeleteTextures(inTex);
        if (outTex != 0) GL11C.glDeleteTextures(outTex);
        // Zeroed ids make ensureTargets allocate again on the next use.
        inTex = outTex = inFbo = outFbo = texW = texH = 0;
    }

    /**
     * Clearing the key and the broken flag makes the next texture() start over. A failure while
     * releasing PostChain's resources is only logged.
     */
    void release() {
        deleteTargets();
        key = null;
        ready = false;
        broken = false;
        try {
            PostChain.release();
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS quick: PostChain.release: {}", t.toString());
        }
    }

    /**
     * Builds a one-line status such as "preview=ready 400x225 recomputes=3 ms=4.2 ran=…", or
     * "preview=none" before any key exists. Locale.ROOT keeps the decimal point fixed.
     */
    String describe() {
        StringBuilder sb = new StringBuilder("preview=");
        if (key == null) return sb.append("none").toString();
        sb.append(ready ? "ready " : "off ").append(texW).append('x').append(texH)
                .append(" recomputes=").append(recomputes)
                .append(String.format(Locale.ROOT, " ms=%.1f", lastMs));
        if (last != null) {
            sb.append(" ran=").append(last.ran())
                    .append(last.ok() ? "" : " failed=" + last.failedPass());
        }
        return sb.toString();
    }
}
