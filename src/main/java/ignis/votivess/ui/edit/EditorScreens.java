/*
 * Installs editor hooks once and finds the EditorScreen held in
 * class_310.method_1551().field_1755, forwarding the screenshot key to it or handing out its
 * probe.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.Workshop;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

public final class EditorScreens {

    private static boolean installed;

    private EditorScreens() {
    }

    public static void install() {
        // The installed flag turns repeat calls into no-ops, so the shaders and the stopping hook
        // are registered only once.
        if (installed) return;
        installed = true;

        VssDraw.registerShaders();

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // An error while destroying Cursors is logged, not rethrown, so client stopping goes
            // on.
            try {
                Cursors.destroy();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS edit: курсоры при остановке", t);
            }
        });

        if (SpikeGate.enabled()) EditorStand.install();
    }

    public static boolean onScreenshotKey() {
        if (class_310.method_1551().field_1755 instanceof EditorScreen e) {
            e.onScreenshotKey();
            return true;
        }
        // Without an editor screen, the key counts as handled only while Workshop is active.
        return Workshop.active();
    }

    public static EditorProbe current() {
        return class_310.method_1551().field_1755 instanceof EditorScreen e ? e.probe() : null;
    }
}
