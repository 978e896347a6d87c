/*
 * Lays out, draws and handles input for one scrollable panel column with four stacked sections:
 * post-processing pack rows, a catalogue of effect kinds laid out as segment rows, the list of
 * effects placed in the scene with an inline editor under the selected one, and weather controls.
 * Every render first runs layout, which records absolute y positions (section heads, rowYs, editor
 * bounds) in fields; tooltips, clicks, dump and describe then hit-test against whatever the last
 * layout stored. Mouse presses on packs, catalogue cells and effect rows are only recorded in the
 * pressed fields and take effect in mouseReleased when the release lands on the same target. Model
 * changes go through SceneEdit, with slider and scrub drags bracketed by beginGesture and
 * endGesture, and pack changes go through PackSwitch.request.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;
import ignis.votivess.fx.SceneRuntime;
import ignis.votivess.model.ProjectState;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.ScrollArea;
import ignis.votivess.ui.widgets.ScrubField;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.Slider;
import ignis.votivess.ui.widgets.Swatches;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.PackCatalog;
import ignis.votivess.workshop.PackSwitch;
import ignis.votivess.workshop.WorkshopSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5348;

/** The scene tab: post-processing packs, the effects catalogue, the placed effects
 *  and the weather, in one scrollable column. Every y-coordinate below is absolute
 *  and shifts with the scroll.
 *
 *  <p>It reads the project on paint and hands every change to {@link SceneEdit}. */
final class ScenePanel {

    /**
     * Inset of the column from each side of the panel; place subtracts it twice, so a 216-pixel
     * panel gives a 200-pixel column.
     */
    private static final int PAD = 8;
    /** Between a section title and its note. */
    private static final int NOTE_GAP = 6;
    /** A section title's line. */
    private static final int HEAD_H = 13;
    /** Space above the first section. */
    private static final int TOP = 3;
    /** One pack row, one effect row. */
    static final int ROW_H = 16;

    /**
     * nameX starts RADIO + NAME_GAP past the column's left edge, and the ring that radio draws is
     * 7 pixels across, matching this value.
     */
    private static final int RADIO = 7;       // the radio ring's size
    /** Between the radio and the pack's name. */
    private static final int NAME_GAP = 6;

    /** Size of the busy spinner. */
    private static final int SPIN = 8;

    /** Between the right-hand label and the name. */
    private static final int RIGHT_GAP = 8;
    /** A pack this Mac cannot run is shown dimmed, not hidden. */
    private static final float OFF_ALPHA = 0.32f;
    /**
     * Vertical space left after each section before the next section's title.
     */
    private static final int BLOCK_GAP = 14;

    /**
     * Height given to each catalogue Segments row; with FX_ROW_STEP at 20 this leaves 4 pixels
     * between rows, and dump uses it as the row's band when checking visibility.
     */
    private static final int FX_SEG_H = 16;
    /** Vertical step between the catalogue's segment rows. */
    private static final int FX_ROW_STEP = 20;
    /** The catalogue's group label line. */
    private static final int SUB_H = 12;

    /**
     * Line step for wrapped note text and for the empty-list message; layout reserves line count
     * times this value for each of them.
     */
    private static final int NOTE_STEP = 10;

    /**
     * Side of the square eye and cross buttons; with BTN_GAP at 2 the cross starts 16 pixels and
     * the eye 34 pixels before the column's right edge.
     */
    private static final int BTN = 16;
    /** Between the row's eye and the cross. */
    private static final int BTN_GAP = 2;
    /** How far the editor block reaches out past the column on each side. */
    private static final int ED_OUT = 4;

    /** The editor block's inner padding. */
    private static final int ED_PAD = 6;

    /** Cap for each xyz field's width. */
    private static final int XYZ_MAX_W = 84;
    /**
     * Horizontal gap between neighbouring xyz fields; layoutEditor subtracts two gaps before
     * splitting the inner width three ways.
     */
    private static final int XYZ_GAP = 4;
    /** Offset of the swatches past the colour label. */
    private static final int SWATCH_X = 40;

    /** Hover tint behind an icon button. */
    private static final int HOVER_BG = 0x14E8E2D8;

    /** The packs section's title. */
    static final String TITLE = "ОБРАБОТКА";
    /** Tooltip on the packs title. */
    static final String TIP = "Пак по-настоящему включается на время сборки кадра и выключается на выходе из мастерской.";

    /**
     * Right-hand label for a pack row whose player flag is set.
     */
    static final String PLAYER = "твой";
    /**
     * Right-hand label for a pack blocked on this machine; rightLabel checks it before the player
     * flag.
     */
    static final String MAC = "не для Mac";

    static final String FX_TITLE = "СПЕЦЭФФЕКТЫ";
    static final String FX_NOTE = "ставятся в 3D";
    /**
     * Group label drawn in gold above the catalogue's segment rows.
     */
    static final String FX_GROUP = "Воздух и вода";
    /**
     * Default catalogue note; layout replaces it with a placement prompt while a kind is being
     * placed.
     */
    static final String FX_HINT = "Выбери эффект и кликни по сцене — встанет на поверхность. Точку эффекта можно тянуть.";

    static final String LIST_TITLE = "В СЦЕНЕ";
    static final String LIST_EMPTY_NOTE = "пусто";

    /**
     * Wrapped to the column width both when layout reserves its height and when renderList draws
     * it.
     */
    static final String LIST_EMPTY = "Пока ничего. Эффекты из каталога выше встанут сюда.";

    /** Shown on a row whose effect is too far from the camera. */
    static final String FAR = "далеко · ";
    /**
     * Appended after the rounded distance, so a distance of 47.6 reads FAR + "48" + FAR_TAIL.
     */
    static final String FAR_TAIL = " бл.";

    /**
     * Right-hand label when the runtime reports the OTHER_DIM state for an effect.
     */
    static final String OTHER_DIM = "другой мир";

    /**
     * Tooltip for the eye button: HIDE while the effect is visible, SHOW while it is hidden; tip
     * adds the "Del" key hint only to DELETE.
     */
    static final String HIDE = "Скрыть";
    static final String SHOW = "Показать";
    static final String DELETE = "Удалить";

    /**
     * Slider labels in the editor block; COLOR is drawn to the left of the swatches.
     */
    static final String SIZE = "Размер";
    static final String POWER = "Сила";
    static final String COLOR = "Цвет";

    static final String WEATHER_TITLE = "ПОГОДА";
    /**
     * Note drawn beside the weather title.
     */
    static final String WEATHER_NOTE = "DaldelinWeather";
    /**
     * Drawn at the right of the weather title and returned as the tooltip over the weather
     * segments while the weather system is unavailable.
     */
    static final String NO_WEATHER = "DaldelinWeather не найден";
    /** Shown for the sparks effect when its system is missing. */
    static final String NO_DRAGONS = "DragonsSystem не найден";
    /** Tooltip on an xyz field's axis label. */
    static final String DRAG_TIP = "Тяни влево-вправо";

    /**
     * Read here only for the current pack's name in packLabel.
     */
    private final WorkshopSession session;
    private final WorkshopScreen screen;
    /**
     * Every model change made from this panel goes through this object.
     */
    private final SceneEdit edit;
    /**
     * Owns the scroll offset, the viewport, the clip and the scrollbar for the whole column.
     */
    private final ScrollArea scroll = new ScrollArea();

    /** The catalogue's kinds laid out as segment rows, by index into {@link SceneEdit#KINDS}. */
    private static final int[][] ROWS_FULL = {{0, 1, 2}, {3, 4}};
    /** The same kinds on a compact panel. */
    private static final int[][] ROWS_COMPACT = {{0, 1}, {2, 3, 4}};
    /**
     * One Segments per row for both grids, built up front so switching to compact only picks the
     * other array; each keeps its own placement.
     */
    private final Segments[] segFull = rowSegments(ROWS_FULL);
    private final Segments[] segCompact = rowSegments(ROWS_COMPACT);

    /**
     * Turns each row of kind indices into a Segments of the matching SceneEdit.NAMES labels; row
     * {2, 3, 4} of ROWS_COMPACT gets NAMES[2], NAMES[3] and NAMES[4], and every row is set to
     * FX_SEG_H.
     */
    private static Segments[] rowSegments(int[][] rows) {
        Segments[] out = new Segments[rows.length];
        for (int r = 0; r < rows.length; r++) {
            String[] labels = new String[rows[r].length];
            for (int i = 0; i < labels.length; i++) labels[i] = SceneEdit.NAMES[rows[r][i]];
            out[r] = new Segments(labels);
            out[r].setHeight(FX_SEG_H);
        }
        return out;
    }
    /**
     * Weather kind selector, labelled with SceneEdit.WEATHER_NAMES; a released index is mapped
     * through SceneEdit.WEATHER.
     */
    private final Segments weather;
    private final Slider weatherK;

    /**
     * Editor widgets shared by every effect; their callbacks act on whichever effect editorId
     * names when the callback runs.
     */
    private final ScrubField[] xyz = new ScrubField[3];
    private final Slider size;
    private final Slider power;
    private final Swatches swatches;

    /**
     * x and w are the column after PAD on both sides; panelX and panelW are the full panel, used
     * for the selection bar and for row hit tests.
     */
    private int x, w, panelX, panelW;
    private boolean compact;              // which segment grid is used
    /** Set by {@link #revealSelected}; handled on the next render. */
    private boolean revealPending;
    /** Width of the packs title as drawn; the tooltip hit area. */
    private int headW;
    /**
     * Absolute y positions written by layout and read by the render, input, dump and describe
     * methods.
     */
    private int headY, fxHeadY, fxGroupY, fxNoteY,
            listHeadY, listTop, weatherHeadY, contentH;
    /**
     * The catalogue note wrapped by the last layout; noteActive is true while a kind is being
     * placed, which switches the text and brightens it.
     */
    private List<String> noteLines = List.of();
    private boolean noteActive;
    /** Ids of the listed effects, in row order. */
    private final List<String> rowIds = new ArrayList<>();
    /** Top of each listed effect's row; rows are not evenly spaced once an editor opens. */
    private final List<Integer> rowYs = new ArrayList<>();
    /**
     * Both stay -1 when no editor is laid out; renderList and dump test editorTop before drawing
     * or dumping it.
     */
    private int editorTop = -1, editorBottom = -1;
    /**
     * colorY stays -1 for kinds without a colour; xyzY and xyzW keep the xyz row's geometry for
     * tipTarget and describe.
     */
    private int colorY = -1, xyzY, xyzW;
    /** The effect whose editor block is laid out, or null. */
    private String editorId;
    /** Presses waiting for their release. */
    private String pressedPack, pressedRow, pressedEye, pressedDel;
    /**
     * Index of the catalogue row that took the last press, or -1.
     */
    private int pressedFx = -1;
    /**
     * Tooltip text captured by tipTarget for a ScrubField target and handed back by tip.
     */
    private class_2561 fieldTip;

    /**
     * Wires each widget to SceneEdit: a drag or scrub begins a gesture under a key, each new value
     * is sent as it changes, and the release ends the gesture.
     */
    ScenePanel(WorkshopSession session, WorkshopScreen screen, SceneEdit edit) {
        this.session = session;
        this.screen = screen;
        this.edit = edit;

        weather = new Segments(SceneEdit.WEATHER_NAMES);
        // Strength slider bounded by the Consts weather range; values go straight to setWeatherK
        // inside a KEY_WEATHER_K gesture.
        weatherK = new Slider("Сила", Consts.WEATHER_K_MIN, Consts.WEATHER_K_MAX, Consts.FX_PARAM_STEP,
                null, null,
                () -> edit.beginGesture(SceneEdit.KEY_WEATHER_K),
                edit::setWeatherK, edit::endGesture);

        // One label and one colour per axis, passed to each ScrubField.
        String[] axes = {"X", "Y", "Z"};
        int[] colors = {-2074548, -9650102, -11760416};
        for (int a = 0; a < 3; a++) {
            // A final copy of the loop index so the listener below can capture its axis.
            final int axis = a;
            xyz[a] = new ScrubField(axes[a], colors[a], new ScrubField.Listener() {
                public void begin() { edit.beginGesture(SceneEdit.KEY_MOVE); }
                public void change(double v) {
                    // The effect is looked up again on every change, so a value arriving after the
                    // editor closed or the effect was deleted is dropped.
                    ProjectState.SceneFx f = edit.find(editorId);
                    if (f == null) return;
                    // Only this axis is replaced and the other two come from the effect's current
                    // position, so scrubbing X keeps the stored Y and Z.
                    edit.move(f.id(), withCoord(f.pos(), axis, v), null, SceneEdit.KEY_MOVE);
                }
                public void end() { edit.endGesture(); }
            });
        }

        // editorId is read when each value arrives, so the slider always edits the effect whose
        // editor is currently laid out.
        size = new Slider(SIZE, Consts.FX_SIZE_MIN, Consts.FX_SIZE_MAX, Consts.FX_PARAM_STEP, null, null,
                () -> edit.beginGesture(SceneEdit.KEY_PARAM),
                v -> edit.setSize(editorId, v), edit::endGesture);
        power = new Slider(POWER, Consts.FX_POWER_MIN, Consts.FX_POWER_MAX, Consts.FX_PARAM_STEP, null, null,
                () -> edit.beginGesture(SceneEdit.KEY_PARAM),
                v -> edit.setPower(editorId, v), edit::endGesture);
        // A picked swatch sets the colour of the effect named by editorId.
        swatches = new Swatches(Consts.FX_SWATCHES, c -> edit.setColor(editorId, c));
    }

    /**
     * Copies p with one coordinate replaced: axis 0 is x, 1 is y, and any other value is z. For
     * (1, 2, 3) with axis 1 and v = 5 the result is (1, 5, 3).
     */
    static ProjectState.Vec3 withCoord(ProjectState.Vec3 p, int axis, double v) {
        return axis == 0 ? new ProjectState.Vec3(v, p.y(), p.z())
                : axis == 1 ? new ProjectState.Vec3(p.x(), v, p.z())
                : new ProjectState.Vec3(p.x(), p.y(), v);
    }

    // ---------------------------------------------------------------- placement

    void place(EditorLayout l) {
        // Stores the panel geometry and the grid choice; the scroll area covers the full panel
        // width starting at the layout's content y.
        panelX = l.panelX();
        panelW = l.panelW();
        x = l.panelX() + PAD;
        w = l.panelW() - PAD * 2;
        compact = l.compact();
        scroll.place(l.panelX(), l.contentY(), l.panelW(), l.h());
    }

    /**
     * Starts a background refresh of the pack catalogue with a no-op callback; new rows appear
     * through PackCatalog.rows on later renders.
     */
    void opened() { PackCatalog.refreshAsync(() -> {}); }

    /** Scrolls the selected effect into view on the next render. */
    void revealSelected() { revealPending = true; }

    /** Whether the runtime can show this kind; assumed available when the probe fails. */
    private static boolean available(String kind) {
        // Only an explicit Boolean.FALSE marks the kind unavailable; any other result, including
        // null, counts as available.
        return !Boolean.FALSE.equals(StubGuard.call("session.SceneRuntime.available",
                () -> SceneRuntime.available(kind), true));
    }

    /**
     * Same rule as available: only an explicit FALSE from the probe hides the weather controls.
     */
    private static boolean weatherAvailable() {
        return !Boolean.FALSE.equals(StubGuard.call("session.SceneRuntime.weatherAvailable",
                SceneRuntime::weatherAvailable, true));
    }

    /** Which system an unavailable kind is missing. */
    private static String missing(String kind) {
        // Any kind other than "sparks" reports the weather system as missing.
        return "sparks".equals(kind) ? NO_DRAGONS : NO_WEATHER;
    }

    /** The runtime's live effects by id; empty when the probe fails. */
    private static Map<String, SceneRuntime.Fx> runtime() {
        // Built afresh on each call; if two runtime effects share an id, the later one in the list
        // wins.
        List<SceneRuntime.Fx> fx = StubGuard.call("session.SceneRuntime.effects",
                SceneRuntime::effects, null);
        Map<String, SceneRuntime.Fx> m = new HashMap<>();
        if (fx != null) for (SceneRuntime.Fx f : fx) m.put(f.id(), f);
        return m;
    }

    // ---------------------------------------------------------------- layout

    private int[][] fxRows() { return compact ? ROWS_COMPACT : ROWS_FULL; }
    /**
     * fxRows and fxSegs both follow compact, so row r of one always indexes Segments r of the
     * other.
     */
    private Segments[] fxSegs() { return compact ? segCompact : segFull; }

    /**
     * Returns {row, column} of a kind in the current grid, or null when it is absent; kind 3 is
     * {1, 0} in the full grid and {1, 1} in the compact one.
     */
    private int[] cellOf(int kind) {
        int[][] rows = fxRows();
        for (int r = 0; r < rows.length; r++)
            for (int i = 0; i < rows[r].length; i++)
                if (rows[r][i] == kind) return new int[] {r, i};
        return null;
    }

    /**
     * Asks each row's Segments which cell lies under the point and maps that cell back to its kind
     * index; -1 when no cell is hit.
     */
    private int kindAt(int mx, int my) {
        int[][] rows = fxRows();
        Segments[] seg = fxSegs();
        for (int r = 0; r < rows.length; r++) {
            int i = seg[r].at(mx, my);
            if (i >= 0) return rows[r][i];
        }
        return -1;
    }

    /** Returns the column's whole height. Every y below is absolute, and shifts with the offset. */
    private int layout(class_327 font, int top) {
        // A changed selection blurs the xyz fields before editorId is reset below, so a field left
        // in edit mode does not carry over to another effect's editor.
        if (editorId != null && !editorId.equals(edit.selectedId())) blur();

        // Packs section height is HEAD_H + rows × ROW_H + BLOCK_GAP; with four packs that is 13 +
        // 64 + 14 = 91 pixels.
        int y = top + TOP;
        headY = y; y += HEAD_H + PackCatalog.rows().size() * ROW_H + BLOCK_GAP;

        fxHeadY = y; y += HEAD_H;
        fxGroupY = y; y += SUB_H;
        // Each catalogue row is placed at the running y and the next one starts FX_ROW_STEP lower.
        for (Segments seg : fxSegs()) { seg.place(x, y, w); y += FX_ROW_STEP; }
        y += 2; fxNoteY = y;
        /* While placing, the note says where to click instead of the hint. */
        String kind = edit.placing();
        noteActive = kind != null;
        String note = noteActive
                ? "Кликни по сцене, куда поставить «" + SceneEdit.name(kind) + "». Esc — отмена."
                : FX_HINT;
        // The note's height depends on its wrapped line count, so it is wrapped here rather than
        // at draw time.
        noteLines = wrap(font, note, w);
        y += noteLines.size() * NOTE_STEP + BLOCK_GAP;

        listHeadY = y; y += HEAD_H;
        listTop = y;
        // Row lists and editor state are rebuilt from scratch each layout; layoutEditor sets the
        // editor fields again only for the selected effect.
        rowIds.clear(); rowYs.clear();
        colorY = -1; editorBottom = editorTop = -1; editorId = null;

        String sel = edit.selectedId();
        List<ProjectState.SceneFx> fx = edit.effects();
        // An empty list reserves room for the wrapped empty message instead of rows.
        if (fx.isEmpty()) y += NOTE_STEP * wrap(font, LIST_EMPTY, w).size();
        for (ProjectState.SceneFx f : fx) {
            rowIds.add(f.id());
            rowYs.add(y);
            y += ROW_H;
            // The selected row is followed by its editor block, which pushes every later row down;
            // this is why row tops are stored rather than computed from an index.
            if (f.id().equals(sel)) y = layoutEditor(f, y);
        }
        y += BLOCK_GAP;

        weatherHeadY = y; y += HEAD_H;
        // Weather segments take 18 pixels and the strength slider 24 before the column ends.
        weather.place(x, y, w); y += 18;
        weatherK.place(x, y, w); y += 24;

        // The height is relative to top, so it stays the same whatever the scroll offset.
        return y - top;
    }

    /** Commits-off any xyz field being edited unless the point is over it. */
    void blurOutside(int mx, int my) { blurFields(mx, my); }

    /**
     * Blurs only fields in edit mode that the point is not over, so pressing the field being
     * edited keeps it in edit mode.
     */
    private void blurFields(int mx, int my) {
        for (ScrubField f : xyz)
            if (f.editing() && !f.hovered(mx, my)) f.blur();
    }

    /**
     * The block reaches ED_OUT past each side and its inner width is w + 8 − 12; for w = 200 that
     * is 196, and the xyz fields get min(84, (196 − 8) / 3) = 62 pixels each, while w = 300 hits
     * the 84 cap.
     */
    private int layoutEditor(ProjectState.SceneFx f, int y) {
        editorId = f.id();
        editorTop = y;
        int ex = x - ED_OUT, iw = w + ED_OUT * 2 - ED_PAD * 2;

        // The band of SUB_H under the top padding holds the effect's name, which renderEditor
        // draws at editorTop + ED_PAD.
        int y1 = y + ED_PAD + SUB_H;
        xyzY = y1;
        xyzW = Math.min(XYZ_MAX_W, (iw - XYZ_GAP * 2) / 3);
        for (int a = 0; a < 3; a++) {
            xyz[a].place(ex + ED_PAD + a * (xyzW + XYZ_GAP), y1, xyzW);
            // Field values are reset from the model on every layout, so they show the stored
            // position after each move.
            xyz[a].setValue(a == 0 ? f.pos().x() : a == 1 ? f.pos().y() : f.pos().z());
        }
        // Rows after the xyz fields are 20, then 14 and 14 pixels apart.
        y1 += 20;
        size.place(ex + ED_PAD, y1, iw); size.setValue(f.size()); y1 += 14;
        power.place(ex + ED_PAD, y1, iw); power.setValue(f.power()); y1 += 14;
        // The colour row exists only for coloured kinds; otherwise colorY stays -1 and the
        // swatches are neither drawn nor clicked.
        if (SceneEdit.colored(f.kind())) {
            colorY = y1;
            swatches.place(ex + ED_PAD + SWATCH_X, y1);
            swatches.setSelected(f.color());
            y1 += 20;
        }
        y1 += 2;
        // The returned y is 2 pixels below editorBottom, so the next effect row starts just under
        // the block.
        editorBottom = y1;
        return y1 + 2;
    }

    /**
     * Splits s with the font into lines no wider than width and keeps each line's plain text.
     */
    private static List<String> wrap(class_327 font, String s, int width) {
        List<String> out = new ArrayList<>();
        for (class_5348 l : font.method_27527().method_27498(s, width, class_2583.field_24360)) {
            out.add(l.getString());
        }
        return out;
    }

    // ---------------------------------------------------------------- render

    void render(class_332 ctx, class_327 font, int mx, int my) {
        // Layout runs before setContent because the content height comes from layout itself.
        int top0 = scroll.top();
        contentH = layout(font, top0);
        scroll.setContent(contentH);
        /* Setting the content can clamp the offset; lay out again against the settled one. */
        if (scroll.top() != top0) contentH = layout(font, scroll.top());

        // A one-shot request: it is cleared even when the selected effect is not listed. The band
        // runs from the row's top to the editor's bottom, or to the row's own bottom when no
        // editor is open, and layout runs again because reveal can move the offset.
        if (revealPending) {
            revealPending = false;
            int i = rowIds.indexOf(edit.selectedId());
            if (i >= 0) {
                int top = scroll.top();
                int y0 = rowYs.get(i) - top;
                int y1 = (editorBottom >= 0 ? editorBottom : rowYs.get(i) + ROW_H) - top;
                scroll.reveal(y0, y1);
                contentH = layout(font, scroll.top());
            }
        }

        /* Hover only inside the viewport. */
        boolean in = scroll.contains(mx, my);
        // When the pointer is outside the viewport, hover coordinates are moved far off so no
        // widget drawn in the clip shows hover.
        int hx = in ? mx : -10000, hy = in ? my : -10000;

        // The finally block ends the clip even if a section throws while drawing.
        scroll.beginClip(ctx);
        try {
            renderPacks(ctx, font, hx, hy);
            renderCatalog(ctx, font, hx, hy);
            renderList(ctx, font, hx, hy);
            renderWeather(ctx, font, hx, hy);
        } finally {
            scroll.endClip(ctx);
        }

        // The scrollbar is drawn after the clip ends and gets the real mouse position rather than
        // the masked one.
        scroll.renderBar(ctx, mx, my);
    }

    /** A section head: the title in colus, then a dimmer note on the same line,
     *  ellipsized to end before {@code maxX}. Returns the title's width. */
    private static int head(class_332 ctx, class_327 font, String title,
                            String note, int hx, int hy, int noteColor, int maxX) {
        // The title is letter-spaced and drawn scaled; the note starts NOTE_GAP after the title's
        // measured width, one pixel lower, and is ellipsized to fit up to maxX.
        class_2561 t = DaldelinTokens.colus(DaldelinTokens.spaced(title));
        float cs = DaldelinTokens.colusScale(9f);
        DaldelinTokens.draw(ctx, font, t, hx, hy, cs, DaldelinTokens.ACCENT);
        int tw = Math.round(DaldelinTokens.width(font, t, cs));
        if (note != null) {
            int nx = hx + tw + NOTE_GAP;
            ctx.method_25303(font, VssDraw.ellipsize(font, note, maxX - nx), nx, hy + 1, noteColor);
        }
        return tw;
    }

    /**
     * First pack row's top, directly under the packs title line.
     */
    private int rowsTop() {
        return headY + HEAD_H;
    }

    // -- packs

    private void renderPacks(class_332 ctx, class_327 font, int mx, int my) {
        // The title's drawn width is kept as the tooltip hit area for tipTarget.
        headW = head(ctx, font, TITLE, headerLabel(), x, headY, DaldelinTokens.INK_OFF, x + w);

        List<PackCatalog.Row> rows = PackCatalog.rows();
        int hover = rowAt(rows, mx, my);
        /* The pack being switched to, while the switch is in progress. */
        String building = PackSwitch.freezing() ? PackSwitch.target() : null;

        for (int i = 0; i < rows.size(); i++) {
            // Rows are evenly spaced from rowsTop, the same formula used by rowAt, dump and
            // describe.
            renderRow(ctx, font, rows.get(i), rowsTop() + i * ROW_H, i == hover, building);
        }
    }

    /** One pack row: radio, name, and a right-hand label or spinner. */
    private void renderRow(class_332 ctx, class_327 font, PackCatalog.Row r,
                           int ry, boolean hover, String building) {
        // Blocked packs are drawn at reduced alpha rather than left out.
        float a = r.macBlocked() ? OFF_ALPHA : 1f;
        // Rows that cannot be clicked get no hover highlight.
        boolean hot = hover && clickable(r);

        // Ring colour: accent for the current pack, bright ink when hovered and clickable,
        // otherwise a hairline colour.
        int ring = r.current() ? DaldelinTokens.ACCENT : hot ? DaldelinTokens.INK_HI : DaldelinTokens.HAIR2;
        int radioY = ry + 4;
        radio(ctx, x, radioY, DaldelinTokens.alpha(ring, a));
        // The current pack also gets a 3 × 3 dot inside its ring.
        if (r.current()) ctx.method_25294(x + 2, radioY + 2, x + 5, radioY + 5, DaldelinTokens.ACCENT);

        int textY = ry + 4;

        /* Right column: the spinner for the pack being built, else its label (none for the active pack). */
        int rightW = 0;
        // The pack being switched to shows a spinner in place of its label.
        if (r.id().equals(building)) {
            Icons.spinner(ctx, x + w - SPIN, ry + 4, SPIN, DaldelinTokens.INK);
            rightW = SPIN;
        } else {
            String right = rightLabel(r);
            if (right != null) {
                // Only a pack that is neither blocked nor the player's, and whose estimate counts
                // as danger, gets the danger colour.
                int color = r.macBlocked() ? DaldelinTokens.INK_OFF
                        : r.player() ? DaldelinTokens.INK_OFF
                        : PackCatalog.danger(r.estimateSec()) ? DaldelinTokens.DANGER : DaldelinTokens.INK_OFF;
                rightW = font.method_1727(right);
                ctx.method_25303(font, right, x + w - rightW, textY, color);
            }
        }

        /* The name is cut to the space left by the right-hand label. */
        int nameX = x + RADIO + NAME_GAP;
        // The name ends RIGHT_GAP before the right-hand label; with w = 200 and a 30-pixel label,
        // nameX = x + 13 and nameFit = 200 − 38 − 13 = 149.
        int nameFit = x + w - (rightW > 0 ? rightW + RIGHT_GAP : 0) - nameX;
        String name = VssDraw.ellipsize(font, r.label(), nameFit);
        int ink = r.current() ? DaldelinTokens.INK_HI : DaldelinTokens.INK2;
        ctx.method_25303(font, name, nameX, textY, DaldelinTokens.alpha(ink, a));
    }

    /** The right-hand label of a pack row, shared by {@link #renderRow} and
     *  {@link #describe()}; null for the active pack. */
    private static String rightLabel(PackCatalog.Row r) {
        // Order matters: current returns null first, then blocked, then player, then the time
        // estimate.
        if (r.current()) return null;
        if (r.macBlocked()) return MAC;
        if (r.player()) return PLAYER;
        return PackCatalog.estimateLabel(r.estimateSec());
    }

    /**
     * Eight spans trace a 7 × 7 ring with cut corners, starting at (rx, ry).
     */
    private static void radio(class_332 ctx, int rx, int ry, int color) {
        ctx.method_25294(rx + 2, ry, rx + 5, ry + 1, color);
        ctx.method_25294(rx + 1, ry + 1, rx + 2, ry + 2, color);
        ctx.method_25294(rx + 5, ry + 1, rx + 6, ry + 2, color);
        ctx.method_25294(rx, ry + 2, rx + 1, ry + 5, color);
        ctx.method_25294(rx + 6, ry + 2, rx + 7, ry + 5, color);
        ctx.method_25294(rx + 1, ry + 5, rx + 2, ry + 6, color);
        ctx.method_25294(rx + 5, ry + 5, rx + 6, ry + 6, color);
        ctx.method_25294(rx + 2, ry + 6, rx + 5, ry + 7, color);
    }

    /** The pack switch's own header text while it has one, else the current pack's label. */
    String headerLabel() {
        // The switch's header text takes precedence while PackSwitch supplies one.
        String h = PackSwitch.headerLabel();
        return h != null ? h : packLabel();
    }

    String packLabel() {
        String pack = session.packName();
        // A null or empty pack name falls back to a fixed placeholder label.
        return pack != null && !pack.isEmpty() ? pack : "Без обработки";
    }

    /** The active pack, a pack blocked on Mac, and every row during a switch take no clicks. */
    private static boolean clickable(PackCatalog.Row r) {
        return !r.current() && !r.macBlocked() && !PackSwitch.freezing();
    }

    private int rowAt(List<PackCatalog.Row> rows, int mx, int my) {
        // Rejects points outside the column or above the first row; e.g. my = rowsTop + 35 gives
        // row 2, and any index past the last row gives -1.
        if (mx < x || mx >= x + w || my < rowsTop()) return -1;
        int i = (my - rowsTop()) / ROW_H;
        return i < rows.size() ? i : -1;
    }

    // -- catalogue

    private void renderCatalog(class_332 ctx, class_327 font, int mx, int my) {
        head(ctx, font, FX_TITLE, FX_NOTE, x, fxHeadY, DaldelinTokens.INK_OFF, x + w);
        ctx.method_25303(font, FX_GROUP, x, fxGroupY, DaldelinTokens.GOLD);

        /* The kind being placed shows as the selected segment. */
        int active = SceneEdit.kindIndex(edit.placing());
        int[][] rows = fxRows();
        Segments[] seg = fxSegs();
        for (int r = 0; r < rows.length; r++) {
            int on = -1;
            for (int i = 0; i < rows[r].length; i++) {
                int k = rows[r][i];
                // Enabled state is set on every render from the kind's system and whether a
                // project exists.
                seg[r].setEnabled(i, available(SceneEdit.KINDS[k]) && edit.project() != null);
                if (k == active) on = i;
            }
            // on stays -1 when the kind being placed is not in this row, so nothing is marked
            // selected there.
            seg[r].render(ctx, font, on, mx, my);
        }

        // The placement prompt is drawn brighter than the default hint.
        int color = noteActive ? DaldelinTokens.INK2 : DaldelinTokens.INK_OFF;
        for (int i = 0; i < noteLines.size(); i++)
            ctx.method_25303(font, noteLines.get(i), x, fxNoteY + i * NOTE_STEP, color);
    }

    // -- placed effects

    private void renderList(class_332 ctx, class_327 font, int mx, int my) {
        List<ProjectState.SceneFx> fx = edit.effects();
        // The title's note shows the effect count, or a word for an empty list.
        head(ctx, font, LIST_TITLE, fx.isEmpty() ? LIST_EMPTY_NOTE : Integer.toString(fx.size()),
                x, listHeadY, DaldelinTokens.INK_OFF, x + w);

        if (fx.isEmpty()) {
            List<String> lines = wrap(font, LIST_EMPTY, w);
            for (int i = 0; i < lines.size(); i++)
                ctx.method_25303(font, lines.get(i), x, listTop + i * NOTE_STEP, DaldelinTokens.INK_OFF);
            return;
        }

        // The runtime states are fetched once per render and looked up per row by id.
        Map<String, SceneRuntime.Fx> rt = runtime();
        String sel = edit.selectedId();

        for (int i = 0; i < fx.size(); i++) {
            ProjectState.SceneFx f = fx.get(i);
            // Index i matches because layout built rowYs from edit.effects() earlier in this same
            // render.
            int ry = rowYs.get(i);
            renderFxRow(ctx, font, f, rt.get(f.id()), ry, f.id().equals(sel), mx, my);
            // The editor is drawn right after its row; editorTop is checked because layout may
            // have cleared it.
            if (f.id().equals(sel) && editorTop >= 0) renderEditor(ctx, font, f, mx, my);
        }
    }

    /** One effect row: name, runtime state on the right, eye and cross buttons. */
    private void renderFxRow(class_332 ctx, class_327 font, ProjectState.SceneFx f,
                             SceneRuntime.Fx rt, int ry, boolean selected, int mx, int my) {
        // A 2-pixel accent bar at the panel's left edge marks the selected row.
        if (selected) ctx.method_25294(panelX, ry, panelX + 2, ry + ROW_H, DaldelinTokens.ACCENT);

        /* Why the runtime is not showing it, if it is far or in another dimension. */
        String right = rt != null && rt.state() == SceneRuntime.State.FAR
                ? FAR + Math.round(rt.distance()) + FAR_TAIL
                : rt != null && rt.state() == SceneRuntime.State.OTHER_DIM
                ? OTHER_DIM : null;
        // A hidden effect, or one the runtime reports far away or in another dimension, has its
        // name dimmed.
        boolean off = f.hidden() || right != null;

        // The cross sits at the column's right edge and the eye BTN_GAP to its left; tipTarget and
        // mouseClicked compute the same positions.
        int delX = x + w - BTN, eyeX = delX - BTN_GAP - BTN;
        int textY = ry + 4;

        // The state label ends 4 pixels before the eye, and the name fits between x + 2 and that
        // label minus RIGHT_GAP.
        int rightW = right == null ? 0 : font.method_1727(right);
        if (right != null) ctx.method_25303(font, right, eyeX - 4 - rightW, textY, DaldelinTokens.INK_OFF);
        String name = VssDraw.ellipsize(font, SceneEdit.name(f.kind()),
                eyeX - 4 - (right == null ? 0 : rightW + RIGHT_GAP) - (x + 2));
        ctx.method_25303(font, name, x + 2, textY,
                off ? DaldelinTokens.INK_OFF : selected ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);

        // The eye icon follows the hidden flag.
        iconButton(ctx, f.hidden() ? Icons.EYE_OFF : Icons.EYE, eyeX, ry, mx, my);
        iconButton(ctx, Icons.CROSS, delX, ry, mx, my);

        // While SceneEdit reports the effect as flashing, a 1-pixel accent border is drawn around
        // its row.
        if (edit.flashing(f.id()))
            VssDraw.border(ctx, x - 2, ry, w + 4, ROW_H, 1, DaldelinTokens.ACCENT);
    }

    /**
     * Hover is tested against the button's own square, which gets a tint behind a brighter icon.
     */
    private static void iconButton(class_332 ctx, Icons.Icon icon, int bx, int by, int mx, int my) {
        boolean hover = hit(bx, by, mx, my);
        if (hover) ctx.method_25294(bx, by, bx + BTN, by + BTN, HOVER_BG);
        Icons.drawIn(ctx, icon, bx, by, BTN, BTN, hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
    }

    /**
     * Half-open bounds, so neighbouring buttons never both claim a pixel.
     */
    private static boolean hit(int bx, int by, int mx, int my) {
        return mx >= bx && mx < bx + BTN && my >= by && my < by + BTN;
    }

    /**
     * Background plus left, right and bottom edges; the top has no edge and joins the row above.
     */
    private void renderEditor(class_332 ctx, class_327 font, ProjectState.SceneFx f, int mx, int my) {
        int ex = x - ED_OUT, ew = w + ED_OUT * 2;
        ctx.method_25294(ex, editorTop, ex + ew, editorBottom, VssDraw.opaque(DaldelinTokens.LEATHER));
        ctx.method_25294(ex, editorTop, ex + 1, editorBottom, DaldelinTokens.LEATHER_EDGE);
        ctx.method_25294(ex + ew - 1, editorTop, ex + ew, editorBottom, DaldelinTokens.LEATHER_EDGE);
        ctx.method_25294(ex, editorBottom - 1, ex + ew, editorBottom, DaldelinTokens.LEATHER_EDGE);

        // Effect name at the top-left of the block, in the SUB_H band that layoutEditor left for
        // it.
        ctx.method_25303(font, SceneEdit.name(f.kind()), ex + ED_PAD, editorTop + ED_PAD, DaldelinTokens.GOLD);

        for (int a = 0; a < 3; a++) xyz[a].render(ctx, font, mx, my);

        size.render(ctx, font, mx, my);
        power.render(ctx, font, mx, my);
        // Colour label and swatches only when layout gave this kind a colour row.
        if (colorY >= 0) {
            ctx.method_25303(font, COLOR, ex + ED_PAD, colorY + 3, DaldelinTokens.GOLD);
            swatches.render(ctx, mx, my);
        }
    }

    // -- weather

    private void renderWeather(class_332 ctx, class_327 font, int mx, int my) {
        // Weather controls take input only when the weather system is present and a project is
        // open.
        boolean ok = weatherAvailable() && edit.project() != null;
        // When the weather system is missing, the note ends before the NO_WEATHER text and its gap
        // so the two don't overlap.
        head(ctx, font, WEATHER_TITLE, WEATHER_NOTE, x, weatherHeadY, DaldelinTokens.INK_OFF,
                weatherAvailable() ? x + w : x + w - font.method_1727(NO_WEATHER) - RIGHT_GAP);
        if (!weatherAvailable()) {
            ctx.method_25303(font, NO_WEATHER, x + w - font.method_1727(NO_WEATHER),
                    weatherHeadY + 1, DaldelinTokens.INK_OFF);
        }

        // Kind and strength are read from the scene model on every render.
        ProjectState.Weather wth = edit.scene().weather();
        weather.setEnabled(ok);
        weather.render(ctx, font, SceneEdit.weatherIndex(wth.kind()), mx, my);

        // Strength is disabled while the kind is "none".
        weatherK.setEnabled(ok && !"none".equals(wth.kind()));
        // The slider is reset to the stored value each render, so the model's value is what shows.
        weatherK.setValue(wth.k());
        weatherK.render(ctx, font, mx, my);

        // The flash border starts 2 pixels above the segments and is 34 pixels tall, covering the
        // segments and the slider below.
        if (edit.flashing("weather"))
            VssDraw.border(ctx, x - 2, weather.top() - 2, w + 4, 34, 1, DaldelinTokens.ACCENT);
    }

    // ---------------------------------------------------------------- input

    /** The tooltip target under a point: a tip string, an xyz field, or null. */
    Object tipTarget(int mx, int my) {
        // Targets are tried in order: packs title, catalogue cell, row buttons, xyz fields,
        // weather segments.
        if (!scroll.contains(mx, my)) return null;
        // The title's hit band is headW wide and runs from 2 pixels above headY to 11 below it, 13
        // pixels in all.
        if (mx >= x && mx < x + headW && my >= headY - 2 && my < headY + 9 + 2) return TIP;

        int k = kindAt(mx, my);
        // An available kind returns null, so no tooltip shows over it and the lookup stops there.
        if (k >= 0) return available(SceneEdit.KINDS[k]) ? null : missing(SceneEdit.KINDS[k]);

        int delX = x + w - BTN, eyeX = delX - BTN_GAP - BTN;
        // Every listed row's cross and eye squares are checked.
        for (int r = 0; r < rowIds.size(); r++) {
            int ry = rowYs.get(r);
            if (hit(delX, ry, mx, my)) return DELETE;
            if (hit(eyeX, ry, mx, my)) {
                ProjectState.SceneFx f = edit.find(rowIds.get(r));
                return f != null && f.hidden() ? SHOW : HIDE;
            }
        }

        if (editorId != null) {
            for (int a = 0; a < 3; a++) {
                // The first ScrubField.CELL pixels of each field form its axis label and give
                // DRAG_TIP; elsewhere the field's own tip is used.
                int fx = x - ED_OUT + ED_PAD + a * (xyzW + XYZ_GAP);
                if (mx >= fx && mx < fx + ScrubField.CELL && my >= xyzY && my < xyzY + ScrubField.H) return DRAG_TIP;
                /* The field's own tip is kept and returned by tip() for this target. */
                class_2561 t = xyz[a].tip(mx, my);
                if (t != null) {
                    fieldTip = t;
                    return xyz[a];
                }
            }
        }

        // Weather segments give a tooltip only while the weather system is missing.
        if (weather.at(mx, my) >= 0 && !weatherAvailable()) return NO_WEATHER;
        return null;
    }

    /** The tooltip text for a target from {@link #tipTarget}. */
    class_2561 tip(Object target) {
        // A ScrubField target returns fieldTip as left by the last tipTarget, so tip must follow
        // the matching tipTarget call; strings are accepted only when they equal one of the known
        // tooltip constants.
        if (target == null) return null;
        if (target instanceof ScrubField) return fieldTip;
        if (target instanceof String s && (s.equals(TIP) || s.equals(NO_WEATHER) || s.equals(NO_DRAGONS)
                || s.equals(HIDE) || s.equals(SHOW) || s.equals(DELETE) || s.equals(DRAG_TIP)))
            return VssDraw.tip(s, s.equals(DELETE) ? "Del" : null);
        return null;
    }

    /** An xyz field under the cursor takes the wheel first; otherwise the column scrolls. */
    boolean wheel(int mx, int my, double amount) {
        // Outside the viewport the wheel is not taken at all.
        if (!scroll.contains(mx, my)) return false;
        if (editorId != null)
            for (ScrubField f : xyz) if (f.wheel(mx, my, amount)) return true;
        return scroll.wheel(mx, my, amount);
    }

    boolean mouseClicked(int mx, int my) {
        // Any xyz field not under the press leaves edit mode before the press is routed.
        blurFields(mx, my);

        /* The scrollbar goes ahead of the rows under it. */
        if (scroll.mouseClicked(mx, my)) return true;

        // Presses outside the viewport are left for other panels.
        if (!scroll.contains(mx, my)) return false;

        /* Presses are recorded here and acted on in mouseReleased. */
        List<PackCatalog.Row> rows = PackCatalog.rows();
        int i = rowAt(rows, mx, my);
        // A press on a row that cannot be clicked still returns true, so it is consumed without a
        // later switch.
        if (i >= 0) { pressedPack = clickable(rows.get(i)) ? rows.get(i).id() : null; return true; }

        Segments[] seg = fxSegs();
        for (int r = 0; r < seg.length; r++)
            if (seg[r].mouseClicked(mx, my)) { pressedFx = r; return true; }

        if (editorId != null) {
            // Editor widgets are checked before the row loop so presses inside the open block
            // reach them.
            for (ScrubField f : xyz) if (f.mouseClicked(mx, my)) return true;
            if (size.mouseClicked(mx, my) || power.mouseClicked(mx, my)) return true;
            if (colorY >= 0 && swatches.mouseClicked(mx, my)) return true;
            /* The editor block's own empty space takes the press too. */
            if (my >= editorTop && my < editorBottom && mx >= x - ED_OUT && mx < x + w + ED_OUT)
                return true;
        }

        for (int r = 0; r < rowIds.size(); r++) {
            int ry = rowYs.get(r);
            // Effect rows span the full panel width for hit tests, wider than the column.
            if (my < ry || my >= ry + ROW_H || mx < panelX || mx >= panelX + panelW) continue;
            int delX = x + w - BTN, eyeX = delX - BTN_GAP - BTN;
            // The cross, then the eye, then the rest of the row decide which press is recorded.
            if (hit(delX, ry, mx, my)) pressedDel = rowIds.get(r);
            else if (hit(eyeX, ry, mx, my)) pressedEye = rowIds.get(r);
            else pressedRow = rowIds.get(r);
            return true;
        }

        // Weather segments, then the strength slider, get the press last.
        if (weather.mouseClicked(mx, my)) return true;
        return weatherK.mouseClicked(mx, my);
    }

    boolean mouseDragged(int mx, int my) {
        boolean took = false;
        // Every widget in a drag gets the move; took reports whether any of them is dragging.
        if (scroll.dragging()) { scroll.mouseDragged(my); took = true; }
        // Each xyz field gets the drag with two modifier flags taken from class_437.
        for (ScrubField f : xyz) { f.mouseDragged(mx, class_437.method_25442(), class_437.method_25441()); took |= f.dragging(); }
        // Sliders only receive the move while they are dragging.
        for (Slider s : new Slider[] {size, power, weatherK})
            if (s.dragging()) { s.mouseDragged(mx); took = true; }
        return took;
    }

    boolean mouseReleased(int mx, int my) {
        // The scroll area and every xyz field get the release before any pending press is handled.
        scroll.mouseReleased();
        for (ScrubField f : xyz) f.mouseReleased(mx, my);
        /* Every slider gets the release, so none is left mid-gesture. */
        boolean slid = false;
        slid |= size.mouseReleased();
        slid |= power.mouseReleased();
        slid |= weatherK.mouseReleased();
        // A release on the swatches returns at once.
        if (colorY >= 0 && swatches.mouseReleased(mx, my)) return true;

        /* A pack switch is requested when the press is released on the same row. */
        String pack = pressedPack;
        pressedPack = null;
        if (pack != null) {
            List<PackCatalog.Row> rows = PackCatalog.rows();
            int i = rowAt(rows, mx, my);
            return i >= 0 && rows.get(i).id().equals(pack) && clickable(rows.get(i))
                    && PackSwitch.request(pack) == null;
        }

        // The released cell index is mapped back to its kind through the same row of the current
        // grid, then placement of that kind is toggled.
        int fx = pressedFx;
        pressedFx = -1;
        if (fx >= 0) {
            int i = fxSegs()[fx].mouseReleased(mx, my);
            if (i < 0) return false;
            edit.togglePlacing(SceneEdit.KINDS[fxRows()[fx][i]]);
            return true;
        }

        // All three recorded ids are copied and cleared together, so a press that misses its
        // release cannot fire on a later one.
        String row = pressedRow, eye = pressedEye, del = pressedDel;
        pressedDel = pressedEye = pressedRow = null;
        if (row != null && row.equals(rowUnder(mx, my))) {
            edit.select(row.equals(edit.selectedId()) ? null : row);  // clicking the selected row deselects it
            return true;
        }
        if (eye != null && eye.equals(rowUnder(mx, my))) { edit.toggleHidden(eye); return true; }
        if (del != null && del.equals(rowUnder(mx, my))) { edit.delete(del); return true; }

        // A released weather index is mapped through SceneEdit.WEATHER.
        int wi = weather.mouseReleased(mx, my);
        if (wi >= 0) { edit.setWeather(SceneEdit.WEATHER[wi]); return true; }
        // Otherwise the result reports whether any slider ended a drag on this release.
        return slid;
    }

    /** The effect row under a point, or null. */
    private String rowUnder(int mx, int my) {
        // Same bounds as mouseClicked's row test: full panel width and ROW_H tall.
        for (int r = 0; r < rowIds.size(); r++) {
            int ry = rowYs.get(r);
            if (my >= ry && my < ry + ROW_H && mx >= panelX && mx < panelX + panelW) return rowIds.get(r);
        }
        return null;
    }

    // ---------------------------------------------------------------- fields

    /** Whether an xyz field has keyboard focus. */
    boolean editing() {
        // True while any of the three fields is in edit mode.
        for (ScrubField f : xyz) if (f.editing()) return true;
        return false;
    }

    boolean keyPressed(int key, int mods) {
        // The first field that consumes the key stops the loop.
        for (ScrubField f : xyz) if (f.keyPressed(key, mods)) return true;
        return false;
    }

    boolean charTyped(char c) {
        for (ScrubField f : xyz) if (f.charTyped(c)) return true;
        return false;
    }

    /**
     * Every xyz field leaves edit mode.
     */
    void blur() {
        for (ScrubField f : xyz) f.blur();
    }

    /** Scrolls the column: {@code top}, {@code end}, or an offset in pixels. */
    String scrollTo(String arg) {
        // Any argument other than "top" or "end" must parse as an integer, or Integer.parseInt
        // throws NumberFormatException.
        switch (arg) {
            case "top" -> scroll.setOffset(0);
            case "end" -> scroll.toEnd();
            default -> scroll.setOffset(Integer.parseInt(arg));
        }
        return scroll.describe();
    }

    int[] fxCenter(String kind) {
        // Kind name to index to grid cell to that cell's centre; null when the kind is unknown or
        // not in the current grid.
        int i = SceneEdit.kindIndex(kind);
        int[] c = i < 0 ? null : cellOf(i);
        return c == null ? null : fxSegs()[c[0]].center(c[1]);
    }

    // ---------------------------------------------------------------- dump

    /** Writes the visible parts of the column into the layout dump. */
    void dump(LayoutDump d, class_327 font, String parent) {
        // Entries are added only for parts that lie wholly inside the viewport.
        scroll.dump(d, "scene.scroll", parent);
        String p = "scene.scroll";

        titleDump(d, font, "scene.title", p, TITLE, headY);

        List<PackCatalog.Row> rows = PackCatalog.rows();
        for (int i = 0; i < rows.size(); i++) {
            int ry = rowsTop() + i * ROW_H;
            // Pack row ids are numbered from 1.
            if (visible(ry, ROW_H)) d.add("scene.row." + (i + 1), p, x, ry, w, ROW_H);
        }

        titleDump(d, font, "scene.fx", p, FX_TITLE, fxHeadY);
        Segments[] seg = fxSegs();
        for (int r = 0; r < seg.length; r++) {
            if (visible(seg[r].top(), FX_SEG_H))
                seg[r].dump(d, "scene.fx.row" + (r + 1), p, font);
        }
        for (int i = 0; i < noteLines.size(); i++) {
            int ny = fxNoteY + i * NOTE_STEP;
            // Each note line is checked as an 8-pixel band.
            if (visible(ny, 8)) d.vanilla("scene.fx.note." + i, p, font, noteLines.get(i), x, ny);
        }

        titleDump(d, font, "scene.list", p, LIST_TITLE, listHeadY);
        for (int r = 0; r < rowIds.size(); r++) {
            int ry = rowYs.get(r);
            if (visible(ry, ROW_H)) d.add("scene.list." + rowIds.get(r), p, x, ry, w, ROW_H);
        }
        // The editor is dumped only when its whole block is visible, and its widgets are listed
        // under it.
        if (editorTop >= 0 && visible(editorTop, editorBottom - editorTop)) {
            d.add("scene.editor", p, x - ED_OUT, editorTop, w + ED_OUT * 2, editorBottom - editorTop);
            for (int a = 0; a < 3; a++)
                xyz[a].dump(d, "scene.editor." + "xyz".charAt(a), "scene.editor", font);
            size.dump(d, "scene.editor.size", "scene.editor", font);
            power.dump(d, "scene.editor.power", "scene.editor", font);
            if (colorY >= 0) swatches.dump(d, "scene.editor.color", "scene.editor");
        }

        titleDump(d, font, "scene.weather", p, WEATHER_TITLE, weatherHeadY);
        // Weather segments and slider are checked against their own fixed heights.
        if (visible(weather.top(), Segments.H)) weather.dump(d, "scene.weather.kind", p, font);
        if (visible(weatherK.top(), Slider.H)) weatherK.dump(d, "scene.weather.k", p, font);
    }

    /** Whether a band lies wholly inside the scrolled viewport. */
    private boolean visible(int y, int h) {
        // The band must lie wholly between top + offset and top + offset + viewHeight; with top
        // 40, offset 100 and height 200, a 16-pixel row fits only for y from 140 to 324.
        return y >= scroll.top() + scroll.offset()
                && y + h <= scroll.top() + scroll.offset() + scroll.viewHeight();
    }

    private void titleDump(LayoutDump d, class_327 font, String id, String parent, String s, int ty) {
        // Uses a 9-pixel title height and the same width rule as head.
        if (!visible(ty, 9)) return;
        class_2561 t = DaldelinTokens.colus(DaldelinTokens.spaced(s));
        int tw = Math.round(DaldelinTokens.width(font, t, DaldelinTokens.colusScale(9f)));
        d.add(id, parent, x, ty, tw, 9).text(s, LayoutDump.Font.COLUS, 9f);
    }

    /**
     * Builds a one-line text summary of packs, catalogue, list, editor, weather and scroll, using
     * the geometry from the last layout.
     */
    String describe() {
        List<PackCatalog.Row> rows = PackCatalog.rows();
        // As in renderPacks, the switch target counts as building only while PackSwitch is
        // freezing.
        String building = PackSwitch.freezing() ? PackSwitch.target() : null;
        StringBuilder sb = new StringBuilder();

        sb.append("header='").append(headerLabel()).append("'")
                .append(" rows=").append(rows.size())
                .append(" switch=").append(PackSwitch.state());

        for (int i = 0; i < rows.size(); i++) {
            PackCatalog.Row r = rows.get(i);
            int ry = rowsTop() + i * ROW_H;
            /* What the row's right edge shows. */
            String right = r.id().equals(building) ? "spinner" : String.valueOf(rightLabel(r));
            sb.append(" ; #").append(i + 1)
                    .append(" id='").append(r.id()).append("'")
                    .append(" label='").append(r.label()).append("'")
                    .append(" rect=").append(x).append(',').append(ry).append(',').append(w).append('x').append(ROW_H)
                    .append(" at=").append(x + w / 2).append(',').append(ry + ROW_H / 2)
                    .append(" right='").append(right).append("'")
                    .append(r.current() ? " current" : "")
                    .append(r.player() ? " player" : "")
                    .append(r.macBlocked() ? " mac" : "")
                    /* The raw estimate, and whether it was measured. */
                    .append(r.estimateSec() >= 0
                            ? String.format(Locale.ROOT, " est=%.2f%s", r.estimateSec(), r.measured() ? "(замер)" : "(старт)") : " est=?")
                    .append(!r.macBlocked() && !r.current() && !r.player()
                            && r.estimateSec() >= 0 && PackCatalog.danger(r.estimateSec()) ? " danger" : "");
        }

        sb.append(" | fx");
        for (int i = 0; i < SceneEdit.KINDS.length; i++) {
            int[] c = fxCenter(SceneEdit.KINDS[i]);
            // Each kind is listed with its segment centre in the current grid.
            sb.append(' ').append(SceneEdit.KINDS[i]).append('@').append(c[0]).append(',').append(c[1])
                    .append(available(SceneEdit.KINDS[i]) ? "" : " (нет системы)");
        }
        sb.append(" placing=").append(edit.placing());

        sb.append(" | list");
        Map<String, SceneRuntime.Fx> rt = runtime();
        for (int r = 0; r < rowIds.size(); r++) {
            ProjectState.SceneFx f = edit.find(rowIds.get(r));
            // Rows whose effect is no longer found are skipped.
            if (f == null) continue;
            SceneRuntime.Fx s = rt.get(f.id());
            sb.append(" ; ").append(f.id()).append(' ').append(f.kind())
                    .append(" at=").append(x + w / 2).append(',').append(rowYs.get(r) + ROW_H / 2)
                    .append(f.hidden() ? " hidden" : "")
                    .append(s == null ? "" : " " + s.state()
                            + (s.state() == SceneRuntime.State.FAR ? " " + Math.round(s.distance()) + " бл." : ""))
                    .append(" size=").append(f.size())
                    .append(" power=").append(f.power())
                    .append(SceneEdit.colored(f.kind()) ? " color=" + f.color() : "");
        }
        if (editorId != null) {
            sb.append(" | editor ").append(editorId).append(" xyz@");
            for (int a = 0; a < 3; a++) {
                int fx = x - ED_OUT + ED_PAD + a * (xyzW + XYZ_GAP);
                // Each field is reported at a point 6 pixels right and 7 pixels down from its
                // top-left corner.
                sb.append(a > 0 ? "," : "").append(fx + 6).append(':').append(xyzY + 7);
            }
        }

        ProjectState.Weather wth = edit.scene().weather();
        // The point reported for weather is the centre of the segment for the current kind.
        int[] wc = weather.center(SceneEdit.weatherIndex(wth.kind()));
        sb.append(" | weather=").append(wth.kind())
                .append(" k=").append(wth.k())
                .append(" at=").append(wc[0]).append(',').append(wc[1])
                .append(weatherAvailable() ? "" : " (нет DaldelinWeather)")
                .append(" | scroll ").append(scroll.describe());

        return sb.toString();
    }
}
