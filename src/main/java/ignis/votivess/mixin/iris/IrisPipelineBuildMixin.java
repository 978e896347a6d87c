package ignis.votivess.mixin.iris;

import ignis.votivess.compat.iris.IrisBuilds;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Отметки начала и конца сборки пайплайна для {@link IrisBuilds}.
 * <ul>
 *   <li>{@link #votivess$session$buildHead} — начало {@code createPipeline}.</li>
 *   <li>{@link #votivess$session$buildReturn} — конец сборки, только если пак загружен; передаются имя
 *       пака и признак фоллбека.</li>
 * </ul>
 */
@Pseudo
@Mixin(value = Iris.class, remap = false)
public abstract class IrisPipelineBuildMixin {
    /**
     * Fires for every build. onReturn can be skipped, so an onHead call is not always followed by
     * onReturn.
     */
    @Inject(method = "createPipeline", at = @At("HEAD"), remap = false)
    private static void votivess$session$buildHead(NamespacedId dimensionId, CallbackInfoReturnable<WorldRenderingPipeline> cir) {
        IrisBuilds.onHead();
    }

    @Inject(method = "createPipeline", at = @At("RETURN"), remap = false)
    private static void votivess$session$buildReturn(NamespacedId dimensionId, CallbackInfoReturnable<WorldRenderingPipeline> cir) {
        // getCurrentPack returns an Optional here. When it is empty, the build end is not
        // reported.
        if (Iris.getCurrentPack().isEmpty()) return; // пак не загружен — конец сборки не отмечаем
        IrisBuilds.onReturn(Iris.getCurrentPackName(), Iris.isFallback());
    }
}
