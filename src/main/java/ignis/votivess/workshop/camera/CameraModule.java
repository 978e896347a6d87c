package ignis.votivess.workshop.camera;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.events.ReplayClosedCallback;

import ignis.votivess.SpikeGate;
import ignis.votivess.core.VersionGate;
import ignis.votivess.render.FrameCopy;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Регистрация камеры мастерской: события рендера мира, тик и закрытие повтора.
 */
public final class CameraModule {

    private CameraModule() {
    }

    public static void init() {
        // Матрицы кадра — в начале рендера мира.
        WorldRenderEvents.START.register(FrameMatrices::onStart);

        // Пикер сцены — после прозрачных слоёв.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ScenePick::onAfterTranslucent);

        // Проверка простоя копии кадра — каждый тик клиента.
        ClientTickEvents.END_CLIENT_TICK.register(client -> FrameCopy.idleCheck());

        // При закрытии повтора активная камера снимается.
        if (VersionGate.replayModSupported()) {
            // Replay Mod classes are only touched behind the version check, so unsupported
            // versions never load them.
            EventRegistration.register(ReplayClosedCallback.EVENT,
                    (ReplayClosedCallback) h -> {
                        // The check keeps end() from running when no rig is active.
                        if (CameraRig.active()) {
                            CameraRig.end();
                        }
                    });
        }

        // Стенд камеры — только при включённом SpikeGate.
        if (SpikeGate.enabled()) {
            CameraStand.register();
        }
    }
}
