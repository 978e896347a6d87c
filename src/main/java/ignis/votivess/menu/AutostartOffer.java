/*
 * Watches for the title screen after a recording has stopped and, once several gates pass, asks on
 * an I/O thread which ReplayMod autostart scope is off for the stopped server, then shows a modal
 * offering to turn it on. Session state lives in static flags: registered makes register
 * idempotent, rescueShown suppresses the offer once a rescue modal has appeared, checking blocks
 * overlapping lookups, and decided stops further ticks after a result. MenuState keeps whether a
 * stop was seen, its server address and whether the offer was already made.
 */
package ignis.votivess.menu;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SizeText;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.VersionGate;
import ignis.votivess.store.rescue.RescueStatus;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.gallery.Modal;
import ignis.votivess.ui.title.RescueModalScreen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_642;

/** Offers to turn on ReplayMod recording autostart after a recording has stopped. */
public final class AutostartOffer {
	static final String TITLE = "Запись не начинается сама";
	static final String BODY = "Слепки ставятся только в идущую запись. Включить автостарт записи ReplayMod?";
	static final String BODY_SERVER = "Для этого сервера в ReplayMod выключена запись с входа. Включить?";

	private static boolean rescueShown;
	private static boolean decided;
	private static boolean checking;
	private static boolean registered;

	private AutostartOffer() {
	}

	/** Line promising the size cap: old full recordings get deleted, cut-out casts do not. */
	static String limitLine(double gb) {
		return " Старые полные записи удаляются сами, когда их больше "
				+ SizeText.gb(gb) + ". Вырезанные слепки не удаляются.";
	}

	/** Offer body wording per scope. Mentions the size cap while it is on or still untouched. */
	static String body(RecordingSettings.Offer offer) {
		SsSettings s = SsSettings.get();
		// The cap is mentioned when it is on, or when the user never touched it, since accepting
		// then turns it on; for example an untouched, disabled limit yields a line quoting the
		// default size.
		boolean limitOn = s.limitEnabled() || !SsSettings.limitTouched();
		String ask = offer == RecordingSettings.Offer.SERVER
				? BODY_SERVER
				: BODY;
		// An enabled limit quotes the user's own size; otherwise the default that
		// enableLimitIfUntouched would apply is quoted.
		return limitOn ? ask + limitLine(s.limitEnabled() ? s.limitGb() : Consts.STORAGE_LIMIT_DEFAULT_GB) : ask;
	}

	/**
	 * Enables the size limit together with the offer, but only if the user never
	 * touched it: a setting made before is never overridden.
	 */
	static void enableLimitIfUntouched() {
		SsSettings s = SsSettings.get();
		// A limit already on, or one the user changed in either direction, is left as is, so
		// nothing is re-set or logged twice.
		if (s.limitEnabled() || SsSettings.limitTouched()) {
			return;
		}
		SsSettings.set(s.withLimit(true, Consts.STORAGE_LIMIT_DEFAULT_GB));
		DaldelinSS.LOG.info("DaldelinSS menu: лимит хранения включён вместе с автостартом записи");
	}

	/** Public end-of-recording hook. */
	public static void noteStopped() {
		// The stop is recorded only once and only before any offer; a null client or null server
		// entry records a null address.
		if (!MenuState.autostartOffered() && !MenuState.stoppedSeen()) {
			class_310 mc = class_310.method_1551();
			class_642 info = mc == null ? null : mc.method_1558();
			MenuState.noteStopped(info == null ? null : info.field_3761);
		}
	}

	static void register() {
		if (registered) {
			return;
		}
		registered = true;
		// Title screens get a per-screen tick listener; any rescue modal init latches rescueShown.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (screen instanceof RescueModalScreen) {
				rescueShown = true;
			}
			if (screen instanceof class_442) {
				ScreenEvents.afterTick(screen).register(AutostartOffer::tick);
			}
		});
	}

	private static void tick(class_437 screen) {
		if (decided || checking || rescueShown) {
			return;
		}
		if (!MenuState.loaded() || !MenuState.stoppedSeen() || MenuState.autostartOffered()) {
			return;
		}
		try {
			// Any exception from these gates counts as not allowed, so the offer simply waits for
			// a later tick.
			if (!BetaGate.allowed() || !VersionGate.full() || !RescueStatus.done() || !RescueStatus.lost().isEmpty()) {
				return;
			}
		} catch (Throwable ignored) {
			return;
		}
		// Set before the async lookup so ticks arriving meanwhile return early.
		checking = true;
		// The address is read here so the background task uses the stop recorded at this moment.
		String addr = MenuState.stoppedAddr();
		class_310 mc = class_310.method_1551();
		SsThreads.run(SsThreads.io(), "предложение автостарта", () -> {
			RecordingSettings.Offer offer = RecordingSettings.offer(addr);
			// Flags and screen changes happen in the task passed to mc.method_18858, not on the
			// I/O thread.
			mc.method_18858(() -> {
				checking = false;
				decided = true;
				// Nothing to offer: the stop is cleared and decided stays true, so no further
				// lookups run.
				if (offer == RecordingSettings.Offer.NONE) {
					MenuState.clearStopped();
					return;
				}
				if (!(mc.field_1755 instanceof class_442)) {
					// Another screen opened meanwhile; the offer is retried on a later title-screen tick.
					decided = false;
					return;
				}
				// Marked before the screen opens, so the offer shows once even if the screen is
				// closed immediately.
				MenuState.markAutostartOffered();
				DaldelinSS.LOG.info("DaldelinSS menu: предложение автостарта ({})", offer);
				mc.method_1507(new OfferScreen(offer, addr));
			});
		});
	}

	/** Spike hook: bypass every gate and show the offer now. */
	static String force() {
		// Ignores every flag and gate and does not mark the offer as made; NONE is shown as GLOBAL
		// so the screen always has a body.
		class_310 mc = class_310.method_1551();
		String addr = MenuState.stoppedAddr();
		SsThreads.run(SsThreads.io(), "предложение автостарта (стенд)", () -> {
			RecordingSettings.Offer offer = RecordingSettings.offer(addr);
			mc.method_18858(() -> mc.method_1507(
					new OfferScreen(offer == RecordingSettings.Offer.NONE ? RecordingSettings.Offer.GLOBAL : offer, addr)));
		});
		return "forcing; " + describe();
	}

	static String describe() {
		class_310 mc = class_310.method_1551();
		String rescue;
		try {
			// Failures reading rescue status are reported as rescue=? instead of breaking the
			// description.
			rescue = "rescueDone=" + RescueStatus.done() + " lost=" + RescueStatus.lost().size();
		} catch (Throwable t) {
			rescue = "rescue=?";
		}
		return MenuState.describe() + " decided=" + decided + " checking=" + checking
				+ " rescueShown=" + rescueShown + " " + rescue + " screen="
				+ (mc.field_1755 == null ? "null" : mc.field_1755.getClass().getSimpleName());
	}

	static final class OfferScreen extends class_437 implements VssScreen {
		private final Modal modal;

		OfferScreen(RecordingSettings.Offer offer, String addr) {
			super(class_2561.method_43470(TITLE));
			// The Enable action turns on recording, then the size limit if untouched, then closes;
			// both buttons close to no screen.
			this.modal = new Modal(TITLE, body(offer), Modal.Main.PLATE, "Включить",
					() -> { RecordingSettings.enable(addr); enableLimitIfUntouched(); closeOffer(); },
					"Не сейчас", this::closeOffer);
		}

		private void closeOffer() {
			class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
			mc.method_1507(null);
		}

		@Override
		public boolean method_25422() {
			return false;
		}

		@Override
		public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
			super.method_25394(graphics, mouseX, mouseY, deltaTicks);
			VssLayout.push(graphics);
			// The modal width is given in layout units, wider in the full layout.
			this.modal.width(VssLayout.full() ? 300 : 260);
			this.modal.render(graphics, this.field_22793, VssLayout.width(), VssLayout.height(),
					VssLayout.toU(mouseX), VssLayout.toU(mouseY));
			VssLayout.pop(graphics);
		}

		@Override
		public boolean method_25404(int keyCode, int scanCode, int modifiers) {
			return this.modal.keyPressed(keyCode);
		}

		@Override
		public boolean method_25402(double mouseX, double mouseY, int button) {
			// Non-left buttons are reported handled without reaching the modal; left clicks are
			// converted to layout units first.
			return button != 0 || this.modal.mouseClicked(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
		}

		@Override
		public boolean method_25406(double mouseX, double mouseY, int button) {
			return button != 0 || this.modal.mouseReleased(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
		}

		String describe() {
			return this.modal.describe();
		}
	}
}
