/*
 * Gives read access to the pipeline manager's private map of pipelines built per dimension.
 * IrisDimensionReuseMixin calls containsKey on it to decide whether an already-built pipeline can
 * be reused. The Pseudo annotation allows the target class to be absent at runtime.
 */
package ignis.votivess.mixin.iris;

import java.util.Map;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Чтение приватной мапы кэша пайплайнов {@code pipelinesPerDimension} для гейта переиспользования
 * ({@link IrisDimensionReuseMixin}).
 */
@Pseudo
@Mixin(value = PipelineManager.class, remap = false)
public interface PipelineManagerAccessor {
    @Accessor(value = "pipelinesPerDimension", remap = false)
    Map<NamespacedId, WorldRenderingPipeline> votivess$session$pipelines();
}
