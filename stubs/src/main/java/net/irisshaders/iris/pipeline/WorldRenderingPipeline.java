// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): a world rendering pipeline.
package net.irisshaders.iris.pipeline;

import java.util.List;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

/**
 * What the world is drawn with in one dimension: the shader pack's programs, or none (the vanilla
 * pipeline).
 */
public class WorldRenderingPipeline {
    /**
     * Iris declares this as an interface. Here one class serves both pack and vanilla pipelines.
     */
    private final NamespacedId dimension;
    private final String packName;
    private final List<String> programs;

    /** @param packName the pack, or {@code null} for the vanilla pipeline */
    public WorldRenderingPipeline(NamespacedId dimension, String packName, List<String> programs) {
        this.dimension = dimension;
        this.packName = packName;
        this.programs = List.copyOf(programs);
    }

    /** The pack this pipeline draws with; {@code null} for the vanilla pipeline. */
    public String getPackName() {
        return packName;
    }

    @Override
    public String toString() {
        return (packName == null ? "vanilla" : packName + " (" + programs.size() + " programs)") + " for " + dimension;
    }
}
