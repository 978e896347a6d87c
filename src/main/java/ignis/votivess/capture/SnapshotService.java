package ignis.votivess.capture;

import com.replaymod.recording.packet.PacketListener;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.bubblechat.LogApiBridge;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsPaths;
import ignis.votivess.menu.AutostartOffer;
import ignis.votivess.quick.QuickGrab;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.workshop.PauseEntry;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/**
 * F7: ставит метку на таймлайн активной записи ReplayMod и снимает
 * быстрый кадр слепка.
 */
public final class SnapshotService {
	private SnapshotService() {}

	/** Сколько меток поставлено в запись — привязка к её слушателю. */
	private record Counted(WeakReference<Object> listener, int n) {}
	private static volatile Counted counted = new Counted(new WeakReference<>(null), 0);

	/** Метки текущей записи ReplayMod; без записи — 0. */
	public static int snapsInCurrentRecording() {
		PacketListener pl = RecordingProbe.listener();
		return pl == null ? 0 : snapsFor(pl);
	}

	/** Метки записи с этим слушателем, иначе 0. */
	public static int snapsFor(Object session) {
		Counted c = counted;
		// Identity comparison: a cleared reference or another session yields 0, never the count of
		// some other recording.
		return session != null && c.listener().get() == session ? c.n() : 0;
	}

	/** Последний ли это слепок текущей сессии индекса. */
	public static boolean isLastSnapshot(int n) {
		// The number alone is not enough, since numbering restarts with each index session; the
		// base must match the current session too.
		return n > 0 && n == lastSnapN && Objects.equals(lastSnapBase, SnapshotIndex.sessionBase());
	}

	/** Номер последнего слепка и база сессии, к которой он относится. */
	private static volatile int lastSnapN;
	private static volatile String lastSnapBase;

	/** Время последнего спуска — для отсечения повторного нажатия. */
	private static long lastFireMs;

	/** Сколько после спуска сбой кадра ещё показывается игроку. */
	private static final long FAIL_NOTICE_MS = 10_000;

	public static void fire() {
		if (!BetaGate.allowed()) return;
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null) return;
		// несовместимый ReplayMod — слепки выключены
		if (RecordingProbe.broken()) {
			Feedback.deny("§7ReplayMod другой версии — слепки выключены");
			return;
		}
		// слепки только на сервере и не в реплее
		if (mc.method_1542() || RecordingProbe.inReplay()) {
			Feedback.deny("§7Слепки ставятся только на сервере");
			return;
		}

		PacketListener pl = RecordingProbe.listener();
		boolean wantMarker = false;
		String noMarkerWhy = null;
		if (pl == null) {
			noMarkerWhy = "Запись ReplayMod выключена";
		} else if (!RecordingProbe.connectionOpen()) {
			// запись уже закрывается — слепок не ставим
			Feedback.deny("§7Запись уже сохраняется — слепок не сохранён");
			return;
		} else if (Boolean.TRUE.equals(RecordingProbe.stopped())) {
			noMarkerWhy = "Запись ReplayMod остановлена";
			AutostartOffer.noteStopped();
		} else if (Boolean.TRUE.equals(RecordingProbe.paused())) {
			noMarkerWhy = "Запись ReplayMod на паузе";
		} else {
			wantMarker = true;
		}

		// отсекаем повторное нажатие
		long nowMs = System.currentTimeMillis();
		// The debounce sits after the recording checks, so a denied press does not start the 600
		// ms window; a press 400 ms after a real one is dropped silently.
		if (nowMs - lastFireMs < 600) return;
		lastFireMs = nowMs;

		// без метки слепок держится только на кадре — проверяем, снимется ли он
		if (!wantMarker) {
			// Without a marker the snapshot exists only as a frame, so a busy or unavailable
			// grabber rejects it before a number is taken.
			QuickGrab.ArmFail pre = precheck();
			if (pre != QuickGrab.ArmFail.NONE) {
				Feedback.deny(pre == QuickGrab.ArmFail.BUSY
						? "§7Предыдущий кадр ещё снимается — слепок не сохранён"
						: "§7" + noMarkerWhy + " — кадр не снят");
				return;
			}
		}

		String sid = SnapshotIndex.sessionSid();
		String base = SnapshotIndex.sessionBase();
		if (sid == null || base == null) {
			// нет сессии индекса — слепок некуда записать
			DaldelinSS.LOG.error("DaldelinSS: F7 без сессии индекса (sid={}, base={})", sid, base);
			return;
		}
		// The number is taken only after every early exit above, except marker failure, which
		// returns after consuming it.
		int n = SnapshotIndex.nextSnapNumber();
		// запоминаем последний слепок — по нему quickFailed узнаёт свежий сбой
		lastSnapN = n;
		lastSnapBase = base;
		String marker = null;
		Integer t = null;
		if (wantMarker) {
			String name = "votivess:" + sid + ":" + n;
			int time = RecordingProbe.markerTime(pl);
			// RejectedExecutionException — запись закрыли между проверкой и вызовом
			try {
				t = RecordingProbe.addMarker(pl, name, time);
				marker = name;
			} catch (RejectedExecutionException e) {
				Feedback.deny("§cСлепок не сохранён: запись уже закрыта");
				return;
			} catch (Throwable e) {
				DaldelinSS.LOG.error("DaldelinSS: addMarker упал", e);
				Feedback.deny("§cСлепок не сохранён");
				return;
			}
			Counted c = counted;
			// The count stays tied to one listener through a weak reference; a new listener
			// restarts it at 1, so marks from an earlier recording never add to the current one
			// and the record never keeps a closed listener alive.
			counted = c.listener().get() == pl ? new Counted(c.listener(), c.n() + 1)
					: new Counted(new WeakReference<>(pl), 1);
		}

		// затвор щёлкает, если кадр взведён или захват выключен
		QuickGrab.ArmFail fail = armQuick(base, sid, n);
		SnapshotIndex.QuickState quick = fail == QuickGrab.ArmFail.NONE
				? SnapshotIndex.QuickState.PENDING : SnapshotIndex.QuickState.NONE;
		// DISABLED still counts as a frame for the shutter sound and toast, though no quick state
		// is pending.
		boolean frame = fail == QuickGrab.ArmFail.NONE || fail == QuickGrab.ArmFail.DISABLED;
		if (fail != QuickGrab.ArmFail.NONE) {
			DaldelinSS.LOG.info("DaldelinSS: слепок {} без быстрого кадра — {}", n, fail);
		}

		// слепок пишется в индекс и без кадра; причину отсутствия кадра отмечаем сразу
		try {
			SnapshotIndex.addSnapshot(new SnapshotIndex.Snap(n, marker, t, nowMs,
					dimension(mc), logSid(), camera(mc), thumbPath(sid, n)));
			// PENDING is left for the grabber to resolve; any other outcome is written at once
			// with the fail reason and zero sizes.
			if (quick != SnapshotIndex.QuickState.PENDING) {
				SnapshotIndex.updateQuick(base, n, quick, 0, 0, 0L, false, fail.why());
			}
		} catch (Throwable e) {
			// сбой индекса не мешает отклику игроку — только лог
			DaldelinSS.LOG.error("DaldelinSS: слепок {} не поставлен в очередь индекса", n, e);
		}
		PauseEntry.onSnapshot();
		if (frame) Feedback.shutter(); else Feedback.denySound();

		SnapshotToast.show(sid, n, nowMs, frame);

		// поясняем в action bar, что сохранено
		String note = note(noMarkerWhy, fail, n);
		if (note != null) Feedback.actionBar(note);
		DaldelinSS.LOG.info("DaldelinSS: слепок №{} (sid={}, метка={}, быстрый кадр={})", n, sid,
				marker == null ? "нет" : "t=" + t, quick);
	}

	/** Пояснение к слепку: что сохранено и почему не больше; null — пояснять нечего. */
	private static String note(String noMarkerWhy, QuickGrab.ArmFail fail, int n) {
		return switch (fail) {
			case NONE, DISABLED -> noMarkerWhy == null ? null
				: "§7" + noMarkerWhy + " — сохранён только быстрый кадр";
			// BUSY only happens with a marker, since the markerless path returns earlier on BUSY.
			case BUSY -> "§7Предыдущий кадр ещё снимается — "
				+ "у слепка №" + n + " только метка";
			default -> noMarkerWhy == null
				? "§cКадр слепка №" + n + " не снят, подробности в логе"
				: "§7" + noMarkerWhy + " — кадр не снят";
		};
	}

	/** Проверка перед кадром без метки; сбой самой проверки слепку не мешает. */
	private static QuickGrab.ArmFail precheck() {
		try { return QuickGrab.precheck(); }
		catch (Throwable t) {
			DaldelinSS.LOG.error("DaldelinSS: QuickGrab.precheck упал", t);
			// A failed check is treated as passing, so a broken precheck never blocks the
			// snapshot.
			return QuickGrab.ArmFail.NONE;
		}
	}

	/** Сбой быстрого кадра: для свежего последнего слепка — отказ с просьбой
	 *  нажать ещё раз, иначе только текст сбоя или запись в лог. */
	static void quickFailed(QuickGrab.Failure f) {
		// A failure is shown loudly only for the latest snapshot of the current session and within
		// FAIL_NOTICE_MS of its wall time; older failures must not ask the player to press again
		// for a snapshot already superseded.
		boolean current = f.base().equals(lastSnapBase) && f.n() == lastSnapN
				&& f.base().equals(SnapshotIndex.sessionBase())
				&& System.currentTimeMillis() - f.wall() < FAIL_NOTICE_MS;
		if (current) {
			String again = "нажми " + SnapshotKey.label() + " ещё раз";
			String text = f.text() != null ? f.text()
					: "resize".equals(f.why())
					? "§7Окно сменило размер — кадр не снят, " + again
					: "§7Кадр не снят — " + again;
			Feedback.deny(text);
			SnapshotToast.frameFailed(f.sid(), f.n());
		} else {
			if (f.text() != null) {
				Feedback.actionBar(f.text());
			} else {
				DaldelinSS.LOG.info("DaldelinSS: кадр слепка №{} ({}) не снят — {}; слепок не последний, "
						+ "игроку не показываем", f.n(), f.base(), f.why());
			}
		}
	}

	private static QuickGrab.ArmFail armQuick(String base, String sid, int n) {
		// сбой arm считаем отсутствием целей для кадра
		try { return QuickGrab.arm(base, sid, n) ? QuickGrab.ArmFail.NONE : QuickGrab.lastFail(); }
		catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS: QuickGrab.arm упал", t); return QuickGrab.ArmFail.NO_TARGETS; }
	}

	private static SnapshotIndex.Cam camera(class_310 mc) {
		class_4184 cam = mc.field_1773.method_19418();
		class_243 pos = cam.method_19326();
		float fov = mc.field_1690.method_41808().method_41753().floatValue();
		return new SnapshotIndex.Cam(pos.field_1352, pos.field_1351, pos.field_1350, cam.method_19330(),
				cam.method_19329(), fov, mc.field_1690.method_31044().name());
	}

	private static String dimension(class_310 mc) {
		// The world may be gone by now; null is stored rather than failing.
		return mc.field_1687 == null ? null : mc.field_1687.method_27983().method_29177().toString();
	}

	private static String logSid() {
		try { return LogApiBridge.currentLogSid(); }
		catch (Throwable t) {
			// сбой моста лога — слепок без logSid
			DaldelinSS.LOG.warn("DaldelinSS: logSid — {}", t.toString());
			// A null logSid is stored as is; the snapshot is still recorded.
			return null;
		}
	}

	private static String thumbPath(String sid, int n) {
		// Separators are forced to '/' so the stored path reads the same on every platform.
		return SsPaths.gameDir().relativize(SsPaths.thumb(sid, n))
				.toString().replace('\\', '/');
	}
}
