package ignis.votivess.store.save;

import ignis.votivess.ui.title.TitleProgressPlate;
import ignis.votivess.ui.title.VssNotice;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

/**
 * Точка входа сабсистемы: регистрирует плашку прогресса, уведомления и обработку остановки клиента.
 */
public final class SaveModule {
	private SaveModule() {
	}

	public static void init() {
		TitleProgressPlate.register();
		VssNotice.register();
		// Outputs left without a name at client stop are marked through this hook.
		ClientLifecycleEvents.CLIENT_STOPPING.register(c -> SaveWatcher.onClientStopping());
	}
}
