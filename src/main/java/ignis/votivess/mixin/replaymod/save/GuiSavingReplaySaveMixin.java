/*
 * Hooks GuiSavingReplay at three stages. When the rename dialog is presented, the output paths go
 * to SaveTracker, RenameDialog and SaveWatcher. Inside applyOutput, each Files.move and
 * Files.delete is first offered to DeferredFileOps, which may take it over; otherwise the real
 * operation runs and its success is reported back. At the start of apply(), RenameDialog is told
 * the window is being applied. Module calls sit in logging try/catch blocks, so a module failure
 * leaves ReplayMod's own steps running.
 */
package ignis.votivess.mixin.replaymod.save;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.recording.gui.GuiSavingReplay;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SaveTracker;
import ignis.votivess.store.save.DeferredFileOps;
import ignis.votivess.store.save.RenameDialog;
import ignis.votivess.store.save.SaveWatcher;

import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * R4 (диалог имени), R5 (отложенные файловые операции), R10 (закрытие окна).
 */
@Mixin(value = GuiSavingReplay.class, remap = false)
public abstract class GuiSavingReplaySaveMixin {
    @Inject(method = "presentRenameDialog", at = @At("HEAD"))
    private void votivess$rename(
            List<Pair<Path, ReplayMetaData>> outputPaths, CallbackInfo ci
    ) {
        /* Каждый модуль в своём try: сбой одного не мешает другому,
        и каждый сбой попадает в лог. */
        List<Path> paths = new ArrayList<>();
        // A null list, null pairs and pairs with a null path are skipped, so modules receive only
        // non-null paths, an empty list when none are given.
        if (outputPaths != null) {
            for (Pair<Path, ReplayMetaData> pair : outputPaths) {
                if (pair != null && pair.getKey() != null) {
                    paths.add(pair.getKey());
                }
            }
        }
        try {
            // The cast through Object lets the mixin refer to the instance it is merged into,
            // which at runtime is the GuiSavingReplay.
            SaveTracker.onPresented((GuiSavingReplay)(Object)this, paths);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R4 (итог сохранения)", t);
        }
        try {
            RenameDialog.present((GuiSavingReplay)(Object)this);
            // This shares the try with RenameDialog.present, so if present throws, SaveWatcher is
            // not notified.
            SaveWatcher.onRenameDialog(paths);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R4 (ссылки на выходы записи)", t);
        }
    }

    @WrapOperation(
        method = "applyOutput",
        at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;")
    )
    private Path votivess$move(
            Path source, Path target,
            CopyOption[] options,
            Operation<Path> original
    ) {
        try {
            // A deferred move returns target as if the file had been moved, without touching the
            // file system; a throw from deferMove falls through to the real move.
            if (DeferredFileOps.deferMove(source, target)) {
                return target;
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R5 (перенос записи)", t);
        }
        // Errors from the real move are not caught and reach applyOutput, in which case moved is
        // never reported.
        Path moved = original.call(source, target, options);
        try {
            DeferredFileOps.moved(source, target);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R5 (итог переноса)", t);
        }
        return moved;
    }

    @WrapOperation(
        method = "applyOutput",
        at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;delete(Ljava/nio/file/Path;)V")
    )
    private void votivess$delete(
            Path path, Operation<Void> original
    ) {
        try {
            // Same pattern as the move: a deferred delete returns without deleting, a throw falls
            // back to the real delete, and deleted is reported only after that delete succeeds.
            if (DeferredFileOps.deferDelete(path)) {
                return;
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R5 (удаление записи)", t);
        }
        original.call(path);
        try {
            DeferredFileOps.deleted(path);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R5 (итог удаления)", t);
        }
    }

    @Inject(method = "apply()V", at = @At("HEAD"))
    private void votivess$applied(CallbackInfo ci) {
        try {
            // Runs at HEAD, so RenameDialog is notified before apply's own body executes.
            RenameDialog.applied((GuiSavingReplay)(Object)this);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R10 (закрытие окна имени)", t);
        }
    }
}
