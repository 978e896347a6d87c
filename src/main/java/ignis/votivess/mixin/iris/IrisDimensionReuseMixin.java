package ignis.votivess.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import ignis.votivess.compat.iris.IrisI1;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.DimensionId;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * I1 — переиспользование уже собранного пайплайна: пока сессия {@link IrisI1} активна, вместо нового
 * экземпляра измерения, равного {@code Iris.lastDimension}, возвращается сам {@code lastDimension},
 * если для него в {@code pipelinesPerDimension} уже есть пайплайн. END и NETHER не трогаются.
 */
@Pseudo
@Mixin(value = Iris.class, remap = false)
public abstract class IrisDimensionReuseMixin {
    /**
     * The value returned here is what Iris sees as the current dimension.
     */
    @ModifyReturnValue(method = "getCurrentDimension", at = @At("RETURN"), remap = false)
    private static NamespacedId votivess$session$reuseDimension(NamespacedId original) {
        // Outside an active session, the original value is always returned.
        if (!IrisI1.active()) return original;
        NamespacedId last = Iris.lastDimension;
        // When the two are already the same instance, there is nothing to substitute. END and
        // NETHER are never substituted.
        if (original == null || last == null || original == last
                || votivess$session$isEffectsConstant(original) || votivess$session$isEffectsConstant(last)) return original;
        // Подменяем только равный, но другой экземпляр того же измерения.
        if (!original.equals(last)) return original;
        // Пайплайн для этого измерения ещё не собирался — переиспользовать нечего.
        if (!((PipelineManagerAccessor) Iris.getPipelineManager()).votivess$session$pipelines().containsKey(original)) return original;
        // Counted only when an equal but separate instance was swapped for the cached one.
        IrisI1.noteReused();
        return last;
    }

    @Unique
    private static boolean votivess$session$isEffectsConstant(NamespacedId id) {
        // This compares references against the DimensionId constants, not equals(). An equal but
        // separate instance does not count as END or NETHER.
        return id == DimensionId.END || id == DimensionId.NETHER;
    }
}
