// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the public API, version 0.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;

/** What other mods may ask Iris. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private final IrisApiConfig config = new IrisApiConfig();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** The pipeline in use draws with a shader pack (not the vanilla pipeline). */
    public boolean isShaderPackInUse() {
        PipelineManager manager = Iris.getPipelineManager();
        WorldRenderingPipeline pipeline = manager == null ? null : manager.getPipelineNullable();
        return pipeline != null && pipeline.getPackName() != null;
    }

    /** Whether the shadow pass is being drawn; the stand-in pipelines draw no shadow pass. */
    public boolean isRenderingShadowPass() {
        // Always false here; Iris reports whether shadows are being drawn.
        return false;
    }

    public IrisApiConfig getConfig() {
        return config;
    }
}
