package ignis.votivess.menu;

import ignis.votivess.SpikeGate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

/**
 * Main menu slice: title-screen entry and the end-of-recording autostart offer.
 */
public final class MenuModule {
	private MenuModule() {
	}

	public static void init() {
		// State is loaded first, because the registered handlers read it.
		MenuState.load();
		TitleEntry.register();
		AutostartOffer.register();
		// The count is refreshed once the client has fully started.
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> TitleEntry.refreshCount());
		if (SpikeGate.enabled()) {
			MenuStand.register();
		}
	}
}
