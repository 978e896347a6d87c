/*
 * Hooks the client's shutdown path. ExitInterceptor may hold back a scheduled stop. Three points
 * inside stop() are reported to ExitGuard in this order: its start, right after disconnect()
 * returns, and just before close() is called. Before close(), the SsThreads workers are also shut
 * down. Each hook catches and logs its own Throwable, so a failure in these calls does not abort
 * the game's exit.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.ExitGuard;
import ignis.votivess.capture.ExitInterceptor;
import ignis.votivess.core.SsThreads;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Точки перехвата выхода.
 * <ul>
 *   <li>V10 ({@link #votivess$scheduleStop}) — {@link ExitInterceptor} может задержать scheduleStop.</li>
 *   <li>V9 ({@link #votivess$stopHead}/{@link #votivess$afterDisconnect}/
 *       {@link #votivess$beforeClose}) — шаги {@code stop()}: начало, сразу после {@code disconnect()}
 *       и перед {@code close()}; перед закрытием также гасятся потоки {@link SsThreads}.</li>
 * </ul>
 */
@Mixin(class_310.class)
public abstract class MinecraftClientExitMixin {
    @Inject(method = "scheduleStop()V", at = @At("HEAD"), cancellable = true)
    private void votivess$scheduleStop(CallbackInfo ci) {
        // Starts as false, so if ExitInterceptor throws, the stop goes ahead instead of being
        // held.
        boolean hold = false;
        try {
            hold = ExitInterceptor.onScheduleStop();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V10 (scheduleStop)", t);
        }
        if (hold) {
            ci.cancel();
        }
    }

    @Inject(method = "stop()V", at = @At("HEAD"))
    private void votivess$stopHead(CallbackInfo ci) {
        try {
            ExitGuard.onStopHead();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V9 (stop HEAD)", t);
        }
    }

    /**
     * The AFTER shift places this hook after disconnect() returns, not before the call.
     */
    @Inject(method = "stop()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/MinecraftClient;disconnect()V", shift = At.Shift.AFTER))
    private void votivess$afterDisconnect(CallbackInfo ci) {
        try {
            ExitGuard.afterDisconnect();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V9 (stop → disconnect)", t);
        }
    }

    @Inject(method = "stop()V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/MinecraftClient;close()V"))
    private void votivess$beforeClose(CallbackInfo ci) {
        try {
            ExitGuard.beforeClose();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V9 (stop → close)", t);
        }
        // Kept in a separate try so the threads are still shut down when ExitGuard.beforeClose
        // throws.
        try {
            SsThreads.shutdown();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: потоки при выходе не погашены", t);
        }
    }
}
