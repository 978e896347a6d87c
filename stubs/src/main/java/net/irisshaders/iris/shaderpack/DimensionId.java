// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the dimension ids.
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

/** The vanilla dimensions. {@code Iris.getCurrentDimension()} answers NETHER and END with these very instances. */
public final class DimensionId {
    public static final NamespacedId OVERWORLD = new NamespacedId("minecraft", "overworld");
    public static final NamespacedId NETHER = new NamespacedId("minecraft", "the_nether");
    public static final NamespacedId END = new NamespacedId("minecraft", "the_end");

    private DimensionId() {
    }
}
