package ignis.votivess.render;

import ignis.votivess.core.TestHooks;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Снимок видеопамяти через расширения GL_NVX_gpu_memory_info или GL_ATI_meminfo.
 * Вызывать только на render thread.
 */
public final class VramProbe {
	// GL_NVX_gpu_memory_info
	private static final int NVX_DEDICATED_VIDMEM = 0x9047;
	private static final int NVX_CURRENT_AVAILABLE_VIDMEM = 0x9049;
	private static final int NVX_EVICTION_COUNT = 0x904A;
	private static final int NVX_EVICTED_MEMORY = 0x904B;
	// GL_ATI_meminfo
	private static final int ATI_VBO_FREE_MEMORY = 0x87FB;

	private VramProbe() {
	}

	/** source — откуда цифры; -1 в поле — данных нет. */
	public record Sample(
			String source,
			int freeMb,
			int totalMb,
			int evictions,
			int evictedMb) {
		public boolean known() {
			return freeMb >= 0;
		}

		/** Краткая строка для лога и команды "wvram". */
		public String brief() {
			if (!known()) {
				return source;
			}
			var sb = new StringBuilder().append(freeMb).append(" МБ свободно");
			if (totalMb > 0) {
				sb.append(" из ").append(totalMb);
			}
			if (evictions >= 0) {
				sb.append(", вытеснений ").append(evictions);
			}
			return sb.append(" (").append(source).append(')').toString();
		}
	}

	/** Снимок видеопамяти текущего GL-контекста: NVX → ATI → «неизвестно». */
	public static Sample sample() {
		// стендовые перехваты идут раньше настоящего замера
		if (TestHooks.vramUnknown()) {
			return new Sample("неизвестно: стенд vramUnknown", -1, -1, -1, -1);
		}
		int test = TestHooks.vramFreeMb();
		// A hooked free value of zero or more replaces the measurement; total and evictions stay
		// -1 because the hook supplies only free memory.
		if (test >= 0) {
			return new Sample("стенд vramFreeMb", test, -1, -1, -1);
		}
		try {
			var caps = GL.getCapabilities();
			if (caps.GL_NVX_gpu_memory_info) {
				return new Sample(
						"NVX",
						GL11C.glGetInteger(NVX_CURRENT_AVAILABLE_VIDMEM) / 1024,
						GL11C.glGetInteger(NVX_DEDICATED_VIDMEM) / 1024,
						GL11C.glGetInteger(NVX_EVICTION_COUNT),
						GL11C.glGetInteger(NVX_EVICTED_MEMORY) / 1024);
			}
			if (caps.GL_ATI_meminfo) {
				// VBO_FREE_MEMORY_ATI: {total_free, largest_free, total_aux, largest_aux}, в КБ
				var v = new int[4];
				GL11C.glGetIntegerv(ATI_VBO_FREE_MEMORY, v);
				// Only total free memory is used; ATI gives no total or eviction figures, so those
				// fields are -1.
				return new Sample("ATI_meminfo", v[0] / 1024, -1, -1, -1);
			}
			return new Sample("неизвестно: нет NVX и ATI_meminfo", -1, -1, -1, -1);
		} catch (Throwable t) { // например, нет GL-контекста
			return new Sample("неизвестно: " + t, -1, -1, -1, -1);
		}
	}

	/** Меньшее из двух значений свободной памяти; отрицательное — замера нет. */
	static int minFree(int a, int b) {
		// A negative value means no reading, so the other value is returned unchanged; if both are
		// negative the result stays negative.
		if (a < 0) {
			return b;
		}
		if (b < 0) {
			return a;
		}
		return Math.min(a, b);
	}
}
