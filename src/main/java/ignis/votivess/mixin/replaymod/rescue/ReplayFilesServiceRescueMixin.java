/*
 * Hooks ReplayFilesService.initialScan at four points. Before the scan body, StartupRescue runs
 * its rescue pass. Each Files.move inside the scan is handed to StartupRescue along with the
 * original move as a callback. Each Files.isDirectory check is narrowed by
 * StartupRescue.restoreAllowed. When the scan returns normally, StorageModule is signalled. Only
 * the HEAD and RETURN hooks catch and log Throwable; errors from the two wrapped calls reach
 * initialScan.
 */
package ignis.votivess.mixin.replaymod.rescue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.replaymod.core.ReplayMod;
import com.replaymod.core.files.ReplayFilesService;

import ignis.votivess.DaldelinSS;
import ignis.votivess.store.rescue.StartupRescue;
import ignis.votivess.store.storage.StorageModule;

import java.nio.file.CopyOption;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Врезки в initialScan:
 *
 * 1. HEAD — спасение записей (StartupRescue).
 * 2. Files.move — перенос идёт через StartupRescue.
 * 3. Files.isDirectory — страж: восстановление только там, где его
 *    разрешает StartupRescue.
 *
 * RETURN — сигнал StorageModule'у о конце initialScan.
 */
@Mixin(value = ReplayFilesService.class, remap = false)
public abstract class ReplayFilesServiceRescueMixin {
    @Inject(method = "initialScan(Lcom/replaymod/core/ReplayMod;)V", at = @At("HEAD"))
    private void votivess$rescue(ReplayMod core, CallbackInfo ci) {
        // Runs before any of initialScan's own moves or directory checks, so the rescue pass
        // finishes before the wrapped calls below fire.
        try {
            StartupRescue.onInitialScan();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R9 (спасение записей)", t);
        }
    }

    @WrapOperation(
        method = "initialScan(Lcom/replaymod/core/ReplayMod;)V",
        at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;", remap = false),
        remap = false
    )
    private Path votivess$moveOne(
            Path from, Path to,
            CopyOption[] options,
            Operation<Path> original
    ) {
        // The real move runs only if StartupRescue invokes the lambda; whatever Path it returns
        // becomes the move's result inside initialScan.
        return StartupRescue.moveForInitialScan(from, to, () -> original.call(from, to, options));
    }

    @WrapOperation(
        method = "initialScan(Lcom/replaymod/core/ReplayMod;)V",
        at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;isDirectory(Ljava/nio/file/Path;[Ljava/nio/file/LinkOption;)Z", remap = false),
        remap = false
    )
    private boolean votivess$restoreGate(
            Path path, LinkOption[] options,
            Operation<Boolean> original
    ) {
        // Because of the short-circuit, restoreAllowed is asked only about paths that really are
        // directories; a directory counts only when StartupRescue permits it.
        return original.call(path, options) && StartupRescue.restoreAllowed(path);
    }

    @Inject(method = "initialScan(Lcom/replaymod/core/ReplayMod;)V", at = @At("RETURN"))
    private void votivess$scanned(ReplayMod core, CallbackInfo ci) {
        // Reached only when initialScan returns normally; if the scan throws, this signal is not
        // sent.
        try {
            StorageModule.onInitialScanReturned();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: сигнал конца initialScan", t);
        }
    }
}
