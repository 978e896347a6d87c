package ignis.votivess.render;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SizeText;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.frame.WorkshopExport;
import ignis.votivess.model.ProjectState;
import ignis.votivess.workshop.WorkshopSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Стенд шота: команды диагностики, сбоя и приёма кадра на мастерской.
 */
final class ShotStand {

	private ShotStand() {
	}

	/** Регистрация всех команд "wshot*", "wfbo", "wvram*" и "w4k". */
	static void register() {
		// Each command is keyed by its name; the lambdas ignore the argument string, so extra text
		// after wshot, wfbo or wvram is accepted and has no effect.
		SpikeAutopilot.register("wshot", a -> WorkshopShot.describe());
		SpikeAutopilot.register("wshotcmp", ShotStand::wshotcmp);
		SpikeAutopilot.register("wshotfail", ShotStand::wshotfail);
		SpikeAutopilot.register("wfbo", a -> NeighborFbos.describe());
		SpikeAutopilot.register("wvram", a -> VramProbe.sample().brief());
		SpikeAutopilot.register("wshotsave", ShotStand::wshotsave);
		SpikeAutopilot.register("w4k", ShotStand::w4k);
		SpikeAutopilot.register("wvramcal", ShotStand::wvramcal);
	}

	// Замеры VRAM по захватам для калибровки таблицы bpp; хранятся последние CAL_MAX.

	private static final List<VramRules.Sample> CAL = new ArrayList<>();
	private static final int CAL_MAX = 200;

	/** Добавить замер захвата в калибровку и записать строку в лог. */
	static void note(ShotLog shot) {
		// Captures without a VRAM reading before the freeze add nothing to calibration; a missing
		// after-reading is kept and recorded as -1.
		if (shot.vramBefore == null) {
			return;
		}
		var before = shot.vramBefore;
		var after = shot.vramAfter0;
		var s = new VramRules.Sample(
				shot.pack,
				shot.w,
				shot.h,
				shot.winBeforeW,
				shot.winBeforeH,
				before.freeMb(),
				after == null ? -1 : after.freeMb(),
				shot.vramMin,
				before.evictions(),
				after == null ? -1 : after.evictions(),
				shot.msFreeze,
				shot.state);
		// Drops the oldest sample first so CAL stays a window of the latest CAL_MAX captures; with
		// 200 samples the 201st evicts the first.
		if (CAL.size() >= CAL_MAX) {
			CAL.remove(0);
		}
		CAL.add(s);
		// The fit runs over all of CAL on every note, so the logged row compares this sample
		// against the current calibration, including itself.
		DaldelinSS.LOG.info("DaldelinSS shot: калибровка VRAM · {}",
				VramRules.row(s, Consts.VRAM_BPP, VramRules.fit(CAL, Consts.VRAM_BPP)));
	}

	/** Локальная команда: отчёт калибровки по накопленным замерам ("reset" заново). */
	private static String wvramcal(String args) {
		var a = args.trim().toLowerCase(Locale.ROOT);
		// Only the exact word reset (any case, surrounding spaces ignored) clears samples; any
		// other non-empty argument is rejected below.
		if ("reset".equals(a)) {
			int n = CAL.size();
			CAL.clear();
			return "замеров сброшено: " + n;
		}
		if (!a.isEmpty()) {
			throw new IllegalArgumentException("wvramcal [reset]");
		}
		var lines = VramRules.report(CAL, Consts.VRAM_BPP);
		DaldelinSS.LOG.info("DaldelinSS shot: калибровка VRAM\n  {}", String.join("\n  ", lines));
		return String.join(" ¦ ", lines);
	}

	/**
	 * Локальная команда: бюджет VRAM под захват в 4K для текущего пака.
	 * Аргумент — аспект ("16:9"), по умолчанию из открытого проекта.
	 */
	private static String w4k(String args) {
		var a = args.trim();
		FrameCrop.Aspect aspect;
		if (!a.isEmpty()) {
			aspect = FrameCrop.Aspect.of(a);
			// Aspect.of may map unrecognised text to some aspect; comparing its id to the input
			// makes anything but an exact known id an error.
			if (!aspect.id.equals(a)) {
				throw new IllegalArgumentException("w4k [16:9|4:3|1:1]");
			}
		} else {
			var s = WorkshopSession.current();
			var p = s == null ? null : s.project();
			// With no session or no project a null is passed to Aspect.of, so the aspect then
			// comes from whatever Aspect.of returns for null.
			aspect = FrameCrop.Aspect.of(p == null ? null : p.state().view().aspect());
		}
		int h = height("4K");
		int w = width(aspect, h);
		String pack = IrisBridge.currentPack();
		var c = VramBudget.check(w, h, pack);
		var win = class_310.method_1551().method_22683();
		return String.format(
				Locale.ROOT,
				"%s %d×%d · окно %d×%d · пак %s · ",
				aspect.id,
				w,
				h,
				win.method_4489(),
				win.method_4506(),
				c.pack() == null ? "без обработки" : c.pack())
				+ VramBudget.describe(c, pack)
				+ (c.freeMb() < 0
						? ""
						: " · модалка: нужно " + SizeText.vram(c.needMb())
								+ ", свободно " + SizeText.vram(c.freeMb()));
	}

	/** Высота кадра по подписи разрешения. */
	private static int height(String res) {
		if ("1080p".equals(res)) {
			return 1080;
		}
		if ("4K".equalsIgnoreCase(res)) {
			return 2160;
		}
		// Any label other than 1080p or 4K, including an empty or null res, falls back to 1440.
		// Note 1080p is matched case-sensitively, 4K is not.
		return 1440; // QHD по умолчанию
	}

	/** Ширина кадра по аспекту. */
	private static int width(FrameCrop.Aspect aspect, int h) {
		// Width is rounded from height times the aspect ratio; for 16:9 at 2160 this gives 3840,
		// for 4:3 at 1440 it gives 1920.
		return (int) Math.round((double) h * aspect.w / aspect.h);
	}

	/** Локальная команда: режим сравнения при захвате. */
	private static String wshotcmp(String args) {
		switch (args.trim().toLowerCase(Locale.ROOT)) {
			case "on" -> WorkshopShot.compareOn = true;
			case "off" -> WorkshopShot.compareOn = false;
			default -> throw new IllegalArgumentException("wshotcmp on|off");
		}
		return "сравнение " + (WorkshopShot.compareOn ? "вкл" : "выкл");
	}

	/**
	 * Локальная команда: взвести тестовый сбой захвата в точке frame0, last или read;
	 * off — снять.
	 */
	private static String wshotfail(String args) {
		switch (args.trim().toLowerCase(Locale.ROOT)) {
			// The stored value is the normalised lowercase form, so later checks against testFail
			// can compare without case handling.
			case "frame0", "last", "read" -> WorkshopShot.testFail = args.trim().toLowerCase(Locale.ROOT);
			case "off" -> WorkshopShot.testFail = null;
			default -> throw new IllegalArgumentException("wshotfail frame0|last|read|off");
		}
		// The fail point stays armed until off is sent; every capture, not just the next, hits it.
		return "сбой стенда: " + (WorkshopShot.testFail == null ? "нет" : WorkshopShot.testFail + " (на каждом захвате)");
	}

	/**
	 * Локальная команда: принять кадр мастерской — открытый слепок, вид открытого проекта,
	 * текущий пак. Аргумент — разрешение, по умолчанию из проекта; при отказе причина в логе.
	 */
	private static String wshotsave(String args) {
		var s = WorkshopSession.current();
		if (s == null) {
			return "не принято: мастерской нет";
		}
		var p = s.project();
		var snap = s.snap();
		if (p == null || snap == null) {
			return "не принято: проект или слепок не открыт";
		}
		ProjectState st = p.state();
		String res = args.trim().isEmpty() ? st.view().res() : args.trim();
		FrameCrop.Aspect aspect = FrameCrop.Aspect.of(st.view().aspect());
		int h = height(res);
		int w = width(aspect, h);
		String pack = IrisBridge.currentPack();
		// The bridge reports a disabled pack as the text "(off)"; the export request expects null
		// for no pack.
		if (IrisBridge.OFF.equals(pack)) {
			pack = null; // выключенный пак = пак не выбран
		}
		// рамка по центру скопированного кадра; кадра нет — без rect
		int[] rect = null;
		// A width of zero means no frame has been copied yet; the centred rect is then omitted and
		// the reply says there is no preview.
		if (FrameCopy.width() > 0) {
			var r = FrameCrop.rect(FrameCopy.width(), FrameCopy.height(), aspect, 0.5, 0.5);
			rect = new int[] {r.x(), r.y(), r.w(), r.h()};
		}
		var e = new WorkshopExport.Request(
				snap.base(), snap.n(), snap.wall(), pack, st, Map.of(), w, h);
		// The callback is empty, so the reply reports only whether the request was accepted, not
		// how the save ended.
		boolean ok = WorkshopShot.save(new WorkshopShot.Request(e, rect), r -> {
		});
		return ok
				? "принято " + w + "×" + h + " " + aspect.id + (rect == null ? " · превью нет" : "")
				: "не принято (причина — в логе)";
	}
}
