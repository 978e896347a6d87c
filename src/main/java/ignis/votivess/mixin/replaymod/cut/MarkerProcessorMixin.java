/*
 * Replaces the result of every ReplayFile.getMarkers() call inside MarkerProcessor's hasWork,
 * getOutputSuffixes and apply. While CutContext supplies a marker set, all three methods see that
 * set; otherwise the file's own markers pass through unchanged. require = 3 makes Mixin fail
 * unless three call sites are wrapped.
 */
package ignis.votivess.mixin.replaymod.cut;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.replaymod.editor.gui.MarkerProcessor;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.replay.ReplayFile;

import ignis.votivess.store.cut.CutContext;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * MarkerProcessor клеит зоны по списку маркеров файла. Пока в
 * {@link CutContext} есть план, hasWork, getOutputSuffixes и apply
 * читают маркеры плана, а не файла.
 */
@Mixin(value = MarkerProcessor.class, remap = false)
public abstract class MarkerProcessorMixin {
    @SuppressWarnings("unchecked")
    @WrapOperation(
        method = {"hasWork", "getOutputSuffixes", "apply"},
        at = @At(value = "INVOKE", target = "Lcom/replaymod/replaystudio/replay/ReplayFile;getMarkers()Lcom/replaymod/replaystudio/lib/guava/base/Optional;", remap = false),
        remap = false,
        require = 3
    )
    private static Optional<Set<Marker>> votivess$cut$planMarkers(
            ReplayFile file, Operation<Optional<Set<Marker>>> original
    ) {
        // Only null means no plan is active; an empty set still counts as a plan and replaces the
        // file's markers.
        Set<Marker> planned = CutContext.markersOrNull();
        if (planned == null) {
            return original.call(file);
        }
        // The plan is always wrapped as present, even when the file itself holds no markers.
        return Optional.of(planned);
    }
}
