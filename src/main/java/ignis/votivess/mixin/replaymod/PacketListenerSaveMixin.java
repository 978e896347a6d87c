/*
 * Wraps the Thread.start() call in the packet listener's channelInactive, where the finished
 * recording gets saved. It counts the snapshots taken for this listener and asks RecordingDiscard
 * whether to claim the recording. A claimed recording goes to a discard job and the save thread is
 * not started. Otherwise the thread is reported to SaveTracker and started as usual. On either
 * path SaveTracker.onChannelInactive runs last, and any failure in the discard path falls back to
 * a normal save.
 */
package ignis.votivess.mixin.replaymod;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replaystudio.replay.ReplayFile;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SaveTracker;
import ignis.votivess.capture.SnapshotService;
import ignis.votivess.store.save.RecordingDiscard;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * R2 — сохранение записи {@link PacketListener}: здесь запись либо отбрасывается
 * ({@link RecordingDiscard}), либо сохраняется как обычно, а поток сохранения передаётся в {@link SaveTracker}.
 */
@Mixin(value = PacketListener.class, remap = false)
public abstract class PacketListenerSaveMixin {
    /**
     * These shadowed fields feed the discard job that replaces the save thread.
     */
    @Shadow @Final private Path outputPath;
    @Shadow @Final private ReplayFile replayFile;
    @Shadow @Final private ExecutorService saveService;

    /** {@code saveThread.start()} внутри {@code channelInactive}. */
    @WrapOperation(
            method = "channelInactive",
            at = @At(value = "INVOKE", target = "Ljava/lang/Thread;start()V"))
    private void votivess$saveThreadStart(Thread thread, Operation<Void> original) {
        // With these defaults, a failure while counting or claiming leads to a normal save with
        // zero snapshots reported.
        int snaps = 0;
        boolean discard = false;
        try {
            snaps = SnapshotService.snapsFor(this);
            discard = RecordingDiscard.claim(this, snaps);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R2 (сброс записи при выходе)", t);
        }

        if (discard) {
            // Поток сохранения не запускается: запись уходит в RecordingDiscard.
            try {
                RecordingDiscard.start(new RecordingDiscard.Job(outputPath, replayFile, saveService));
                SaveTracker.dropPendingGui();
                SaveTracker.onChannelInactive(this);
                return;
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS: запись {} не отброшена — сохраняю как обычно", outputPath, t);
            }
        }

        try {
            SaveTracker.onSaveThread(thread, outputPath, snaps);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R2 (поток сохранения)", t);
        }
        try {
            // The finally block makes onChannelInactive run even if starting the thread throws.
            original.call(thread);
        } finally {
            SaveTracker.onChannelInactive(this);
        }
    }
}
