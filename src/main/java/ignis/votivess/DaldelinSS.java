/*
 * Client entry point that starts every feature of the mod. It logs the version description,
 * obtains the config and settings, then runs each module initializer in the listed order through a
 * wrapper that logs and swallows any failure, so one broken module leaves the later ones
 * registered. It also registers a client-stopping hook that writes out all projects, adds two
 * experimental initializers only when the spike system property is set, and resets the beta gate
 * as the very last step.
 */
package ignis.votivess;

import ignis.votivess.capture.CaptureModule;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsConfig;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.TestHooks;
import ignis.votivess.core.VersionGate;
import ignis.votivess.frame.FrameSpike;
import ignis.votivess.fx.SceneModule;
import ignis.votivess.gallery.GalleryModule;
import ignis.votivess.menu.MenuModule;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.QuickModule;
import ignis.votivess.quick.session.QuickSessionModule;
import ignis.votivess.render.WorkshopShot;
import ignis.votivess.render.post.PostModule;
import ignis.votivess.store.StoreModule;
import ignis.votivess.store.save.SaveModule;
import ignis.votivess.store.storage.StorageModule;
import ignis.votivess.ui.settings.SettingsModule;
import ignis.votivess.ui.workshop.WorkshopUiModule;
import ignis.votivess.workshop.PackSwitch;
import ignis.votivess.workshop.PauseEntry;
import ignis.votivess.workshop.WorkshopModule;
import ignis.votivess.workshop.camera.CameraModule;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.DaldelinSSClient;

public final class DaldelinSS implements ClientModInitializer {
    public static final String MOD_ID = "votivess";
    public static final Logger LOG = LoggerFactory.getLogger("DaldelinSS");

    @Override
    public void onInitializeClient() {
        LOG.info("DaldelinSS: {}", VersionGate.describe());
        // The return values are discarded: these calls only make sure config and settings are
        // obtained before the first module initializer runs.
        SsConfig.get();
        SsSettings.get();
        TestHooks.log();
        // Каждый модуль — в try: сбой одного не глушит остальные.
        module("capture", () -> CaptureModule.init());
        module("quick", () -> QuickModule.init());
        module("store", () -> StoreModule.init());
        module("save", () -> SaveModule.init());
        module("quick session", () -> QuickSessionModule.init());
        module("workshop", () -> WorkshopModule.init());
        module("camera", () -> CameraModule.init());
        module("workshop screen", () -> WorkshopUiModule.init());
        module("pack", () -> PackSwitch.init());
        module("shot", () -> WorkshopShot.init());
        module("gallery", () -> GalleryModule.init());
        module("menu", () -> MenuModule.init());
        module("settings", () -> SettingsModule.init());
        module("storage", () -> StorageModule.init());
        module("pause", () -> PauseEntry.init());
        module("post", () -> PostModule.init());
        module("scene", () -> SceneModule.init());
        // При остановке клиента дописываем проекты.
        ClientLifecycleEvents.CLIENT_STOPPING.register((mc) -> {
            // The hook runs at shutdown, long after module() has returned, so it needs its own
            // catch: a failed flush is logged and the client still stops.
            try {
                ProjectStore.flushAll();
            } catch (Throwable t) {
                LOG.error("DaldelinSS: проекты при выходе не дописаны", t);
            }
        });
        // SpikeGate reads the votivess.spike property once, when its class loads, so these two
        // initializers join only when the JVM was started with that property set to true.
        if (SpikeGate.enabled()) {
            module("спайк этапа 0", () -> DaldelinSSClient.initSpike());
            module("кадр: стенд", () -> FrameSpike.register());
        }
        LOG.info("DaldelinSS: загружен (доступ всем, бета-гейт снят 26.09)");
        // Reset runs after every module and the stopping hook are registered, including when some
        // module initializers failed.
        BetaGate.reset();
    }

    // Изоляция модульных инициализаторов: исключение одного не отменяет регистрацию остальных.
    private static void module(String name, Runnable init) {
        try {
            // Throwable is caught rather than Exception, so even an Error from one initializer is
            // logged with the module name instead of aborting onInitializeClient.
            init.run();
        } catch (Throwable t) {
            LOG.error("DaldelinSS: модуль {} не инициализирован", name, t);
        }
    }
}
