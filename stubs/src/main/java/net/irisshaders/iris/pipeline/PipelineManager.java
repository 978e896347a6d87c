// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the pipeline manager.
package net.irisshaders.iris.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

/** Keeps the built pipelines, one per dimension, and the one in use. */
public class PipelineManager {
    private final Function<NamespacedId, WorldRenderingPipeline> pipelineFactory;
    private final Map<NamespacedId, WorldRenderingPipeline> pipelinesPerDimension = new HashMap<>();
    private WorldRenderingPipeline pipeline;

    public PipelineManager(Function<NamespacedId, WorldRenderingPipeline> pipelineFactory) {
        this.pipelineFactory = pipelineFactory;
    }

    /** Makes the pipeline of {@code currentDimension} the one in use, building it when there is none yet. */
    public WorldRenderingPipeline preparePipeline(NamespacedId currentDimension) {
        pipeline = pipelinesPerDimension.get(currentDimension);
        if (pipeline == null) {
            pipeline = pipelineFactory.apply(currentDimension);
            pipelinesPerDimension.put(currentDimension, pipeline);
        }
        return pipeline;
    }

    /** The pipeline in use; {@code null} before one is prepared or after {@link #destroyPipeline()}. */
    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    /** Drops every built pipeline. */
    public void destroyPipeline() {
        // Only forgets the pipelines here. Iris also destroys each one, which frees what it built.
        pipelinesPerDimension.clear();
        pipeline = null;
    }
}
