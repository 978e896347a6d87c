/*
 * Routes the server resource pack loader's clear, single remove, remove-all and both add calls
 * through PackKeep. Clear, both removes and the file add can be cancelled at their start; the URL
 * add only reports its id and hash and always runs. After a clear that was not cancelled,
 * PackKeep.onCleared is called at its end. Each hook catches and logs its own failure and leaves
 * the loader's call to run normally.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.workshop.PackKeep;

import java.net.URL;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.resource.server.ServerResourcePackLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Серверные паки через переход мастерской: фильтры {@link PackKeep} на очистке при отключении,
 * удалении и добавлении паков. Если фильтр падает, вызов идёт как обычно.
 */
@Mixin(ServerResourcePackLoader.class)
public abstract class PackKeepMixin {
    @Inject(method = "clear()V", at = @At("HEAD"), cancellable = true)
    private void votivess$clear(CallbackInfo ci) {
        try {
            if (!PackKeep.allowClearOnDisconnect()) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: паки — очистка", t);
        }
    }

    /**
     * Reached only when the clear was not cancelled above.
     */
    @Inject(method = "clear()V", at = @At("TAIL"))
    private void votivess$cleared(CallbackInfo ci) {
        try {
            PackKeep.onCleared();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: паки — после очистки", t);
        }
    }

    @Inject(method = "remove(Ljava/util/UUID;)V", at = @At("HEAD"), cancellable = true)
    private void votivess$remove(UUID id, CallbackInfo ci) {
        votivess$skipRemove(id, ci);
    }

    @Inject(method = "removeAll()V", at = @At("HEAD"), cancellable = true)
    private void votivess$removeAll(CallbackInfo ci) {
        // A null id is what PackKeep.skipRemove receives for a remove-all, while a single remove
        // passes its real id.
        votivess$skipRemove(null, ci);
    }

    @Inject(method = "addResourcePack(Ljava/util/UUID;Ljava/net/URL;Ljava/lang/String;)V", at = @At("HEAD"))
    private void votivess$addUrl(UUID id, URL url, String hash, CallbackInfo ci) {
        try {
            // Not cancellable: the pack is always added, and PackKeep only learns its id and hash
            // beforehand.
            PackKeep.onAddUrl(id, hash);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: паки — добавление по URL", t);
        }
    }

    @Inject(method = "addResourcePack(Ljava/util/UUID;Ljava/nio/file/Path;)V", at = @At("HEAD"), cancellable = true)
    private void votivess$addPath(UUID id, Path path, CallbackInfo ci) {
        try {
            if (PackKeep.skipAddPath(id, path)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: паки — добавление из файла", t);
        }
    }

    /**
     * Shared by both remove hooks: a true answer cancels the removal, and a throw is logged and
     * lets the removal proceed.
     */
    private static void votivess$skipRemove(UUID id, CallbackInfo ci) {
        try {
            if (PackKeep.skipRemove(id)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: паки — удаление", t);
        }
    }
}
