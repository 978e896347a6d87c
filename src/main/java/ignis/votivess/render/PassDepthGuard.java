package ignis.votivess.render;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.portals.PortalPassProbe;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Проверки текущего прохода рендера: вложенность (по {@code PortalPassProbe}) и теневой проход Iris.
 */
public final class PassDepthGuard {
	private static boolean resolved;
	private static Object api;
	private static MethodHandle packInUse;
	private static MethodHandle shadowPass;

	private PassDepthGuard() {}

	/** Уровень вложенности прохода по {@code PortalPassProbe}: 0 — основной проход. */
	public static int depth() {
		return PortalPassProbe.depth();
	}

	/** Iris сейчас рисует теневой проход. */
	public static boolean shadowPass() {
		return iris(1);
	}

	/** Iris загружен и шейдерпак включён. */
	public static boolean irisShaders() {
		return iris(0);
	}

	/** which: 0 — шейдерпак в работе, 1 — теневой проход. */
	private static boolean iris(int which) {
		// Resolution runs only once; after a failure resolved stays true, so Iris is never looked
		// up again and both checks return false for the session.
		if (!resolved) resolve();
		MethodHandle h = which == 0 ? packInUse : shadowPass;
		// Without Iris, or once api is cleared, both checks answer false: a shader pack counts as
		// off and no pass is treated as a shadow pass.
		if (api == null || h == null) return false;
		try {
			return (boolean) h.invoke(api);
		} catch (Throwable t) {
			// One failed call disables both checks for good, because api is not restored anywhere.
			api = null;
			DaldelinSS.LOG.warn("DaldelinSS shot: IrisApi перестал отвечать ({}) — считаю, что пака и теневого прохода нет",
				t.toString());
			return false;
		}
	}

	/** IrisApi подключается через MethodHandle, без прямой зависимости от Iris. */
	private static void resolve() {
		// Set before the lookup so a throwing lookup is not retried every frame.
		resolved = true;
		// Checked before Class.forName so that without the mod no lookup runs and nothing is
		// logged.
		if (!FabricLoader.getInstance().isModLoaded("iris")) return;
		try {
			Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			MethodHandles.Lookup l = MethodHandles.publicLookup();
			api = l.findStatic(c, "getInstance", MethodType.methodType(c)).invoke();
			packInUse = l.findVirtual(c, "isShaderPackInUse", MethodType.methodType(boolean.class));
			shadowPass = l.findVirtual(c, "isRenderingShadowPass", MethodType.methodType(boolean.class));
		} catch (Throwable t) {
			api = null;
			DaldelinSS.LOG.warn("DaldelinSS shot: IrisApi v0 недоступен ({}) — теневой проход не отсекается",
				t.toString());
		}
	}
}
