/*
 * Runs the quick frame editor screen. Each usable render lays out and draws the snapshot lane,
 * header, side panel and the shared editor shell. Saving the current frame goes through an
 * asynchronous export whose callback reports back into the shell. Mouse, wheel and key input reach
 * the shell first, then the header buttons, the panel and the lane. The header geometry recorded
 * during rendering is what layoutRects and the autopilot click helpers read afterwards. An export
 * may finish after the session has closed, so onSaved checks closedScreen before touching any UI.
 */
package ignis.votivess.ui.quick;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.core.SsConfig;
import ignis.votivess.core.SsSettings;
import ignis.votivess.frame.PngClipboard;
import ignis.votivess.frame.QuickExport;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.quick.session.QuickSessionScreen;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.Cursors;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.EditorProbe;
import ignis.votivess.ui.edit.EditorScreen;
import ignis.votivess.ui.edit.EditorScreens;
import ignis.votivess.ui.edit.EditorShell;
import ignis.votivess.ui.edit.ForwardingProbe;
import ignis.votivess.ui.widgets.HeadButton;
import ignis.votivess.ui.widgets.IconButton;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.ui.widgets.VssDraw;

import java.time.format.DateTimeFormatter;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * The quick frame editor: header, snapshot lane and edit panel around the shared
 * {@link EditorShell}, which it also uses with the gallery editor. Every render sits
 * in the {@link VssLayout} frame.
 */
public final class QuickScreen extends QuickSessionScreen implements EditorScreen {
	/**
	 * Header tooltips appear only after the same button has stayed hovered this long; the lane
	 * receives the same delay to apply itself.
	 */
	private static final long TIP_DELAY_MS = 500L;
	/**
	 * The too-small plate's alpha ramps from 0 to 1 over this many milliseconds; 100 ms after it
	 * first appears the alpha is 0.5.
	 */
	private static final long PLATE_FADE_MS = 200L;
	/**
	 * Top offset of the save plate inside the header bar.
	 */
	private static final int SAVE_Y = 2;
	/**
	 * Horizontal spacing between header items in the full header; the compact header uses
	 * GAP_COMPACT instead.
	 */
	private static final int GAP = 8;
	private static final int GAP_COMPACT = 6;
	/** Горизонтальный паддинг кнопки сохранения компактной шапки. */
	private static final int SAVE_PAD_COMPACT = 12;
	/** Позиция компактной кнопки «назад». */
	private static final int BACK_X = 4;
	/**
	 * Vertical offset of the compact back icon, paired with BACK_X.
	 */
	private static final int BACK_Y = 2;
	/**
	 * A digit key selects a snapshot only when none of these modifiers is held; with any of them,
	 * the key falls through to the superclass handler.
	 */
	private static final int ANY_MOD = GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL
			| GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER;
	/** Shown instead of the editor while the window is too small. */
	static final String TOO_SMALL = "Разверни окно: быстрому кадру нужно не меньше 600×320";
	/**
	 * Drawn letter-spaced, and only in the full header.
	 */
	private static final String TITLE = "БЫСТРЫЙ КАДР";
	/**
	 * Day-and-month part of the header info line.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
	static final String SAVE_LABEL = "Сохранить кадр";
	static final String SAVED_LABEL = "Сохранено";
	/**
	 * How long the save plate keeps its check icon and the SAVED_LABEL text after a successful
	 * export.
	 */
	private static final long SAVED_MS = 1500L;
	/** Tooltip of the settings button. */
	static final String GEAR_TIP = "Настройки слепков";
	/** Подпись и подсказка кнопки «назад» вне игры — это возврат в галерею. */
	static final String BACK_GALLERY = "НАЗАД";
	static final String BACK_GALLERY_TIP = "Галерея слепков — правки сохранены";
	/** Action offered when the effects don't fit into video memory. */
	static final String SAVE_NO_FX = "СОХРАНИТЬ БЕЗ ЭФФЕКТОВ";
	/** Строка шапки для импортированного скриншота. */
	static final String IMPORT_INFO = "Свой скрин";
	/**
	 * Shared with the frame source and with the panel's imported-frame supplier; it is closed when
	 * the session closes.
	 */
	private final FrameFacts facts = new FrameFacts();
	private final QuickFrameSource source;
	private final EditorShell shell;
	private final QuickLane lane;
	private final QuickPanel panel;
	private final EditorProbe probe;
	/**
	 * Millisecond time of the last successful save, or -1 when the saved label should not show.
	 */
	private long savedAt = -1L;
	/** Set once the session closes; a save may finish after that. */
	private boolean closedScreen;
	/**
	 * Key of the frame most recently sent to export, so a later no-effects retry can check that
	 * the same frame is still selected.
	 */
	private String savingKey;
	/** Last export result and its duration, for the {@code qsaved} stand command. */
	private static QuickExport.Result lastResult;
	private static long lastSaveMs = -1L;
	/**
	 * Start time of the running export; onSaved subtracts it to get lastSaveMs.
	 */
	private long saveStart;
	/** Full-width back button. */
	private final HeadButton back;
	/**
	 * Labelled keys button of the full header; keysKey is the key-only variant used in compact
	 * mode.
	 */
	private final HeadButton keys;
	/** Компактная кнопка «назад». */
	private final IconButton backIcon;
	private final HeadButton keysKey;
	/** Текущая раскладка поля (полная/компакт). */
	private EditorLayout lay = EditorLayout.of(VssLayout.Mode.FULL, VssLayout.REF_W, VssLayout.REF_H);
	private boolean compact;
	/**
	 * Title and info positions as last drawn by renderHeader; layoutRects reports these values
	 * instead of recomputing them.
	 */
	private int titleX;
	private int titleW;
	private int infoX;
	private int infoY;
	/** Строка инфо в том виде, как она нарисована, — для layoutRects. */
	private String infoShown;
	/**
	 * True when the info line had to be shortened with an ellipsis to fit before the undo button.
	 */
	private boolean infoCut;
	private final IconButton undo;
	private final IconButton redo;
	private final IconButton gear;
	private final PlateButton save;
	/**
	 * Header button hovered on the previous frame, and when that hover began; these drive the
	 * tooltip delay.
	 */
	private Object tipTarget;
	private long tipSince;
	/** The too-small plate fades in. */
	private boolean small;
	/**
	 * Time the too-small plate first appeared, the start of its fade.
	 */
	private long smallSince;

	public QuickScreen(QuickSession session) {
		super(session, class_2561.method_43470("Быстрый кадр"));
		QuickDay day = session.day();
		source = new QuickFrameSource(session, facts);
		QuickEditHost editHost = new QuickEditHost(session);
		// The host callbacks read panel only when they are invoked, which happens after the
		// constructor assigns it below; QuickPanel itself needs the finished shell, which forces
		// this order.
		shell = new EditorShell(editHost, source, new EditorShell.Host() {
			@Override public void showRoleplay() { panel.showRoleplay(); }
			@Override public void escapeEmpty() { session.close(QuickSession.Reason.ESC); }
			@Override public void saveFrame() { QuickScreen.this.saveFrame(); }
			// Re-reads the session's current frame and project on every call, so the shell always
			// sees the present readiness.
			@Override public boolean saveReady() { return QuickScreen.this.saveReady(session.frame(), session.project()); }
			@Override public void afterTravel(History.Travel t) { panel.frameTab().fx().flash(t.from(), t.to()); }
			// Only the tab names "roleplay" and "frame" flash a tab; any other name is ignored.
			@Override public void flashTab(String tab) {
				if ("roleplay".equals(tab)) panel.flashTab(QuickPanel.Tab.ROLEPLAY);
				else if ("frame".equals(tab)) panel.flashTab(QuickPanel.Tab.FRAME);
			}
		}, day != null && !session.offline() ? day.date() : null);
		lane = new QuickLane(session);
		panel = new QuickPanel(session, shell, editHost);
		panel.frameTab().setImported(facts::imported);
		// Outside the game (offline), the back button returns to the gallery and is labelled
		// accordingly.
		back = new HeadButton(session.offline() ? "НАЗАД" : "В ИГРУ", Icons.BACK, null, this::backToGame);
		keys = new HeadButton("КЛАВИШИ", null, "?", this::keysPressed);
		backIcon = new IconButton(Icons.BACK, this::backToGame);
		keysKey = HeadButton.keyOnly("?", this::keysPressed);
		// Undo travels history backwards (false) and redo forwards (true), each after the click
		// sound.
		undo = new IconButton(Icons.UNDO, () -> { click(); shell.travel(false); });
		redo = new IconButton(Icons.REDO, () -> { click(); shell.travel(true); });
		gear = new IconButton(Icons.GEAR, this::openSettings);
		save = new PlateButton(DaldelinTokens.serif(SAVE_LABEL), this::saveFrame);
		// Wraps the shell's probe so quick-only details are added to its reports.
		probe = new Probe(shell.probe());
		// Session log lines are forwarded into the shell.
		session.setLogListener(shell::onLog);
	}

	/** Installs the editor screens and makes this screen the quick session's screen. */
	public static void install() {
		// Editor screens are installed before the factory is set, so the factory is only set once
		// they are in place; stand commands are registered only when the spike gate is enabled.
		EditorScreens.install();
		QuickSession.setScreenFactory(QuickScreen::new);
		if (SpikeGate.enabled()) registerStand();
	}

	@Override
	protected void method_25426() {
		// Init runs again after a resize: let the shell rebuild what it holds.
		shell.invalidate();
	}

	@Override
	protected void method_48640() {
		// Invalidates the shell here too, so whatever it holds is rebuilt before its next use.
		shell.invalidate();
	}

	void saveFrame() {
		saveFrame(false);
	}

	/**
	 * Does nothing unless saveReady passes, for example while the frame is still pending or
	 * another export is busy. Otherwise it records the start time and the frame key, then starts
	 * the export with onSaved as the completion callback.
	 */
	private void saveFrame(boolean noEffects) {
		QuickDay.Frame f = session.frame();
		ProjectStore p = session.project();
		if (!saveReady(f, p)) {
			return;
		}
		ProjectState st = p.state();
		saveStart = net.minecraft.class_156.method_658();
		savingKey = f.key();
		QuickExport.export(f.base(), f.n(), st, shell.frameLines(st), noEffects, this::onSaved);
	}

	/**
	 * The static result and its duration are recorded before the closed check, so qsaved still
	 * reports a save that finishes after the session closed.
	 */
	private void onSaved(QuickExport.Result r) {
		lastResult = r;
		lastSaveMs = net.minecraft.class_156.method_658() - saveStart;
		if (closedScreen) {
			return;
		}
		// When effects do not fit in video memory, shows an error with a no-effects action.
		// Compact mode shows the short message.
		if (r.vramForEffects()) {
			// Copied into a local so the action compares against the frame that was saved, even if
			// a later save changes savingKey. If the user has switched snapshots by then, the
			// retry does nothing.
			String key = savingKey;
			shell.showError(compact ? r.shortMessage() : r.message(), SAVE_NO_FX, () -> {
				QuickDay.Frame now = session.frame();
				if (now != null && now.key().equals(key)) {
					saveFrame(true);
				}
			});
			return;
		}
		if (r.ok()) {
			shell.flash();
			// The game's shutter sound through the mod's own volume.
			float gain = SsSettings.get().gain();
			// Plays the sound only when sound is enabled in the config and the gain is above zero.
			if (SsConfig.get().sound() && gain > 0f) {
				class_310 mc = class_310.method_1551();
				if (mc.method_1483() != null) {
					mc.method_1483().method_4873(net.minecraft.class_1109.method_4757(
							net.minecraft.class_3417.field_17484, 1.0F, gain));
				}
			}
			// Starts the saved-label window that renderHeader checks against SAVED_MS.
			savedAt = net.minecraft.class_156.method_658();
			java.nio.file.Path file = r.file();
			// The saved notice offers two actions: opening the folder, and copying the PNG, which
			// reports back through shell.copyDone.
			shell.showSaved(r.fileName(), () -> openFolder(file),
					() -> PngClipboard.copyAsync(file, shell::copyDone));
		} else if (r.failure() != QuickExport.Failure.BUSY) {
			shell.showError(r.message());
		}
	}

	/** Opens the folder of a saved file; on Windows the file is selected in Explorer. */
	public static void openFolder(java.nio.file.Path file) {
		if (file == null) {
			return;
		}
		java.util.concurrent.ExecutorService io = ignis.votivess.core.SsThreads.io();
		Runnable open = () -> {
			try {
				if (net.minecraft.class_156.method_668() == net.minecraft.class_156.class_158.field_1133) {
					// The path is a single argv element, so spaces in it survive.
					new ProcessBuilder("explorer.exe", "/select," + file.toAbsolutePath()).start();
				} else {
					net.minecraft.class_156.method_668().method_672(file.getParent().toFile());
				}
			} catch (Exception e) {
				// Fall back to opening the folder, but say why.
				DaldelinSS.LOG.warn("DaldelinSS quick: папка {} не открылась: {}", file.getParent(), e.toString());
				// Reached when the Windows explorer call or the platform open call throws; it
				// retries by opening the parent folder.
				net.minecraft.class_156.method_668().method_672(file.getParent().toFile());
			}
		};
		if (io == null) {
			open.run();
		} else {
			ignis.votivess.core.SsThreads.run(io, "открыть папку кадра", open);
		}
	}

	@Override
	public void onScreenshotKey() {
		saveFrame();
	}

	@Override
	public EditorProbe probe() {
		return probe;
	}

	@Override
	protected void commitEdits() {
		shell.commitEdits();
	}

	/**
	 * Sets closedScreen first so a pending export callback stops early, then cancels any gesture
	 * before releasing the source, the shell and the frame facts.
	 */
	@Override
	protected void onSessionClosed() {
		closedScreen = true;
		source.cancelGesture();
		source.release();
		shell.close();
		facts.close();
	}

	// ---------- Input: the shell takes its slice first ----------

	@Override
	public void method_16014(double mouseX, double mouseY) {
		// Mouse moves go only to the shell, in raw window coordinates.
		shell.mouseMoved(mouseX, mouseY);
	}

	private void backToGame() {
		click();
		session.close(QuickSession.Reason.BACK);
	}

	private void keysPressed() {
		click();
		shell.toggleKeys();
	}

	private void openSettings() {
		click();
		ActionLog.note("settings");
		ignis.votivess.ui.settings.SettingsScreen.open(this, ignis.votivess.ui.settings.SettingsScreen.Section.SHOOT);
	}

	/** The keys button of the current header mode. */
	private HeadButton keysButton() {
		// Chooses the key-only button in compact mode and the labelled one otherwise; rendering,
		// clicks and the layout dump all go through this.
		return compact ? keysKey : keys;
	}

	// ---------- Render ----------

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		// Mouse coordinates are converted to layout units. The layout transform is pushed here and
		// popped in finally, so it is also popped on the too-small early return.
		super.method_25394(ctx, mouseX, mouseY, delta);
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		int w = VssLayout.width(), h = VssLayout.height();
		VssLayout.push(ctx);
		try {
			if (!VssLayout.usable()) {
				// Too small to lay out: only the plate is drawn.
				Cursors.set(Cursors.Kind.ARROW);
				renderTooSmall(ctx, w, h);
				return;
			}
			// Cleared on every usable frame so the next too-small frame restarts the fade from
			// zero.
			small = false;
			// Layout must happen before any drawing, because every draw call below reads the
			// positions placed here.
			layoutZones(w, h);
			boolean depth = source.depthAvailable();
			panel.frameTab().fx().setDepthAvailable(depth);
			// The shell treats the frame tab as active only when that tab is selected and depth is
			// available.
			shell.setFrameTab(panel.tab() == QuickPanel.Tab.FRAME && depth);
			// Frame labels are muted while the shell shows its action plate.
			source.muteLabels(shell.actionPlateShown());
			shell.renderLabels(ctx, field_22793);
			shell.renderFrame(ctx, field_22793, VssLayout.scale(), mx, my);
			lane.render(ctx, field_22793, mx, my);
			renderHeader(ctx, w, mx, my);
			panel.render(ctx, field_22793, mx, my);
			// Overlays draw last, on top of everything else. The tooltip is computed after the
			// header, so the button positions it tests are the ones just placed.
			shell.renderOverlays(ctx, field_22793, w, h, mx, my, screenTip(mx, my));
		} finally {
			VssLayout.pop(ctx);
		}
	}

	private void layoutZones(int w, int h) {
		lay = EditorLayout.of(VssLayout.modeOf(w, h), w, h);
		compact = lay.compact();
		shell.place(lay);
		lane.place(lay);
		panel.place(lay);
	}

	/**
	 * Fills the bar and its bottom line, then places buttons from the right. For example, with
	 * w=600, gap 8 and saveW 120, the save plate sits at x=472, the right separator at 464, and
	 * the gear at 456 minus the icon size. The keys button, redo and undo follow further left.
	 */
	private void renderHeader(class_332 ctx, int w, int mx, int my) {
		int headH = lay.headH(), gap = compact ? GAP_COMPACT : GAP;
		ctx.method_25294(0, 0, w, headH, 0xEB0E0A08);
		ctx.method_25294(0, headH - 1, w, headH, 0x29E8E2D8);
		// Laid out from the right: save, gear, keys, redo, undo.
		save.setLabelSize(lay.saveFont());
		save.setPad(compact ? SAVE_PAD_COMPACT : 18);
		// The plate is at least the layout's save width, and wider if its label measures wider.
		int saveW = Math.max(lay.saveW(), save.measureWidth(field_22793));
		save.setBounds(w - gap - saveW, SAVE_Y, saveW, lay.saveH());
		int rightSepX = save.x() - gap;
		// Icons are centred in the header bar.
		int iconY = (headH - IconButton.SIZE) / 2;
		gear.place(rightSepX - gap - IconButton.SIZE, iconY);
		HeadButton k = keysButton();
		k.setBar(headH);
		k.place(field_22793, gear.x() - gap - k.measure(field_22793));
		// The keys button's rectangle is passed to the shell, which uses it for its own
		// positioning.
		shell.placeKeysButton(k.x(), k.top(), k.right() - k.x(), k.height());
		redo.place(k.x() - gap - IconButton.SIZE, iconY);
		// Undo sits only 2 units left of redo, not a full gap.
		undo.place(redo.x() - 2 - IconButton.SIZE, iconY);
		QuickDay.Frame f = session.frame();
		ProjectStore p = session.project();
		// After a save the button shows a check and «Сохранено» for a while.
		if (savedAt >= 0 && net.minecraft.class_156.method_658() - savedAt >= SAVED_MS) {
			savedAt = -1;
		}
		save.setLabel(DaldelinTokens.serif(savedAt >= 0 ? SAVED_LABEL : SAVE_LABEL));
		save.setIcon(savedAt >= 0 ? Icons.CHECK : null, 0xFFFFF6E8);
		undo.setEnabled(shell.canUndo());
		redo.setEnabled(shell.canRedo());
		save.setEnabled(saveReady(f, p));
		// Reset each frame so that in compact mode, which draws no title, layoutRects skips the
		// title.
		titleW = 0;
		int leftSepX;
		if (compact) {
			backIcon.place(BACK_X, BACK_Y);
			backIcon.render(ctx, mx, my);
			// In compact mode the left separator sits at a fixed 20 plus the gap, after the back
			// icon.
			leftSepX = 20 + gap;
			separator(ctx, leftSepX, headH);
			infoX = leftSepX + gap;
		} else {
			back.setBar(headH);
			back.place(field_22793, gap);
			back.render(ctx, field_22793, mx, my);
			leftSepX = back.right() + gap;
			separator(ctx, leftSepX, headH);
			class_2561 title = DaldelinTokens.colus(DaldelinTokens.spaced(TITLE));
			float cs = DaldelinTokens.colusScale(9F);
			titleX = leftSepX + gap;
			titleW = Math.round(DaldelinTokens.width(field_22793, title, cs));
			DaldelinTokens.draw(ctx, field_22793, title, titleX, 8F, cs, 0xFFE8823C);
			infoX = titleX + titleW + gap;
		}
		// The info line is cut with an ellipsis before the undo button.
		infoY = (headH - 8) / 2;
		infoShown = null;
		if (f != null) {
			String full = info(f);
			// The available width runs from infoX to 12 units before undo; with infoX=150 and
			// undo.x()=400, the text is cut to 238 units.
			infoShown = VssDraw.ellipsize(field_22793, full, undo.x() - 12 - infoX);
			infoCut = !infoShown.equals(full);
			ctx.method_25303(field_22793, infoShown, infoX, infoY, 0xFFCFC5B8);
		}
		// Header buttons draw after the info text, on top of it.
		undo.render(ctx, mx, my);
		redo.render(ctx, mx, my);
		k.render(ctx, field_22793, mx, my);
		gear.render(ctx, mx, my);
		separator(ctx, rightSepX, headH);
		save.render(ctx, field_22793, mx, my);
	}

	private static void separator(class_332 ctx, int x, int headH) {
		// Draws a 1-unit-wide, 12-unit-tall line centred vertically in the header.
		int y = (headH - 12) / 2;
		ctx.method_25294(x, y, x + 1, y + 12, 0x29E8E2D8);
	}

	/** Header info: the import's name, or the date, time and snapshot number. */
	private String info(QuickDay.Frame f) {
		String imported = facts.importFile(f);
		if (imported != null) {
			return imported.isEmpty() ? IMPORT_INFO : IMPORT_INFO + " · " + imported;
		}
		StringBuilder sb = new StringBuilder();
		if (f.wall() > 0) {
			sb.append(DAY.format(java.time.Instant.ofEpochMilli(f.wall()).atZone(java.time.ZoneId.systemDefault())))
					.append(" · ").append(QuickLane.time(f.wall())).append(" · ");
		}
		sb.append("слепок ").append(f.n());
		int total = facts.snapCount(f);
		if (total > 0) {
			sb.append(" из ").append(total);
		}
		return sb.toString();
	}

	/**
	 * Saving needs a frame and a project, a frame neither pending nor failed, textures not broken
	 * for it, and no export already running.
	 */
	private boolean saveReady(QuickDay.Frame f, ProjectStore p) {
		return f != null && p != null && !f.pending() && !f.failed()
				&& !session.textures().broken(f) && !QuickExport.busy();
	}

	private void renderTooSmall(class_332 ctx, int w, int h) {
		// The fade is clocked by real time.
		long now = net.minecraft.class_156.method_658();
		// The fade clock starts on the first too-small frame after a usable one.
		if (!small) {
			small = true;
			smallSince = now;
		}
		float a = Math.min(1F, (now - smallSince) / (float) PLATE_FADE_MS);
		int pw = VssDraw.plateWidth(field_22793, TOO_SMALL);
		VssDraw.errorPlate(ctx, field_22793, TOO_SMALL, (w - pw) / 2, (h - VssDraw.plateHeight()) / 2, a);
	}

	/**
	 * Hover priority is back, gear, then undo and redo only when they are enabled. The tip appears
	 * only after TIP_DELAY_MS on the same target. Panel tips show immediately, and the lane
	 * applies the delay itself.
	 */
	private class_2561 screenTip(int mx, int my) {
		Object target = null;
		class_2561 tip = null;
		if (compact ? backIcon.hovered(mx, my) : back.hovered(mx, my)) {
			// The target is the full back button in both modes, so switching modes while hovering
			// keeps the hover clock running.
			target = back;
			tip = VssDraw.tip(session.offline() ? BACK_GALLERY_TIP : "Вернуться в игру — правки сохранены", "Esc");
		} else if (gear.hovered(mx, my)) {
			target = gear;
			tip = VssDraw.tip(GEAR_TIP, null);
		} else if (undo.enabled() && undo.hovered(mx, my)) {
			target = undo;
			tip = VssDraw.tip("Отменить", "Ctrl+Z");
		} else if (redo.enabled() && redo.hovered(mx, my)) {
			target = redo;
			tip = VssDraw.tip("Вернуть", "Ctrl+Shift+Z");
		}
		// The hover clock restarts whenever the hovered header button changes.
		long now = net.minecraft.class_156.method_658();
		if (target != tipTarget) {
			tipTarget = target;
			tipSince = now;
		}
		// While a header button is hovered but the delay has not passed, this returns null instead
		// of falling through to the panel or the lane.
		if (tip != null) {
			return now - tipSince >= TIP_DELAY_MS ? tip : null;
		}
		class_2561 fxTip = panel.tip(mx, my);
		if (fxTip != null) {
			return fxTip;
		}
		return lane.tooltip(mx, my, TIP_DELAY_MS);
	}

	// ---------- Pointer ----------

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Always returns true, so clicks are never passed on. A too-small window swallows clicks
		// entirely.
		if (!VssLayout.usable()) {
			return true;
		}
		if (shell.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		// Clicks other than the left button that the shell did not take are consumed without
		// effect.
		if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return true;
		}
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		if (compact ? backIcon.mouseClicked(mx, my) : back.mouseClicked(mx, my)) {
			return true;
		}
		if (undo.mouseClicked(mx, my) || redo.mouseClicked(mx, my)) {
			return true;
		}
		if (keysButton().mouseClicked(mx, my)) {
			return true;
		}
		if (gear.mouseClicked(mx, my)) {
			return true;
		}
		if (save.mouseClicked(mx, my)) {
			return true;
		}
		if (panel.mouseClicked(mx, my)) {
			return true;
		}
		// The lane comes last and receives only clicks that no header button or the panel took.
		lane.mouseClicked(mx, my);
		return true;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// The shell receives the raw coordinates; the panel receives left-button drags in layout
		// units.
		if (shell.mouseDragged(mouseX, mouseY, button)) {
			return true;
		}
		if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			panel.mouseDragged(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
		}
		return true;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (shell.mouseReleased(mouseX, mouseY, button)) {
			return true;
		}
		if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return true;
		}
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		// Every header widget gets the release, including both the compact and full variants of
		// back and keys. A release the panel accepts plays the click sound.
		back.mouseReleased(mx, my);
		backIcon.mouseReleased(mx, my);
		undo.mouseReleased(mx, my);
		redo.mouseReleased(mx, my);
		keys.mouseReleased(mx, my);
		keysKey.mouseReleased(mx, my);
		gear.mouseReleased(mx, my);
		save.mouseReleased(mx, my);
		if (panel.mouseReleased(mx, my)) {
			click();
		}
		lane.mouseReleased(mx, my);
		return true;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		// Horizontal scrolling is ignored, as is a zero vertical delta.
		if (!VssLayout.usable() || vertical == 0.0D) {
			return true;
		}
		if (shell.mouseScrolled(mouseX, mouseY, vertical)) {
			return true;
		}
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		if (panel.wheel(mx, my, vertical)) {
			return true;
		}
		if (lane.contains(mx, my)) {
			// Scrolling down (negative vertical) moves the lane forward by one; scrolling up moves
			// it back by one.
			lane.scroll(vertical < 0 ? 1 : -1);
		}
		return true;
	}

	// ---------- Keys ----------

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// The quick key closes the editor in game, but not in the offline gallery.
		if (isQuickKey(keyCode, scanCode, modifiers)) {
			if (!session.offline()) {
				session.close(QuickSession.Reason.SHIFT_F7);
			}
			return true;
		}
		// The snapshot key is swallowed here.
		if (SnapshotKey.key != null && SnapshotKey.key.method_1417(keyCode, scanCode)) {
			return true;
		}
		if (shell.keyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		// Tab is always consumed. With the control modifier it cycles panel tabs, passing whether
		// Shift is held.
		if (keyCode == GLFW.GLFW_KEY_TAB) {
			if (ctrl(modifiers)) {
				panel.cycle((modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
				ActionLog.note("tab:" + QuickPanel.name(panel.tab()));
			}
			return true;
		}
		int digit = digit(keyCode);
		if (digit > 0 && (modifiers & ANY_MOD) == 0) {
			// Consumed without selecting when the shell guards the key.
			if (shell.tailGuarded(keyCode, modifiers)) {
				return true;
			}
			QuickDay day = session.day();
			// Digit 3 selects index 2, but only when the day has at least three snapshots; any
			// gesture in progress is cancelled first.
			if (day != null && digit - 1 < day.size()) {
				ActionLog.note("snap:" + digit);
				source.cancelGesture();
				session.select(digit - 1);
			}
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	private static boolean ctrl(int modifiers) {
		// When class_310.field_1703 is set, the Super modifier stands in for Control.
		return (modifiers & (class_310.field_1703 ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (shell.charTyped(chr, modifiers)) {
			return true;
		}
		return super.method_25400(chr, modifiers);
	}

	/** Main row 1..9 and the numpad. */
	private static int digit(int keyCode) {
		if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
			return keyCode - GLFW.GLFW_KEY_1 + 1;
		}
		if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) {
			return keyCode - GLFW.GLFW_KEY_KP_1 + 1;
		}
		return 0;
	}

	private static void click() {
		class_310 mc = class_310.method_1551();
		if (mc.method_1483() != null) {
			mc.method_1483().method_4873(net.minecraft.class_1109.method_47978(
					net.minecraft.class_3417.field_15015, 1.0F));
		}
	}

	/** Autopilot commands that drive the quick screen through its real widgets. */
	private static void registerStand() {
		// Each screen command acts on whatever screen is current and returns "no quick screen"
		// when that is not a QuickScreen.
		SpikeAutopilot.register("qremove", arg -> {
			class_437 current = class_310.method_1551().field_1755;
			return current instanceof QuickScreen q ? q.clickRemove() : "no quick screen";
		});
		SpikeAutopilot.register("qretry", arg -> {
			class_437 current = class_310.method_1551().field_1755;
			return current instanceof QuickScreen q ? q.clickRetry() : "no quick screen";
		});
		SpikeAutopilot.register("qsaved", arg -> describeSaved());
		SpikeAutopilot.register("qgear", arg -> {
			class_437 current = class_310.method_1551().field_1755;
			return current instanceof QuickScreen q ? q.clickGear() : "no quick screen";
		});
		SpikeAutopilot.register("qgallery", arg -> {
			// Splits on runs of spaces. The second part goes through Integer.parseInt, which
			// throws on a non-numeric value.
			String[] parts = arg.trim().split(" +");
			if (parts.length < 2) {
				return "usage: qgallery <base> <n>";
			}
			return "openFromGallery="
					+ QuickSession.openFromGallery(parts[0], Integer.parseInt(parts[1]));
		});
	}

	/** Clicks the settings button and reports the screen that opened. */
	String clickGear() {
		// Clicks 8 units into the gear on x, and on y at the centre of a 16-unit icon placed in
		// the middle of the header.
		clickU(new int[] { gear.x() + 8, (lay.headH() - 16) / 2 + 8 });
		class_437 now = class_310.method_1551().field_1755;
		return "gear clicked -> screen="
				+ (now == null ? "null" : now.getClass().getSimpleName());
	}

	/** One real click at a point in layout units, through the screen's own mouse handlers. */
	private void clickU(int[] point) {
		// Converts layout units to window coordinates with the matrix scale, aiming at the centre
		// of the unit; with a scale of 2, the point (10,5) becomes (21,11). Move, press and
		// release then run with button 0 (left), so each handler's own checks apply.
		double k = VssLayout.matrixScale();
		double gx = (point[0] + 0.5) * k, gy = (point[1] + 0.5) * k;
		method_16014(gx, gy);
		method_25402(gx, gy, 0);
		method_25406(gx, gy, 0);
	}

	String clickRemove() {
		// A null point means the source currently draws no remove button.
		int[] point = source.removePoint();
		if (point == null) {
			return "no remove button (кадр открылся или его нет) | " + source.describe();
		}
		clickU(point);
		return "remove clicked | " + source.describe();
	}

	/** Clicks the retry link the frame source draws. */
	String clickRetry() {
		int[] point = source.retryPoint();
		if (point == null) {
			return "no retry link (кадр открылся, не снялся или файла нет) | " + source.describe();
		}
		clickU(point);
		return "retry clicked | " + source.describe();
	}

	/** The last save: result, file size on disk and how long it took. */
	static String describeSaved() {
		QuickExport.Result r = lastResult;
		if (QuickExport.busy()) {
			return "saved=busy";
		}
		if (r == null) {
			return "saved=none";
		}
		if (!r.ok()) {
			return "saved=err " + r.failure() + " '" + r.message() + "' detail=" + r.detail() + " ms=" + lastSaveMs;
		}
		long size = -1;
		try {
			size = java.nio.file.Files.size(r.file());
		} catch (java.io.IOException ignored) {
		}
		return "saved=ok file=" + r.file().toAbsolutePath() + " bytes=" + size + " ms=" + lastSaveMs;
	}

	/** The layout's metrics as one line. */
	String describeLayout() {
		class_1041 win = class_310.method_1551().method_22683();
		int s = VssLayout.scale();
		StringBuilder sb = new StringBuilder();
		sb.append("fb=").append(win.method_4489()).append('x').append(win.method_4506())
				.append(" gui=").append(win.method_4495()).append(" S=").append(s)
				.append(" field=").append(VssLayout.width()).append('x').append(VssLayout.height())
				.append(" mode=").append(VssLayout.mode());
		if (!VssLayout.usable()) {
			return sb.append(" plate='").append(TOO_SMALL).append('\'').toString();
		}
		EditorLayout l = lay;
		sb.append(" header=0,0,").append(l.w()).append('x').append(l.headH())
				.append(" labelY=").append(l.labelY()).append(" plateY=").append(l.plateY())
				.append(" vf=").append(l.vfX()).append(',').append(l.vfY()).append(',')
				.append(l.vfW()).append('x').append(l.vfH())
				.append(" vfPx=").append(l.vfX() * s).append(',').append(l.vfY() * s).append(',')
				.append(l.vfW() * s).append('x').append(l.vfH() * s)
				.append(" ribbon=").append(l.vfX()).append(',').append(l.ribbonY()).append(',')
				.append(l.vfW()).append('x').append(l.ribbonH())
				.append(" card=").append(l.cardW()).append('x').append(l.cardH()).append('/').append(l.cardStep())
				.append(" panel=").append(l.panelX()).append(',').append(l.headH()).append(',')
				.append(l.panelW()).append('x').append(l.h() - l.headH())
				.append(" tabs=").append(l.tabsY0()).append('-').append(l.tabsY1())
				.append(" list=").append(l.listY0()).append('-').append(l.listY1())
				.append(" foot=").append(l.footY())
				.append(" save=").append(save.width()).append('x').append(save.height()).append('@').append(save.labelSize())
				.append(" tab=").append(QuickPanel.name(panel.tab()));
		return sb.toString();
	}

	/** Every visible rectangle of the screen, as JSON. */
	String layoutRects() {
		LayoutDump d = LayoutDump.of("quick");
		int w = VssLayout.width(), h = VssLayout.height();
		if (!VssLayout.usable()) {
			// Same geometry as renderTooSmall.
			int pw = VssDraw.plateWidth(field_22793, TOO_SMALL), ph = VssDraw.plateHeight();
			int x = (w - pw) / 2, y = (h - ph) / 2;
			d.add("tooSmall", null, x, y, pw, ph);
			d.vanilla("tooSmall.text", "tooSmall", field_22793, TOO_SMALL, x + 17, y + 3);
			return d.json();
		}
		d.add("head", null, 0, 0, lay.w(), lay.headH());
		if (compact) {
			backIcon.dump(d, "head.back", "head");
		} else {
			back.dump(d, "head.back", "head", field_22793);
		}
		// A title is recorded only when the full header drew one.
		if (titleW > 0) {
			d.add("head.title", "head", titleX, 8, titleW, 9).text("БЫСТРЫЙ КАДР", LayoutDump.Font.COLUS, 9F);
		}
		if (infoShown != null) {
			d.vanilla("head.info", "head", field_22793, infoShown, infoX, infoY).ellipsized(infoCut, "info");
		}
		undo.dump(d, "head.undo", "head");
		redo.dump(d, "head.redo", "head");
		keysButton().dump(d, "head.keys", "head", field_22793);
		gear.dump(d, "head.gear", "head");
		save.dump(d, "head.save", "head", field_22793);
		panel.dump(d, field_22793);
		shell.dump(d, field_22793, "panel");
		lane.dump(d, field_22793);
		return d.json();
	}

	/** The shell's probe plus what only the quick editor knows. */
	private final class Probe extends ForwardingProbe {
		Probe(EditorProbe base) {
			super(base);
		}

		@Override
		public String describeFrame() {
			return source.describe();
		}

		@Override
		public String describeText() {
			return base.describeText() + " tabFlash=" + panel.flashing();
		}

		@Override
		public String describeFx() {
			return panel.frameTab().fx().describe() + ' ' + panel.frameTab().area().describe()
					+ ' ' + source.describePreview();
		}

		@Override
		public String setFx(String field, String value) {
			return panel.frameTab().fx().set(field, value);
		}

		@Override
		public String pickFormat(String id) {
			// Scans the aspects for a matching id and reports whether setting it changed the
			// format.
			for (ignis.votivess.frame.FrameCrop.Aspect a : ignis.votivess.frame.FrameCrop.Aspect.values()) {
				if (a.id.equals(id)) {
					return panel.frameTab().setFormat(a) ? "format " + a.id : "format unchanged " + a.id;
				}
			}
			return "unknown format " + id;
		}

		@Override
		public String describeLayout() {
			return QuickScreen.this.describeLayout();
		}

		@Override
		public String layoutRects() {
			return QuickScreen.this.layoutRects();
		}

		@Override
		public String clickSave() {
			// Clicks the centre of the save plate. Busy is read right after the click, so
			// "started" means an export is in flight.
			clickU(new int[] { save.x() + save.width() / 2, save.y() + save.height() / 2 });
			return "save " + (QuickExport.busy() ? "started" : "not started (недоступна?)")
					+ " | " + describeFrame();
		}

		@Override
		public String pickTab(String name) {
			// An empty name only reports the current tab. An unknown name lists the two valid
			// ones. A known name clicks that tab's centre and reports the tab that resulted.
			QuickPanel.Tab t = switch (name) {
				case "roleplay" -> QuickPanel.Tab.ROLEPLAY;
				case "frame" -> QuickPanel.Tab.FRAME;
				default -> null;
			};
			String now = "tab=" + QuickPanel.name(panel.tab());
			if (name.isEmpty()) {
				return now;
			}
			if (t == null) {
				return "no tab " + name + " (быстрый кадр: roleplay|frame) " + now;
			}
			clickU(panel.tabCenter(t));
			return "tab " + name + " -> tab=" + QuickPanel.name(panel.tab());
		}
	}
}
