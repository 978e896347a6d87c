package ignis.votivess.capture;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.chat.ChatProbe;
import ignis.votivess.compat.fight.FightViewProbe;
import ignis.votivess.core.BetaGate;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/** Own keybinding to drop a snapshot. */
public final class SnapshotKey {
	/** Default key - F7. */
	private static final int DEFAULT_KEY = GLFW.GLFW_KEY_F7;

	public static class_304 key;

	/** Opens the snapshot quick-screen (Shift + the key), if registered. */
	private static volatile Runnable quickScreenOpener;

	private static boolean fallbackDone;

	/** The key's current name, as the user can rebind it in Controls. */
	public static String label() {
		class_304 k = key;
		if (k == null || k.method_1415()) {
			return "клавиша слепка";
		}
		return k.method_16007().getString();
	}

	private SnapshotKey() {
	}

	public static void register() {
		String name = launchUsername();
		// A known nick outside the beta gets no binding at all, so key stays null and every
		// handler below returns early.
		if (name != null && !BetaGate.allowedFor(name)) {
			DaldelinSS.LOG.info("DaldelinSS: привязка F7 не зарегистрирована — «{}» не в бете", name);
			return;
		}
		// With no nick in the launch arguments the binding is created unbound; a beta
		// tester gets F7 on joining a world.
		boolean fallback = name == null;
		// -1 creates the binding unbound; the user can still assign a key in Controls.
		class_304 binding = new class_304(
				"key.votivess.snapshot",
				class_3675.class_307.field_1668,
				fallback ? -1 : DEFAULT_KEY,
				"key.categories.votivess"
		);
		key = KeyBindingHelper.registerKeyBinding(binding);
		if (fallback) {
			DaldelinSS.LOG.info("DaldelinSS: ника в аргументах запуска нет — привязка без клавиши, F7 бете при входе в мир");
			ClientPlayConnectionEvents.JOIN.register(
					(handler, sender, client) -> bindF7ForBeta(client)
			);
		}
	}

	/** The username out of the launch arguments, or {@code null} when it cannot be read. */
	private static String launchUsername() {
		try {
			String[] args = FabricLoader.getInstance().getLaunchArguments(false);
			for (int i = 0; i + 1 < args.length; i++) {
				if ("--username".equals(args[i]) && !args[i + 1].isBlank()) {
					return args[i + 1];
				}
			}
			return null;
		} catch (Throwable t) {
			DaldelinSS.LOG.warn("DaldelinSS: аргументы запуска не прочитаны: {}", t.toString());
			return null;
		}
	}

	/** Binds the fallback F7 to a beta-tester once, if the key is still unbound. */
	private static void bindF7ForBeta(class_310 client) {
		if (fallbackDone || key == null) {
			return;
		}
		// Set before the checks, so a join where the binding is skipped also ends the fallback; it
		// is tried only on the first join.
		fallbackDone = true;
		// A key the user bound by hand before joining is left alone.
		if (!key.method_1415() || !BetaGate.allowed()) {
			return;
		}
		key.method_1422(class_3675.class_307.field_1668.method_1447(DEFAULT_KEY));
		// Rebuilds the key lookup so the new F7 takes effect without a restart.
		class_304.method_1426();
		// Writes options so the F7 binding survives the next launch.
		client.field_1690.method_1640();
		DaldelinSS.LOG.info("DaldelinSS: бете назначена F7 (клавиша слепка не была назначена)");
	}

	public static void setQuickScreenOpener(Runnable opener) {
		quickScreenOpener = opener;
	}

	/** Discards pending presses of the binding. */
	public static void drain() {
		if (key == null) {
			return;
		}
		// Consumes every queued press, so presses handled by onRawKey are not replayed through the
		// normal key path.
		while (key.method_1436()) {
		}
	}

	public static void onRawKey(int keyCode, int scancode, int action, int modifiers) {
		if (action != GLFW.GLFW_PRESS || key == null) {
			return;
		}
		class_310 mc = class_310.method_1551();
		// Only in a world, and with no screen open other than chat or the fight view.
		if (mc.field_1687 == null
				|| (mc.field_1755 != null
				&& !ChatProbe.isChatScreen(mc.field_1755)
				&& !FightViewProbe.isFightView(mc.field_1755))) {
			return;
		}

		// Compared against the binding's current key, so a rebound key works here too.
		if (!key.method_1417(keyCode, scancode)) {
			return;
		}

		// On an open screen a printable key is typed, not taken as the snapshot key.
		if (mc.field_1755 != null && printable(keyCode, scancode)) {
			return;
		}

		// Shift is checked after the key matched, so Shift plus the bound key opens the quick
		// screen instead of firing.
		if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
			Runnable opener = quickScreenOpener;
			if (opener != null) {
				try {
					// Errors are caught so a failing screen or snapshot does not escape into the
					// input callback.
					opener.run();
				} catch (Throwable t) {
					DaldelinSS.LOG.error("DaldelinSS: Shift+F7 упал", t);
				}
			}
			return;
		}
		try {
			SnapshotService.fire();
		} catch (Throwable t) {
			DaldelinSS.LOG.error("DaldelinSS: F7 упал", t);
		}
	}

	/** Whether this key types a character; space counts as one. */
	public static boolean printable(int keyCode, int scancode) {
		if (keyCode == GLFW.GLFW_KEY_SPACE) {
			return true;
		}
		try {
			// glfwGetKeyName returns a name only for keys that produce a character in the current
			// layout.
			return GLFW.glfwGetKeyName(keyCode, scancode) != null;
		} catch (Throwable t) {
			return false;
		}
	}
}
