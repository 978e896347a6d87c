package ignis.votivess.ui.workshop;

import ignis.votivess.core.SizeText;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.render.VramBudget;
import ignis.votivess.render.post.PostChain;
import ignis.votivess.render.post.PostParams;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.edit.FxPanel;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.ScrollArea;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.camera.CameraRig;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Вкладка «Кадр» правой панели: пресеты камеры, формат кадра и эффекты (владеет {@link FxPanel}).
 * <p>
 * Все блоки лежат в одной вертикальной ленте с общим скроллом:
 * <ol>
 *   <li>камера — {@link #PRESETS};</li>
 *   <li>формат — соотношение сторон + разрешение;</li>
 *   <li>эффекты.</li>
 * </ol>
 */
final class FramePanel {

    static final int PAD = 8;
    /** Воздух между заголовком и его сегментами. */
    private static final int HEAD_AIR = 4;
    /** Зазор между блоками. */
    private static final int BLOCK_GAP = 14;
    private static final int SEG_GAP = 4;

    static final String CAMERA = "КАМЕРА";
    static final String FORMAT = "ФОРМАТ";
    /** Подсказка над первым пресетом, {@link #PRESETS}[0]. */
    static final String OWN_TIP = "„Твой вид“ — откуда ты смотрел в момент слепка.";

    /** Идентификаторы пресетов камеры, в порядке кнопок. */
    static final String[] PRESETS = {"own", "side", "top", "close"};

    private static final String[] PRESET_LABELS = {"Твой вид", "Сбоку", "Сверху", "Крупно"};

    private static final FrameCrop.Aspect[] ASPECTS = FrameCrop.Aspect.values();

    private final WorkshopSession session;
    private final WorkshopScreen screen;
    private final Segments presets = new Segments(PRESET_LABELS);
    private final Segments aspect;
    private final Segments res = new Segments(FrameFormat.RES);
    private final ScrollArea scroll = new ScrollArea();
    /** Панель эффектов; {@code null}, если её не удалось создать. */
    private final FxPanel fx;
    private int x, w;
    /** Просвет над первым блоком ленты. */
    private static final int TOP = 3;
    // Раскладка блоков, пересчитывается в layoutBlocks() на каждом кадре.
    private int cameraY = 55, fxY = -1, fxH;
    private int presetY, aspectY, resY, formatY;

    /** Как часто пересчитывать бюджет видеопамяти для 4K. */
    private static final long VRAM_EVERY_MS = 1000;
    /** Зазор между значком предупреждения и подписью ячейки. */
    private static final int ALERT_GAP = 3;
    /** Индекс ячейки {@code 4K} в {@link FrameFormat#RES}. */
    private static final int RES_4K_INDEX = 2;
    /** Подсказка про 4K, когда видеопамяти может не хватить. */
    static final String VRAM_LOW_TIP = "Может не хватить видеопамяти: свободно ";

    /** Подсказка про 4K, когда свободная видеопамять неизвестна. */
    static final String VRAM_UNKNOWN_TIP =
            "Видеокарта не сообщает свободную память — 4K спросит подтверждение";

    /** Последний расчёт бюджета видеопамяти для 4K, {@code null} — расчёт недоступен. */
    private VramBudget.Check vram;
    /**
     * Starts a full interval in the past so the first renderAlert call computes the budget at
     * once, given a clock that starts near zero.
     */
    private long vramAt = -VRAM_EVERY_MS;
    /** Где лёг значок предупреждения на последнем кадре, {@code null} — не показан. */
    private int[] alertAt;

    FramePanel(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
        String[] labels = new String[ASPECTS.length];
        for (int i = 0; i < ASPECTS.length; i++) labels[i] = ASPECTS[i].id;
        aspect = new Segments(labels);
        // A failed construction leaves fx null; every later use checks fx or fxY first.
        fx = StubGuard.call("edit.FxPanel", () -> new FxPanel(screen.host()), null);
    }

    FxPanel fx() { return fx; }

    void place(EditorLayout l) {
        x = l.panelX() + PAD;
        w = l.panelW() - PAD * 2;
        scroll.place(l.panelX(), l.contentY(), l.panelW(), l.h());
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        ProjectStore p = session.project();
        ProjectState s = p == null ? null : p.state();
        int top = scroll.top();
        // Reset before layout so that a failed or absent effects layout leaves fx hidden and
        // ignored by clicks, drags, tips and dump.
        fxY = -1;
        int end = layoutBlocks(top);
        // Content height excludes the scroll top, e.g. top 40 and end 300 give 260.
        scroll.setContent(end - top);
        if (scroll.top() != top) {
            // Смена высоты содержимого сдвинула прокрутку — раскладываем заново в этом же кадре.
            top = scroll.top();
            // A second pass is enough because the content height does not depend on the top
            // offset.
            layoutBlocks(top);
        }
        // Вне области скролла наведение не подсвечивает ничего.
        boolean in = scroll.contains(mx, my);
        // Coordinates far off screen stand in for "no hover" so widgets need no separate flag.
        int hx = in ? mx : -10_000, hy = in ? my : -10_000;
        scroll.beginClip(ctx);
        try {
            renderBlocks(ctx, font, s, hx, hy);
            if (fxY >= 0) fx.render(ctx, font, hx, hy);
        } finally {
            scroll.endClip(ctx);
        }
        scroll.renderBar(ctx, mx, my);
    }

    /** Раскладывает блоки от {@code top} и возвращает нижнюю границу содержимого. */
    private int layoutBlocks(int top) {
        cameraY = top + TOP;
        // Each title row is 9 px tall and each segment row 14 px; these numbers must match the
        // increments in renderBlocks and the heights passed to visible() in dump.
        presetY = cameraY + 9 + HEAD_AIR;
        formatY = presetY + Segments.H + BLOCK_GAP;
        aspectY = formatY + 9 + HEAD_AIR;
        // Aspect and resolution rows belong to one block, so they are split by HEAD_AIR rather
        // than BLOCK_GAP.
        resY = aspectY + Segments.H + HEAD_AIR;
        int y = resY + Segments.H + BLOCK_GAP;
        if (fx == null) return y;
        // Сбой раскладки эффектов не должен ломать остальную вкладку.
        Integer h = StubGuard.call("edit.FxPanel.layout", () -> fx.layout(x, y, w), null);
        if (h == null) return y;
        fxY = y;
        fxH = h;
        return y + fxH;
    }

    private void renderBlocks(class_332 ctx, class_327 font, ProjectState s, int mx, int my) {
        float cs = DaldelinTokens.colusScale(9);
        int y = cameraY;
        DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced(CAMERA)), x, y, cs,
                DaldelinTokens.ACCENT);
        y += 9 + HEAD_AIR;
        presets.place(x, y, w);
        boolean camOk = screen.source().cameraReady();
        presets.setEnabled(camOk);
        presets.render(ctx, font, activePreset(), mx, my);
        y += Segments.H + BLOCK_GAP;

        DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced(FORMAT)), x, y, cs,
                DaldelinTokens.ACCENT);
        y += 9 + HEAD_AIR;
        aspect.place(x, y, w);
        aspect.setEnabled(s != null);
        // Uses -1 as "nothing selected" when no project is open; the same convention applies to
        // the resolution row.
        aspect.render(ctx, font, s == null ? -1 : FrameCrop.Aspect.of(s.view().aspect()).ordinal(), mx, my);
        y += Segments.H + HEAD_AIR;
        res.place(x, y, w);
        res.setEnabled(s != null);
        res.render(ctx, font, s == null ? -1 : resIndex(s.view().res()), mx, my);

        renderAlert(ctx, font, s);
    }

    /** Раз в {@link #VRAM_EVERY_MS} пересчитывает бюджет 4K и рисует значок предупреждения. */
    private void renderAlert(class_332 ctx, class_327 font, ProjectState s) {
        long now = class_156.method_658();
        // Querying the budget every frame would be needless work, so the result is cached for
        // VRAM_EVERY_MS.
        if (now - vramAt >= VRAM_EVERY_MS) {
            vramAt = now;
            vram = check4k(session, s);
        }
        // Cleared every frame so dump and describe only report an icon actually drawn this frame.
        alertAt = null;
        if (vram == null || vram.verdict() != VramBudget.Verdict.LOW) return;
        int[] cell = resCell(font, RES_4K_INDEX);
        int tw = font.method_1727("4K");
        // Значок встаёт слева от подписи «4K», отцентрированной в ячейке.
        int tx = cell[0] + (cell[1] - cell[0] - tw + 1) / 2;
        int ax = tx - ALERT_GAP - Icons.ALERT.w();
        alertAt = new int[]{ax, resY + 3};
        // Without a project the icon is dimmed to match the disabled resolution row.
        int color = DaldelinTokens.alpha(DaldelinTokens.ACCENT, s == null ? 0.32F : 1.0F);
        Icons.draw(ctx, Icons.ALERT, ax, alertAt[1], color);
    }

    /** Левая и правая границы ячейки {@code i} строки разрешений — той же раскладкой, что у {@link Segments}. */
    private int[] resCell(class_327 font, int i) {
        int n = FrameFormat.RES.length;
        int[] lw = new int[n];
        for (int k = 0; k < n; k++) lw[k] = font.method_1727(FrameFormat.RES[k]);
        int[] e = Segments.cells(x, w, lw);
        // The last cell runs to the right edge; others end one pixel past the next cell's start,
        // matching how Segments lays them out.
        return new int[]{e[i], i == n - 1 ? x + w : e[i + 1] + 1};
    }

    /**
     * Прикидка видеопамяти для экспорта в 4K. Сначала с учётом стоимости цепочки
     * постобработки; если она недоступна — только по пикселям.
     */
    static VramBudget.Check check4k(WorkshopSession session, ProjectState s) {
        String pack = session.packName();
        // Without a project the default view's aspect is used so the estimate still has a width.
        String aspect = s == null ? ProjectState.View.DEFAULT.aspect() : s.view().aspect();
        int w4 = FrameFormat.width(aspect, FrameFormat.RES_4K);
        int h4 = FrameFormat.height(FrameFormat.RES_4K);
        // Дополнительные байты цепочки постобработки; null — цепочка недоступна.
        Long extra = s == null ? 0L
                : StubGuard.call("post.PostChain.exportBytes",
                        () -> PostChain.exportBytes(w4, h4, PostParams.of(s.frame())), null);
        // Falls back to the pixel-only check both when the chain cost is unavailable and when the
        // check with extra fails.
        if (extra != null) {
            VramBudget.Check c = StubGuard.call("shot.VramBudget.check(…, extra)",
                    () -> VramBudget.check(w4, h4, pack, extra), null);
            if (c != null) return c;
        }
        return StubGuard.call("shot.VramBudget.check",
                () -> VramBudget.check(w4, h4, pack), null);
    }

    private static int activePreset() {
        if (!CameraRig.active()) return -1;
        String id = CameraRig.activePreset();
        for (int i = 0; i < PRESETS.length; i++) if (PRESETS[i].equals(id)) return i;
        return -1;
    }

    private static int resIndex(String r) {
        for (int i = 0; i < FrameFormat.RES.length; i++) if (FrameFormat.RES[i].equals(r)) return i;
        return -1;
    }

    class_2561 fxTip(int mx, int my) {
        return fxY >= 0 && scroll.contains(mx, my) ? fx.tip(mx, my) : null;
    }

    // Цель подсказки — сама строка-константа; tip() сравнивает её по ссылке.
    Object tipTarget(int mx, int my) {
        if (!scroll.contains(mx, my)) return null;
        // Only the first preset, "own", has a tip.
        if (presets.at(mx, my) == 0) return OWN_TIP;
        if (res.at(mx, my) == RES_4K_INDEX && vram != null) {
            if (vram.verdict() == VramBudget.Verdict.LOW) return VRAM_LOW_TIP;
            if (vram.verdict() == VramBudget.Verdict.UNKNOWN) return VRAM_UNKNOWN_TIP;
        }
        return null;
    }

    class_2561 tip(Object target) {
        if (target == OWN_TIP) return VssDraw.tip(OWN_TIP, null);
        // vram is checked again because it may be recomputed to null between the two calls.
        if (target == VRAM_LOW_TIP && vram != null)
            return VssDraw.tip(VRAM_LOW_TIP + SizeText.vram(vram.freeMb()), null);
        if (target == VRAM_UNKNOWN_TIP) return VssDraw.tip(VRAM_UNKNOWN_TIP, null);
        return null;
    }

    boolean mouseClicked(int mx, int my) {
        // The scrollbar gets the click first so clicking it never presses a segment underneath.
        if (scroll.mouseClicked(mx, my)) return true;
        if (!scroll.contains(mx, my)) return false;
        if (presets.mouseClicked(mx, my) || aspect.mouseClicked(mx, my) || res.mouseClicked(mx, my)) return true;
        return fxY >= 0 && fx.mouseClicked(mx, my, 0);
    }

    boolean mouseDragged(int mx, int my) {
        if (scroll.dragging()) { scroll.mouseDragged(my); return true; }
        return fxY >= 0 && fx.mouseDragged(mx, my);
    }

    boolean wheel(int mx, int my, double amount) {
        return scroll.wheel(mx, my, amount);
    }

    boolean mouseReleased(int mx, int my) {
        scroll.mouseReleased();
        boolean changed = fxY >= 0 && fx.mouseReleased(mx, my);
        int i = presets.mouseReleased(mx, my);
        // Assignment, not |=, so the preset result replaces the fx result; later rows combine with
        // |=.
        if (i >= 0) changed = applyPreset(PRESETS[i]);
        i = aspect.mouseReleased(mx, my);
        if (i >= 0) changed |= setAspect(ASPECTS[i]);
        i = res.mouseReleased(mx, my);
        if (i >= 0) changed |= setRes(FrameFormat.RES[i]);
        return changed;
    }

    // ── Действия ────────────────────────────────────────────────────────────────

    /** Ставит пресет камеры и записывает её позу в проект для текущего снимка. */
    boolean applyPreset(String id) {
        if (!screen.source().cameraReady()) return false;
        SnapCatalog.Entry e = session.snap();
        // The action is logged before the camera moves.
        ActionLog.note("cam:" + id);
        CameraRig.preset(id);
        // The pose is written for the snapshot taken before the preset was applied.
        WorkshopFrameSource.writePose(session.project(), e.n(), null);
        return true;
    }

    boolean setAspect(FrameCrop.Aspect a) {
        ProjectStore p = session.project();
        if (p == null) return false;
        ProjectState s = p.state();
        // Comparing through Aspect.of lets an unrecognized stored id still count as a change.
        if (FrameCrop.Aspect.of(s.view().aspect()) == a) return false;
        p.apply(s.withView(s.view().withAspect(a.id)), null);
        return true;
    }

    boolean setRes(String r) {
        ProjectStore p = session.project();
        // Rejects resolutions not listed in FrameFormat.RES so the stored value always maps to a
        // cell.
        if (p == null || resIndex(r) < 0) return false;
        ProjectState s = p.state();
        if (r.equals(s.view().res())) return false;
        p.apply(s.withView(s.view().withRes(r)), null);
        return true;
    }

    // ── Проверка ────────────────────────────────────────────────────────────────

    /** Центр ячейки {@code index} в строке {@code kind}: {@code preset} | {@code aspect} | иначе разрешение. */
    int[] point(String kind, int index) {
        // Any kind other than "preset" or "aspect" is treated as the resolution row.
        int n = kind.equals("preset") ? PRESETS.length : kind.equals("aspect") ? ASPECTS.length : FrameFormat.RES.length;
        if (index < 0 || index >= n) return null;
        int sy = kind.equals("preset") ? presetY : kind.equals("aspect") ? aspectY : resY;
        // Cells are assumed equal width here, e.g. w 120 and 4 cells put cell 1 at 30..60 with
        // centre 45.
        int l = x + Math.round((float) index * w / n);
        int r = x + Math.round((float) (index + 1) * w / n);
        return new int[] {(l + r) / 2, sy + Segments.H / 2};
    }

    void dump(LayoutDump d, class_327 font, String parent) {
        scroll.dump(d, "frame.scroll", parent);
        // В дамп попадают только блоки, целиком видимые в области скролла.
        String p = "frame.scroll";
        if (visible(cameraY, 9)) title(d, font, "frame.camera", p, CAMERA, cameraY);
        if (visible(presetY, Segments.H)) presets.dump(d, "frame.preset", p, font);
        if (visible(formatY, 9)) title(d, font, "frame.format", p, FORMAT, formatY);
        if (visible(aspectY, Segments.H)) aspect.dump(d, "frame.aspect", p, font);
        if (visible(resY, Segments.H)) {
            res.dump(d, "frame.res", p, font);
            if (alertAt != null)
                d.add("frame.res." + RES_4K_INDEX + ".alert",
                        "frame.res." + RES_4K_INDEX,
                        alertAt[0], alertAt[1], Icons.ALERT.w(), Icons.ALERT.h());
        }
        // Visible window in content coordinates is offset plus view height; only fully visible
        // blocks are dumped.
        int top = scroll.top() + scroll.offset();
        if (fxY >= 0) fx.dump(d, p, top, top + scroll.viewHeight());
    }

    /** Целиком ли полоса {@code [y, y + h]} видна в области скролла. */
    private boolean visible(int y, int h) {
        int top = scroll.top() + scroll.offset();
        return y >= top && y + h <= top + scroll.viewHeight();
    }

    // ── Проверка скролла ────────────────────────────────────────────────────────

    String scrollState() {
        return "scroll " + scroll.describe();
    }

    /** {@code top}, {@code end} или смещение числом. */
    String scrollTo(String arg) {
        switch (arg) {
            case "top" -> scroll.setOffset(0);
            case "end" -> scroll.toEnd();
            // A non-numeric argument throws NumberFormatException.
            default -> scroll.setOffset(Integer.parseInt(arg));
        }
        return scroll.describe();
    }

    private void title(LayoutDump d, class_327 font, String id, String parent, String s, int ty) {
        class_2561 t = DaldelinTokens.colus(DaldelinTokens.spaced(s));
        int tw = Math.round(DaldelinTokens.width(font, t, DaldelinTokens.colusScale(9)));
        d.add(id, parent, x, ty, tw, 9).text(s, LayoutDump.Font.COLUS, 9);
    }

    String describe() {
        ProjectStore p = session.project();
        ProjectState s = p == null ? null : p.state();
        return "preset=" + (CameraRig.active() ? CameraRig.activePreset() : "inactive")
                + " camOk=" + screen.source().cameraReady()
                + " aspect=" + (s == null ? "?" : s.view().aspect())
                + " res=" + (s == null ? "?" : s.view().res())
                + " vram4k=" + (vram == null
                        ? (StubGuard.missing("shot.VramBudget.check") ? "stub" : "-")
                        : vram.verdict() + "/" + vram.needMb() + "/" + vram.freeMb())
                + " alert=" + (alertAt != null)
                + " scroll " + scroll.describe()
                + " fx=" + (fx == null ? "stub" : fxY < 0 ? "-" : fxY + "+" + fxH);
    }
}
