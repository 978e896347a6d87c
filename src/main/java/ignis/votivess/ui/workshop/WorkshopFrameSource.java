package ignis.votivess.ui.workshop;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.render.FrameCopy;
import ignis.votivess.render.WorkshopShot;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.Cursors;
import ignis.votivess.ui.edit.FrameSource;
import ignis.votivess.ui.edit.FxPanel;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.PackSwitch;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.camera.CameraRig;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Источник кадра мастерской: показывает реплей снятой картинки (FrameCopy) и переводит жесты мыши
 * над кадром в движение камеры ({@link CameraRig}). Поза камеры пишется в проект как снимок для
 * текущего слепка.
 */
final class WorkshopFrameSource implements FrameSource {

    /** Ключ истории для жестов перетаскивания камеры. */
    static final String GESTURE_KEY = "cam";

    /** Ключ истории для зума колесом, отдельный от {@link #GESTURE_KEY}. */
    static final String ZOOM_KEY = GESTURE_KEY + ".zoom";

    /** Надписи заставки перехода на другой слепок. */
    static final String PAUSE_TITLE = "Переход к слепку №";

    static final String PAUSE_STAY = "Esc — остаться";

    /** Подпись, когда шейдерпак не выбран. */
    static final String NO_PACK = "Без обработки";

    /** Заставка сохранения кадра. */
    static final String SHOT_TITLE = "Сохраняю кадр";
    static final String SHOT_NOTE = "окно замрёт на несколько секунд";

    /** Заставка переключения шейдерпака. */
    static final String PACK_TITLE = "Iris собирает ";

    static final String PACK_OFF = "Iris выключается…";
    static final String PACK_FREEZE = "игра замрёт примерно на ";

    /** Запасная фраза, когда время заморозки ещё неизвестно. */
    static final String PACK_FREEZE_SHORT = "игра ненадолго замрёт";

    // Размер спиннера загрузки.
    private static final int SPIN = 16;

    /** Шаг строк подписи на заставке. */
    private static final int VEIL_STEP = 12;
    /** Смещение заставки по Z, чтобы она рисовалась поверх кадра. */
    private static final float VEIL_Z = 300f;

    private final WorkshopSession session;
    private final WorkshopScreen screen;

    /**
     * Last geometry handed out by geometry(); previewRect() reads it, so it stays null until a
     * snap exists and a positive-sized viewport has been laid out.
     */
    private FrameSource.Geometry lastGeometry;

    /**
     * "-" means no veil was drawn on the last pass; drawStates resets it whenever none of the
     * veils apply.
     */
    private String lastVeil = "-";

    // Жест живёт от нажатия до отпускания.
    private boolean pressed;

    /**
     * dragging turns true only once the pointer passes the 4-unit threshold; panning is fixed at
     * press time and does not change mid-gesture.
     */
    private boolean dragging;
    private boolean panning;

    /** Жест прерван извне; следующее отпускание нужно поглотить. */
    private boolean interrupted;

    private double pressGx;
    private double pressGy;
    private double lastGx;
    private double lastGy;

    /**
     * Project and snap number captured at press; if either changes during the drag, the gesture is
     * cancelled rather than written into another snap.
     */
    private ProjectStore dragProject;
    private int dragN;

    WorkshopFrameSource(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
    }

    @Override
    public FrameSource.Geometry geometry(ProjectState state, int vx, int vy, int vw, int vh) {
        // Пока снимка нет, кадра тоже нет.
        if (session.snap() == null || vw <= 0 || vh <= 0) return null;
        // A null state falls back to the default view's aspect, so a frame can be computed before
        // the project loads.
        String aspect = state == null ? ProjectState.View.DEFAULT.aspect() : state.view().aspect();
        FrameCrop.Rect r = FrameCrop.rect(vw, vh, FrameCrop.Aspect.of(aspect), 0.5, 0.5);
        // The frame rectangle is centred (0.5, 0.5) inside the viewport and shifted by vx, vy into
        // absolute coordinates.
        lastGeometry = new FrameSource.Geometry(vx, vy, vw, vh,
                vx + r.x(), vy + r.y(), vx + r.x() + r.w(), vy + r.y() + r.h(), true);
        return lastGeometry;
    }

    /** Прямоугольник кадра относительно картинки реплея. Null — кадра нет. */
    int[] previewRect() {
        FrameSource.Geometry g = lastGeometry;
        return g == null ? null
                : new int[] { g.fx0() - g.picX(), g.fy0() - g.picY(),
                        g.fx1() - g.fx0(), g.fy1() - g.fy0() };
    }

    @Override
    public void drawPicture(class_332 ctx, FrameSource.Geometry g) {
        // A zero texture id means no replay has been captured yet; drawStates shows the spinner in
        // that case.
        if (FrameCopy.texture() == 0) return;
        ctx.method_51452();
        // Реплей рисуется без бленда.
        RenderSystem.disableBlend();
        VssDraw.texture(ctx, FrameCopy.id(),
                g.picX(), g.picY(), g.picW(), g.picH(), 0f, 0f, 1f, 1f, -1, false);

        // Поверх — обработанная текстура, если она есть, в своём прямоугольнике, пересчитанном
        // в масштаб картинки.
        int post = StubGuard.call("shot.FrameCopy.postTexture", FrameCopy::postTexture, 0);
        int[] r = post == 0 ? null : StubGuard.call("shot.FrameCopy.postRect", FrameCopy::postRect, null);
        // Non-positive replay sizes would make the scale factors infinite or NaN, so nothing is
        // drawn.
        if (r == null || FrameCopy.width() <= 0 || FrameCopy.height() <= 0) return;
        double kx = (double) g.picW() / FrameCopy.width();
        double ky = (double) g.picH() / FrameCopy.height();
        int x0 = g.picX() + (int) Math.round(r[0] * kx);
        int y0 = g.picY() + (int) Math.round(r[1] * ky);
        // Both edges are rounded separately and width is taken as x1 - x0, so adjacent rectangles
        // meet without a one-pixel gap.
        int x1 = g.picX() + (int) Math.round((r[0] + r[2]) * kx);
        int y1 = g.picY() + (int) Math.round((r[1] + r[3]) * ky);
        rawTexture(ctx, post, x0, y0, x1 - x0, y1 - y0);
    }

    /** Рисует текстуру по GL-идентификатору в произвольный прямоугольник. */
    private static void rawTexture(class_332 ctx, int glId, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        ctx.method_51452();
        RenderSystem.setShaderTexture(0, glId);
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        Matrix4f matrix = ctx.method_51448().method_23760().method_23761();
        class_287 buf = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1585);
        // Quad corners run top-left, bottom-left, bottom-right, top-right, with UVs matching so
        // the texture is not flipped.
        buf.method_22918(matrix, x, y, 0).method_22913(0f, 0f);
        buf.method_22918(matrix, x, y + h, 0).method_22913(0f, 1f);
        buf.method_22918(matrix, x + w, y + h, 0).method_22913(1f, 1f);
        buf.method_22918(matrix, x + w, y, 0).method_22913(1f, 0f);
        class_286.method_43433(buf.method_60800());
    }

    @Override
    public void drawStates(class_332 ctx, class_327 font, FrameSource.Geometry g, int mx, int my) {
        if (g == null) return;
        // Геометрия — в пикселях игры, заставка рисуется в gui-пикселях.
        int s = Math.max(1, VssLayout.scale());
        // With a scale of 3, a picture at game x 300 is drawn at gui x 100; the max(1, …) guard
        // keeps a zero scale from dividing by zero.
        int x = g.picX() / s, y = g.picY() / s, w = g.picW() / s, h = g.picH() / s;

        SnapCatalog.Entry pending = screen.pendingGo();
        // Veils are checked in priority order: snap transition, then frame save, then pack switch.
        // Only the first match is drawn.
        if (pending != null) {
            // Заставка перехода на другой слепок.
            veil(ctx, font, x, y, w, h, "pause", new String[] {
                    PAUSE_TITLE + pending.n(),
                    // Сколько стоит переход сейчас.
                    screen.host().reloadPrice(),
                    PAUSE_STAY });
            return;
        }

        WorkshopShot.State shot = WorkshopShot.state();
        if (shot == WorkshopShot.State.VEIL || shot == WorkshopShot.State.CAPTURING) {
            // Заставка сохранения кадра, с размером, если он известен.
            String size = WorkshopShot.sizeLabel();
            veil(ctx, font, x, y, w, h, "shot", new String[] {
                    size == null ? SHOT_TITLE : SHOT_TITLE + " · " + size, SHOT_NOTE });
            // Сообщить, что заставка уже нарисована.
            if (shot == WorkshopShot.State.VEIL) WorkshopShot.veilDrawn();
            return;
        }

        if (PackSwitch.freezing()) {
            veil(ctx, font, x, y, w, h, "pack", new String[] {
                    packTitle(PackSwitch.target()),
                    freezeNote(PackSwitch.freezeSec()) });
            // Сообщить, что заставка уже нарисована.
            if (PackSwitch.state() == PackSwitch.State.VEIL) PackSwitch.veilDrawn();
            return;
        }
        lastVeil = "-";

        // Спиннер, пока реплея нет.
        if (FrameCopy.texture() == 0) {
            Icons.spinner(ctx, x + (w - SPIN) / 2, y + (h - SPIN) / 2, SPIN, DaldelinTokens.INK);
        }
    }

    /** Первая строка заставки переключения пака; без цели — выключение Iris. */
    static String packTitle(String target) {
        if (target == null || "(off)".equals(target)) return PACK_OFF;
        return PACK_TITLE + IrisBridge.label(target) + "…";
    }

    /** Вторая строка заставки пака: примерное время, если оно известно, иначе фраза без числа. */
    static String freezeNote(double sec) {
        // A negative value means the time is unknown. Otherwise the value is rounded and kept at 1
        // or more, so 0.2 shows as "1 с".
        return sec < 0 ? PACK_FREEZE_SHORT
                : PACK_FREEZE + Math.max(1, Math.round(sec)) + " с";
    }

    /** Описание последней нарисованной заставки ("-" — заставки нет), для проверок. */
    String lastVeil() { return lastVeil; }

    /**
     * Затемнение кадра со строками по центру. Строки — через {@link Icons#drawWithNumero}, с
     * поддержкой знака «№».
     */
    private void veil(class_332 ctx, class_327 font, int x, int y, int w, int h,
            String kind, String[] lines) {
        // Recorded before drawing, so lastVeil() reports what this frame shows.
        lastVeil = kind + " '" + String.join("' '", lines) + "'";
        int[] colors = { DaldelinTokens.INK, DaldelinTokens.INK2, DaldelinTokens.INK_OFF };
        ctx.method_51448().method_22903();
        // Pushed forward in Z inside push/pop, so the veil covers the frame without leaking the
        // translation to later drawing.
        ctx.method_51448().method_46416(0f, 0f, VEIL_Z);
        ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.VEIL);
        int top = y + (h - lines.length * VEIL_STEP) / 2;
        int cx = x + w / 2;
        // Lines past the third reuse the last colour.
        for (int i = 0; i < lines.length; i++) {
            Icons.drawWithNumero(ctx, font, lines[i],
                    cx - Icons.widthWithNumero(font, lines[i]) / 2,
                    top + i * VEIL_STEP, colors[Math.min(i, colors.length - 1)]);
        }
        ctx.method_51448().method_22909();
    }

    @Override
    public String sizeLabel(ProjectState state) {
        return FrameFormat.label(state);
    }

    /** Короткая строка: аспект, разрешение и пак. */
    @Override
    public String compactLabel(ProjectState state) {
        ProjectState.View v = state == null ? ProjectState.View.DEFAULT : state.view();
        return FrameCrop.Aspect.of(v.aspect()).id + " · " + v.res() + " · " + packLabel();
    }

    /** Пак и сводка обработки кадра. */
    @Override
    public String rightLabel(ProjectState state) {
        return packLabel() + (state == null ? "" : FxPanel.processingLabel(state.frame()));
    }

    private String packLabel() {
        String pack = session.packName();
        return pack == null || pack.isEmpty() ? NO_PACK : pack;
    }

    /** Камера доступна только на готовом слепке и без ожидающего перехода. */
    boolean cameraReady() {
        return session.phase() == WorkshopSession.Phase.READY && CameraRig.active()
                && session.project() != null && session.snap() != null
                && screen.pendingGo() == null;
    }

    @Override
    public boolean pressEmpty(double gx, double gy, int button, boolean shift) {
        finish();
        // finish() runs first so a gesture left unreleased closes its history group before a new
        // one starts.
        interrupted = false; // новый жест — старое прерывание в прошлом

        // ЛКМ вращает камеру, Shift+ЛКМ и СКМ двигают её. Shift может быть занят полётом.
        if (!cameraReady()) return false;
        if (button == 0) {
            // Shift pans only when it isn't taken by flight; otherwise left button orbits.
            panning = shift && !screen.fly().shiftIsFlight();
        } else if (button == 2) {
            panning = true;
        } else {
            return false;
        }
        pressed = true;
        screen.fly().cameraPressed();
        lastGx = pressGx = gx;
        lastGy = pressGy = gy;
        dragProject = session.project();
        dragN = session.snap().n();
        return true;
    }

    @Override
    public boolean dragEmpty(double gx, double gy) {
        if (!pressed) return false;
        SnapCatalog.Entry e = session.snap();
        if (!cameraReady() || session.project() != dragProject
                || dragProject.isClosed() || e == null || e.n() != dragN) {
            cancelGesture();
            return true;
        }
        double k = VssLayout.matrixScale();
        // A non-positive matrix scale falls back to 1 so deltas stay finite.
        if (k <= 0) k = 1.0;
        if (!dragging) {
            // Сдвиг меньше порога ещё не жест.
            if (Math.hypot(gx - pressGx, gy - pressGy) / k < Consts.DRAG_U) return true;
            dragging = true;
            noteGesture(panning ? "pan" : "orbit", gx, gy);
            // The history gesture opens only once dragging has begun, so a click without movement
            // leaves no entry.
            dragProject.history().beginGesture(GESTURE_KEY);
        }
        double dx = (gx - lastGx) / k, dy = (gy - lastGy) / k;
        lastGx = gx;
        lastGy = gy;
        if (panning) CameraRig.pan(dx, dy);
        else CameraRig.orbit(dx, dy);
        // Все шаги перетаскивания идут под одним ключом истории.
        writePose(dragProject, dragN, GESTURE_KEY);
        return true;
    }

    @Override
    public boolean releaseEmpty(double gx, double gy) {
        // The release of a gesture cut off by cancelGesture is swallowed once, so it is not
        // treated as a click.
        if (interrupted) {
            // Отпускание прерванного жеста поглощается.
            interrupted = false;
            return true;
        }
        boolean was = dragging;
        finish();
        // Отпускание засчитано, только если было перетаскивание.
        return was;
    }

    @Override
    public boolean wheelEmpty(double gx, double gy, double amount) {
        // Зум колесом пишется под своим ключом истории.
        if (cameraReady() && amount != 0) {
            noteGesture("zoom", gx, gy);
            CameraRig.zoom(amount);
            // Each wheel step is written right away; the ZOOM_KEY is separate, so zooming doesn't
            // merge into drag history.
            writePose(session.project(), session.snap().n(), ZOOM_KEY);
            return true;
        }
        return false;
    }

    @Override
    public boolean clickLink(int mx, int my) {
        return false;
    }

    @Override
    public Cursors.Kind cursor(double gx, double gy) {
        return Cursors.Kind.ARROW;
    }

    @Override
    public void cancelGesture() {
        if (pressed) {
            // Only a pressed gesture arms interruption; with nothing pressed, a later release is
            // not swallowed.
            interrupted = true;
            screen.fly().interrupt();
        }
        finish();
    }

    private void finish() {
        // endGesture is called only if beginGesture ran, meaning dragging is true, and only on a
        // project that is still open.
        if (dragging && dragProject != null && !dragProject.isClosed()) {
            dragProject.history().endGesture();
        }
        pressed = dragging = panning = false;
        dragProject = null;
    }

    /** Отметка в журнале действий и, при включённом spike, в логе. */
    static void noteGesture(String what, double gx, double gy) {
        ActionLog.note("cam:" + what);
        if (SpikeGate.enabled()) {
            DaldelinSS.LOG.info("DaldelinSS workshop: жест камеры {} в ({}, {}) гуи",
                    what, Math.round(gx), Math.round(gy));
        }
    }

    boolean dragging() { return dragging; }
    boolean cameraPressed() { return pressed; }

    /**
     * Записывает текущую позу камеры в слепок {@code n} проекта под ключом {@code gesture}. Поза с
     * preset "own" не пишется, пока у слепка нет своей камеры.
     */
    static void writePose(ProjectStore p, int n, String gesture) {
        if (p == null || p.isClosed()) return;
        ProjectState.Camera pose = CameraRig.pose();
        if (pose == null) return;
        ProjectState s = p.state();
        ProjectState.Snap old = s.snap(n);
        // An "own" pose is skipped for a snap without a camera, so an empty snap never gets a
        // camera just by orbiting.
        if ((old == null || old.camera() == null) && "own".equals(pose.preset())) return;
        // A missing snap is started from EMPTY, so the first write creates it.
        ProjectState.Snap next = (old == null ? ProjectState.Snap.EMPTY : old).withCamera(pose);
        p.apply(s.withSnap(n, next), gesture);
    }
}
