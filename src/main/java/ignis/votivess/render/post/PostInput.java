/*
 * Immutable record of one post-processing input: colour and depth texture ids, source rectangle,
 * UV bounds, near/far values, sun and fog fields.
 */
package ignis.votivess.render.post;

public record PostInput(int colorTex, int texW, int texH, int srcX, int srcY, int srcW, int srcH,
                        int depthTex, DepthKind depth,
                        float u0, float v0, float u1, float v1,
                        float near, float far,
                        float sunU, float sunV, boolean sunInFrame, float sunUp,
                        float fogR, float fogG, float fogB, boolean fogKnown) {
}
