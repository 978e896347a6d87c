package ignis.votivess.workshop;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.VersionGate;
import ignis.votivess.prelaunch.CrashState;
import ignis.votivess.prelaunch.VssPreLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_5498;

/**
 * Каркас мастерской: сессия {@link WorkshopSession}, замер и откат state.json после обрыва.
 */
public final class WorkshopModule {

    private WorkshopModule() {
    }

    public static void init() {
        // Откат после обрыва доводится, когда клиент уже запущен.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> finishAfterPreLaunch());

        // Сессия и замер живут только там, где поддерживается Replay Mod.
        if (VersionGate.replayModSupported()) {
            WorkshopSession.init();

            Measure.load();
        }

        // При остановке клиента сессия закрывается штатно.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Throwable is caught so a session error does not break the other stopping listeners.
            try {
                WorkshopSession.onClientStopping();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS workshop: сеанс при остановке", t);
            }
        });

        // Команды сеанса — только при включённом SpikeGate.
        if (SpikeGate.enabled()) {
            WorkshopCommands.register();
        }
    }

    /**
     * Доводит откат после обрыва: возвращает перспективу из state.json и снимает его.
     * Битый state.json откладывается в state.corrupt.json.
     */
    private static void finishAfterPreLaunch() {
        VssPreLaunch.Report r = VssPreLaunch.report();
        if (!r.stateFound()) {
            return; // state.json не найден
        }
        // Only a clean rollback or a corrupt file proceeds; any other preLaunch failure keeps
        // state.json for the next start.
        if (!r.ok() && !r.corrupt()) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: state.json оставлен — откат в preLaunch не удался: {}", r.error());
            return;
        }

        // Чтение и работа с файлами — в IO-потоке, перспектива — в потоке клиента.
        SsThreads.run(SsThreads.io(), "откат state.json", () -> {
            // Stays null for a corrupt file, so the perspective is left as is and only the file is
            // set aside.
            String perspective = null;
            if (!r.corrupt()) {
                try {
                    Map<String, Object> root = CrashState.read();
                    perspective = CrashState.perspective(root);
                } catch (Exception e) {
                    DaldelinSS.LOG.warn("DaldelinSS workshop: перспектива из state.json не прочитана: {}", e.toString());
                }
            }
            // Effectively final copy of the perspective, needed for capture in the lambda below.
            String p = perspective;
            // Options must be changed on the client thread; the callback hops back to the IO
            // thread only for file removal.
            class_310.method_1551().method_18858(() -> {
                // An open session owns the perspective now; restoring and removing state.json here
                // would undo its setup.
                if (WorkshopSession.current() != null) {
                    return; // сессия уже открыта, state.json не трогаем
                }
                restorePerspective(p);
                // Runs after the perspective is restored, so a failure in restoring never loses
                // the saved state.
                SsThreads.run(SsThreads.io(), "удаление state.json", () -> removeState(r.corrupt()));
            });
        });
    }

    /** Возвращает сохранённую перспективу, если она отличается от текущей. */
    private static void restorePerspective(String name) {
        if (name == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name,
            // caught below.
            class_5498 want = class_5498.valueOf(name);
            // Меняем и сохраняем опции только при отличии.
            if (mc.field_1690.method_31044() != want) {
                mc.field_1690.method_31043(want);
                // Writes options to disk so the restored perspective survives another crash.
                mc.field_1690.method_1640();
                DaldelinSS.LOG.info("DaldelinSS workshop: откат после обрыва — перспектива {}", want);
            }
        } catch (IllegalArgumentException e) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: перспектива «{}» в state.json не разобрана", name);
        }
    }

    private static void removeState(boolean corrupt) {
        try {
            Path state = CrashState.file();
            if (!Files.exists(state)) {
                return;
            }
            if (corrupt) {
                // Corrupt content is moved rather than deleted so it can still be inspected.
                CrashState.move(state, state.resolveSibling("state.corrupt.json"));
                DaldelinSS.LOG.warn("DaldelinSS workshop: битый state.json отложен в state.corrupt.json");
            } else {
                CrashState.delete();
                // Second call to report() reuses the preLaunch result only for the log text.
                DaldelinSS.LOG.info("DaldelinSS workshop: state.json снят после отката: {}", VssPreLaunch.report().describe());
            }
        } catch (Exception e) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: state.json не снят: {}", e.toString());
        }
    }
}
