package ignis.votivess.render;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;

import java.util.Locale;

import net.minecraft.class_310;

/**
 * Проверка: влезет ли захват заданного размера в свободную видеопамять
 * (с запасом 600 МБ).
 */
public final class VramBudget {

	private VramBudget() {
	}

	/** Итог проверки бюджета. */
	public enum Verdict {
		OK,
		LOW,
		UNKNOWN
	}

	/** {@code freeMb} = -1, если свободная видеопамять неизвестна. */
	public record Check(Verdict verdict, int needMb, int freeMb, String pack) {
	}

	/** Проверка по размеру текущего окна и свежему замеру VRAM. */
	public static Check check(int w, int h, String pack) {
		var win = class_310.method_1551().method_22683();
		return check(w, h, pack, win.method_4489(), win.method_4506(), sample());
	}

	/** Чистое ядро: {@code fbW x fbH} — размер кадрового буфера окна. */
	static Check check(int w, int h, String pack, int fbW, int fbH, VramProbe.Sample s) {
		return check(w, h, pack, fbW, fbH, s, 0);
	}

	/**
	 * Чистое ядро: {@code fbW x fbH} — размер кадрового буфера окна.
	 * {@code extraBytes} — дополнительный GPU-буфер сверх самого захвата.
	 */
	static Check check(int w, int h, String pack, int fbW, int fbH, VramProbe.Sample s, long extraBytes) {
		// Need combines the pack's per-pixel cost for the capture with the window framebuffer at a
		// 0.2 factor, plus any extra GPU buffer converted to MB.
		int need = VramRules.needMb(bpp(pack), w, h, fbW, fbH, Consts.VRAM_OTHER_FBO) + VramRules.mb(extraBytes);
		int free = s.known() ? s.freeMb() : -1;
		// The height is passed so the decision can depend on resolution; 600 is the reserve in MB
		// that free memory must cover beyond need.
		var decision = VramRules.decide(need, free, h, Consts.CAPTURE_VRAM_RESERVE_MB);
		// Verdict is looked up by the decision's name, so VramRules' decision constants must keep
		// the same names as OK, LOW and UNKNOWN.
		return new Check(Verdict.valueOf(decision.name()), need, free, VramRules.label(pack, Consts.VRAM_BPP));
	}

	/** Табличный bpp пака. */
	public static double bpp(String pack) {
		return VramRules.bpp(pack, Consts.VRAM_BPP);
	}

	/** Проверка по размеру текущего окна с дополнительным GPU-буфером. */
	public static Check check(int w, int h, String pack, long extraBytes) {
		var win = class_310.method_1551().method_22683();
		return check(w, h, pack, win.method_4489(), win.method_4506(), sample(), extraBytes);
	}

	/** Проверка отдельного GPU-буфера с запасом 600 МБ. */
	public static Check checkExtra(long bytes) {
		return checkExtra(bytes, Consts.CAPTURE_VRAM_RESERVE_MB);
	}

	public static Check checkExtra(long bytes, int reserveMb) {
		var s = sample();
		int need = VramRules.mb(bytes);
		int free = s.known() ? s.freeMb() : -1;
		var decision = VramRules.decideExtra(need, free, reserveMb);
		return new Check(Verdict.valueOf(decision.name()), need, free, null);
	}

	public static String describeExtra(Check c, int reserveMb) {
		return c.verdict() + " · нужно ≈ " + c.needMb() + " МБ + запас " + reserveMb
				+ ", свободно " + (c.freeMb() < 0 ? "неизвестно" : c.freeMb() + " МБ");
	}

	static String describe(Check c, String pack) {
		// Packs missing from the table fall back to the largest tabulated bpp, so the estimate
		// errs high.
		String bpp = String.format(Locale.ROOT, "%.0f", bpp(pack))
				+ (VramRules.known(pack, Consts.VRAM_BPP) ? "" : ", пак вне таблицы — наибольшее");
		return c.verdict()
				+ " · нужно ≈ " + c.needMb() + " МБ (bpp " + bpp + ") + запас 600"
				+ ", свободно " + (c.freeMb() < 0 ? "неизвестно" : c.freeMb() + " МБ");
	}

	private static boolean offThreadWarned;

	private static VramProbe.Sample sample() {
		// GL-запросы только с render thread; с других потоков — «неизвестно»,
		// предупреждение в лог один раз.
		if (RenderSystem.isOnRenderThread()) {
			return VramProbe.sample();
		}
		// The flag is not synchronized; at worst the warning is logged more than once when several
		// threads race here.
		if (!offThreadWarned) {
			offThreadWarned = true;
			DaldelinSS.LOG.warn(
					"DaldelinSS shot: VramBudget.check не с render thread ({}) — видеопамять «неизвестно»",
					Thread.currentThread().getName());
		}
		return new VramProbe.Sample("неизвестно: не render thread", -1, -1, -1, -1);
	}
}
