/*
 * Builds, draws and handles input for a scrolling list of one day's roleplay log lines, with
 * session headers, snapshot bands and a slot for the line editor between them. layoutRows rebuilds
 * the entry list from DayLogs, DaySnaps, the search query and the open line only when one of these
 * changed, but it recomputes the vertical offsets in ys on every call because the editor's height
 * follows its text. Drawing, hit testing, tooltips, dump and the probe methods call layoutRows
 * before they read entries and ys. A mouse press is stored as a Press, and the release acts only
 * if it lands on the same row, check box or band. Frame edits are built as new ProjectState values
 * and passed to ProjectStore.apply with a key such as "rp.check." plus the line ref, while
 * LineEditor reaches back through the Host methods line, addToFrame, uncheck, close and blurred.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.frame.FrameText;
import ignis.votivess.frame.GlyphMetrics;
import ignis.votivess.logs.ChannelTable;
import ignis.votivess.logs.LogLine;
import ignis.votivess.logs.LogSession;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.model.Unknown;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.widgets.IconButton;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.ScrollArea;
import ignis.votivess.ui.widgets.TextBox;
import ignis.votivess.ui.widgets.VssDraw;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Вкладка «Отыгровки»: строки логов дня с поиском и прокруткой, между ними — шапки сеансов и
 * полосы слепков. Галочка строки ставит её в кадр или убирает оттуда, «+» добавляет свою реплику,
 * щелчок по строке открывает под ней {@link LineEditor}. OOC-строки в список не попадают.
 *
 * <p>Каждая правка идёт через {@link ProjectStore#apply} с ключом истории.</p>
 */
final class RoleplayPanel implements LineEditor.Host {

    /**
     * Interface texts: OWN_TIP and the two check tips feed tooltip, the loading texts and the two
     * empty texts are chosen in emptyText.
     */
    static final String SEARCH_PH = "Поиск по имени и тексту";
    static final String OWN_TIP = "Своя реплика";
    static final String CHECK_ON_TIP = "Убрать из кадра";
    static final String CHECK_OFF_TIP = "В кадр";
    static final String LOADING_PROJECT = "Проект загружается…";
    static final String LOADING_LOGS = "Логи дня загружаются…";
    static final String NO_LINES = "За этот день отыгровок нет";
    static final String NOT_FOUND = "Ничего не найдено";

    /** Высота строки, шапки сеанса и полосы слепка. */
    private static final int ROW = 12, SESSION_H = 16, SNAP_H = 14;
    /** Отступ текста строки от её левого края: галочка и время. */
    private static final int CHECK_X = 1, TIME_X = 14, TEXT_X = 44;
    /** Место справа под полосу прокрутки. */
    private static final int BAR_ROOM = 8;
    /** Воздух под редактором строки. */
    private static final int EDITOR_GAP = 4;
    /**
     * A tooltip is returned only once the pointer has stayed on the same target for this long.
     */
    private static final long TIP_DELAY_MS = 500L;
    /**
     * Length of the fading highlight that revealStripe puts on a row.
     */
    private static final long FLASH_MS = 1200L;

    /**
     * Translucent fills: ROW_OPEN marks the row whose editor is open and takes precedence over
     * ROW_HOVER, and SNAP_BAND is the idle fill of a snapshot band.
     */
    private static final int ROW_HOVER = 0x14E8E2D8;
    private static final int ROW_OPEN = 0x33E8823C;
    private static final int SNAP_BAND = 0x1AE8823C;

    /**
     * Locale.ROOT keeps the digits independent of the system locale; HM is used for row times, HMS
     * for the time stamped on a new own line, and DAY for the panel head.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);

    /**
     * The kind decides both an entry's height in layoutRows and how render draws it; EDITOR is the
     * slot under the open line and takes zero height while the editor is closed.
     */
    private enum Kind { SESSION, SNAP, LINE, EDITOR }

    /** Элемент списка; у строки — реплика, у шапки — сеанс и первая строка, у полосы — слепок. */
    private record Entry(Kind kind, ProjectLog.RpLine line, LogSession session, LogLine first, SnapRef snap) {
    }

    /** Что нажато в списке до отпускания. */
    private record Press(Kind kind, String ref, SnapRef snap, boolean check) {
    }

    /**
     * host supplies the project, day, current snapshot and snapshot links; lines supplies the
     * day's lines and sessions; vf only receives refusal messages from goTo.
     */
    private final EditHost host;
    private final DayLogs lines;
    private final Viewfinder vf;
    private final LineEditor editor;
    private final TextBox search;
    private final IconButton plus;
    private final ScrollArea scroll = new ScrollArea();

    /**
     * No-op defaults, so the panel works before setOnBlur or setFrameGroup is called.
     */
    private Runnable onBlur = () -> {};
    private Supplier<String> selectedGroup = () -> null;
    private Runnable clearGroup = () -> {};

    /**
     * Set by place; the list column is editorW wide and centred in the panel, while the scroll
     * area spans the whole panel width.
     */
    private int panelX, panelW, listX, listW, editorW;
    private int headY, headH, footY;

    /**
     * Current search text, written by the TextBox callback and cleared by reveal when it hides a
     * wanted line.
     */
    private String query = "";

    /** Список без координат и то, из чего он собран. */
    private List<Entry> entries = List.of();
    /**
     * Inputs of the last build; the line and snapshot lists are compared by reference, so a new
     * list object from DayLogs or DaySnaps triggers a rebuild even when its contents are equal.
     */
    private List<ProjectLog.RpLine> builtFrom;
    private String builtQuery;
    private List<SnapRef> builtSnaps;
    private String builtOpen;
    /**
     * Counted by build for the foot text and describe: OOC lines left out, and LINE entries
     * emitted apart from the open line inserted at the top.
     */
    private int hiddenOoc;
    private int lineCount;
    /** Верх каждого элемента в координатах содержимого. */
    private int[] ys = new int[0];

    /**
     * Day whose snapshots were last requested; snaps is replaced by the DaySnaps callback only
     * while that day is still the current one.
     */
    private LocalDate snapsDay;
    private List<SnapRef> snaps = List.of();

    /**
     * Row text cache keyed by the identity of RpLine objects, so an equal but new line object gets
     * its own entry; rowTextBook is the format book the cache was built with.
     */
    private final Map<ProjectLog.RpLine, class_2561> rowText = new IdentityHashMap<>();
    private Object rowTextBook;

    /**
     * revealedSnap holds the key of the snapshot already scrolled to, so the automatic scroll
     * happens once per snapshot; followTail asks the next layout to jump to the end.
     */
    private String revealedSnap;
    private boolean followTail;
    private String flashRef;
    private long flashAt;

    /**
     * pressed lives from mouseClicked to mouseReleased; tipTarget and tipSince time how long the
     * pointer has stayed on one tooltip target.
     */
    private Press pressed;
    private Object tipTarget;
    private long tipSince;

    RoleplayPanel(EditHost host, DayLogs lines, Viewfinder vf) {
        this.host = host;
        this.lines = lines;
        this.vf = vf;
        this.editor = new LineEditor(host, this);
        // Each edit of the search text stores the query and scrolls back to the top; the list
        // itself is rebuilt on the next layoutRows because query no longer equals builtQuery.
        this.search = new TextBox(false, 1, SEARCH_PH, v -> {
            query = v;
            scroll.setOffset(0);
        });
        // Text starts 10 px in, leaving room for the loupe icon that render draws at search.x() +
        // 3.
        this.search.setTextX(10);
        // The plus button opens a new own line with the text field focused, unlike the N key path,
        // which opens it without focus.
        this.plus = new IconButton(Icons.PLUS, () -> addOwn(null, LineEditor.Focus.TEXT));
    }

    /**
     * The callback runs when the search field loses focus through a click or blurFields, and when
     * the editor reports its blur through blurred.
     */
    void setOnBlur(Runnable onBlur) {
        this.onBlur = onBlur;
    }

    /** Выделенная на кадре группа — цель «в кадр»; при открытии строки выделение снимается. */
    void setFrameGroup(Supplier<String> selectedGroup, Runnable clearGroup) {
        this.selectedGroup = selectedGroup;
        this.clearGroup = clearGroup;
    }

    // --- геометрия ------------------------------------------------------------

    void place(EditorLayout l) {
        // listX centres the column: a panel at x 10 that is 300 wide with editorW 240 gives listX
        // 10 + 30 = 40.
        panelX = l.panelX();
        panelW = l.panelW();
        editorW = l.editorW();
        listX = panelX + (panelW - editorW) / 2;
        listW = editorW;
        headY = l.rpHeadY();
        // The head band is the space between the head line and the search field; the plus button
        // is right-aligned in it and centred vertically.
        headH = l.searchY() - l.rpHeadY();
        footY = l.footY();
        editor.setCompact(l.compact());
        plus.place(listX + listW - IconButton.SIZE, headY + (headH - IconButton.SIZE) / 2);
        search.place(listX, l.searchY(), listW, l.searchH());
        scroll.place(panelX, l.listY0(), panelW, l.listY1());
        // Loading is started as soon as the panel is laid out, not only when it is first drawn.
        ensureDays(host.project());
    }

    /** Просит строки дня редактора через {@link DayLogs#loadForList} и слепки дня через {@link DaySnaps}. */
    void ensureDays(ProjectStore p) {
        // Nothing is requested while the project is missing or closed or there is no day; render
        // calls this every frame, so the request is retried once they appear.
        LocalDate day = host.day();
        if (p == null || p.isClosed() || day == null) return;
        // Lines are requested only for a day that is not listed yet.
        if (!lines.listed(day)) lines.loadForList(day, p, null);
        if (!day.equals(snapsDay)) {
            snapsDay = day;
            // The previous day's bands are dropped at once, so they never show beside the new
            // day's lines while the request runs.
            snaps = List.of();
            DaySnaps.load(day, list -> {
                // A late answer for a day the user has already left is ignored, because snapsDay
                // has moved on.
                if (day.equals(snapsDay)) snaps = list;
            });
        }
    }

    /**
     * Null stands for "project not ready" throughout the panel: missing, or already closed.
     */
    private ProjectState state() {
        ProjectStore p = host.project();
        return p == null || p.isClosed() ? null : p.state();
    }

    /**
     * Собирает список заново, только когда сменились строки дня, поиск, слепки или открытая
     * строка; координаты считаются каждый раз — высота редактора зависит от его текста.
     */
    private void layoutRows(class_327 font) {
        // Without a state or a day the list is empty, which emptyText then explains.
        ProjectState st = state();
        LocalDate day = host.day();
        List<ProjectLog.RpLine> all = st == null || day == null ? List.of() : lines.listLines(day, st);
        String open = editor.ref();
        if (all != builtFrom || !query.equals(builtQuery) || snaps != builtSnaps
                || !Objects.equals(open, builtOpen)) {
            build(day, all, open == null ? null : line(open));
            builtFrom = all;
            builtQuery = query;
            builtSnaps = snaps;
            builtOpen = open;
        }
        // ys has one slot more than entries: entry i covers content rows ys[i] up to ys[i+1], and
        // the last slot is the content bottom.
        if (ys.length != entries.size() + 1) ys = new int[entries.size() + 1];
        // Example: SESSION, LINE, LINE starting at 2 gives ys = 2, 18, 30, 42, and the content
        // height becomes 46.
        int y = 2;
        for (int i = 0; i < entries.size(); i++) {
            ys[i] = y;
            y += switch (entries.get(i).kind()) {
                case SESSION -> SESSION_H;
                case SNAP -> SNAP_H;
                case LINE -> ROW;
                // The editor slot includes EDITOR_GAP of air below it; a closed editor leaves the
                // slot at zero height so no gap appears.
                case EDITOR -> editor.isOpen() ? editor.height(font, editorW) + EDITOR_GAP : 0;
            };
        }
        ys[entries.size()] = y;
        scroll.setContent(y + 4);

        // Consumed once, after the content height already includes the lines that arrived.
        if (followTail) {
            followTail = false;
            scroll.toEnd();
        }
        SnapRef cur = host.current();
        // Once per snapshot, as soon as the day is loaded: the snapshot sits in the lower third,
        // with the lines before it above.
        if (cur != null && !cur.key().equals(revealedSnap) && day != null && lines.listed(day)
                && lines.inFlight() == 0 && lines.tailSeen() && query.isEmpty()) {
            // The automatic scroll waits until loading is idle, the tail is seen and no search is
            // active, since otherwise yOfWall would measure a partial or filtered list; with the
            // snapshot at content y 600 and a 150 px view the offset becomes 600 - 100 = 500,
            // putting the snapshot two thirds down the view.
            revealedSnap = cur.key();
            scroll.setOffset(yOfWall(cur) - scroll.viewHeight() * 2 / 3);
        }
    }

    /**
     * Строки подряд, перед строкой — полосы слепков раньше неё и шапка, когда сменился сеанс; при
     * поиске только подходящие строки. Открытая строка, которой в списке нет (другой день, поиск),
     * встаёт первой, чтобы редактору было где открыться.
     */
    private void build(LocalDate day, List<ProjectLog.RpLine> all, ProjectLog.RpLine openLine) {
        // Called only from layoutRows, which records the inputs used here right after it returns.
        String open = openLine == null ? null : openLine.ref();
        boolean openSeen = false;
        List<Entry> out = new ArrayList<>(all.size() + 16);
        // Session records of the day by sid, so a header can show the session's start and server.
        Map<String, LogSession> sessions = new HashMap<>();
        if (day != null) for (LogSession s : lines.sessions(day)) sessions.put(s.sid(), s);
        // The query is stripped and lowercased with Locale.ROOT once here; matches expects this
        // form.
        String q = query.strip().toLowerCase(Locale.ROOT);
        boolean searching = !q.isEmpty();
        // si walks snaps in the order DaySnaps gives them, sid is the session of the last header,
        // and both carry across the loop.
        int si = 0;
        String sid = null;
        int hidden = 0;
        int count = 0;
        for (ProjectLog.RpLine l : all) {
            // The open line stays listed even after its channel was switched to OOC, so its editor
            // keeps a row to sit under.
            if (ChannelTable.of(l.ch()).ooc() && !l.ref().equals(open)) {
                // OOC lines are counted before the search filter, so the foot shows every hidden
                // OOC line of the day even while searching.
                hidden++;
                continue;
            }
            // During a search only matching lines are listed, with no bands or session headers
            // between them.
            if (searching && !matches(l, q)) continue;
            if (!searching) {
                // Bands are released before the first line whose time is later than the snapshot:
                // with snapshots at 10:00 and 10:05 and a line at 10:03, only the 10:00 band goes
                // before it; lines without a time (wallMs 0 or less) release nothing.
                while (si < snaps.size() && l.wallMs() > 0 && snaps.get(si).wall() < l.wallMs())
                    out.add(new Entry(Kind.SNAP, null, null, null, snaps.get(si++)));
                LogLine src = l.source();
                // A line without a source adds no header and leaves sid unchanged, so the next
                // sourced line of the same session adds none either.
                if (src != null && !Objects.equals(src.sid(), sid)) {
                    sid = src.sid();
                    out.add(new Entry(Kind.SESSION, null, sessions.get(sid), src, null));
                }
            }
            out.add(new Entry(Kind.LINE, l, null, null, null));
            count++;
            if (l.ref().equals(open)) {
                openSeen = true;
                // The editor slot goes right after its line, so the editor draws directly under
                // the row.
                out.add(new Entry(Kind.EDITOR, l, null, null, null));
            }
        }
        // Snapshots later than every listed line are placed after the last line.
        if (!searching) while (si < snaps.size()) out.add(new Entry(Kind.SNAP, null, null, null, snaps.get(si++)));
        if (openLine != null && !openSeen) {
            // Both inserts go to index 0, so the line ends up first and the editor slot second,
            // the same order as inside the loop.
            out.add(0, new Entry(Kind.EDITOR, openLine, null, null, null));
            out.add(0, new Entry(Kind.LINE, openLine, null, null, null));
        }
        entries = out;
        hiddenOoc = hidden;
        lineCount = count;
    }

    private static boolean matches(ProjectLog.RpLine l, String q) {
        // Nulls count as empty; name and text are joined with a space, so a query such as "name
        // hello" can match across the two.
        String name = l.name() == null ? "" : l.name();
        String text = l.text() == null ? "" : l.text();
        return (name + " " + text).toLowerCase(Locale.ROOT).contains(q);
    }

    /** Место слепка в списке: его полоса, иначе первая строка позже него. */
    private int yOfWall(SnapRef snap) {
        // The first entry in list order wins; when neither a band nor a later line exists, the
        // content bottom ys[n] is returned, and during a search, with no bands, the first later
        // line is used.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.kind() == Kind.SNAP && e.snap().key().equals(snap.key())) return ys[i];
            if (e.kind() == Kind.LINE && e.line().wallMs() > snap.wall()) return ys[i];
        }
        return ys[entries.size()];
    }

    /**
     * Only LINE entries are compared, so an editor slot with the same line never matches; -1 when
     * the line is not listed.
     */
    private int indexOf(String ref) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.kind() == Kind.LINE && e.line().ref().equals(ref)) return i;
        }
        return -1;
    }

    /** Строку на экран; поиск, который её прячет, сбрасывается. Индекс строки или -1. */
    private int reveal(class_327 font, String ref) {
        // Layout runs first so indices and offsets match the current inputs.
        layoutRows(font);
        int i = indexOf(ref);
        if (i < 0 && !query.isEmpty()) {
            // The query is cleared in both the panel and the TextBox, and the list is rebuilt
            // before the second lookup.
            query = "";
            search.setValue("");
            layoutRows(font);
            i = indexOf(ref);
        }
        // Still absent, for example an OOC line that is not open, or a ref that is not among the
        // day's lines.
        if (i < 0) return -1;
        // With the editor open under the row, both are brought into view.
        int end = i + 1 < entries.size() && entries.get(i + 1).kind() == Kind.EDITOR ? ys[i + 2] : ys[i + 1];
        scroll.reveal(ys[i], end);
        return i;
    }

    /**
     * Converts content offsets to screen y using the scroll area's top.
     */
    private int screenY(int i) {
        return scroll.top() + ys[i];
    }

    private int entryAt(int mx, int my) {
        // The right limit keeps the strip to the right of the column out of hit testing; the
        // returned index can point at any kind, including the editor slot.
        if (!scroll.contains(mx, my) || mx >= listX + listW) return -1;
        // cy is in content coordinates, the same space as ys.
        int cy = my - scroll.top();
        for (int i = 0; i < entries.size(); i++) {
            if (cy >= ys[i] && cy < ys[i + 1]) return i;
        }
        return -1;
    }

    private boolean checkHit(int i, int mx, int my) {
        int y = screenY(i);
        // The check box column runs from listX to listX + 12 (TIME_X - 2), and only the first ROW
        // pixels of the entry count, so an editor slot below the row never hits.
        return mx >= listX && mx < listX + TIME_X - 2 && my >= y && my < y + ROW;
    }

    // --- данные строк ---------------------------------------------------------

    @Override
    public ProjectLog.RpLine line(String ref) {
        // Looks in the map returned by lines.lines(st) first, then scans the current day's list;
        // null when no state, no ref or no match.
        ProjectState st = state();
        if (ref == null || st == null) return null;
        ProjectLog.RpLine l = lines.lines(st).get(ref);
        if (l != null) return l;
        LocalDate day = host.day();
        if (day == null) return null;
        for (ProjectLog.RpLine r : lines.listLines(day, st)) if (r.ref().equals(ref)) return r;
        return null;
    }

    /** Текст строки в списке — как на кадре, со стилями книги форматов; без неё — имя и текст. */
    class_2561 listTextOf(ProjectLog.RpLine l) {
        // The cache is dropped when the format book object changes or when it grows past 4096
        // lines, which bounds its size.
        Object book = FrameText.cachedBook();
        if (book != rowTextBook || rowText.size() > 4096) {
            rowText.clear();
            rowTextBook = book;
        }
        class_2561 cached = rowText.get(l);
        if (cached != null) return cached;
        FrameText.FrameLine fl = FrameText.of(l, FrameText.cachedBook());
        class_5250 out = class_2561.method_43473();
        if (fl != null) {
            // Each non-empty styled chunk is copied with its style; returning an empty Optional
            // lets the walk go on to the following chunks.
            fl.text().method_27658((style, chunk) -> {
                if (!chunk.isEmpty()) out.method_10852(class_2561.method_43470(chunk).method_10862(style));
                return Optional.empty();
            }, class_2583.field_24360);
        } else {
            // Without a frame line the row shows "name: text" in grey, with the name part left out
            // when it is blank.
            String name = l.name() == null || l.name().isBlank() ? "" : l.name() + ": ";
            out.method_10852(class_2561.method_43470(name + (l.text() == null ? "" : l.text()))
                    .method_27694(st -> st.method_36139(0x9C958B)));
        }
        // Stored under this exact RpLine instance; another object for the same line is rendered
        // again.
        rowText.put(l, out);
        return out;
    }

    /** До {@code n} строк не в кадре, ближайших к текущему слепку и не позже него; ближняя первой. */
    List<ProjectLog.RpLine> nearest(int n) {
        // Returns an empty list when there is no state or day, or when n is zero or negative.
        ProjectState st = state();
        LocalDate day = host.day();
        if (st == null || day == null || n <= 0) return List.of();
        SnapRef cur = host.current();
        // Without a current snapshot there is no time limit, so every eligible line of the day is
        // considered.
        long wall = cur == null ? Long.MAX_VALUE : cur.wall();
        List<ProjectLog.RpLine> out = new ArrayList<>();
        for (ProjectLog.RpLine l : lines.listLines(day, st)) {
            // Lines later than the snapshot, OOC lines and lines already in a frame group are
            // skipped.
            if (l.wallMs() > wall || ChannelTable.of(l.ch()).ooc()
                    || st.text().groupOf(l.ref()) != null) continue;
            out.add(l);
        }
        // Stable sort keeps the log order among lines with the same time, so the later one of
        // them stays first once reversed.
        out.sort(Comparator.comparingLong(ProjectLog.RpLine::wallMs));
        List<ProjectLog.RpLine> near = new ArrayList<>(Math.min(n, out.size()));
        // Walks from the latest end: with n 2 and eligible times 5, 7a, 7b the result is 7b, 7a.
        for (int i = out.size() - 1; i >= 0 && near.size() < n; i--) near.add(out.get(i));
        return near;
    }

    /**
     * Built anew for every edit from the frame size, the line lookup and glyph metrics of the
     * current font.
     */
    private FrameEdits.Layouter layouter() {
        return new FrameEdits.Layouter(host.frameW(), host.frameH(), lines::lines, GlyphMetrics.of(font()));
    }

    /** Времена строк кадра по ссылке — по ним новая строка встаёт в группу. */
    private Map<String, Long> walls(ProjectState s) {
        // One entry per line in lines.lines(s), keyed by ref.
        Map<String, Long> out = new HashMap<>();
        for (ProjectLog.RpLine l : lines.lines(s).values()) out.put(l.ref(), l.wallMs());
        return out;
    }

    /** Группа, куда идёт новая строка: выделенная на кадре, иначе последняя. */
    private String target(ProjectState s) {
        String g = selectedGroup.get();
        // The group selected on the frame wins, otherwise whatever s.text().lastGroup() returns.
        return g != null ? g : s.text().lastGroup();
    }

    // --- правки ---------------------------------------------------------------

    @Override
    public void addToFrame(ProjectLog.RpLine line) {
        // A missing or closed project or a null line is ignored; the key is the same one toggle
        // uses to remove the line.
        ProjectStore p = host.project();
        if (p == null || p.isClosed() || line == null) return;
        ProjectState s = p.state();
        p.apply(FrameEdits.check(s, line, walls(s), target(s), layouter()), "rp.check." + line.ref());
        ActionLog.note("rp:check:on");
    }

    @Override
    public ProjectState uncheck(ProjectState s, String ref) {
        return FrameEdits.uncheckPinned(s, ref, layouter());
    }

    /** Галочка строки: в кадр или из кадра. */
    private void toggle(String ref) {
        // Lines unknown to line(ref) are ignored; whether the line sits in a group decides between
        // adding and removing.
        ProjectStore p = host.project();
        ProjectLog.RpLine l = line(ref);
        if (p == null || p.isClosed() || l == null) return;
        ProjectState s = p.state();
        if (s.text().groupOf(ref) == null) {
            addToFrame(l);
            return;
        }
        p.apply(uncheck(s, ref), "rp.check." + ref);
        ActionLog.note("rp:check:off");
    }

    /** Строка в кадр новой группой в точке кадра {@code at} (доли кадра). */
    void placeLineAt(ProjectLog.RpLine l, double[] at) {
        // With no point the line goes to the target group like a check does.
        ProjectStore p = host.project();
        if (p == null || p.isClosed() || l == null) return;
        if (at == null) {
            addToFrame(l);
            return;
        }
        ProjectState s = p.state();
        // A line already in a group is first taken out in the same working state, so it ends up
        // only in the new group, and both changes go in one apply.
        if (s.text().groupOf(l.ref()) != null) s = uncheck(s, l.ref());
        p.apply(FrameEdits.newGroupAt(s, ProjectState.Line.of(l.ref(), l.textHash()), at[0], at[1]),
                "rp.place." + l.ref());
        ActionLog.note("rp:place");
    }

    /** Своя реплика с клавиши N. */
    void addOwn() {
        // The N key path: the editor opens without focus.
        addOwn(null, LineEditor.Focus.NONE);
    }

    /** Своя реплика в точке кадра {@code at} (доли кадра). */
    void addOwn(double[] at) {
        // The frame-point path: the text field gets focus.
        addOwn(at, LineEditor.Focus.TEXT);
    }

    /**
     * Новая своя реплика после открытой строки (без неё — после последней строки до слепка), сразу
     * в кадре: в точке {@code at} новой группой, иначе за своей опорой. С клавиши N поле не
     * получает фокус, иначе набранная «n» попала бы в текст.
     */
    private void addOwn(double[] at, LineEditor.Focus focus) {
        ProjectStore p = host.project();
        if (p == null || p.isClosed()) return;
        ProjectState s = p.state();
        // Anchor: the open line if the editor is open, otherwise the latest line up to the current
        // snapshot; it may be null.
        ProjectLog.RpLine anchor = editor.isOpen() ? line(editor.ref()) : lastBeforeSnap();
        SnapRef cur = host.current();
        // Time comes from the anchor, else from the current snapshot, else 0, which later yields
        // no time text.
        long wall = anchor != null ? anchor.wallMs() : cur != null ? cur.wall() : 0L;
        // The anchor's own log time text is reused when present; otherwise the time is formatted
        // in the system zone, and with no time at all hms stays null.
        String hms = anchor != null && anchor.source() != null && anchor.source().hms() != null
                ? anchor.source().hms()
                : wall > 0 ? HMS.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault())) : null;
        // The id comes from the log's counter and also forms the history key below.
        String id = s.log().nextCustomId();
        ProjectState.Custom c = new ProjectState.Custom(id,
                anchor == null ? null : anchor.ref(), anchor == null ? null : anchor.textHash(),
                hms, ChannelTable.RP_CHAT, null, "", null, Unknown.NONE);
        // The custom line joins the log first, so the frame edits that follow can refer to its
        // ref.
        ProjectState next = s.withLog(s.log().withCustom(c));
        if (at != null) {
            next = FrameEdits.newGroupAt(next, ProjectState.Line.of(c.ref(), null), at[0], at[1]);
        } else {
            ProjectState.Group ag = anchor == null ? null : next.text().groupOf(anchor.ref());
            // Target group: the frame selection, else the anchor's group, else the last group.
            String tg = selectedGroup.get() != null ? selectedGroup.get()
                    : ag != null ? ag.id() : next.text().lastGroup();
            next = FrameEdits.placeCustom(next, c.ref(), anchor == null ? null : anchor.ref(), tg, layouter());
        }
        // Adding the line and placing it in the frame form one history step.
        p.apply(next, "rp.own." + id);
        ActionLog.note("rp:own");
        // Read back after apply; if the new line cannot be found, no editor opens and nothing
        // scrolls.
        ProjectLog.RpLine l = line(c.ref());
        if (l == null) return;
        // The frame selection is cleared before the editor opens on the new line, and the list
        // scrolls to it.
        clearGroup.run();
        editor.open(l, focus);
        reveal(font(), l.ref());
    }

    /** Последняя строка дня до текущего слепка, в кадре она или нет; null — такой нет. */
    private ProjectLog.RpLine lastBeforeSnap() {
        // Returns null without a state or day, or when no line qualifies.
        ProjectState st = state();
        LocalDate day = host.day();
        if (st == null || day == null) return null;
        SnapRef cur = host.current();
        long wall = cur == null ? Long.MAX_VALUE : cur.wall();
        ProjectLog.RpLine best = null;
        for (ProjectLog.RpLine l : lines.listLines(day, st)) {
            // Own (custom) lines, lines after the current snapshot and OOC lines never serve as
            // anchor.
            if (l.custom() || l.wallMs() > wall || ChannelTable.of(l.ch()).ooc()) continue;
            // The >= comparison lets a later line in list order win among lines with the same
            // time.
            if (best == null || l.wallMs() >= best.wallMs()) best = l;
        }
        return best;
    }

    // --- редактор строки ------------------------------------------------------

    String openRef() {
        // The ref of the line the editor is open on, as LineEditor reports it.
        return editor.ref();
    }

    /**
     * Unknown refs are ignored; otherwise the frame selection is cleared, the editor opens without
     * focus and the list scrolls to the line.
     */
    void selectLine(String ref) {
        ProjectLog.RpLine l = line(ref);
        if (l == null) return;
        clearGroup.run();
        editor.open(l, LineEditor.Focus.NONE);
        ActionLog.note("rp:open");
        reveal(font(), ref);
    }

    void closeEditor() {
        editor.close();
    }

    boolean editorOpen() {
        return editor.isOpen();
    }

    /** «Готово» в редакторе. */
    @Override
    public void close() {
        editor.close();
    }

    @Override
    public void blurred() {
        onBlur.run();
    }

    /** После шага истории поля редактора перечитываются; пропавшая строка закрывает его. */
    void afterTravel(History.Travel t) {
        // Nothing to do while the editor is closed; a line removed by the history step closes the
        // editor.
        if (!editor.isOpen()) return;
        if (line(editor.ref()) == null) {
            editor.close();
            return;
        }
        // The editor reads the state the travel landed on, or the current state when no travel is
        // given.
        editor.resyncFrom(t != null ? t.to() : state());
    }

    /** Живые строки хвоста: список, прокрученный до конца, остаётся в конце. */
    void onNewLines(List<LogLine> added) {
        // The tail is followed only while the list sits at its bottom; the scroll itself happens
        // on the next layoutRows, after the content height has grown.
        if (added.isEmpty()) return;
        if (scroll.offset() >= scroll.maxOffset()) followTail = true;
    }

    /** Строка с отметки таймлайна: прокрутить к ней и подсветить. */
    void revealStripe(String ref) {
        // No highlight is set when the line cannot be shown; flashAt comes from the same clock
        // renderLine reads.
        if (reveal(font(), ref) < 0) return;
        flashRef = ref;
        flashAt = class_156.method_658();
    }

    // --- поля -----------------------------------------------------------------

    boolean fieldFocused() {
        // True when either the editor field or the search field holds the keyboard.
        return editor.fieldFocused() || search.focused();
    }

    void blurFields() {
        // The editor reports its own blur through Host.blurred.
        editor.setFocus(LineEditor.Focus.NONE);
        if (search.focused()) {
            search.setFocused(false);
            onBlur.run();
        }
    }

    /**
     * Keys go to the editor field when it is focused; otherwise Enter leaves the fields and every
     * other key goes to the search field.
     */
    void fieldKey(int key, int mods) {
        if (editor.fieldFocused()) {
            editor.keyPressed(key, mods);
            return;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) blurFields();
        else search.keyPressed(key, mods);
    }

    void charTyped(char c) {
        // Characters follow the same routing as keys.
        if (editor.fieldFocused()) editor.charTyped(c);
        else search.charTyped(c);
    }

    boolean menuOpen() {
        return editor.menuOpen();
    }

    void closeMenu() {
        editor.closeMenu();
    }

    // --- мышь -----------------------------------------------------------------

    boolean mouseClicked(class_327 font, int mx, int my) {
        // An open editor menu takes every click, even outside it.
        if (editor.menuOpen()) {
            editor.mouseClicked(font, mx, my);
            return true;
        }
        // A click in the search field moves focus from the editor to the field and places the
        // cursor.
        if (search.hovered(mx, my)) {
            editor.setFocus(LineEditor.Focus.NONE);
            search.setFocused(true);
            search.clickAt(font, mx, my);
            return true;
        }
        // Any other click takes focus off the search field and reports the blur.
        if (search.focused()) {
            search.setFocused(false);
            onBlur.run();
        }
        if (plus.mouseClicked(mx, my)) return true;
        if (scroll.mouseClicked(mx, my)) return true;
        // Outside the list the click counts as consumed only inside the panel.
        if (!scroll.contains(mx, my)) return inPanel(mx, my);

        // Layout first, so the editor bounds and ys match what was drawn.
        layoutRows(font);
        if (editor.contains(mx, my)) return editor.mouseClicked(font, mx, my);
        // Clicks on the list but outside the editor take focus off the editor field.
        editor.setFocus(LineEditor.Focus.NONE);
        int i = entryAt(mx, my);
        if (i < 0) return true;
        Entry e = entries.get(i);
        switch (e.kind()) {
            // Whether the press hit the check box is fixed now; the release must then hit the box
            // too.
            case LINE -> pressed = new Press(Kind.LINE, e.line().ref(), null, checkHit(i, mx, my));
            case SNAP -> pressed = new Press(Kind.SNAP, null, e.snap(), false);
            // Session headers and the editor slot record no press, but the click still counts as
            // consumed.
            default -> { }
        }
        return true;
    }

    void mouseDragged(int mx, int my) {
        // Both get every drag; the editor reads only x, the scroll area only y.
        editor.mouseDragged(mx);
        scroll.mouseDragged(my);
    }

    /** true — сработало действие (щелчок звучит у оболочки). */
    boolean mouseReleased(class_327 font, int mx, int my) {
        // The scroll drag ends on any release; a release on the plus button ends handling at once.
        scroll.mouseReleased();
        if (plus.mouseReleased(mx, my)) return true;
        boolean acted = editor.mouseReleased(mx, my);
        Press p = pressed;
        // The press is cleared before any checks, so a stale press can never fire on a later
        // release.
        pressed = null;
        if (p == null) return acted;
        layoutRows(font);
        int i = entryAt(mx, my);
        Entry e = i < 0 ? null : entries.get(i);
        // Press and release must land on the same row, and a check on the same check box.
        if (p.kind() == Kind.LINE && e != null && e.kind() == Kind.LINE && e.line().ref().equals(p.ref())) {
            if (p.check()) {
                // A check press released off the box does nothing to the line.
                if (!checkHit(i, mx, my)) return acted;
                toggle(p.ref());
            } else {
                // A row press released on the same row opens the editor on that line.
                selectLine(p.ref());
            }
            return true;
        }
        if (p.kind() == Kind.SNAP && e != null && e.kind() == Kind.SNAP && e.snap().equals(p.snap())) {
            return goTo(p.snap());
        }
        return acted;
    }

    /** Переход к слепку полосы; отказ показывается плашкой на кадре. */
    private boolean goTo(SnapRef snap) {
        // GO records the action and switches; REFUSE shows its message when it has one and still
        // counts as handled.
        SnapLink link = host.link(snap);
        switch (link.kind()) {
            case GO -> {
                ActionLog.note("rp:snap:" + snap.n());
                host.goTo(snap);
                return true;
            }
            case REFUSE -> {
                if (link.refuse() != null) vf.showError(link.refuse());
                return true;
            }
            // CURRENT and DISABLED links do nothing and return false.
            default -> {
                return false;
            }
        }
    }

    boolean editorWheel(int mx, int my, double amt) {
        // The editor decides whether the wheel is its own, for example over one of its sliders.
        return editor.wheel(mx, my, amt);
    }

    boolean listContains(int mx, int my) {
        return scroll.contains(mx, my);
    }

    void wheel(double amt) {
        // Positive amounts scroll up: amt 1 moves the offset back by WHEEL_U, rounded to whole
        // pixels.
        scroll.setOffset(scroll.offset() - (int) Math.round(amt * ScrollArea.WHEEL_U));
    }

    private boolean inPanel(int mx, int my) {
        // The bottom limit reaches 10 px below footY so the foot line is inside the panel.
        return mx >= panelX && mx < panelX + panelW && my >= headY && my < footY + 10;
    }

    // --- отрисовка ------------------------------------------------------------

    void render(class_332 ctx, class_327 font, int mx, int my) {
        // Loading is retried and layout refreshed every frame, so answers that arrive show up
        // without other triggers.
        ensureDays(host.project());
        layoutRows(font);
        ProjectState st = state();

        LocalDate day = host.day();
        // Head text is centred in the head band, taking the text as 8 px tall.
        int ty = headY + (headH - 8) / 2;
        if (day != null) ctx.method_25303(font, headText(day, st), listX, ty, 0xFFD4AA70);
        // Own lines can be added only once the project state is ready.
        plus.setEnabled(st != null);
        plus.render(ctx, mx, my);

        search.render(ctx, font, mx, my);
        Icons.draw(ctx, Icons.LOUPE, search.x() + 3, search.y() + (search.h() - Icons.LOUPE.h()) / 2,
                search.focused() ? 0xFFE8823C : 0xFF9A8566);

        boolean in = scroll.contains(mx, my);
        // Outside the viewport the pointer is pushed far away, so clipped-off rows never light up.
        int cmx = in ? mx : Integer.MIN_VALUE, cmy = in ? my : Integer.MIN_VALUE;
        // The finally block ends the clip even if a row fails to draw, so later drawing is not
        // clipped.
        scroll.beginClip(ctx);
        try {
            String empty = emptyText(st);
            if (empty != null) ctx.method_25303(font, empty, listX, scroll.viewTop() + 6, 0xFF9C958B);
            int top = scroll.viewTop(), bottom = scroll.viewBottom();
            for (int i = 0; i < entries.size(); i++) {
                int y = screenY(i);
                int h = ys[i + 1] - ys[i];
                // Entries wholly above or below the view are skipped.
                if (y + h <= top || y >= bottom) continue;
                Entry e = entries.get(i);
                switch (e.kind()) {
                    case SESSION -> renderSession(ctx, font, e, y);
                    case SNAP -> renderSnap(ctx, font, e.snap(), y, cmx, cmy);
                    case LINE -> renderLine(ctx, font, st, i, e.line(), y, cmx, cmy);
                    case EDITOR -> {
                        if (editor.isOpen()) editor.render(ctx, font, listX, y, editorW, cmx, cmy);
                    }
                }
            }
        } finally {
            scroll.endClip(ctx);
        }
        // The bar is drawn outside the clip and with the real pointer.
        scroll.renderBar(ctx, mx, my);

        // The foot is ellipsized to the column width.
        ctx.method_25303(font, VssDraw.ellipsize(font, footText(st), listW), listX, footY, 0xFF9C958B);
        // Drawn last so the editor's menus sit above the list and the foot.
        editor.renderOverlay(ctx, font, mx, my);
    }

    private String headText(LocalDate day, ProjectState st) {
        String s = "Логи за " + DAY.format(day);
        // The in-frame count is added once the state is ready.
        return st == null ? s : s + " · в кадре " + FrameEdits.count(st.text());
    }

    /** Надпись пустого списка или null. */
    private String emptyText(ProjectState st) {
        // The order of checks decides the text: project loading, then logs loading or tail not yet
        // seen, then no lines versus nothing found by the query.
        if (!entries.isEmpty()) return null;
        LocalDate day = host.day();
        if (st == null) return LOADING_PROJECT;
        if (day != null && (!lines.listed(day) || lines.inFlight() > 0 || !lines.tailSeen())) return LOADING_LOGS;
        return query.isBlank() ? NO_LINES : NOT_FOUND;
    }

    private String footText(ProjectState st) {
        if (st == null) return "";
        // Example: 21 gives "21 строка", 12 gives "12 строк", 3 gives "3 строки".
        String s = lineCount + " " + plural(lineCount, "строка", "строки", "строк");
        return hiddenOoc > 0 ? s + " · OOC скрыто " + hiddenOoc : s;
    }

    private static String plural(int n, String one, String few, String many) {
        // d is the last digit and h the last two; 1 ends in the singular except 11, 2 to 4 end in
        // the "few" form except 12 to 14, and every other count, such as 111 or 5, uses the "many"
        // form.
        int d = n % 10, h = n % 100;
        if (d == 1 && h != 11) return one;
        return d >= 2 && d <= 4 && (h < 12 || h > 14) ? few : many;
    }

    private void renderSession(class_332 ctx, class_327 font, Entry e, int y) {
        // The divider under the header stops BAR_ROOM short of the right edge, like the rows.
        Icons.draw(ctx, Icons.LIST, listX + 1, y + 5, 0xFF9E8C6E);
        String head = sessionHead(e);
        ctx.method_25303(font, head, listX + 11, y + 5, 0xFF9E8C6E);
        // The server part is drawn right after the head in a dimmer colour.
        String tail = sessionTail(font, e, head);
        if (tail != null) ctx.method_25303(font, tail, listX + 11 + font.method_1727(head), y + 5, 0xFF9C958B);
        ctx.method_25294(listX, y + SESSION_H - 2, listX + listW - BAR_ROOM, y + SESSION_H - 1, 0x29E8E2D8);
    }

    private static String sessionHead(Entry e) {
        // The session's start time wins over the first line's time; either is cut to HH:mm, and a
        // time shorter than 5 characters is left out.
        String hms = e.session() != null && e.session().startHms() != null
                ? e.session().startHms() : e.first().hms();
        return "Сеанс" + (hms == null || hms.length() < 5 ? "" : " с " + hms.substring(0, 5));
    }

    /** Сервер сеанса, урезанный по ширине; null — сервера нет. */
    private String sessionTail(class_327 font, Entry e, String head) {
        if (e.session() == null || e.session().server() == null) return null;
        // Room left after the icon offset (11), the head and the bar space; the server text is
        // ellipsized to fit it.
        int room = listW - BAR_ROOM - 11 - font.method_1727(head);
        return VssDraw.ellipsize(font, " · " + e.session().server(), room);
    }

    private String snapLabel(SnapRef s) {
        String t = "слепок №" + s.n() + " · " + hm(s.wall());
        // Snapshots that DaySnaps reports as without a record get a note.
        return DaySnaps.noRecord(s) ? t + " · без записи" : t;
    }

    /** Подпись перехода справа на полосе слепка; null — без подписи. */
    private static String linkText(SnapLink l) {
        return switch (l.kind()) {
            case CURRENT -> "открыт";
            // The hotkey is shown only when it is greater than zero.
            case GO -> l.hotkey() > 0 ? "[" + l.hotkey() + "] перейти" : "перейти";
            case REFUSE -> "недоступен";
            case DISABLED -> null;
        };
    }

    private void renderSnap(class_332 ctx, class_327 font, SnapRef s, int y, int mx, int my) {
        SnapLink link = host.link(s);
        boolean current = link.kind() == SnapLink.Kind.CURRENT;
        int r = listX + listW - BAR_ROOM;
        // Only a GO band lights up under the pointer, since only it can be clicked to switch.
        boolean hover = link.kind() == SnapLink.Kind.GO && mx >= listX && mx < r && my >= y && my < y + SNAP_H;
        ctx.method_25294(listX, y + 1, r, y + SNAP_H - 1, hover ? 0x33E8823C : SNAP_BAND);
        // The open snapshot gets a 2 px accent stripe at its left edge.
        if (current) ctx.method_25294(listX, y + 1, listX + 2, y + SNAP_H - 1, 0xFFE8823C);
        Icons.draw(ctx, Icons.DIAMOND, listX + 4, y + 4, 0xFFE8823C);
        Icons.drawWithNumero(ctx, font, snapLabel(s), listX + 14, y + 3, current ? 0xFFE8823C : 0xFFD4AA70);
        String lt = linkText(link);
        if (lt != null) {
            int c = switch (link.kind()) {
                case GO -> hover ? 0xFFFFF6E8 : 0xFFCFC5B8;
                case CURRENT -> 0xFFE8823C;
                default -> 0xFF9C958B;
            };
            // The link text is right-aligned 3 px inside the band's right edge.
            ctx.method_25303(font, lt, r - 3 - font.method_1727(lt), y + 3, c);
        }
    }

    private void renderLine(class_332 ctx, class_327 font, ProjectState st, int i, ProjectLog.RpLine l,
                            int y, int mx, int my) {
        int r = listX + listW - BAR_ROOM;
        // Hover uses the row height only, never the editor slot under the row.
        boolean hover = mx >= listX && mx < r && my >= y && my < y + ROW;
        boolean open = l.ref().equals(editor.ref());
        if (open) ctx.method_25294(listX, y, r, y + ROW, ROW_OPEN);
        else if (hover) ctx.method_25294(listX, y, r, y + ROW, ROW_HOVER);
        if (l.ref().equals(flashRef)) {
            // The fill fades linearly: at 600 ms of 1200 it is drawn at half its base alpha.
            long t = class_156.method_658() - flashAt;
            if (t < FLASH_MS) ctx.method_25294(listX, y, r, y + ROW,
                    DaldelinTokens.alpha(0x59E8823C, 1f - (float) t / FLASH_MS));
            else flashRef = null;
        }
        // A line counts as in the frame when it belongs to a group; the box lights only when the
        // pointer is over the box itself.
        boolean on = st != null && st.text().groupOf(l.ref()) != null;
        VssDraw.checkbox(ctx, listX + CHECK_X, y + 1, on, hover && checkHit(i, mx, my));
        // Own lines show a plus icon in place of the time.
        if (l.custom()) Icons.draw(ctx, Icons.PLUS, listX + TIME_X, y + 2, 0xFFE8823C);
        else ctx.method_25303(font, hm(l), listX + TIME_X, y + 2, 0xFF9C958B);

        // The text gets the space between TEXT_X and the bar strip.
        Shown s = shown(font, l, r - (listX + TEXT_X));
        ctx.method_35720(font, s.text(), listX + TEXT_X, y + 2, 0xFFE8E2D8);
        if (s.cut()) ctx.method_25303(font, "…", listX + TEXT_X + font.method_30880(s.text()), y + 2, 0xFFE8E2D8);
    }

    private static String hm(ProjectLog.RpLine l) {
        // The log's own HH:mm is preferred; otherwise the wall time is formatted, and "--:--" is
        // shown when there is none.
        if (l.source() != null && l.source().hms() != null && l.source().hms().length() >= 5)
            return l.source().hms().substring(0, 5);
        return l.wallMs() <= 0 ? "--:--" : hm(l.wallMs());
    }

    private static String hm(long wall) {
        return HM.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    /** Текст строки, влезающий в {@code room}; cut — обрезан, тогда за ним рисуется многоточие. */
    private record Shown(class_5481 text, boolean cut) {
    }

    private Shown shown(class_327 font, ProjectLog.RpLine l, int room) {
        class_2561 t = listTextOf(l);
        // Wrapping at the room shows whether the text fits on one line; Math.max keeps the width
        // at least 1.
        List<class_5481> rows = font.method_1728(t, Math.max(1, room));
        if (rows.size() <= 1) return new Shown(rows.isEmpty() ? class_5481.field_26385 : rows.get(0), false);
        // A text that does not fit is wrapped again with room for the ellipsis: with a room of 100
        // and an ellipsis 6 wide the first row is cut to 94.
        List<class_5481> cut = font.method_1728(t, Math.max(1, room - font.method_1727("…")));
        return new Shown(cut.get(0), true);
    }

    private static String plain(class_5481 t) {
        StringBuilder sb = new StringBuilder();
        // Collects every code point of the row, dropping styles, for dump's plain text.
        t.accept((idx, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    class_2561 tooltip(class_327 font, int mx, int my) {
        Object target = null;
        class_2561 tip = null;
        // Targets: the plus button, a row's check box, or a snapshot band; over the editor no list
        // tip is shown.
        if (plus.enabled() && plus.hovered(mx, my)) {
            target = plus;
            tip = VssDraw.tip(OWN_TIP, "N");
        } else if (!editor.contains(mx, my)) {
            layoutRows(font);
            int i = entryAt(mx, my);
            Entry e = i < 0 ? null : entries.get(i);
            if (e != null && e.kind() == Kind.LINE && checkHit(i, mx, my)) {
                ProjectState st = state();
                boolean on = st != null && st.text().groupOf(e.line().ref()) != null;
                // The target string includes the check state or the link kind, so a change of
                // state restarts the delay.
                target = "check:" + e.line().ref() + on;
                tip = VssDraw.tip(on ? CHECK_ON_TIP : CHECK_OFF_TIP, null);
            } else if (e != null && e.kind() == Kind.SNAP) {
                SnapLink link = host.link(e.snap());
                target = "snap:" + e.snap().key() + link.kind();
                tip = snapTip(e.snap(), link);
            }
        }
        long now = class_156.method_658();
        // The delay is measured between calls: a tip is returned only after the same target has
        // been seen for TIP_DELAY_MS.
        if (!Objects.equals(target, tipTarget)) {
            tipTarget = target;
            tipSince = now;
        }
        return tip != null && now - tipSince >= TIP_DELAY_MS ? tip : null;
    }

    private static class_2561 snapTip(SnapRef s, SnapLink link) {
        // The GO tip adds the price when the link has one, and shows the hotkey when it is greater
        // than zero.
        return switch (link.kind()) {
            case CURRENT -> VssDraw.tip("Этот слепок открыт", null);
            case GO -> VssDraw.tip("Перейти к слепку №" + s.n()
                            + (link.price() == null ? "" : " — " + link.price()),
                    link.hotkey() > 0 ? Integer.toString(link.hotkey()) : null);
            // Refusals without a message and DISABLED links give no tip.
            case REFUSE -> link.refuse() == null ? null : VssDraw.tip(link.refuse(), null);
            case DISABLED -> null;
        };
    }

    /**
     * Records the same geometry render uses, under ids built from "rp" and the entry index.
     */
    void dump(LayoutDump d, class_327 font, String parentId) {
        layoutRows(font);
        ProjectState st = state();
        String id = "rp";
        // The panel box reaches footY + 9 to cover the foot line.
        d.add(id, parentId, panelX, headY, panelW, footY + 9 - headY);
        LocalDate day = host.day();
        if (day != null) d.vanilla(id + ".day", id, font, headText(day, st), listX, headY + (headH - 8) / 2);
        plus.dump(d, id + ".plus", id);
        search.dump(d, id + ".search", id, font);
        scroll.dump(d, id + ".scroll", id);
        String sp = id + ".scroll";
        int c0 = scroll.viewTop(), c1 = scroll.viewBottom();
        String empty = emptyText(st);
        if (empty != null) d.vanilla(id + ".empty", sp, font, empty, listX, c0 + 6);
        int r = listX + listW - BAR_ROOM;
        for (int i = 0; i < entries.size(); i++) {
            int y = screenY(i);
            Entry e = entries.get(i);
            // Only rows seen whole inside the viewport are dumped.
            if (e.kind() == Kind.EDITOR || y < c0 || y + ys[i + 1] - ys[i] > c1) continue;
            switch (e.kind()) {
                case SESSION -> {
                    String rid = id + ".session." + i;
                    String head = sessionHead(e);
                    d.add(rid, sp, listX, y, r - listX, SESSION_H);
                    d.vanilla(rid + ".head", rid, font, head, listX + 11, y + 5);
                    String tail = sessionTail(font, e, head);
                    // The tail is marked ellipsized when the drawn text differs from the full
                    // server text.
                    if (tail != null) d.vanilla(rid + ".tail", rid, font, tail,
                                    listX + 11 + font.method_1727(head), y + 5)
                            .ellipsized(!tail.equals(" · " + e.session().server()), LayoutDump.ROLE_SESSION_TAIL);
                }
                case SNAP -> {
                    String rid = id + ".snap." + i;
                    String label = snapLabel(e.snap());
                    d.add(rid, sp, listX, y + 1, r - listX, SNAP_H - 2);
                    d.add(rid + ".label", rid, listX + 14, y + 3, Icons.widthWithNumero(font, label), 8)
                            .text(label, LayoutDump.Font.VANILLA, 8f);
                    String lt = linkText(host.link(e.snap()));
                    if (lt != null) d.vanilla(rid + ".link", rid, font, lt, r - 3 - font.method_1727(lt), y + 3);
                }
                case LINE -> {
                    String rid = id + ".row." + i;
                    d.add(rid, sp, listX, y, r - listX, ROW);
                    // The check box is recorded as 9 by 9 at the position VssDraw.checkbox is
                    // given.
                    d.add(rid + ".check", rid, listX + CHECK_X, y + 1, 9, 9);
                    // Own lines have no time text, matching render, which draws an icon there.
                    if (!e.line().custom())
                        d.vanilla(rid + ".time", rid, font, hm(e.line()), listX + TIME_X, y + 2);
                    Shown s = shown(font, e.line(), r - (listX + TEXT_X));
                    String text = plain(s.text());
                    // The recorded width is that of the drawn row without the ellipsis, while the
                    // text includes it when cut.
                    d.add(rid + ".text", rid, listX + TEXT_X, y + 2, font.method_30880(s.text()), 8)
                            .text(s.cut() ? text + "…" : text, LayoutDump.Font.VANILLA, 8f)
                            .ellipsized(s.cut(), LayoutDump.ROLE_ROW_TEXT);
                }
                default -> { }
            }
        }
        // The editor records its own parts, within the same view bounds.
        editor.dump(d, sp, font, c0, c1);
        d.vanilla(id + ".foot", id, font, VssDraw.ellipsize(font, footText(st), listW), listX, footY);
    }

    // --- пробы стенда ---------------------------------------------------------

    /** Состояние списка; с {@code count > 0} ещё и строки с {@code from}, по одной на строку. */
    String describe(int from, int count) {
        // The first line summarises list, loading and scroll state; the next lines describe list
        // rows.
        class_327 font = font();
        layoutRows(font);
        ProjectState st = state();
        StringBuilder sb = new StringBuilder();
        sb.append("list day=").append(host.day())
                .append(" project=").append(st == null ? "loading" : "ready")
                .append(" lines=").append(lineCount)
                .append(" ooc=").append(hiddenOoc)
                .append(" inFrame=").append(st == null ? 0 : FrameEdits.count(st.text()))
                .append(" snaps=").append(snaps.size())
                .append(" search='").append(query).append('\'')
                .append(" scroll=").append(scroll.offset()).append('/').append(scroll.maxOffset())
                .append(" loading=").append(lines.inFlight())
                .append(" tail=").append(lines.tailSeen() ? "seen" : "waiting")
                .append(" open=").append(editor.ref());
        int n = 0;
        // n counts LINE entries only; the first from of them are skipped and at most count are
        // written.
        for (int i = 0; i < entries.size() && n < from + count; i++) {
            Entry e = entries.get(i);
            if (e.kind() != Kind.LINE) continue;
            if (n++ < from) continue;
            ProjectLog.RpLine l = e.line();
            boolean on = st != null && st.text().groupOf(l.ref()) != null;
            int y = screenY(i);
            // A row counts as seen only when it lies wholly inside the view.
            boolean seen = y >= scroll.viewTop() && y + ROW <= scroll.viewBottom();
            sb.append('\n').append(n - 1).append(' ').append(l.ref())
                    .append(on ? " [x] " : " [ ] ").append(hm(l))
                    .append(' ').append(l.ch())
                    .append(" '").append(listTextOf(l).getString()).append('\'')
                    .append(seen ? " at=" + (listX + TEXT_X + 10) + "," + (y + 6) : " hidden");
        }
        return sb.toString();
    }

    /** Список готов: загрузки нет, хвост получен, день редактора в списке. */
    boolean stable() {
        // A missing day needs no listing, so only the loader and the tail decide then.
        LocalDate day = host.day();
        return lines.inFlight() == 0 && lines.tailSeen() && (day == null || lines.listed(day));
    }

    /** Прокрутить к строке и вернуть центр её галочки; null — строка OOC или не загружена. */
    int[] revealCheck(String ref) {
        // reveal may clear the search so the line can be found; the point is 4 px right and 5 px
        // down of the box's corner.
        int i = reveal(font(), ref);
        if (i < 0) return null;
        return new int[]{listX + CHECK_X + 4, screenY(i) + 5};
    }

    /** Прокрутить к строке и вернуть точку, щелчок в которую открывает редактор. */
    int[] revealLine(String ref) {
        int i = reveal(font(), ref);
        if (i < 0) return null;
        // A point 10 px into the row text, halfway down the row, where a click opens the editor.
        return new int[]{listX + TEXT_X + 10, screenY(i) + 6};
    }

    int[] plusPoint() {
        // Middle of the plus button, halfway down the head band.
        return new int[]{plus.x() + IconButton.SIZE / 2, headY + headH / 2};
    }

    int[] listCenter() {
        // Centre of the panel's width and of the visible list area.
        return new int[]{panelX + panelW / 2, (scroll.viewTop() + scroll.viewBottom()) / 2};
    }

    String describeEditor() {
        return editor.describe();
    }

    int[] fieldPoint(String which) {
        return editor.fieldPoint(which);
    }

    int[] sliderDrag(String which, int value) {
        return editor.sliderDrag(which, value);
    }

    private static class_327 font() {
        // The client's current font, used where no font is passed in.
        return class_310.method_1551().field_1772;
    }
}
