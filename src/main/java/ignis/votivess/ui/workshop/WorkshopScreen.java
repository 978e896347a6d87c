/*
 * Runs the workshop screen: a frame view, a timeline, a snapshot ribbon and a top bar on the left,
 * and a tabbed side panel (roleplay, scene, frame) on the right, all stitched together by the same
 * EditorShell the editor uses. Each render pass rebuilds the layout from the window size, asks
 * FrameCopy for a texture the size of the viewfinder, fires any deferred snap jump whose pause has
 * run out, and then draws the components, overlays and the video-memory modal on top. Every input
 * handler first checks inputBlocked and the modal, then hands the event to the shell, timeline,
 * top bar, tabs, active panel and ribbon in a fixed order. Saving runs through saveBlock, an
 * optional video-memory modal, shoot and the onSaved callback. The static live field points at the
 * open instance, and onSessionClosed cancels gestures and releases the shared frame copy.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsConfig;
import ignis.votivess.core.SsSettings;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.frame.PngClipboard;
import ignis.votivess.frame.WorkshopExport;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.gallery.ThumbCache;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.render.FrameCopy;
import ignis.votivess.render.VramBudget;
import ignis.votivess.render.WorkshopShot;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.EditorProbe;
import ignis.votivess.ui.edit.EditorScreen;
import ignis.votivess.ui.edit.EditorShell;
import ignis.votivess.ui.settings.SettingsScreen;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.PackSwitch;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.WorkshopSessionScreen;
import ignis.votivess.workshop.camera.CameraRig;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

import org.lwjgl.glfw.GLFW;

/** <p><b>Мастерская</b>: кадр, таймлайн и лента снапов слева, панель с вкладками справа.
 *  Сшита тем же {@link EditorShell}, что и редактор. */
public final class WorkshopScreen extends WorkshopSessionScreen implements EditorScreen, EditorShell.Host {

    /**
     * How long the pointer must stay on one tooltip target before its tip appears; the ribbon gets
     * the same delay as a parameter.
     */
    private static final long TIP_DELAY_MS = 500;
    /**
     * Fade-in time of the "window too small" plate: the alpha is the elapsed time divided by 200
     * and capped at 1, so 100 ms after it appears the plate is drawn at 0.5.
     */
    private static final long PLATE_FADE_MS = 200;
    /**
     * Pointer coordinate handed to background components while the modal is open, so that their
     * hover and hit tests find nothing.
     */
    private static final int NO_MOUSE = -10_000;

    /** Разрешение сохранения при выборе «Сохранить в 1440p» в модалке видеопамяти. */
    private static final String SAVE_FALLBACK_RES = "1440p";

    /** Текст вместо UI при окне меньше {@code 600×320}. */
    static final String TOO_SMALL =
            "Разверни окно: мастерской нужно не меньше 600×320";

    /** Открытый экран мастерской или {@code null}. */
    private static WorkshopScreen live;

    /**
     * Every component is built once in the constructor from the same session and this screen; the
     * shell is given host and source, and scenePanel and overlay share one sceneEdit.
     */
    private final WorkshopEditHost host;
    private final WorkshopFrameSource source;
    private final EditorShell shell;
    private final TopBar top;
    private final SnapshotRibbon ribbon;
    private final Timeline timeline;
    private final FramePanel framePanel;
    /**
     * The tab strip needs neither the session nor the screen, so it is created inline.
     */
    private final PanelTabs tabs = new PanelTabs();
    private final ScenePanel scenePanel;
    private final SceneEdit sceneEdit;
    private final SceneOverlay overlay;
    private final CameraFly fly;

    /** Отложенный переход к снапу: выполняется после паузы в 600 мс,
     *  клик или Esc во время паузы его отменяют. */
    private SnapCatalog.Entry pending;
    /**
     * Clock time at which the pause started; firePause compares it with Consts.SWITCH_PAUSE_MS.
     */
    private long pendingAt;
    /**
     * Set once the jump has been queued, so firePause does not queue it again and pendingGo stops
     * reporting it, even though pending stays set until the queued task runs.
     */
    private boolean pendingFired;

    /** Целевая позиция скраба для отложенного перехода, -1 — переход к снапу. */
    private int pendingScrub = -1;

    /** Активная модалка видеопамяти; пока открыта, ввод идёт в неё. */
    private VramModal vramModal;
    /** Пользователь уже выбрал «Всё равно 4K» — дальше в этом сеансе не спрашиваем. */
    private boolean vramConfirmed;

    /** Состояние подсказки: кого наводим и с какого момента. */
    private Object tipTarget;
    /**
     * Clock time at which tipTarget last changed; tooltip measures the delay from here.
     */
    private long tipSince;

    /** Плашка «окно мало» показана и с какого момента (для плавного появления). */
    private boolean small;
    /**
     * Start of the current "too small" episode, used only to compute the plate's fade alpha.
     */
    private long smallSince;

    /**
     * Set by onSessionClosed; requests, save callbacks, copy results and queued jumps that arrive
     * afterwards check it and do nothing.
     */
    private boolean closed;
    /** Выход в галерею: кэш миниатюр при закрытии не урезаем. */
    private boolean toGallery;
    /** Момент сохранения; «Сохранено» горит 1,5 с, {@code -1} — не горит. */
    private long savedAt = -1;

    /** Размер поля и раскладка с последнего кадра. */
    private int fieldW = VssLayout.REF_W;
    /**
     * Field size from the last render, kept for describeLayout; it starts at the reference size.
     */
    private int fieldH = VssLayout.REF_H;
    /**
     * Stays null until the first render with a usable window; zones() computes a layout on the
     * spot in the meantime.
     */
    private EditorLayout zones;

    /**
     * Builds the components in dependency order: sceneEdit must exist before scenePanel and
     * overlay, which both wrap it.
     */
    public WorkshopScreen(WorkshopSession session) {
        super(session, class_2561.method_43470("СС-ки"));
        this.fly = new CameraFly(session, this);
        this.host = new WorkshopEditHost(session, this);
        this.source = new WorkshopFrameSource(session, this);
        this.shell = new EditorShell(host, source, this, null);
        this.top = new TopBar(session, this);
        this.ribbon = new SnapshotRibbon(session, this);
        this.timeline = new Timeline(session, this);
        this.framePanel = new FramePanel(session, this);
        this.sceneEdit = new SceneEdit(session);
        this.scenePanel = new ScenePanel(session, this, sceneEdit);
        this.overlay = new SceneOverlay(this, sceneEdit);
        // The overlay is attached through StubGuard.run, and its boolean result is ignored here.
        StubGuard.run("edit.EditorShell.setOverlay",
                () -> shell.setOverlay(overlay));
        // The shell starts with the roleplay area visible; from then on tabChanged keeps it in
        // line with the selected tab.
        shell.setRoleplayVisible(true);
        // The newest instance becomes live; onSessionClosed clears the field only if it still
        // points here.
        live = this;
    }

    /** Поднять фабрику экрана мастерской. */
    static void install() {
        // Registers the constructor reference as the session's screen factory, so the session
        // builds a WorkshopScreen around itself.
        WorkshopSession.setScreenFactory(WorkshopScreen::new);
    }

    /**
     * Returns null once the open screen has closed its session.
     */
    static WorkshopScreen live() {
        return live;
    }

    /**
     * Package-level accessors used by the components and the probe to reach one another through
     * the screen.
     */
    WorkshopEditHost host() { return host; }
    WorkshopFrameSource source() { return source; }
    EditorShell shell() { return shell; }
    SnapshotRibbon ribbon() { return ribbon; }
    Timeline timeline() { return timeline; }
    FramePanel framePanel() { return framePanel; }
    PanelTabs tabs() { return tabs; }
    TopBar top() { return top; }
    ScenePanel scenePanel() { return scenePanel; }
    SceneEdit sceneEdit() { return sceneEdit; }
    SceneOverlay overlay() { return overlay; }
    CameraFly fly() { return fly; }

    @Override
    protected void method_25426() {
        // Only marks the shell stale; layout() places every component again on each usable render
        // anyway.
        shell.invalidate();
    }

    @Override protected void method_48640() {
        // The base hook runs first, then the shell is invalidated.
        super.method_48640();
        shell.invalidate();
    }

    @Override
    protected void commitEdits() {
        // Called by the base class; the shell owns the pending edits and commits them.
        shell.commitEdits();
    }

    @Override
    protected void onSessionClosed() {
        // Sets closed first, so callbacks and queued tasks that fire during or after teardown bail
        // out, then drops the pause and the modal and cancels the timeline, overlay, placement and
        // source gestures before closing the shell.
        closed = true;
        pending = null;
        pendingScrub = -1;
        vramModal = null;
        timeline.cancel();
        overlay.cancelGesture();
        sceneEdit.cancelPlacing();
        source.cancelGesture();
        shell.close();
        // Releases the frame-copy texture that render keeps requesting.
        FrameCopy.release();
        // При уходе в галерею миниатюры ещё нужны — кэш не урезаем.
        if (!toGallery) ThumbCache.trim();
        // Clears live only if it still points here, so a newer screen that is already open stays
        // reachable.
        if (live == this) live = null;
    }

    /** Перейти к снапу: сразу, если переход дешёвый, иначе после паузы. */
    void requestGo(SnapCatalog.Entry e) {
        // Any new request clears an older pause before the checks below run, so even a rejected
        // request cancels a pending jump.
        if (e == null || closed) return;
        pending = null;
        pendingScrub = -1;
        SnapCatalog.Entry cur = session.snap();
        // Matching snap number and base means the entry is already shown, so nothing happens.
        if (cur != null && cur.n() == e.n() && cur.base().equals(e.base())) return;
        if (session.phase() != WorkshopSession.Phase.READY) return;
        // A null price from the host means a piece of the snap is missing, and the shell shows
        // PIECE_MISSING instead of jumping.
        if (host.price(e) == null) {
            shell.showError(WorkshopEditHost.PIECE_MISSING);
            return;
        }
        source.cancelGesture();
        // Only a NOW price jumps at once; any other price stores the entry and lets firePause run
        // the jump after the pause, unless a click or Esc comes first.
        if (session.price(e) == WorkshopSession.Price.NOW) {
            session.goTo(e);
            return;
        }
        pending = e;
        pendingAt = class_156.method_658();
        pendingFired = false;
    }

    /** Скраб по текущему снапу: сразу или, если нужна перезагрузка, после паузы. */
    void requestScrub(int at) {
        // Works like requestGo, but for a position inside the current snap; it needs a current
        // snap and the READY phase.
        if (closed) return;
        pending = null;
        pendingScrub = -1;
        SnapCatalog.Entry cur = session.snap();
        if (cur == null || session.phase() != WorkshopSession.Phase.READY) return;
        // The price comes through StubGuard.call with a null fallback; a null price, or any price
        // other than NOW and RELOAD, leaves the request ignored.
        WorkshopSession.Price price = StubGuard.call("session.scrubPrice", () -> session.scrubPrice(at), null);
        if (price == WorkshopSession.Price.NOW) {
            source.cancelGesture();
            StubGuard.run("session.scrubTo", () -> session.scrubTo(at, true));
        } else if (price == WorkshopSession.Price.RELOAD) {
            source.cancelGesture();
            // A reload scrub is stored as the current snap plus pendingScrub, and firePause later
            // sends it to scrubTo instead of goTo.
            pending = cur;
            pendingScrub = at;
            pendingAt = class_156.method_658();
            pendingFired = false;
        }
    }

    SnapCatalog.Entry pendingGo() {
        // Reports the waiting entry only until it has been queued; after that it returns null.
        return pendingFired ? null : pending;
    }

    int pendingScrub() {
        // Gives -1 whenever nothing is pending, whatever value is left in pendingScrub.
        return pending == null ? -1 : pendingScrub;
    }

    private void cancelPause() {
        // pendingFired is left as it is; an already queued task sees that pending no longer
        // matches and quits.
        pending = null;
        pendingScrub = -1;
    }

    /** По истечении паузы ставит отложенный переход в очередь главного потока. */
    private void firePause() {
        // Called on every usable render; it does nothing until SWITCH_PAUSE_MS has passed since
        // pendingAt, and it queues the jump at most once per request.
        if (pending == null || pendingFired || class_156.method_658() - pendingAt < Consts.SWITCH_PAUSE_MS) return;
        pendingFired = true;
        SnapCatalog.Entry e = pending;
        int scrub = pendingScrub;
        // The task runs later on the main thread, so it checks again that the same entry and scrub
        // are still pending and that the session is open; a click, Esc or newer request in between
        // makes it quit.
        class_310.method_1551().method_18858(() -> {
            if (pending != e || pendingScrub != scrub || closed) return;
            pending = null;
            pendingScrub = -1;
            // A scrub of 0 or more means a deferred scrub in the current snap; -1 means a jump to
            // a different snap.
            if (scrub >= 0) StubGuard.run("session.scrubTo", () -> session.scrubTo(scrub, true));
            else session.goTo(e);
        });
    }

    void exitToGallery() {
        // Set before the session exits, so onSessionClosed skips ThumbCache.trim and the gallery
        // keeps its thumbnails.
        toGallery = true;
        cancelPause();
        timeline.cancel();
        source.cancelGesture();
        session.exitToGallery();
    }

    /** Контекстное меню эффекта сцены у курсора. */
    void openFxMenu(String id, int mx, int my) {
        // Looks the effect up by id; an unknown id or a closed session opens no menu.
        ProjectState.SceneFx f = sceneEdit.find(id);
        if (f == null || closed) return;
        ActionLog.note("fx:menu");
        // The show/hide label is chosen from the hidden flag at the moment the menu opens; both
        // actions go back to sceneEdit by id.
        shell.openMenu(mx, my, List.of(
                new EditorShell.MenuItem(f.hidden() ? "Показать" : "Скрыть", null, true,
                        false, () -> sceneEdit.toggleHidden(id)),
                EditorShell.MenuItem.SEPARATOR,
                new EditorShell.MenuItem("Удалить", "Del", true, true,
                        () -> sceneEdit.delete(id))));
    }

    void openSettings() {
        // Cancels the timeline and gestures and commits edits before handing over to the settings
        // screen, so no half-finished drag or unsaved field is left behind.
        if (closed) return;
        timeline.cancel();
        source.cancelGesture();
        shell.commitEdits();
        ActionLog.note("settings");
        StubGuard.run("gallery.SettingsScreen.open", () ->
                SettingsScreen.open(this, SettingsScreen.Section.SHOOT));
    }

    @Override
    public void showRoleplay() {
        // Goes through selectTab, so tabChanged runs only if the tab really changes.
        selectTab(PanelTabs.Tab.ROLEPLAY);
    }

    @Override
    public void escapeEmpty() {
    }

    /** Прямоугольник кадра в координатах UI для плашки перехода, или {@code null}. */
    @Override
    protected int[] transitionFrameU() {
        // Returns null when the window is too small; otherwise it crops the viewfinder to the
        // project's aspect (or the default view's aspect while no project is loaded), centered at
        // 0.5, 0.5.
        if (!VssLayout.usable()) return null;
        // The crop is computed in pixels (viewfinder times scale) and divided back to UI units;
        // with s = 2, a crop x of 40 px becomes an offset of 20 from vfX, and integer division
        // drops odd pixels.
        int s = Math.max(1, VssLayout.scale());
        ProjectStore p = session.project();
        String aspect = p == null ? ProjectState.View.DEFAULT.aspect()
                : p.state().view().aspect();
        EditorLayout l = zones();
        FrameCrop.Rect r = FrameCrop.rect(l.vfW() * s, l.vfH() * s,
                FrameCrop.Aspect.of(aspect), 0.5, 0.5);
        return new int[] { l.vfX() + r.x() / s, l.vfY() + r.y() / s, r.w() / s, r.h() / s };
    }

    private void selectTab(PanelTabs.Tab t) {
        // tabChanged runs only when select reports a change.
        if (tabs.select(t)) tabChanged(t);
    }

    private void tabChanged(PanelTabs.Tab t) {
        // Вне вкладки сцены незаконченные расстановка и жесты не живут.
        if (t != PanelTabs.Tab.SCENE) {
            sceneEdit.cancelPlacing();
            overlay.cancelGesture();
            scenePanel.blur();
        }
        // The shell's roleplay area is visible only on the roleplay tab; entering the scene tab
        // also tells scenePanel it was opened.
        shell.setRoleplayVisible(t == PanelTabs.Tab.ROLEPLAY);
        if (t == PanelTabs.Tab.SCENE) scenePanel.opened();
    }

    @Override
    public void onScreenshotKey() {
        // The screenshot key saves the frame through the same path as the save button, unless
        // input is blocked.
        if (inputBlocked()) return;
        saveFrame();
    }

    @Override
    public EditorProbe probe() {
        // Wraps the shell's probe in a WorkshopProbe bound to this screen.
        return new WorkshopProbe(this, shell.probe());
    }

    @Override
    public boolean saveReady() {
        // The top bar enables its save button from this value on every render.
        return saveBlock() == null;
    }

    /** Причина, по которой сохранить нельзя, или {@code null}. */
    String saveBlock() {
        // Returns the first failing check in this order, so a closed session is reported before a
        // small window, and the later checks can assume an open session.
        if (closed) return "сеанс закрыт";
        if (!VssLayout.usable()) return "окно мало";
        if (session.phase() != WorkshopSession.Phase.READY) return "фаза " + session.phase();
        if (Workshop.transition() != Workshop.Transition.NONE)
            return "переход " + Workshop.transition();
        if (pending != null) return "пауза перед переходом";
        if (vramModal != null) return "модалка видеопамяти";
        if (PackSwitch.freezing()) return "пак собирается";
        if (!WorkshopShot.idle()) return "съёмка " + WorkshopShot.state();
        // Checked before shoot, which reads session.project() and session.snap() without null
        // checks.
        if (session.project() == null || session.snap() == null) return "проект открывается";
        if (!CameraRig.ready()) return "камера не готова";
        return null;
    }

    /** Сохранить кадр; для 4K при нехватке видеопамяти сперва спрашивает модалкой. */
    @Override
    public void saveFrame() {
        // Ignored while input is blocked or the modal is open; SaveTrack.attempt records every
        // attempt with its block reason, null included.
        if (inputBlocked() || vramModal != null) return;
        String block = saveBlock();
        SaveTrack.attempt(block);
        if (block != null) return;
        // Edits are committed before the state is read, so the shot includes the latest changes.
        shell.commitEdits();
        ProjectState st = session.project().state();
        // The video-memory check runs only for 4K frames and only until the user has chosen
        // force-4K on this screen; a null check or an OK verdict goes straight to shoot.
        if (FrameFormat.is4K(st) && !vramConfirmed) {
            VramBudget.Check c = FramePanel.check4k(session, st);
            if (c != null && c.verdict() != VramBudget.Verdict.OK) {
                // The modal takes all input, so running drags are cancelled before it opens, and
                // its choice comes back through vramChoice.
                timeline.cancel();
                source.cancelGesture();
                SaveTrack.asked("модалка видеопамяти " + c.verdict());
                ActionLog.note("vram:" + c.verdict());
                vramModal = new VramModal(c, this::vramChoice);
                return;
            }
        }
        shoot(st);
    }

    /** Запустить съёмку проекта {@code st}. */
    private void shoot(ProjectState st) {
        // Builds the export request from the current snap's base, number and wall, the pack name,
        // the state, the shell's frame lines and the FrameFormat size, then starts WorkshopShot
        // with the preview rectangle.
        SnapCatalog.Entry e = session.snap();
        int w = FrameFormat.width(st);
        int h = FrameFormat.height(st);
        WorkshopExport.Request er = new WorkshopExport.Request(e.base(), e.n(), e.wall(),
                session.packName(), st, shell.frameLines(st), w, h);
        boolean ok = WorkshopShot.save(new WorkshopShot.Request(er, source.previewRect()),
                this::onSaved);
        // SaveTrack records whether WorkshopShot.save agreed to start, together with the target
        // size.
        SaveTrack.started(ok, w, h);
    }

    /** Выбор в модалке видеопамяти. */
    private void vramChoice(VramModal.Choice c) {
        // The modal is cleared before saveBlock runs again, otherwise its own presence would block
        // the save.
        vramModal = null;
        ActionLog.note("vram:" + c.name().toLowerCase(Locale.ROOT));
        if (c == VramModal.Choice.CANCEL || closed) {
            SaveTrack.asked("модалка видеопамяти: отмена");
            return;
        }
        // Force-4K sets vramConfirmed, so later saves from this screen skip the check.
        if (c == VramModal.Choice.FORCE_4K) vramConfirmed = true;
        // Пока висела модалка, состояние могло измениться — проверяем заново.
        String block = saveBlock();
        SaveTrack.attempt(block);
        if (block != null) return;
        ProjectState st = session.project().state();
        // The 1440p choice changes only the state passed to shoot; the session's project state is
        // not written here.
        shoot(c == VramModal.Choice.SAVE_1440
                ? st.withView(st.view().withRes(SAVE_FALLBACK_RES)) : st);
    }

    /** Итог съёмки; сеанс мог закрыться, пока она шла. */
    private void onSaved(WorkshopExport.Result r) {
        // The result is recorded even when the session has already closed; everything after that
        // needs an open session.
        SaveTrack.done(r);
        if (closed) return;
        if (r.ok()) {
            shell.flash();
            float gain = SsSettings.get().gain();
            // The success sound plays only when sound is on in SsConfig and the gain from
            // SsSettings is above zero, and only if the sound manager is present.
            if (SsConfig.get().sound() && gain > 0f) {
                class_310 mc = class_310.method_1551();
                if (mc.method_1483() != null)
                    mc.method_1483().method_4873(
                            class_1109.method_4757(class_3417.field_17484, 1f, gain));
            }
            // Starts the "saved" label, which savedShown switches off later.
            savedAt = class_156.method_658();
            Path file = r.file();
            Runnable openFolder = () -> WorkshopExport.openFolder(file);
            Runnable copy = () -> copy(file);
            // Без кнопки копирования, если вариант с ней недоступен.
            if (!StubGuard.run("edit.showSaved(…, copy)",
                    () -> shell.showSaved(r.fileName(), openFolder, copy)))
                shell.showSaved(r.fileName(), openFolder);
        } else if (r.failure() != WorkshopExport.Failure.BUSY) {
            shell.showError(r.message());
        }
    }

    /** Скопировать сохранённый PNG в буфер обмена. */
    private void copy(Path file) {
        ActionLog.note("copy");
        // If copyAsync cannot be started through StubGuard.run, the failure is reported at once
        // through copied(false).
        if (!StubGuard.run("export.PngClipboard.copyAsync",
                () -> PngClipboard.copyAsync(file, this::copied)))
            copied(false);
    }

    private void copied(boolean ok) {
        // The copy result may arrive after the session has closed, and is then dropped.
        if (!closed) shell.copyDone(ok);
    }

    /** «Сохранено» держится 1,5 с. */
    boolean savedShown() {
        // The label is switched off lazily: the first call at savedAt + SAVED_LABEL_MS or later
        // resets savedAt to -1 and returns false.
        if (savedAt >= 0 && class_156.method_658() - savedAt >= Consts.SAVED_LABEL_MS) savedAt = -1;
        return savedAt >= 0;
    }

    /** Ввод закрыт на время съёмки или смены пака. */
    static boolean inputBlocked() {
        // Static because it depends only on global shot and pack-switch state, not on this screen.
        return WorkshopShot.inputBlocked() || PackSwitch.inputBlocked();
    }

    /** После undo/redo: мигнуть вкладкой, подсветить эффекты и перевести камеру. */
    @Override
    public void afterTravel(History.Travel t) {
        // The scene tab flashes only when sceneEdit reports that the undo or redo touched scene
        // effects, and the frame panel's effects flash when it has any.
        if (t != null && sceneEdit.afterTravel(t.from(), t.to())) flashTab(PanelTabs.Tab.SCENE.id);
        if (t != null && framePanel.fx() != null) framePanel.fx().flash(t.from(), t.to());
        overlay.cancelGesture();
        SnapCatalog.Entry e = session.snap();
        // The camera moves only when the rig is active, a snap is open and the current snap's
        // camera differs between the two states; a null camera on both sides counts as equal.
        if (t == null || e == null || !CameraRig.active()) return;
        ProjectState.Camera from = camera(t.from(), e.n());
        ProjectState.Camera to = camera(t.to(), e.n());
        if (Objects.equals(from, to)) return;
        source.cancelGesture();
        // Cancels the source gesture and animates the rig to the target camera over CAM_UNDO_MS.
        CameraRig.set(to, Consts.CAM_UNDO_MS);
    }

    private static ProjectState.Camera camera(ProjectState s, int n) {
        // Returns null for a null state, or for a state with no snap numbered n.
        ProjectState.Snap snap = s == null ? null : s.snap(n);
        return snap == null ? null : snap.camera();
    }

    @Override
    public void flashTab(String tab) {
        // The id is turned into a Tab with PanelTabs.Tab.of before it is passed on.
        tabs.flash(PanelTabs.Tab.of(tab));
    }

    @Override
    protected void showNotice(String text) {
        // Base-class notices use the shell's error display.
        shell.showError(text);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The camera flight is advanced on every frame, before layout, and gets the current block
        // reason or null.
        super.method_25394(ctx, mouseX, mouseY, delta);
        fly.frame(flyBlock());
        int rx = VssLayout.toU(mouseX);
        int ry = VssLayout.toU(mouseY);
        // Под модалкой фон не реагирует на мышь.
        int mx = vramModal == null ? rx : NO_MOUSE;
        int my = vramModal == null ? ry : NO_MOUSE;
        int w = VssLayout.width();
        int h = VssLayout.height();
        // The field size is recorded before the usable check, so describeLayout has it even on the
        // "too small" plate.
        fieldW = w;
        fieldH = h;
        // push is paired with pop in the finally block, so the early return for a small window
        // still pops the transform.
        VssLayout.push(ctx);
        try {
            // Fills the whole field with an opaque dark background before anything else is drawn.
            ctx.method_25294(0, 0, w, h, 0xFF0A0705);
            String notice = PackSwitch.takeNotice();
            // A notice left by a pack switch is taken once and shown as an error.
            if (notice != null) shell.showError(notice);
            if (!VssLayout.usable()) {
                // A zero-size request is made while the window is too small.
                FrameCopy.request(0, 0);
                renderTooSmall(ctx, w, h);
                return;
            }
            // Clearing small here means the next too-small episode starts its fade from zero.
            small = false;
            int s = VssLayout.scale();

            layout(w, h);
            // The frame copy is requested at the viewfinder's pixel size, which is its UI size
            // times the scale.
            FrameCopy.request(zones.vfW() * s, zones.vfH() * s);
            firePause();

            shell.setFrameTab(tabs.tab() == PanelTabs.Tab.FRAME);
            shell.renderLabels(ctx, field_22793);
            shell.renderFrame(ctx, field_22793, s, mx, my);
            timeline.render(ctx, field_22793, mx, my);
            ribbon.render(ctx, field_22793, mx, my);
            // Undo and redo state, save readiness and the saved label feed the top bar on every
            // frame.
            top.render(ctx, field_22793, zones, mx, my, shell.canUndo(), shell.canRedo(), saveReady(), savedShown());

            tabs.render(ctx, field_22793, mx, my);
            // Only the active tab's panel is drawn.
            switch (tabs.tab()) {
                case ROLEPLAY -> shell.renderRoleplay(ctx, field_22793, mx, my);
                case SCENE -> scenePanel.render(ctx, field_22793, mx, my);
                case FRAME -> framePanel.render(ctx, field_22793, mx, my);
                default -> { }
            }

            // Shell overlays are drawn with the tooltip computed for this frame; the timeline's
            // own tip is drawn only when no overlay is open, and the modal is drawn last so it
            // sits on top.
            shell.renderOverlays(ctx, field_22793, w, h, mx, my, tooltip(mx, my));
            if (!shell.overlayOpen()) timeline.renderTip(ctx, field_22793, w);
            if (vramModal != null) vramModal.render(ctx, field_22793, w, h, zones.compact(), rx, ry);
        } finally {
            VssLayout.pop(ctx);
        }
    }

    /** Причина, по которой полёт камеры сейчас заморожен, или {@code null}. */
    String flyBlock() {
        // Returns the first reason in this order; null lets CameraFly move the camera.
        if (closed) return "сеанс закрыт";
        // Flight stops as soon as another screen is shown over this one.
        if (class_310.method_1551().field_1755 != WorkshopScreen.this) return "экран не мастерская";
        if (!VssLayout.usable()) return "окно мало";
        if (inputBlocked()) return "съёмка или пак";
        if (vramModal != null) return "модалка";
        if (!source.cameraReady()
                || Workshop.transition() != Workshop.Transition.NONE)
            return "не READY";
        if (!CameraRig.ready() || CameraRig.pose() == null) return "камера не готова";
        if (shell.keysBusy()) return "поле, меню или «Клавиши ?»";
        if (scenePanel.editing()) return "поле X Y Z";
        if (timeline.dragging()) return "протяжка";
        // A mouse button held somewhere other than the camera source freezes flight, so drags on
        // the UI do not steer the camera.
        if (CameraFly.mouseHeld() && !source.cameraPressed())
            return "кнопка мыши";
        return null;
    }

    private void layout(int w, int h) {
        // Computes the zone layout from the field size and places every component into it; this is
        // the only place zones is set.
        EditorLayout l = WorkshopLayout.of(w, h);
        zones = l;
        shell.place(l);
        timeline.place(l);
        ribbon.place(l);
        tabs.place(l);
        framePanel.place(l);
        scenePanel.place(l);
    }

    /** Раскладка с последнего кадра или посчитанная заново. */
    private EditorLayout zones() {
        // Falls back to a fresh layout for callers that run before the first usable render.
        return zones != null ? zones : WorkshopLayout.of(VssLayout.width(), VssLayout.height());
    }

    private void renderTooSmall(class_332 ctx, int w, int h) {
        long now = class_156.method_658();
        // The first frame of an episode records its start time for the fade.
        if (!small) {
            small = true;
            smallSince = now;
        }
        float a = Math.min(1f, (now - smallSince) / (float) PLATE_FADE_MS);
        int pw = VssDraw.plateWidth(field_22793, TOO_SMALL);
        // Centered on the field: with w = 400 and a plate 200 wide, x = (400 - 200) / 2 = 100.
        VssDraw.errorPlate(ctx, field_22793, TOO_SMALL, (w - pw) / 2, (h - VssDraw.plateHeight()) / 2, a);
    }

    /** Подсказка под курсором; у целей — с задержкой {@link #TIP_DELAY_MS}. */
    private class_2561 tooltip(int mx, int my) {
        // Targets are looked up only when no shell overlay is open: the top bar first, then the
        // active frame or scene panel.
        Object target = null;
        if (!shell.overlayOpen()) {
            target = top.tipTarget(mx, my);
            if (target == null && tabs.tab() == PanelTabs.Tab.FRAME)
                target = framePanel.tipTarget(mx, my);
            if (target == null && tabs.tab() == PanelTabs.Tab.SCENE)
                target = scenePanel.tipTarget(mx, my);
        }
        long now = class_156.method_658();
        // A change of target, null included, restarts the delay; hovering a target from t = 1000
        // shows its tip from t = 1500.
        if (target != tipTarget) {
            tipTarget = target;
            tipSince = now;
        }
        // On the frame tab, an effect tip is shown right away when no other target is under the
        // pointer.
        if (target == null && !shell.overlayOpen() && tabs.tab() == PanelTabs.Tab.FRAME) {
            class_2561 fx = framePanel.fxTip(mx, my);
            if (fx != null) return fx;
        }
        if (target == null && shell.overlayOpen()) return null;
        // With no target, the ribbon applies TIP_DELAY_MS itself.
        if (target == null) return ribbon.tooltip(mx, my, TIP_DELAY_MS);
        if (now - tipSince < TIP_DELAY_MS) return null;
        // After the delay, the top bar, frame panel and scene panel are asked in turn, and the
        // first non-null tip is used.
        class_2561 t = top.tip(target);
        if (t == null) t = framePanel.tip(target);
        if (t == null) t = scenePanel.tip(target);
        return t;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        // The shell gets raw window coordinates, and all other components get UI units through
        // VssLayout.toU.
        shell.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Every branch returns true, so the screen consumes all clicks; a small window or blocked
        // input swallows the click outright.
        if (!VssLayout.usable() || inputBlocked()) return true;
        // The pointer position is updated first, so synthetic clicks from clickU meet the same
        // hover state as real ones.
        method_16014(mouseX, mouseY);
        if (vramModal != null) {
            // The modal takes only the left button; other buttons are swallowed.
            if (button == 0) vramModal.mouseClicked(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
            return true;
        }
        // Клик во время паузы отменяет отложенный переход.
        if (pending != null) {
            cancelPause();
            return true;
        }
        // A click outside the coordinate field takes focus away from it, and the click is still
        // routed on below.
        if (scenePanel.editing())
            scenePanel.blurOutside(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
        if (shell.mouseClicked(mouseX, mouseY, button)) return true;
        // Past the shell, only the left button reaches the components.
        if (button != 0) return true;
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        if (timeline.mouseClicked(mx, my)) return true;
        if (top.mouseClicked(mx, my) || tabs.mouseClicked(mx, my)) return true;
        if (tabs.tab() == PanelTabs.Tab.FRAME && framePanel.mouseClicked(mx, my)) return true;
        if (tabs.tab() == PanelTabs.Tab.SCENE && scenePanel.mouseClicked(mx, my)) return true;
        // The ribbon comes last, and its result is not needed because the click is consumed
        // anyway.
        ribbon.mouseClicked(mx, my);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (inputBlocked() || vramModal != null) return true;
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        // A running timeline drag takes every drag event until it ends.
        if (timeline.dragging()) {
            timeline.mouseDragged(mx, my);
            return true;
        }
        if (tabs.tab() == PanelTabs.Tab.FRAME && framePanel.mouseDragged(mx, my)) return true;
        if (tabs.tab() == PanelTabs.Tab.SCENE && scenePanel.mouseDragged(mx, my)) return true;
        // Drags the panels do not claim go to the shell in raw coordinates.
        shell.mouseDragged(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Unlike a click, a release is processed even when the window is too small.
        if (inputBlocked()) return true;
        if (vramModal != null) {
            if (button == 0) vramModal.mouseReleased(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
            return true;
        }
        if (shell.mouseReleased(mouseX, mouseY, button)) return true;
        if (button != 0) return true;
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        if (timeline.mouseReleased(mx, my)) return true;
        top.mouseReleased(mx, my);
        PanelTabs.Tab t = tabs.mouseReleased(mx, my);
        // Tabs switch on release, not on press, with a click sound, and only when a different tab
        // was released on.
        if (t != null && t != tabs.tab()) {
            click();
            selectTab(t);
        }
        // Each panel or ribbon release that reports an action plays the UI click sound.
        if (tabs.tab() == PanelTabs.Tab.FRAME && framePanel.mouseReleased(mx, my)) click();
        if (tabs.tab() == PanelTabs.Tab.SCENE && scenePanel.mouseReleased(mx, my)) click();
        if (ribbon.mouseReleased(mx, my)) click();
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Horizontal scrolling is ignored, and so is wheel input while the window is small, input
        // is blocked or the modal is open.
        if (!VssLayout.usable() || vertical == 0.0 || inputBlocked() || vramModal != null) return true;
        if (shell.mouseScrolled(mouseX, mouseY, vertical)) return true;
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        if (tabs.tab() == PanelTabs.Tab.FRAME && framePanel.wheel(mx, my, vertical)) return true;
        if (tabs.tab() == PanelTabs.Tab.SCENE && scenePanel.wheel(mx, my, vertical)) return true;
        // Over the ribbon, wheel down (vertical below 0) scrolls by +1 and wheel up by -1.
        if (ribbon.contains(mx, my)) ribbon.scroll(vertical < 0.0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Нажатие учитываем до всех гейтов, чтобы полёт знал об автоповторе.
        boolean repeat = fly.noteKey(keyCode);
        if (inputBlocked()) return true;

        // The modal decides whether the key is consumed.
        if (vramModal != null) return vramModal.keyPressed(keyCode);
        if (pending != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            cancelPause();
            ActionLog.note("esc:pause");
            return true;
        }
        // Esc first cancels a pause, then a timeline action, before the shell sees it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && timeline.cancel()) {
            ActionLog.note("esc:timeline");
            return true;
        }
        // Поле координат забирает всё, кроме сочетаний с Ctrl.
        if (scenePanel.editing()) {
            // Ctrl combinations take focus away from the field and then go through the normal
            // shortcuts below.
            if (!ctrl(modifiers)) {
                scenePanel.keyPressed(keyCode, modifiers);
                return true;
            }
            scenePanel.blur();
        }
        // A key matching the snapshot binding is swallowed here.
        if (SnapshotKey.key != null && SnapshotKey.key.method_1417(keyCode, scanCode)) return true;
        // A repeated Ctrl plus flight key is swallowed, so auto-repeat does not fire the shell
        // shortcut again.
        if (repeat && ctrl(modifiers) && EditorShell.flyKey(keyCode)) return true;
        if (shell.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (!VssLayout.usable()) return true;
        // On macOS, ctrl means Cmd, so Ctrl+Tab is read from the platform modifier.
        boolean ctrl = ctrl(modifiers), shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            if (ctrl) {
                // Ctrl+Tab cycles the tabs, with Shift passed to cycle, and tabChanged runs
                // directly because cycle does not go through selectTab; a bare Tab is swallowed.
                PanelTabs.Tab t = tabs.cycle(shift);
                tabChanged(t);
                ActionLog.note("tab:" + t.id);
            }
            return true;
        }
        // While a shell text field has focus, no single-key shortcut below fires.
        if (shell.fieldFocused()) return true;
        if (EditorShell.flyKey(keyCode)) {
            // A flight key arms the fly only on its first press; repeats are consumed without
            // arming again.
            if (!repeat) fly.arm(keyCode);
            return true;
        }
        // The letter and digit shortcuts fire only with no Ctrl, Alt, Shift or Super held.
        boolean bare = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SHIFT
                | GLFW.GLFW_MOD_SUPER)) == 0;
        int digit = digit(keyCode);
        if (digit > 0 && bare) {   // 1-9 — переход к снапу ленты
            // Each bare-key shortcut first lets shell.tailGuarded take the key, and when it does,
            // the shortcut does nothing.
            if (shell.tailGuarded(keyCode, modifiers)) return true;
            List<SnapCatalog.Entry> list = session.ribbon();
            // Digit 3 picks ribbon entry index 2; a digit beyond the ribbon's length, or a null
            // ribbon, does nothing but is still consumed.
            if (list != null && digit - 1 < list.size()) {
                ActionLog.note("snap:" + digit);
                requestGo(list.get(digit - 1));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_P && bare) {   // анимация эффектов сцены
            if (shell.tailGuarded(keyCode, modifiers)) return true;
            SceneOverlay.toggleAnimation();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_F && bare) {   // пресет кадра «own»
            if (shell.tailGuarded(keyCode, modifiers)) return true;
            framePanel.applyPreset("own");
            return true;
        }
        // Keys that match nothing are consumed as well.
        return true;
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Released before any check, so a flight key held through a shot or pack switch does not
        // stay stuck.
        fly.keyReleased(keyCode);   // всегда, даже при закрытом вводе
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters go to the scene coordinate field first, then to the shell.
        if (inputBlocked() || vramModal != null) return true;
        if (scenePanel.charTyped(chr)) return true;
        shell.charTyped(chr, modifiers);
        return true;
    }

    /** Ctrl, на macOS — Cmd. */
    private static boolean ctrl(int modifiers) {
        return (modifiers & (class_310.field_1703 ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
    }

    /** Цифра 1-9 с основного ряда или цифрового блока, иначе 0. */
    static int digit(int keyCode) {
        // Maps the top row and the keypad the same way, so KP_3 gives 3; keys 0 and KP_0 fall
        // outside both ranges and give 0, meaning no digit.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_1 + 1;
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            return keyCode - GLFW.GLFW_KEY_KP_1 + 1;
        }
        return 0;
    }

    /** Звук клика UI. */
    static void click() {
        // Plays the click only when the sound manager is present.
        class_310 mc = class_310.method_1551();
        if (mc.method_1483() != null)
            mc.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
    }

    /** Программный клик по точке UI через обычные обработчики движения, нажатия и отпускания. */
    void clickU(int[] p) {
        // Converts a UI point to window coordinates and aims at the middle of the UI pixel: with k
        // = 2, the point (10, 20) becomes (21.0, 41.0).
        double k = VssLayout.matrixScale();
        double gx = (p[0] + 0.5) * k, gy = (p[1] + 0.5) * k;
        // Sends move, press and release in that order, so the click passes through every gate and
        // handler a real click would.
        method_16014(gx, gy);
        method_25402(gx, gy, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        method_25406(gx, gy, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    String pickTab(String id) {
        // A null or blank id only reports the current tab; a valid id clicks the tab's center, and
        // the tab reported afterwards shows whether the click took effect.
        if (id == null || id.isBlank()) return "tab=" + tabs.tab().id;
        PanelTabs.Tab t = PanelTabs.Tab.of(id.trim());
        if (t == null) return "unknown tab " + id + " (roleplay|scene|frame)";
        clickU(tabs.center(t));
        return "tab=" + tabs.tab().id;
    }

    String pickFormat(String id) {
        // Searches the aspects linearly by exact id, so ids are case-sensitive.
        for (FrameCrop.Aspect a : FrameCrop.Aspect.values()) {
            if (a.id.equals(id)) {
                boolean changed = framePanel.setAspect(a);
                // The result reports whether setAspect changed anything, followed by the current
                // label and frame size.
                return (changed ? "format " : "format unchanged ") + a.id + " -> " + describeFormat();
            }
        }
        return "unknown format " + id;
    }

    String pickRes(String id) {
        // The resolution id goes to the frame panel unchecked, and the report says whether it
        // changed anything.
        boolean changed = framePanel.setRes(id);
        return (changed ? "res " : "res unchanged ") + id + " -> " + describeFormat();
    }

    String describeFormat() {
        ProjectStore p = session.project();
        ProjectState s = p == null ? null : p.state();
        // The label comes from FrameFormat even when the state is null, which happens while the
        // project is loading, and the report then ends with project=loading.
        return "label='" + FrameFormat.label(s) + "' frame=" + host.frameW() + "x" + host.frameH()
                + (s == null ? " project=loading" : "");
    }

    String clickSave() {
        // The block reason is read before the click, because a successful click can start a shot
        // that changes the state.
        String before = saveBlock();
        // Clicks the center of the top bar's save button through clickU.
        clickU(new int[] { top.save.x() + top.save.width() / 2, top.save.y() + top.save.height() / 2 });
        return before != null ? "save disabled (" + before + ")" : "save clicked -> shot=" + WorkshopShot.state();
    }

    String describeSave() {
        String block = saveBlock();
        boolean saved = savedShown();
        // One line summing up save readiness, the label state, the veil, the input gate and its
        // source, shot and pack state, the modal and the 4K confirmation.
        return "k3=" + (block == null ? "ready" : "blocked (" + block + ")")
                + " label='" + (saved ? "Сохранено" : "Сохранить кадр") + "'"
                + " check=" + (saved ? "yes" : "no")
                + " veil=" + source.lastVeil()
                + " input=" + (inputBlocked()
                        ? "blocked (" + (WorkshopShot.inputBlocked() ? "shot" : "pack") + ")" : "open")
                + " shot=" + WorkshopShot.state()
                + " pack=" + PackSwitch.state()
                + " modal=" + (vramModal == null ? "-" : vramModal.describe())
                + " vramConfirmed=" + vramConfirmed;
    }

    String describeScene() {
        // Reports the current tab together with the scene panel's own description.
        return "tab=" + tabs.tab().id + " " + scenePanel.describe();
    }

    /** Поставить эффект сцены в точку кадра {@code u v} (доли кадра). */
    String standPlace(String args) {
        // Needs a known kind and two numbers; Double.parseDouble throws on malformed numbers.
        String[] a = args.split("\\s+");
        if (a.length < 3 || SceneEdit.kindIndex(a[0]) < 0)
            return "usage: wfxplace <sparks|dust|leaves|drip|steam> <u> <v>";
        String kind = a[0];
        double u = Double.parseDouble(a[1]);
        double v = Double.parseDouble(a[2]);
        // Switches to the scene tab through a real click, then tries the kind's button; if that
        // does not start placement, placement is started directly and how records "direct".
        pickTab("scene");
        String how = "click";
        if (!kind.equals(sceneEdit.placing())) {
            clickU(scenePanel.fxCenter(kind));
            if (!kind.equals(sceneEdit.placing())) {
                how = "direct";
                sceneEdit.cancelPlacing();
                sceneEdit.togglePlacing(kind);
            }
        }
        // frameU gives x, y, w and h in UI units: with {100, 50, 400, 300}, u = 0.25 and v = 0.5
        // give the point (200, 200).
        double[] f = overlay.frameU();
        if (f == null) return "no frame (кадра ещё не было)";
        int px = (int) Math.floor(f[0] + u * f[2]);
        int py = (int) Math.floor(f[1] + v * f[3]);
        int before = sceneEdit.effects().size();
        clickU(new int[] { px, py });
        ProjectState.SceneFx fx = sceneEdit.selected();
        // Placement counts as done only if the effect count grew and an effect is selected after
        // the click.
        boolean placed = sceneEdit.effects().size() > before && fx != null;
        return (placed ? "placed " + fx.id() + " kind=" + fx.kind() : "not placed placing=" + sceneEdit.placing())
                + " segment=" + how + " at=" + px + "," + py + " | " + overlay.describe();
    }

    String describeGizmo() {
        // Returns the overlay's description of its current state.
        return overlay.describe();
    }

    /**
     * Scrolls the scene or frame panel to top, end or a given position, whichever tab is showing.
     */
    String standScroll(String args) {
        String[] a = args.split("\\s+");
        if (a.length < 2) return "usage: wscroll <scene|frame> <top|end|N>";
        return switch (a[0]) {
            case "scene" -> "scene " + scenePanel.scrollTo(a[1]);
            case "frame" -> "frame " + framePanel.scrollTo(a[1]);
            default -> "unknown tab " + a[0];
        };
    }

    /** Подсказка в точке UI {@code x y} без задержки. */
    String describeTip(String args) {
        // Unlike tooltip, it applies no delay and asks the overlay first; src names the last
        // source tried, and Integer.parseInt throws on non-numeric input.
        String[] a = args.split("\\s+");
        if (a.length < 2) return "usage: wtip <x> <y>";
        int x = Integer.parseInt(a[0]);
        int y = Integer.parseInt(a[1]);
        String src = "overlay";
        class_2561 t = overlay.tip(x, y);
        if (t == null) {
            src = "head";
            Object o = top.tipTarget(x, y);
            t = o == null ? null : top.tip(o);
        }
        if (t == null && tabs.tab() == PanelTabs.Tab.FRAME) {
            src = "frame";
            Object o = framePanel.tipTarget(x, y);
            // On the frame tab, an effect tip is used when no ordinary target is found.
            t = o == null ? framePanel.fxTip(x, y) : framePanel.tip(o);
        }
        if (t == null && tabs.tab() == PanelTabs.Tab.SCENE) {
            src = "scene";
            Object o = scenePanel.tipTarget(x, y);
            t = o == null ? null : scenePanel.tip(o);
        }
        return t == null ? "tip=none tab=" + tabs.tab().id : "tip[" + src + "]='" + t.getString() + "'";
    }

    String describeLayout() {
        // Reports framebuffer size, GUI scale, layout scale and mode, then either the plate text
        // or every zone in UI units.
        int s = VssLayout.scale();
        boolean usable = VssLayout.usable();
        class_310 mc = class_310.method_1551();
        StringBuilder sb = new StringBuilder();
        sb.append("fb=").append(mc.method_22683().method_4489()).append('x').append(mc.method_22683().method_4506())
                .append(" gui=").append(mc.method_22683().method_4495()).append(" S=").append(s)
                .append(" field=").append(fieldW).append('x').append(fieldH)
                .append(" mode=").append(VssLayout.mode());
        if (!usable) {
            return sb.append(" plate='").append(TOO_SMALL).append('\'').toString();
        }
        EditorLayout l = zones();
        // The panel height is the field height minus the header; the label strip is always
        // reported as 12 high, and vfPx multiplies the viewfinder by the scale.
        sb.append(" header=0,0,").append(fieldW).append("x").append(l.headH())
                .append(" labels=").append(l.vfX()).append(',').append(l.labelY()).append(',').append(l.vfW()).append("x12")
                .append(" vf=").append(l.vfX()).append(',').append(l.vfY()).append(',').append(l.vfW()).append('x').append(l.vfH())
                .append(" vfPx=").append(l.vfX() * s).append(',').append(l.vfY() * s).append(',').append(l.vfW() * s)
                .append('x').append(l.vfH() * s)
                .append(" timeline=").append(l.vfX()).append(',').append(l.timelineY()).append(',').append(l.vfW())
                .append('x').append(l.timelineH())
                .append(" ribbon=").append(l.vfX()).append(',').append(l.ribbonY()).append(',').append(l.vfW())
                .append('x').append(l.ribbonH())
                .append(" card=").append(l.cardW()).append('x').append(l.cardH()).append('/').append(l.cardStep())
                .append(" panel=").append(l.panelX()).append(',').append(l.headH()).append(',').append(l.panelW())
                .append('x').append(fieldH - l.headH())
                .append(" tabs=").append(l.tabsY0()).append('-').append(l.tabsY1())
                .append(" content=").append(l.contentY())
                .append(" tab=").append(tabs.tab().id)
                .append(" frameTex=").append(FrameCopy.width()).append('x').append(FrameCopy.height())
                .append(" | ").append(top.describe())
                .append(" | ").append(framePanel.describe())
                .append(" pause=").append(pending == null ? "-" : Integer.toString(pending.n()));
        return sb.toString();
    }

    /** Прямоугольники видимых элементов в JSON. */
    String describeRects() {
        // While the window is too small, only the plate and its text are dumped, at the same
        // centered position renderTooSmall uses.
        LayoutDump d = LayoutDump.of("workshop");
        int w = VssLayout.width();
        int h = VssLayout.height();
        if (!VssLayout.usable()) {
            int pw = VssDraw.plateWidth(field_22793, TOO_SMALL);
            int ph = VssDraw.plateHeight();
            int x = (w - pw) / 2;
            int y = (h - ph) / 2;
            d.add("tooSmall", null, x, y, pw, ph);
            d.vanilla("tooSmall.text", "tooSmall", field_22793, TOO_SMALL, x + 17, y + 3);
            return d.json();
        }
        // Otherwise it dumps the top bar, tabs and shell, then the active tab's panel, the
        // timeline and ribbon, and the modal when it is open.
        top.dump(d, field_22793, zones());
        tabs.dump(d, field_22793);
        shell.dump(d, field_22793, "panel");
        switch (tabs.tab()) {
            case SCENE -> scenePanel.dump(d, field_22793, "panel");
            case FRAME -> framePanel.dump(d, field_22793, "panel");
            default -> { }
        }
        timeline.dump(d, field_22793, w);
        ribbon.dump(d, field_22793);
        if (vramModal != null) vramModal.dump(d, field_22793);
        return d.json();
    }

}
