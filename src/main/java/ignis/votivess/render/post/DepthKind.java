/*
 * Lists the depth forms a post-processing input can declare, one meaning none.
 */
package ignis.votivess.render.post;

public enum DepthKind {
    /**
     * Глубины нет.
     */
    NONE,
    DEVICE,
    LOG2
}
