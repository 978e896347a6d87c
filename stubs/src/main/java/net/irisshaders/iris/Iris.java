// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the mod's main class.
package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.discovery.ShaderpackDirectoryManager;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iris: loads the shader pack named in {@code config/iris.properties} from {@code shaderpacks/} and
 * draws the world through a pipeline built per dimension. The pipelines are kept until the pack is
 * reloaded or the world changes to a dimension other than {@link #lastDimension} (another instance
 * counts as another dimension).
 */
public class Iris implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Iris");
    /** What {@link #getCurrentPackName()} answers when no pack is loaded. */
    private static final String OFF = "(off)";

    /** The dimension the kept pipelines were built for. */
    public static NamespacedId lastDimension;

    private static IrisConfig irisConfig;
    private static ShaderpackDirectoryManager shaderpacksDirectoryManager;
    private static PipelineManager pipelineManager;
    private static ShaderPack currentPack;
    private static String currentPackName = OFF;
    private static boolean fallback;
    /** The world seen at the last world frame, to notice a world change. */
    private static class_638 lastWorld;

    /** Called by the launcher like a mod's client entrypoint: reads the config and loads the pack. */
    @Override
    public void onInitializeClient() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        shaderpacksDirectoryManager = new ShaderpackDirectoryManager(gameDir.resolve("shaderpacks"));
        irisConfig = new IrisConfig(FabricLoader.getInstance().getConfigDir().resolve("iris.properties"));
        try {
            irisConfig.load();
        } catch (IOException e) {
            LOGGER.error("Failed to load the Iris config, using the defaults", e);
        }
        pipelineManager = new PipelineManager(Iris::createPipeline);
        loadShaderpack();
        WorldRenderEvents.START.register(context -> onWorldFrame(context.world()));
    }

    /** A new world (joined, or a replay opened) takes the pipeline of its dimension. */
    private static void onWorldFrame(class_638 world) {
        if (world == lastWorld) return;
        lastWorld = world;
        preparePipeline(getCurrentDimension());
    }

    private static void preparePipeline(NamespacedId dimension) {
        if (dimension != lastDimension) {
            pipelineManager.destroyPipeline();
            lastDimension = dimension;
        }
        pipelineManager.preparePipeline(dimension);
    }

    /**
     * The dimension of the client's world: {@link DimensionId#NETHER} and {@link DimensionId#END} as
     * those instances, any other as a new id; without a world, {@link #lastDimension} (the overworld
     * before any).
     */
    public static NamespacedId getCurrentDimension() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return lastDimension != null ? lastDimension : DimensionId.OVERWORLD;
        String id = world.method_27983().method_29177().toString();
        if (id.equals(DimensionId.NETHER.toString())) return DimensionId.NETHER;
        if (id.equals(DimensionId.END.toString())) return DimensionId.END;
        return new NamespacedId(id);
    }

    /**
     * Builds the pipeline of {@code dimensionId} for the current pack (vanilla without one). A pack
     * with no shader programs cannot be built: the vanilla pipeline is used and {@link #isFallback()}
     * turns true.
     */
    private static WorldRenderingPipeline createPipeline(NamespacedId dimensionId) {
        if (currentPack == null) return new WorldRenderingPipeline(dimensionId, null, List.of());
        if (currentPack.getPrograms().isEmpty()) {
            LOGGER.error("Failed to create the shader pipeline of {} for {}: no shader programs; falling back to vanilla",
                    currentPackName, dimensionId);
            fallback = true;
            return new WorldRenderingPipeline(dimensionId, null, List.of());
        }
        WorldRenderingPipeline pipeline = new WorldRenderingPipeline(dimensionId, currentPackName, currentPack.getPrograms());
        LOGGER.info("Created the shader pipeline {}", pipeline);
        return pipeline;
    }

    /** Reads the pack from the config again; with a world loaded, its pipeline is built at once. */
    public static void reload() {
        pipelineManager.destroyPipeline();
        loadShaderpack();
        if (class_310.method_1551().field_1687 != null) preparePipeline(getCurrentDimension());
    }

    private static void loadShaderpack() {
        currentPack = null;
        currentPackName = OFF;
        fallback = false;
        Optional<String> name = irisConfig.getShaderPackName();
        if (!irisConfig.areShadersEnabled() || name.isEmpty()) {
            LOGGER.info("Shaders are disabled");
            return;
        }
        try {
            currentPack = new ShaderPack(shaderpacksDirectoryManager.getDirectory().resolve(name.get()));
            currentPackName = name.get();
            LOGGER.info("Using shaderpack: {}", currentPackName);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load the shaderpack {}", name.get(), e);
        }
    }

    /** The loaded pack; empty when shaders are off or the pack could not be read. */
    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    /** The loaded pack's name, or {@code (off)}. */
    public static String getCurrentPackName() {
        return currentPackName;
    }

    /** The last pipeline build failed and the vanilla pipeline stands in. */
    public static boolean isFallback() {
        return fallback;
    }

    /** {@code null} before the launcher initialised Iris. */
    public static IrisConfig getIrisConfig() {
        return irisConfig;
    }

    public static ShaderpackDirectoryManager getShaderpacksDirectoryManager() {
        return shaderpacksDirectoryManager;
    }

    public static PipelineManager getPipelineManager() {
        return pipelineManager;
    }
}
