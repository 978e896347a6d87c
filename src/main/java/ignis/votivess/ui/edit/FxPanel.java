package ignis.votivess.ui.edit;

import ignis.votivess.core.Consts;
import ignis.votivess.model.FxNames;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.Slider;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The «ФИЛЬТРЫ / ЭФФЕКТЫ / РАМКА» blocks for the selected frame. Every control
 * writes the selected frame's own filter, effects or border.
 *
 * <ul>
 * <li><b>Фильтры</b> — two columns of ring + label rows, exactly one active per
 *     frame, plus an intensity slider.</li>
 * <li><b>Эффекты</b> — flat rows: the whole row toggles; when on, the row
 *     expands to show its intensity slider. Several may be on at once. Depth
 *     effects are disabled when the frame has no depth.</li>
 * <li><b>Рамка</b> — a segment selector over {@link #BORDER_IDS}.</li>
 * </ul>
 *
 * <p>It lays itself out in {@link #layout}, paints the blocks, and owns the
 * ms-timed value flash set by {@link #flash}.</p>
 */
public final class FxPanel {

    // -- literals -------------------------------------------------------------

    static final String FILTERS = "ФИЛЬТРЫ";
    static final String FILTERS_NOTE = "один на кадр";
    static final String EFFECTS = "ЭФФЕКТЫ";
    static final String EFFECTS_NOTE = "вместе с любым фильтром";
    static final String BORDER = "РАМКА";
    /** A slider row's label. */
    static final String STRENGTH = "Сила";
    /** The bars slider's label. */
    static final String HEIGHT = "Высота";
    /** The tip on a depth effect row when the frame has no depth. */
    static final String NO_DEPTH_TIP = "У этого кадра нет глубины";

    /** Filter rows: id, label. */
    static final String[][] FILTER_LIST = FxNames.FILTERS;

    /** Rows per filter column before the second column starts. */
    private static final int FILTER_ROWS = 5;

    /** Effect id, label, the label of its intensity slider, detailed tip, quick tip. */
    static final String[][] EFFECT_LIST = {
            {"bars", FxNames.effectLabel("bars"), HEIGHT,
                    "Высота полос сверху и снизу.", null},
            {"vignette", FxNames.effectLabel("vignette"), STRENGTH,
                    "Затемнение к краям кадра.", null},
            {"dof", FxNames.effectLabel("dof"),
                    STRENGTH,
                    "Размывает всё вне фокуса. Прицел на кадре — тяни.", null},
            {"bloom", FxNames.effectLabel("bloom"),
                    STRENGTH,
                    "Фонари, огонь и окна светятся.", "Яркие места кадра светятся."},
            {"rays", FxNames.effectLabel("rays"),
                    STRENGTH,
                    "Лучи из окна и от ярких источников.",
                    "Лучи от ярких мест кадра."},
            {"haze", FxNames.effectLabel("haze"),
                    STRENGTH,
                    "Воздух густеет с расстоянием — по глубине сцены.", null},
            {"grain", FxNames.effectLabel("grain"),
                    STRENGTH,
                    "Мелкий плёночный шум.", null},
            {"chroma", FxNames.effectLabel("chroma"),
                    STRENGTH,
                    "Цветные края, как у старой линзы.", null},
    };

    /** Effects that only have anything to do when the frame has a depth. */
    static boolean depthEffect(String id) {
        return id.equals("dof") || id.equals("haze") || id.equals("rays");
    }

    /** «Рамка»: the stored ids and their Russian labels, selector order. */
    static final String[] BORDER_IDS = {"none", "thin", "parchment", "dark"};
    static final String[] BORDER_LABELS = {
            FxNames.borderLabel("none"), FxNames.borderLabel("thin"),
            FxNames.borderLabel("parchment"), FxNames.borderLabel("dark")};

    // -- measured geometry ---------------------------------------------------

    /** A block head's height. */
    static final int HEAD_H = 13;
    /** One checkbox row. */
    static final int ROW = 14;
    /** An effect's slider row. */
    static final int SLIDER_ROW = 14;
    /** The gap between blocks. */
    static final int BLOCK_GAP = 14;
    /** The gap under the last block. */
    static final int TAIL = 10;
    /** The gap between the two filter columns. */
    static final int COL_GAP = 4;
    /** A checkbox row's label inset inside the column. */
    static final int CHECK_X = 14;
    /** A radio row's label inset inside the column. */
    static final int RADIO_TEXT_X = 13;
    /** The gap under the filter rows, above the filter slider. */
    static final int FILTER_TAIL = 2;

    private static final long TIP_DELAY_MS = 500L;
    private static final long FLASH_MS = 400L;

    private final EditHost host;
    private final Slider filterK;
    private final Slider[] effectK = new Slider[EFFECT_LIST.length];
    private final Segments border = new Segments(BORDER_LABELS);

    private boolean depthAvailable = true;

    private int x;
    private int y;
    private int w;
    private int height;

    /** Block and row tops. */
    private int filtersY;
    private int filterRowsY;
    private int filterKY;
    private int effectsY;
    private int borderHeadY;
    private int borderY;
    private final int[] effectY = new int[EFFECT_LIST.length];
    /** Whether an effect's slider row is shown (its effect is on and enabled). */
    private final boolean[] effectOpen = new boolean[EFFECT_LIST.length];

    // press-to-release state, so a release off the pressed cell cancels.
    private int pressedFilter = -1;
    private int pressedEffect = -1;

    private Object tipTarget;
    private long tipSince;

    /** Flashed value keys -> the ms time their flash ends. */
    private final Map<String, Long> flashes = new HashMap<>();

    public FxPanel(EditHost host) {
        this.host = host;
        // The filter intensity slider edits the selected frame's filter.k and
        // is disabled while the active filter is "none".
        filterK = new Slider(STRENGTH, 0, 100, 5,
                null, null,
                () -> begin("frame.filter"),
                v -> apply(s -> s.withFilter(s.filter().withK(v)), "frame.filter"),
                this::end);
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            String id = EFFECT_LIST[i][0];
            boolean bars = id.equals("bars");
            // Each slider is bound to its effect id captured here, so gestures and edits are keyed
            // "frame.<id>" and end() recognises them by that prefix.
            effectK[i] = new Slider(EFFECT_LIST[i][2], bars ? Consts.BARS_H_MIN : 0, bars ? Consts.BARS_H_MAX : 100, bars ? 1 : 5,
                    null, null,
                    () -> begin("frame." + id),
                    v -> apply(s -> withK(s, id, v), "frame." + id),
                    this::end);
        }
    }

    // ====================================================================
    // Pure geometry
    // ====================================================================

    /** The panel's natural height given which effect sliders are open. */
    static int measure(boolean[] open) {
        // The 28 here must match the advance after filterK.place in layout, or measure and layout
        // disagree on the panel height.
        int h = HEAD_H + FILTER_ROWS * ROW + FILTER_TAIL + 28 + HEAD_H;   // filters + effects head
        for (boolean o : open) h += ROW + (o ? SLIDER_ROW : 0);
        return h + BLOCK_GAP + HEAD_H + ROW + TAIL;                       // border + its hit row + tail
    }

    /** A filter column's width. */
    static int filterColumn(int w) { return (w - COL_GAP) / 2; }

    // ====================================================================
    // Layout + paint
    // ====================================================================

    /** Lays the blocks out at ({@code x},{@code y}) spanning {@code w} px. */
    public int layout(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
        ProjectState.Frame fr = frame();
        for (int i = 0; i < EFFECT_LIST.length; i++)
            effectOpen[i] = fr != null && enabled(i) && isOn(fr.effects(), i);

        int yy = y;
        filtersY = yy;
        yy += HEAD_H;
        filterRowsY = yy;
        yy += FILTER_ROWS * ROW + FILTER_TAIL;
        filterKY = yy;
        filterK.place(x, yy, w);
        yy += 28;

        effectsY = yy;
        yy += HEAD_H;
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            effectY[i] = yy;
            yy += ROW;
            if (effectOpen[i]) {
                effectK[i].place(x + CHECK_X, yy, w - CHECK_X);
                yy += SLIDER_ROW;
            }
        }
        yy += BLOCK_GAP;
        borderHeadY = yy;
        yy += HEAD_H;
        borderY = yy;
        border.place(x, yy, w);
        yy += ROW;
        yy += TAIL;

        height = yy - y;
        return height;
    }

    public int height() {
        return height;
    }

    /** Paints the three blocks. {@code mx}/{@code my} drive hover + tips. */
    public void render(class_332 ctx, class_327 font, int mx, int my) {
        ProjectState.Frame fr = frame();
        boolean ready = fr != null;

        // -- ФИЛЬТРЫ ----------------------------------------------------------
        head(ctx, font, FILTERS, FILTERS_NOTE, filtersY);
        int col = filterColumn(w);
        for (int i = 0; i < FILTER_LIST.length; i++) {
            int[] r = filterRect(i, col);
            boolean on = ready && FILTER_LIST[i][0].equals(fr.filter().id());
            boolean hover = ready && contains(r, mx, my);
            int ring = on ? DaldelinTokens.ACCENT : hover ? DaldelinTokens.INK_HI : DaldelinTokens.HAIR2;
            Icons.draw(ctx, Icons.RING_7, r[0] + 1, r[1] + 3, ring);
            if (on) ctx.method_25294(r[0] + 3, r[1] + 5, r[0] + 6, r[1] + 8, DaldelinTokens.ACCENT);
            ctx.method_25303(font, FILTER_LIST[i][1], r[0] + RADIO_TEXT_X, r[1] + 3,
                    on || hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
        }
        flashRect(ctx, "filter", x - 2, filterRowsY - 1, w + 4, FILTER_ROWS * ROW + FILTER_TAIL);

        filterK.setEnabled(ready && !"none".equals(fr.filter().id()));
        if (ready) filterK.setValue(fr.filter().k());
        filterK.render(ctx, font, mx, my);
        flashRect(ctx, "filter.k", x - 2, filterKY - 1, w + 4, SLIDER_ROW);

        // -- ЭФФЕКТЫ ----------------------------------------------------------
        head(ctx, font, EFFECTS, EFFECTS_NOTE, effectsY);
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            boolean en = ready && enabled(i);
            boolean on = en && isOn(fr.effects(), i);
            int ry = effectY[i];
            boolean hover = en && rowHovered(i, mx, my);
            // Rows are dimmed only when a frame exists and the effect is disabled; with no frame
            // they draw at full alpha but show no check and no hover.
            float a = en || !ready ? 1f : 0.32f;
            if (a >= 1f) {
                VssDraw.checkbox(ctx, x, ry + 2, on, hover);
            } else {
                VssDraw.border(ctx, x, ry + 2, 9, 9, 1, DaldelinTokens.alpha(1944642264, a));
            }
            ctx.method_25303(font, EFFECT_LIST[i][1], x + CHECK_X, ry + 3,
                    DaldelinTokens.alpha(on || hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2, a));
            if (effectOpen[i]) {
                // An open slider belongs to an enabled effect, so it is always enabled; its value
                // is pulled from the frame on each paint so undo and redo show up at once.
                effectK[i].setEnabled(true);
                effectK[i].setValue(k(fr.effects(), i));
                effectK[i].render(ctx, font, mx, my);
            }
            flashRect(ctx, EFFECT_LIST[i][0], x - 2, ry, w + 4,
                    ROW + (effectOpen[i] ? SLIDER_ROW : 0));
        }

        // -- РАМКА --------------------------------------------------------------
        head(ctx, font, BORDER, null, borderHeadY);
        border.setEnabled(ready);
        // Passing -1 when no frame is selected tells the selector that nothing is chosen; an
        // unknown stored border id falls back to index 0.
        border.render(ctx, font, ready ? borderIndex(fr.border()) : -1, mx, my);
        flashRect(ctx, "border", x - 2, borderY - 2, w + 4, 18);
    }

    /** A block head: the COLUS title; {@code note} gray at its side. */
    private void head(class_332 ctx, class_327 font, String title, String note, int hy) {
        class_2561 t = DaldelinTokens.colus(DaldelinTokens.spaced(title));
        float cs = DaldelinTokens.colusScale(9.0F);
        DaldelinTokens.draw(ctx, font, t, x, hy, cs, DaldelinTokens.ACCENT);
        if (note != null) {
            int tw = Math.round(DaldelinTokens.width(font, t, cs));
            ctx.method_25303(font, note, x + tw + 6, hy + 1, DaldelinTokens.INK_OFF);
        }
    }

    /** Draws the ring of a value still flashing; drops the flash once it has run out. */
    private void flashRect(class_332 ctx, String key, int fx, int fy, int fw, int fh) {
        Long until = flashes.get(key);
        if (until == null) return;
        // A flash ends lazily: the key is removed only when a paint finds it expired, so a flash
        // that is never painted stays in the map.
        if (class_156.method_658() >= until) {
            flashes.remove(key);
            return;
        }
        VssDraw.border(ctx, fx, fy, fw, fh, 1, DaldelinTokens.ACCENT);
    }

    // ====================================================================
    // State
    // ====================================================================

    /** The selected frame, or {@code null} when there is no open project. */
    private ProjectState.Frame frame() {
        ProjectStore p = host.project();
        return p == null || p.isClosed() ? null : p.state().frame();
    }

    /** Whether an effect can be turned on: depth effects need a captured depth. */
    private boolean enabled(int i) {
        return depthAvailable || !depthEffect(EFFECT_LIST[i][0]);
    }

    static boolean isOn(ProjectState.Effects e, int i) {
        return switch (EFFECT_LIST[i][0]) {
            case "bars" -> e.bars().on();
            case "vignette" -> e.vignette().on();
            case "dof" -> e.dof().on();
            case "bloom" -> e.bloom().on();
            case "rays" -> e.rays().on();
            case "haze" -> e.haze().on();
            case "grain" -> e.grain().on();
            default -> e.chroma().on();
        };
    }

    static int k(ProjectState.Effects e, int i) {
        return switch (EFFECT_LIST[i][0]) {
            case "bars" -> e.bars().h();
            case "vignette" -> e.vignette().k();
            case "dof" -> e.dof().k();
            case "bloom" -> e.bloom().k();
            case "rays" -> e.rays().k();
            case "haze" -> e.haze().k();
            case "grain" -> e.grain().k();
            default -> e.chroma().k();
        };
    }

    private static ProjectState.Effects fx(ProjectState.Effects e, String id,
                                           UnaryOperator<ProjectState.Fx> f) {
        return switch (id) {
            case "vignette" -> e.withVignette(f.apply(e.vignette()));
            case "bloom" -> e.withBloom(f.apply(e.bloom()));
            case "rays" -> e.withRays(f.apply(e.rays()));
            case "haze" -> e.withHaze(f.apply(e.haze()));
            case "grain" -> e.withGrain(f.apply(e.grain()));
            case "chroma" -> e.withChroma(f.apply(e.chroma()));
            default -> e;
        };
    }

    static ProjectState.Frame withOn(ProjectState.Frame fr, String id, boolean on) {
        ProjectState.Effects e = fr.effects();
        ProjectState.Effects n = switch (id) {
            case "bars" -> e.withBars(e.bars().withOn(on));
            case "dof" -> e.withDof(e.dof().withOn(on));
            default -> fx(e, id, f -> f.withOn(on));
        };
        return fr.withEffects(n);
    }

    static ProjectState.Frame withK(ProjectState.Frame fr, String id, int v) {
        ProjectState.Effects e = fr.effects();
        ProjectState.Effects n = switch (id) {
            // Bars store their value as a height, not a strength, so the slider value goes to
            // withH; its slider range is 4..18 in steps of 1, not 0..100.
            case "bars" -> e.withBars(e.bars().withH(v));
            case "dof" -> e.withDof(e.dof().withK(v));
            default -> fx(e, id, f -> f.withK(v));
        };
        return fr.withEffects(n);
    }

    private static int borderIndex(String id) {
        for (int i = 0; i < BORDER_IDS.length; i++) if (BORDER_IDS[i].equals(id)) return i;
        return 0;
    }

    private static int filterIndex(String id) {
        for (int i = 0; i < FILTER_LIST.length; i++) if (FILTER_LIST[i][0].equals(id)) return i;
        return -1;
    }

    /** The Russian label of a filter id ({@link #FILTER_LIST}). */
    public static String filterLabel(String id) {
        return FxNames.filterLabel(id);
    }

    /** The Russian label of an effect id ({@link #EFFECT_LIST}). */
    public static String effectLabel(String id) {
        return FxNames.effectLabel(id);
    }

    /** A frame with the depth-dependent effects switched off. */
    public static ProjectState.Frame withoutDepthEffects(ProjectState.Frame f) {
        return FxNames.withoutDepthEffects(f);
    }

    /** The Russian label of a border id (see {@link #BORDER_IDS}). */
    public static String borderLabel(String id) {
        return FxNames.borderLabel(id);
    }

    /** The processing line for a frame. */
    public static String processingLabel(ProjectState.Frame fr) {
        return FxNames.processing(fr);
    }

    // ====================================================================
    // Edits to the selected frame
    // ====================================================================

    /** Applies {@code f} to the selected frame. */
    private void apply(UnaryOperator<ProjectState.Frame> f, String key) {
        ProjectStore p = host.project();
        if (p == null || p.isClosed()) return;
        ProjectState s = p.state();
        p.apply(s.withFrame(f.apply(s.frame())), key);
    }

    private void begin(String key) {
        ProjectStore p = host.project();
        if (p != null && !p.isClosed()) p.history().beginGesture(key);
    }

    private void end() {
        ProjectStore p = host.project();
        if (p == null || p.isClosed()) return;
        History h = p.history();
        // Only gestures this panel opened, whose keys start with "frame.", are closed here, so a
        // release never ends a gesture begun elsewhere.
        if (h.inGesture() && h.gestureKey() != null && h.gestureKey().startsWith("frame."))
            h.endGesture();
    }

    /** Whether the selected frame has a captured depth (gates dof / haze / rays). */
    public void setDepthAvailable(boolean has) {
        this.depthAvailable = has;
    }

    public boolean depthAvailable() {
        return depthAvailable;
    }

    // ====================================================================
    // Input — same-cell press-release
    // ====================================================================

    /** The filter cell {@code i}'s rect in the current column width. */
    private int[] filterRect(int i, int col) {
        // The first FILTER_ROWS filters fill the left column top to bottom and the rest go to the
        // right column; with more than 2 * FILTER_ROWS filters, rows would run past the block's
        // reserved height.
        int c = i < FILTER_ROWS ? 0 : 1;
        int r = i < FILTER_ROWS ? i : i - FILTER_ROWS;
        return new int[]{x + c * (col + COL_GAP), filterRowsY + r * ROW, col, ROW};
    }

    private static boolean contains(int[] r, int mx, int my) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private boolean rowHovered(int i, int mx, int my) {
        return mx >= x && mx < x + w && my >= effectY[i] && my < effectY[i] + ROW;
    }

    /** The filter cell full-rect a point sits in (hover + press target). */
    private int filterAt(int mx, int my) {
        int col = filterColumn(w);
        for (int i = 0; i < FILTER_LIST.length; i++)
            if (contains(filterRect(i, col), mx, my)) return i;
        return -1;
    }

    /** The effect row a point sits in. */
    private int effectAt(int mx, int my) {
        for (int i = 0; i < EFFECT_LIST.length; i++)
            if (rowHovered(i, mx, my)) return i;
        return -1;
    }

    public boolean mouseClicked(int mx, int my, int button) {
        if (button != 0 || frame() == null) return false;
        // Sliders are tested before rows because an open effect slider lies directly below its row
        // and the filter slider sits under the filter cells; they take the press first.
        if (filterK.mouseClicked(mx, my)) return true;
        for (int i = 0; i < EFFECT_LIST.length; i++)
            if (effectOpen[i] && effectK[i].mouseClicked(mx, my)) return true;

        int f = filterAt(mx, my);
        if (f >= 0) {
            pressedFilter = f;
            return true;
        }
        int e = effectAt(mx, my);
        // A press on a disabled depth row is not consumed and falls through to the border
        // selector, which lies elsewhere, so it ends up ignored.
        if (e >= 0 && enabled(e)) {
            pressedEffect = e;
            return true;
        }
        return border.mouseClicked(mx, my);
    }

    public boolean mouseDragged(int mx, int my) {
        boolean took = false;
        if (filterK.dragging()) {
            filterK.mouseDragged(mx);
            took = true;
        }
        for (Slider s : effectK) {
            if (s.dragging()) {
                s.mouseDragged(mx);
                took = true;
            }
        }
        return took;
    }

    public boolean mouseReleased(int mx, int my) {
        boolean slid = filterK.mouseReleased();
        for (Slider s : effectK) slid |= s.mouseReleased();

        // Both pressed indices are cleared before any action, so a release off the pressed cell
        // simply cancels and a later release cannot reuse a stale press.
        int f = pressedFilter, e = pressedEffect;
        pressedFilter = -1;
        pressedEffect = -1;
        // The action fires only when the release lands on the same cell that was pressed;
        // enabled() is checked again because depth may have changed between press and release.
        if (f >= 0 && filterAt(mx, my) == f) return setFilter(FILTER_LIST[f][0]);
        if (e >= 0 && effectAt(mx, my) == e && enabled(e)) {
            ProjectState.Frame fr = frame();
            return fr != null && setEffect(EFFECT_LIST[e][0], !isOn(fr.effects(), e));
        }
        int b = border.mouseReleased(mx, my);
        if (b >= 0) return setBorder(BORDER_IDS[b]);
        // When no row or border acts, the result reports whether any slider was released, so the
        // caller still treats the end of a drag as handled.
        return slid;
    }

    /** Selects the frame's active filter. */
    boolean setFilter(String id) {
        ProjectState.Frame fr = frame();
        // An unknown id or a reselection of the current filter changes nothing and returns false,
        // which leaves history and the action log untouched.
        if (fr == null || filterIndex(id) < 0 || id.equals(fr.filter().id())) return false;
        apply(s -> s.withFilter(s.filter().withId(id)), null);
        ActionLog.note("fx:filter:" + id);
        return true;
    }

    /** Flips an effect's checkbox (depth effects refuse without depth). */
    boolean setEffect(String id, boolean on) {
        int i = effectIndex(id);
        ProjectState.Frame fr = frame();
        // Setting an effect to the state it already has returns false, so repeated toggles from
        // set() report "unchanged" instead of adding history entries.
        if (fr == null || i < 0 || !enabled(i) || isOn(fr.effects(), i) == on) return false;
        apply(s -> withOn(s, id, on), null);
        ActionLog.note("fx:" + id + ":" + (on ? "on" : "off"));
        return true;
    }

    /** Picks the frame's border. */
    boolean setBorder(String id) {
        ProjectState.Frame fr = frame();
        if (fr == null || id.equals(fr.border())) return false;
        apply(s -> s.withBorder(id), null);
        ActionLog.note("fx:border:" + id);
        return true;
    }

    private static int effectIndex(String id) {
        for (int i = 0; i < EFFECT_LIST.length; i++) if (EFFECT_LIST[i][0].equals(id)) return i;
        return -1;
    }

    // ====================================================================
    // Tips
    // ====================================================================

    /**
     * The tooltip under {@code (mx, my)}. An effect row is a tip zone only over
     * its label. Depth-disabled rows show why after the normal delay.
     */
    public class_2561 tip(int mx, int my) {
        Object target = null;
        String text = null;
        int e = effectAt(mx, my);
        // Only the label area counts as a tip zone: the row's left edge plus the label inset, the
        // text width and 4 px of slack.
        if (e >= 0 && mx < x + CHECK_X + textWidth(EFFECT_LIST[e][1]) + 4) {
            target = EFFECT_LIST[e][0];
            if (!enabled(e))
                text = NO_DEPTH_TIP;
            else
                // Quick mode uses the short tip only when the effect has one;
                // the detailed tip otherwise.
                text = host.mode() == EditHost.Mode.QUICK && EFFECT_LIST[e][4] != null
                        ? EFFECT_LIST[e][4] : EFFECT_LIST[e][3];
        }
        long now = class_156.method_658();
        // The delay restarts whenever the hovered target changes; targets are the effect id
        // strings from EFFECT_LIST, so identity comparison is enough here.
        if (target != tipTarget) {
            tipTarget = target;
            tipSince = now;
        }
        return text != null && now - tipSince >= TIP_DELAY_MS ? VssDraw.tip(text, null) : null;
    }

    private static int textWidth(String s) {
        class_310 mc = class_310.method_1551();
        // When no client font exists, a width of 6 px per character is used so tip zones still get
        // a size.
        return mc != null && mc.field_1772 != null ? mc.field_1772.method_1727(s) : s.length() * 6;
    }

    // ====================================================================
    // Flash + dump + describe
    // ====================================================================

    /**
     * Marks what differs between the two snapshots' selected frames as
     * flashing for a short ms-timed while.
     */
    public void flash(ProjectState from, ProjectState to) {
        // Either snapshot missing means there is nothing to compare; the frames themselves are
        // assumed present.
        if (from == null || to == null) return;
        ProjectState.Frame a = from.frame();
        ProjectState.Frame b = to.frame();
        long until = class_156.method_658() + FLASH_MS;
        if (!a.filter().id().equals(b.filter().id())) flashes.put("filter", until);
        if (a.filter().k() != b.filter().k()) flashes.put("filter.k", until);
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            boolean changed = isOn(a.effects(), i) != isOn(b.effects(), i)
                    || k(a.effects(), i) != k(b.effects(), i);
            // For dof the focus point also counts, so dragging the focus on the frame flashes its
            // row even when on and k are unchanged.
            if (EFFECT_LIST[i][0].equals("dof"))
                changed |= !a.effects().dof().focus().equals(b.effects().dof().focus());
            if (changed) flashes.put(EFFECT_LIST[i][0], until);
        }
        if (!a.border().equals(b.border())) flashes.put("border", until);
    }

    public void dump(LayoutDump d) {
        dump(d, null, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public void dump(LayoutDump d, String parent, int clipY0, int clipY1) {
        class_327 font = class_310.method_1551().field_1772;
        // The panel is clipped to [clipY0, clipY1); a child is dumped only when it fits inside
        // whole, so partly hidden rows are left out.
        int top = Math.max(y, clipY0);
        int bot = Math.min(y + height, clipY1);
        if (top >= bot) return;
        d.add("fx", parent, x, top, w, bot - top);
        BiPredicate<Integer, Integer> in =
                (yy, hh) -> yy >= clipY0 && yy + hh <= clipY1;
        if (in.test(filtersY, 9)) headDump(d, font, "fx.filters", FILTERS, FILTERS_NOTE, filtersY);
        int col = filterColumn(w);
        for (int i = 0; i < FILTER_LIST.length; i++) {
            int[] r = filterRect(i, col);
            if (!in.test(r[1], r[3])) continue;
            String id = "fx.filter." + FILTER_LIST[i][0];
            d.add(id, "fx", r[0], r[1], r[2], r[3]);
            d.vanilla(id + ".label", id, font, FILTER_LIST[i][1], r[0] + RADIO_TEXT_X, r[1] + 3);
        }
        if (in.test(filterKY, Slider.H)) filterK.dump(d, "fx.filter.k", "fx", font);
        if (in.test(effectsY, 9)) headDump(d, font, "fx.effects", EFFECTS, EFFECTS_NOTE, effectsY);
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            String id = "fx.effect." + EFFECT_LIST[i][0];
            if (in.test(effectY[i], ROW)) {
                d.add(id, "fx", x, effectY[i], w, ROW);
                d.add(id + ".check", id, x, effectY[i] + 2, 9, 9);
                d.vanilla(id + ".label", id, font, EFFECT_LIST[i][1], x + CHECK_X, effectY[i] + 3);
            }
            if (effectOpen[i] && in.test(effectK[i].top(), Slider.H))
                effectK[i].dump(d, id + ".k", "fx", font);
        }
        if (in.test(borderHeadY, 9)) headDump(d, font, "fx.border", BORDER, null, borderHeadY);
        if (in.test(borderY, ROW))
            border.dump(d, "fx.border.seg", "fx", font);
    }

    private void headDump(LayoutDump d, class_327 font, String id, String title, String note, int hy) {
        class_2561 t = DaldelinTokens.colus(DaldelinTokens.spaced(title));
        int tw = Math.round(DaldelinTokens.width(font, t, DaldelinTokens.colusScale(9.0F)));
        d.add(id, "fx", x, hy, tw, 9).text(title, LayoutDump.Font.COLUS, 9.0F);
        if (note != null)
            d.vanilla(id + ".note", "fx", font, note, x + tw + 6, hy + 1);
    }

    public String describe() {
        ProjectState.Frame fr = frame();
        StringBuilder sb = new StringBuilder();
        sb.append("fx=").append(x).append(',').append(y).append(',').append(w).append('x').append(height)
                .append(" depth=").append(depthAvailable);
        if (fr == null) return sb.append(" project=none").toString();
        sb.append(" filter=").append(fr.filter().id())
                .append('(').append(filterLabel(fr.filter().id())).append(')')
                .append('/').append(fr.filter().k())
                .append(" filterK=").append(filterK.top())
                .append(" enabled=").append(!"none".equals(fr.filter().id()));
        int col = filterColumn(w);
        sb.append(" filters=[");
        for (int i = 0; i < FILTER_LIST.length; i++) {
            int[] r = filterRect(i, col);
            if (i > 0) sb.append(' ');
            // Reported positions are a point inside each cell, offset by (4, 6) from its top-left,
            // which lands on the ring or checkbox.
            sb.append(FILTER_LIST[i][0]).append('@').append(r[0] + 4).append(',').append(r[1] + 6);
        }
        sb.append("] effects=[");
        for (int i = 0; i < EFFECT_LIST.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(EFFECT_LIST[i][0]).append(isOn(fr.effects(), i) ? ":on/" : ":off/")
                    .append(k(fr.effects(), i)).append(enabled(i) ? "" : ":disabled")
                    .append('@').append(x + 4).append(',').append(effectY[i] + 6);
            if (effectOpen[i]) sb.append(" k@").append(effectK[i].top());
        }
        ProjectState.Vec2 f = fr.effects().dof().focus();
        sb.append(String.format(Locale.ROOT, "] focus=%.3f,%.3f border=%s",
                f.x(), f.y(), fr.border()));
        return sb.toString();
    }

    /**
     * Sets a value by path: {@code filter}, {@code border}, {@code filter.k},
     * {@code focus} ("u v"), or any effect id — its name toggles it
     * ({@code on}/{@code true}/{@code 1}), its {@code .k} sets the strength.
     * Returns the message plus the fresh {@link #describe()}.
     */
    public String set(String path, String value) {
        ProjectState.Frame fr = frame();
        if (fr == null) return "no project";
        String v = value.trim();
        boolean done;
        try {
            if (path.equals("filter")) done = setFilter(v);
            else if (path.equals("border")) done = setBorder(v);
            else if (path.equals("filter.k")) {
                int n = Integer.parseInt(v);
                // Filter strength is clamped to 0..100, which is the slider's own range.
                apply(s -> s.withFilter(s.filter().withK(Math.max(0, Math.min(100, n)))), null);
                done = true;
            } else if (path.equals("focus")) {
                String[] uv = v.split("\\s+");
                // Fewer than two numbers throws an index error, which, like a parse error, is
                // caught below and reported as a bad value.
                double u = Double.parseDouble(uv[0]), vv = Double.parseDouble(uv[1]);
                apply(s -> s.withEffects(s.effects().withDof(
                        s.effects().dof().withFocus(
                                new ProjectState.Vec2(clamp01(u), clamp01(vv))))), null);
                done = true;
            } else if (path.endsWith(".k")) {
                String id = path.substring(0, path.length() - 2);
                int i = effectIndex(id);
                if (i < 0) return "unknown effect " + id;
                int n = Integer.parseInt(v);
                // Effect strength written by path is not clamped here, so the value reaches the
                // frame as given.
                apply(s -> withK(s, id, n), null);
                done = true;
            } else {
                if (effectIndex(path) < 0) return "unknown path " + path;
                // Any other value, such as "off" or "0", means off.
                done = setEffect(path, v.equals("on") || v.equals("true") || v.equals("1"));
            }
        } catch (RuntimeException e) {
            return "bad value '" + v + "' for " + path;
        }
        return (done ? "set " : "unchanged ") + path + " -> " + describe();
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
