/*
 * Builds the snapshot gallery screen: a day-and-session tree on the left (or a session dropdown in
 * the compact layout), a card grid for the selected session on the right, warning strips, a
 * storage block and a footer with settings, import and notices. refresh() reads GalleryData on an
 * IO thread, and apply() takes the result on the client thread, where it settles the opening
 * Focus, drops selections that vanished and runs deferred opens; tick() refreshes again while
 * pieces are being cut or quick frames are pending. Every render rebuilds the Layout and stores
 * the rectangles (ddField, ddList, contRect, storageRect) and PlateButtons that the click, scroll
 * and key handlers then reuse, so input depends on at least one frame having been drawn. Input
 * goes first to the modal, then to the card menu, then to the dropdown, and only then to the base
 * screen. The stand* and describe* methods drive and report this same state by text while
 * SpikeGate is enabled.
 */
package ignis.votivess.ui.gallery;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SizeText;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.VersionGate;
import ignis.votivess.frame.PngClipboard;
import ignis.votivess.gallery.GalleryData;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.gallery.SnapDelete;
import ignis.votivess.gallery.ThumbCache;
import ignis.votivess.menu.MenuState;
import ignis.votivess.menu.RecordingSettings;
import ignis.votivess.menu.TitleEntry;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.quick.QuickImport;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.store.save.RenameDialog;
import ignis.votivess.store.save.SaveText;
import ignis.votivess.store.storage.FullRecords;
import ignis.votivess.store.storage.StorageCleaner;
import ignis.votivess.store.storage.StorageStats;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.quick.QuickScreen;
import ignis.votivess.ui.settings.SettingsScreen;
import ignis.votivess.ui.title.TitleProgress;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.workshop.WorkshopSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

/** Галерея слепков: дни и сессии слева, карточки справа. */
public final class GalleryScreen extends class_437 implements VssScreen {

    /* --- константы разметки (юниты UI) --- */
    private static final int RULE_LINE = 34, RULE_DASH = 14, RULE_GAP = 10;
    /**
     * DATE_H and SESSION_H are the row heights rows(false) gives to day and session rows in the
     * left tree. The "Continue" line at the top of the left column also takes a DATE_H-tall band,
     * and the mouse-click handler tests that same band, so changing DATE_H moves both the drawing
     * and the hit zone.
     */
    private static final int DATE_H = 18, SESSION_H = 14, SESSION_INDENT = 10;
    /**
     * OPEN_W x OPEN_H is the plate centred on a card's thumbnail. SCRIM_H is the solid dark band
     * behind the header, and SCRIM_FADE is the gradient below it that fades to transparent.
     */
    private static final int OPEN_W = 80, OPEN_H = 18, SCRIM_H = 100, SCRIM_FADE = 40;
    /**
     * drawThumb passes these as both the source region and the full texture size, so the whole
     * 320x180 thumbnail texture is scaled into the card rectangle whatever the card width is.
     */
    private static final int THUMB_TEX_W = 320, THUMB_TEX_H = 180;
    /**
     * Dropdown metrics: rows(true) uses DD_DAY_H and DD_ROW_H in place of DATE_H and SESSION_H.
     * Text starts DD_TEXT_X inside the list. dropdownRect never makes the list narrower than
     * DD_MIN_W and keeps DD_BOTTOM_GAP units free below it.
     */
    private static final int DD_DAY_H = 13, DD_ROW_H = 14, DD_TEXT_X = 9, DD_MIN_W = 160, DD_BOTTOM_GAP = 8;

    /* --- цвета --- */
    private static final int DIM = 0xB8080503;
    /**
     * SCRIM_TOP fills the header band and is also the start colour of the gradient that ends in a
     * transparent colour.
     */
    private static final int SCRIM_TOP = 0xE00A0705;
    private static final int RULE_COLOR = 0x59FFFFFF;
    /**
     * Edge colour of the recording-problem strip. The name strip draws its own fill and edge
     * inline.
     */
    private static final int STRIP_EDGE = 0x80C85050;
    /**
     * CARD_HOVER outlines a card that lifts under the cursor. CARD_OUTER is the extra outer frame
     * drawn only around the selected card.
     */
    private static final int CARD_HOVER = 0x99E8E2D8;
    private static final int CARD_OUTER = 0x99000000;
    /**
     * Shadow drawn 3 units down and right of the dropdown list.
     */
    private static final int MENU_SHADOW = 0x73000000;

    /* --- типографика --- */
    private static final float TITLE_U = 9f;
    /**
     * Unit size of the serif "no snapshots yet" title. The empty-state dump also reports its
     * height by rounding this value.
     */
    private static final float EMPTY_U = 16f;
    /**
     * Text size recorded for card plates in the layout dump.
     */
    private static final float PLATE_U = 11f;

    /* --- тайминги --- */
    private static final long DOUBLE_CLICK_MS = 300;
    /**
     * apply() schedules the next poll at now + REFRESH_MS, and tick() refreshes only once that
     * time has passed, so polling during cutting happens at most about once a second. keepName()
     * sets the poll time to 0, and cutAgain() sets it to now + 300.
     */
    private static final long REFRESH_MS = 1000;

    /* --- прокрутка --- */
    private static final int WHEEL_LEFT = 18;
    /**
     * Wheel steps in UI units per notch: WHEEL_RIGHT for the card grid, WHEEL_LEFT for the left
     * tree and the dropdown. One notch down (verticalAmount -1.0) adds 40 to rightScroll, and the
     * next render clamps the result.
     */
    private static final int WHEEL_RIGHT = 40;
    /**
     * Space kept between the ellipsized session tail and the "delete full record" link, so the
     * tail is cut short before it runs into the link.
     */
    private static final int DELETE_GAP = 12;

    /* --- тексты --- */
    private static final String OPEN = "Открыть";
    private static final String CUT = "Вырезать";
    /**
     * Also the label of the footer import button and the text recorded for it in the layout dump.
     */
    private static final String IMPORT = "ДОБАВИТЬ СКРИН";
    private static final String IMPORT_TIP = "PNG или JPG из папки — или перетащи файлы в окно";
    private static final String IMPORT_BUSY_TIP = "Добавляю скрин…";
    /**
     * Shown instead of opening the quick editor when an import finishes while a world is loaded.
     */
    private static final String IMPORT_IN_WORLD = "Скрин добавлен — редактор откроется вне сервера";
    private static final String EMPTY_IMPORT_HINT = "Или добавь свой скрин — кнопка внизу или перетащи файл в окно.";
    /**
     * sessionWord() calls a record "own screenshot" only when its base starts with "nr_" and its
     * server name equals this string.
     */
    private static final String IMPORT_SERVER = "Импорт";
    private static final String NO_RECORDING_NO_FRAME = "Снят без записи ReplayMod, кадра нет";
    private static final String NOT_SNAPPED = "Быстрый кадр не снят";
    private static final String NOT_SNAPPED_FAILED = "Быстрый кадр не снялся";
    /**
     * Tip on the open plate of a PIECE_MISSING card that has a saved quick frame: activate() then
     * opens the quick frame.
     */
    private static final String PIECE_MISSING_TIP = "Запись не сохранилась — откроется быстрый кадр";
    private static final String CUTTING_TIP = "Слепок ещё вырезается — откроется быстрый кадр";
    /**
     * Set as the tip of the "cut" plate only when the card has a saved quick frame, because only
     * then does double-click (activate) have something to open.
     */
    private static final String NOT_CUT_TIP = "Слепок не вырезан — двойной клик откроет быстрый кадр";

    /* --- модалки --- */
    private static final String DELETE_FULL = "Удалить полную запись";
    /**
     * Modal body used when the entry is PIECE_MISSING but its quick frame is SAVED. Other
     * deletable entries get the shared-piece or full-piece body built in askDelete.
     */
    private static final String DELETE_QUICK_BODY =
            "Быстрый кадр, миниатюра и правки сцены удалятся. Сохранённые PNG останутся.";

    /* --- копирование и прочее --- */
    private static final String COPY_FAILED = "Кадр не скопирован";
    /**
     * Label of the first menu item for non-ready entries with a quick frame, and of the extra
     * second item for ready entries that also have one.
     */
    private static final String OPEN_QUICK = "Открыть быстрый кадр";
    private static final String NO_RECORDING_TIP =
            "Снят без записи ReplayMod: есть только быстрый кадр";
    private static final int STORAGE_CARDS_GAP = 8;
    /**
     * For this long after the first data load, quick frames in PENDING state alone are enough to
     * keep tick() polling. After that, only cutting keeps polling alive.
     */
    private static final long PENDING_REFRESH_MS = 10_000;

    /**
     * Что раскрыть при открытии. base пусто — галерея сядет на свежую сессию; error показывается плашкой;
     * forgetMissing — убрать слепок, чей кусок записи не найден.
     */
    public record Focus(String base, int n, String error, boolean forgetMissing) {}

    /** Открытая сейчас галерея. */
    private static GalleryScreen current;

    /**
     * Never null: open() substitutes an empty Focus (base null, n -1, no error) when none is
     * given.
     */
    private final Focus focus;

    /* --- данные и выбор --- */
    private GalleryData data;
    /**
     * Recomputed by apply() from the server address of the first record that has one. recFixed
     * hides the strip after the user presses enable, until the next apply() resets it.
     */
    private RecordingSettings.Problem recProblem = RecordingSettings.Problem.NONE;
    private boolean recFixed;
    /**
     * refreshing marks a read in flight. A refresh() asked for meanwhile only sets refreshAgain,
     * and apply() then starts one more read, so reads never overlap and the last request is not
     * lost.
     */
    private boolean refreshing;
    private boolean refreshAgain;
    /** Когда перечитать данные. 0 — сразу. */
    private long nextRefreshAt;
    /**
     * The Focus is applied only on the first apply(). Later refreshes keep whatever the user
     * selected since.
     */
    private boolean focusApplied;
    /**
     * Base of the selected session. It is kept across refreshes while that session still exists.
     */
    private String selBase;
    /**
     * Snapshot number n of the selected card, not its grid index. -1 means no card is selected.
     */
    private int selN = -1;
    /**
     * Days open in the left tree. select() adds the day of the chosen session, and a click on a
     * day row toggles it.
     */
    private final Set<LocalDate> expanded = new HashSet<>();

    /* --- прокрутка --- */
    private double leftScroll, rightScroll;
    /**
     * dragBar is 0 when no bar is dragged, 1 for the left list and 2 for the card grid. dragGrab
     * is how far below the thumb's top the cursor grabbed it, so dragTo keeps that offset.
     */
    private int dragBar;
    private int dragGrab;
    /** Докрутить до выбранной карточки на ближайшем кадре. */
    private boolean revealSelected;

    /* --- дропдаун сессий (компактная раскладка) --- */
    private boolean ddOpen;
    /**
     * ddScroll is clamped on render. ddHighlight is the keyboard-highlighted index into
     * rows(true), -1 for none.
     */
    private double ddScroll;
    private int ddHighlight = -1;
    /**
     * ddField is stored by renderSessionsBar as {x, y, w, h} in UI units and read by clicks and by
     * dropdownRect.
     */
    private int[] ddField;
    /**
     * The list rectangle from the last dropdown render. The click, wheel and arrow-key handlers
     * use it.
     */
    private int[] ddList;
    /**
     * Rectangle of the compact "Continue" link. It is null when there is nothing to continue or
     * the layout is not compact.
     */
    private int[] contRect;

    /* --- импорт --- */
    private long openedAt = -1;
    /**
     * Import waiting to be opened. openImported() clears it and opens it only once no files are
     * pending and this screen is current.
     */
    private String importOpenBase;
    private int importOpenN;
    /**
     * Number of dropped or chosen paths whose result has not come back yet.
     */
    private int importWaiting;
    /**
     * Import to select after the next apply(), which lands after the refresh that imported()
     * starts.
     */
    private String importSelectBase;
    private int importSelectN;
    /**
     * Per-batch tallies, reset by endBatch(). batchError keeps the first error of the batch.
     */
    private int batchOk;
    private int batchFailed;
    private String batchError;
    /**
     * Lifetime totals and the last import result, reported by describeState only.
     */
    private int importsOk;
    private int importsFailed;
    private String lastImport = "none";

    /* --- строка хранения --- */
    private StorageStats stats;
    /**
     * Makes the first init run one stats load and scan. Later inits, such as after a window
     * resize, skip it.
     */
    private boolean statsRequested;
    /** Вернулись из настроек — пересчитать хранение. */
    private boolean statsStale;
    /**
     * Auto-cleanup report taken once in the constructor. When it has deletions, it replaces the
     * limit line.
     */
    private StorageCleaner.Result autoDeleted;
    /**
     * Click target that opens storage settings. renderStorage sets it in the wide layout and
     * renderFooter in the compact one, where it is null while a notice hides the line.
     */
    private int[] storageRect;

    /* --- полная запись --- */
    private FullRecords.Plan fullPlan;
    /**
     * fullPlan is valid only for fullPlanBase. fullPlanLoading stops a second plan request while
     * one is running.
     */
    private String fullPlanBase;
    private boolean fullPlanLoading;
    /** Каталог или файлы изменились — план перечитать. */
    private boolean fullPlanDirty;
    /**
     * Results of the last full-record delete and copy. Only the describe methods read them.
     */
    private StorageCleaner.Result lastFullDelete;
    private String lastCopy = "none";

    /* --- виджеты --- */
    private final TextButton back;
    /**
     * Strip buttons: enableRec is drawn and clickable only while the recording strip shows,
     * keepName only while the name strip shows.
     */
    private final TextButton enableRec;
    private final TextButton keepName;
    private final TextButton settings;
    private final TextButton importButton;
    /**
     * Card plates keyed by "open:" or "cut:" plus base/n, so a click can find the button a card
     * showed in the last frame.
     */
    private final Map<String, PlateButton> plates = new HashMap<>();
    private final Link deleteFull;
    /**
     * tip.begin() clears it at the start of each frame and hover() sets its text. It is drawn only
     * when no modal is open.
     */
    private final Tip tip = new Tip();
    private final GalleryDraw.Notice notice = new GalleryDraw.Notice();

    /* --- поповеры --- */
    private CardMenu menu;
    /**
     * A modal takes all input before the menu, and the menu before the dropdown.
     */
    private Modal modal;

    /* --- двойной клик --- */
    private long lastClickMs;
    /**
     * Key base/n and time of the last single click on a card, used to detect a double click within
     * DOUBLE_CLICK_MS.
     */
    private String lastClickKey;

    /* --- диагностика --- */
    private String lastAction = "";
    /**
     * Result of the last snapshot delete or forget, exposed to the stand through lastDelete().
     */
    private SnapDelete.Result lastDelete;

    /**
     * Set when a forgetMissing request keeps the snapshot. The next apply() then offers a delete
     * modal for that entry.
     */
    private boolean askMissingDelete;
    /** Открытие со стенда, отложенное до загрузки данных. */
    private String pendingOpenBase;
    /**
     * Snapshot number that goes with pendingOpenBase. apply() runs the deferred open once data
     * arrives.
     */
    private int pendingOpenN;

    /**
     * Non-null only inside a render while SpikeGate is enabled. dump() does nothing otherwise.
     */
    private RectDump frameDump;
    /** Дамп раскладки последнего кадра. */
    private String lastDump;

    /**
     * Builds the buttons, shows any error carried by the Focus and, if asked, starts forgetting a
     * snapshot whose record piece is missing. Data is not read here; that starts in the init hook.
     */
    private GalleryScreen(Focus focus) {
        super(class_2561.method_43470("СС-ки"));
        this.focus = focus;
        // Each button is bound to a method reference, so its action reads the screen's fields at
        // click time, not at construction.
        back = new TextButton("НАЗАД", Icons.BACK, this::toMenu);
        enableRec = new TextButton("ВКЛЮЧИТЬ", null, this::enableRecording);
        keepName = new TextButton("ОСТАВИТЬ ИМЯ", null, this::keepName);
        settings = new TextButton("НАСТРОЙКИ", null, () -> openSettings(SettingsScreen.Section.SHOOT));
        importButton = new TextButton(IMPORT, Icons.PLUS, this::chooseImport);
        deleteFull = new Link(DELETE_FULL, this::askDeleteFull).danger(true);
        // guardedCall turns any failure into null, which autoDeletedLine treats as "nothing
        // deleted".
        autoDeleted = guardedCall("StorageCleaner.takeNotice", StorageCleaner::takeNotice);
        if (focus.error() != null && !focus.error().isBlank()) {
            notice.show(focus.error());
        }
        // Needs a base and a non-negative n. The callback only stores fields, which the next
        // apply() reads.
        if (focus.forgetMissing() && focus.base() != null && focus.n() >= 0) {
            SnapDelete.forgetMissingAsync(focus.base(), focus.n(), r -> {
                lastDelete = r;
                /* Слепок оставлен — после загрузки предложим удалить его вручную. */
                if (r == SnapDelete.Result.KEPT) {
                    askMissingDelete = true;
                }
            });
        }
        // Registers the stand hooks only when SpikeGate is enabled.
        if (SpikeGate.enabled()) {
            GalleryLayoutStand.register();
        }
    }

    public static void open(Focus focus) {
        // Opens nothing, without a notice, when the beta gate refuses, and logs the refusal in
        // MARK_ONLY mode.
        if (!BetaGate.allowed()) return;
        if (!VersionGate.full()) {
            DaldelinSS.LOG.info("DaldelinSS gallery: режим MARK_ONLY — галерея не открывается");
            return;
        }
        class_310 mc = class_310.method_1551();
        MenuState.galleryOpened();
        // MenuState is told the gallery opened before the screen is switched.
        mc.method_1507(new GalleryScreen(focus == null ? new Focus(null, -1, null, false) : focus));
    }

    public static GalleryScreen current() {
        return current;
    }

    /* === открытие === */

    @Override
    protected void method_25426() {
        // Runs on each init of the screen. The guard keeps a re-init, such as after a resize, from
        // starting a second read while data exists or one is in flight.
        current = this;
        if (data == null && !refreshing) {
            refresh();
        }
        if (!statsRequested) {
            statsRequested = true;
            // Shows the last known stats at once, and scanStats() replaces them when the
            // background scan reports.
            stats = guardedCall("StorageStats.last", StorageStats::last);
            scanStats();
        }
    }

    /**
     * Runs when the screen is removed. current is cleared only if it still points here, so a newer
     * gallery instance is not cleared by an older one.
     */
    @Override
    public void method_25432() {
        if (current == this) current = null;
        // When the settings screen was opened from this gallery, the thumbnail cache and title
        // count are left alone because the gallery comes back.
        if (SettingsScreen.childOf(this)) return;    /* ушли в настройки — галерея ещё вернётся */
        ThumbCache.trim();
        TitleEntry.refreshCount();
    }

    /**
     * Returning false stops the framework's own Escape close. Escape is handled in the key handler
     * instead, which goes to the title screen.
     */
    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * Starts one background read of GalleryData plus the recording problem. Concurrent calls
     * collapse into one follow-up read via refreshAgain.
     */
    private void refresh() {
        if (refreshing) {
            refreshAgain = true;
            return;
        }
        refreshing = true;
        refreshAgain = false;
        class_310 mc = class_310.method_1551();
        // Runs on the IO executor. Any failure leaves GalleryData.EMPTY and Problem.NONE, so
        // apply() always runs and refreshing is cleared.
        SsThreads.run(SsThreads.io(), "галерея: чтение", () -> {
            GalleryData d = GalleryData.EMPTY;
            RecordingSettings.Problem p = RecordingSettings.Problem.NONE;
            try {
                d = GalleryData.load();
                p = RecordingSettings.problem(latestAddr(d));
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS gallery: данные галереи не прочитаны", t);
            }
            GalleryData data = d;
            RecordingSettings.Problem problem = p;
            // The results are copied into effectively final locals and handed to the client
            // thread, so all screen state is changed on one thread.
            mc.method_18858(() -> apply(data, problem));
        });
    }

    /**
     * Applies a fresh read on the client thread and repairs the selection against it. Order
     * matters: the focus is applied first, then vanished selections are dropped, then deferred
     * actions run, and a queued refresh starts last.
     */
    private void apply(GalleryData d, RecordingSettings.Problem problem) {
        refreshing = false;
        data = d;
        recProblem = problem;
        recFixed = false;
        // Delays the next tick-driven poll by REFRESH_MS from now.
        nextRefreshAt = class_156.method_658() + REFRESH_MS;
        // openedAt is set only on the first apply, and the PENDING_REFRESH_MS window counts from
        // it.
        if (openedAt < 0) openedAt = class_156.method_658();
        if (!focusApplied) {
            focusApplied = true;
            SnapCatalog.Rec r = focus.base() == null ? null : d.rec(focus.base());
            // Without a matching focus base, the first record in data.recs() is selected. Nothing
            // is selected when the list is empty.
            if (r == null && !d.recs().isEmpty()) r = d.recs().get(0);
            if (r != null) {
                select(r);
                // The focused card is used only when the chosen record really is the focus base
                // and that entry exists; otherwise the session opens with no card selected.
                if (focus.n() >= 0 && r.base().equals(focus.base()) && d.entry(r.base(), focus.n()) != null) {
                    selN = focus.n();
                    revealSelected = true;
                }
            }
        }
        // Falls back to the first record, and select() then also resets selN and the grid scroll.
        if (selBase != null && d.rec(selBase) == null) {  /* выбранная сессия пропала — берём свежую */
            selBase = null;
            selN = -1;
            if (!d.recs().isEmpty()) select(d.recs().get(0));
        }
        // Drops a card selection whose entry no longer exists, keeping the session.
        if (selBase != null && selN >= 0 && d.entry(selBase, selN) == null) {
            selN = -1;
        }
        if (askMissingDelete) {
            askMissingDelete = false;
            SnapCatalog.Entry e = d.entry(focus.base(), focus.n());
            // The delete modal is offered only if the entry is still PIECE_MISSING, still has a
            // saved quick frame, and no other modal is open. In any other case the request is
            // dropped.
            if (e != null && e.state() == SnapCatalog.State.PIECE_MISSING && hasQuick(e) && modal == null) {
                askDelete(e);
            }
        }
        // Selects the just-imported session and card once it appears in the data. If the record is
        // not there yet, the request waits for the next apply.
        if (importSelectBase != null && d.rec(importSelectBase) != null) {  /* выбрать только что импортированный */
            select(d.rec(importSelectBase));
            if (d.entry(importSelectBase, importSelectN) != null) {
                selN = importSelectN;
                revealSelected = true;
            }
            importSelectBase = null;
        }
        // Any fresh read may change the record files, so the full-record plan is requested again
        // on the next tick.
        fullPlanDirty = true;
        if (pendingOpenBase != null) {
            String base = pendingOpenBase;
            pendingOpenBase = null;
            // standOpen returns a description, which is logged here because no stand call waits
            // for it.
            DaldelinSS.LOG.info("DaldelinSS gallery: стенд — {}", standOpen(base, pendingOpenN));
        }
        // Runs last so a refresh requested during this read starts only after all state above is
        // updated.
        if (refreshAgain) refresh();
    }

    private void select(SnapCatalog.Rec r) {
        // Switching to another session clears the card selection and scrolls the grid to the top.
        // Re-selecting the same session keeps both.
        if (!r.base().equals(selBase)) {
            selN = -1;
            rightScroll = 0;
        }
        selBase = r.base();
        // Expands the session's day so its row is visible in the left tree.
        expanded.add(SnapCatalog.dayOf(r.startWall()));
    }

    /** Адрес сервера самой свежей сессии, у которой он есть. */
    private static String latestAddr(GalleryData d) {
        // Scans in data.recs() order and returns the first non-null address. It returns null when
        // no record has one, including empty data.
        for (SnapCatalog.Rec r : d.recs()) {
            if (r.serverAddr() != null) return r.serverAddr();
        }
        return null;
    }

    /** «свой скрин» для импортированных, «сессия» для остальных. */
    private static String sessionWord(SnapCatalog.Rec r) {
        // Both checks must hold: the "nr_" base prefix and the server name equal to IMPORT_SERVER.
        return r.base().startsWith("nr_") && IMPORT_SERVER.equals(r.serverName()) ? "свой скрин" : "сессия";
    }

    private SnapCatalog.Rec selectedRec() {
        // Returns null while data is loading or no session is selected.
        return data == null || selBase == null ? null : data.rec(selBase);
    }

    private SnapCatalog.Entry selectedEntry() {
        // Also null when no card is selected (selN < 0).
        return data == null || selBase == null || selN < 0 ? null : data.entry(selBase, selN);
    }

    /**
     * Scans every entry of every record. tick() calls this on each tick once data is loaded.
     */
    private boolean anyCutting() {
        if (data == null) return false;
        for (SnapCatalog.Rec r : data.recs()) {
            for (SnapCatalog.Entry e : r.snaps()) {
                if (e.state() == SnapCatalog.State.CUTTING) return true;
            }
        }
        return false;
    }

    /**
     * Scans every entry in the same way as anyCutting, looking for quick frames still in PENDING
     * state.
     */
    private boolean anyPendingQuick() {
        if (data == null) return false;
        for (SnapCatalog.Rec r : data.recs()) {
            for (SnapCatalog.Entry e : r.snaps()) {
                if (e.quick() == SnapshotIndex.QuickState.PENDING) return true;
            }
        }
        return false;
    }

    /**
     * Per-tick work. Stats and imports act only while this screen is the current one, so nothing
     * runs from behind the settings screen. The full-plan check runs on every tick.
     */
    @Override
    public void method_25393() {
        if (statsStale && field_22787 != null && field_22787.field_1755 == this) {
            scanStats();
        }
        requestFullPlan();
        if (importOpenBase != null && field_22787 != null && field_22787.field_1755 == this) {
            openImported();
        }
        // No polling while loading or while a read is already running.
        if (data == null || refreshing) return;
        long now = class_156.method_658();
        /* Первые секунды после открытия ждём быстрые кадры, которые ещё пишутся. */
        boolean pending = openedAt >= 0
                && now - openedAt < PENDING_REFRESH_MS
                && anyPendingQuick();
        // Polls only while something is changing and the scheduled time has passed. For example,
        // with a pending quick frame seen 4000 ms after the first load and nextRefreshAt passed,
        // it refreshes; at 11000 ms the pending frame alone no longer triggers a refresh.
        if ((anyCutting() || PieceCutter.busy() || pending) && now >= nextRefreshAt) refresh();
    }

    /** Вызовы, которые могут быть недоступны: ошибка каждого логируется один раз. */
    private static final Set<String> UNAVAILABLE_WARNED = new HashSet<>();

    /**
     * Calls into parts that may throw are wrapped; any Throwable yields null, and each name is
     * logged once per game session through UNAVAILABLE_WARNED.
     */
    private static <T> T guardedCall(String what, Supplier<T> call) {
        try {
            return call.get();
        } catch (Throwable t) {
            // A failure is logged at most once per name and then reported as null.
            warnUnavailable(what, t);
            return null;
        }
    }

    private static void warnUnavailable(String what, Throwable t) {
        // Set.add returns false for a name already warned about, so repeats stay silent.
        if (UNAVAILABLE_WARNED.add(what)) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: {} недоступен: {}", what, t.toString());
        }
    }

    /**
     * statsStale is cleared before the scan, so each return from settings triggers one rescan.
     */
    private void scanStats() {
        statsStale = false;
        try {
            StorageStats.scanAsync(st -> {
                // A null scan result keeps the previous stats line rather than blanking it.
                if (st != null) stats = st;   /* null — оставляем прошлую строку */
            });
        } catch (Throwable t) {
            warnUnavailable("StorageStats.scanAsync", t);
        }
    }

    /**
     * Requests the full-record plan for the selected session when there is none for that base or
     * the plan is marked dirty. Only one request runs at a time.
     */
    private void requestFullPlan() {
        // The base is captured now so the callback records the session it was asked for, even if
        // the selection changes meanwhile.
        String base = selBase;
        if (base == null || fullPlanLoading) return;
        if (base.equals(fullPlanBase) && !fullPlanDirty) return;
        fullPlanDirty = false;
        fullPlanLoading = true;
        try {
            FullRecords.planAsync(base, p -> {
                fullPlanLoading = false;
                fullPlan = p;
                fullPlanBase = base;
            });
        } catch (Throwable t) {
            // On a synchronous failure, fullPlanBase is still set, so the same base is not retried
            // on every tick until something marks the plan dirty again.
            fullPlanLoading = false;
            fullPlan = null;
            fullPlanBase = base;
            warnUnavailable("FullRecords.planAsync", t);
        }
    }

    private FullRecords.Plan fullPlanFor(String base) {
        // A plan loaded for another session is ignored, so switching sessions hides the delete
        // link until the new plan arrives.
        return base != null && base.equals(fullPlanBase) ? fullPlan : null;
    }

    /** Кнопка полной записи видна, только если есть файлы и удаление либо разрешено, либо объяснено. */
    private static boolean fullDeleteShown(FullRecords.Plan p) {
        // A plan with no files never shows the link. With files, it shows either as an enabled
        // link or as a disabled one whose tip gives p.why().
        return p != null && p.files() != null && !p.files().isEmpty()
                && (p.allowed() || p.why() != null);
    }

    /* === раскладка === */

    private record Layout(GalleryLayout g, boolean recStrip, boolean nameStrip) {

        /** y плашки. Плашка записи всегда выше плашки имени. */
        int stripY(boolean name) {
            // Strip index 0 is the top slot. The name strip moves to slot 1 only when the
            // recording strip is also showing.
            return g.stripY((name && recStrip) ? 1 : 0);
        }
    }

    /**
     * Rebuilt on every render and every input event. The layout is compact whenever VssLayout is
     * not full, and it reserves room for 0 to 2 strips and, when data has one, the Continue line.
     */
    private Layout layout() {
        // The recording strip needs loaded data, a problem other than NONE, and no enable press
        // since the last apply.
        boolean rec = data != null && !recFixed && recProblem != RecordingSettings.Problem.NONE;
        boolean name = nameWaiting();
        int strips = (rec ? 1 : 0) + (name ? 1 : 0);
        GalleryLayout g = GalleryLayout.of(!VssLayout.full(), VssLayout.width(), VssLayout.height(),
                strips, data != null && data.cont() != null);
        return new Layout(g, rec, name);
    }

    /**
     * Any failure from RenameDialog counts as "not waiting", so the name strip is simply hidden.
     */
    private static boolean nameWaiting() {
        try {
            return RenameDialog.waiting();
        } catch (Throwable t) {
            return false;
        }
    }

    /* === дерево «дни → сессии» === */

    /** Строка дерева: день (rec == null) или сессия; count — число слепков. */
    private record Row(LocalDate day, SnapCatalog.Rec rec, int count, int y, int h) {}

    /** Строки дерева. В левой колонке сессии видны только под раскрытым днём, в дропдауне — все. */
    private List<Row> rows(boolean dropdown) {
        // Empty while data is loading.
        List<Row> rows = new ArrayList<>();
        if (data == null) return rows;
        // LinkedHashMap keeps days in the order their first record appears in data.recs(), and all
        // records of one day are grouped under it even if they are not adjacent.
        Map<LocalDate, List<SnapCatalog.Rec>> byDay = new LinkedHashMap<>();
        for (SnapCatalog.Rec r : data.recs()) {
            byDay.computeIfAbsent(SnapCatalog.dayOf(r.startWall()), k -> new ArrayList<>()).add(r);
        }
        // Heights differ between the tree and the dropdown. With one expanded day of two sessions
        // and one more day, the tree gives y = 0, 18, 32, 46 and the dropdown gives 0, 13, 27, 41.
        int dayH = dropdown ? DD_DAY_H : DATE_H;
        int sessionH = dropdown ? DD_ROW_H : SESSION_H;
        int y = 0;
        for (var day : byDay.entrySet()) {
            int count = 0;
            // The day count sums the snapshots of all its sessions, whether or not the day is
            // expanded.
            for (SnapCatalog.Rec r : day.getValue()) count += r.snaps().size();
            rows.add(new Row(day.getKey(), null, count, y, dayH));
            y += dayH;
            // Collapsed days keep their header row, but their session rows are left out of the
            // tree. The dropdown always lists every session.
            if (!dropdown && !expanded.contains(day.getKey())) continue;
            for (SnapCatalog.Rec r : day.getValue()) {
                rows.add(new Row(day.getKey(), r, r.snaps().size(), y, sessionH));
                y += sessionH;
            }
        }
        return rows;
    }

    private static int contentHeight(List<Row> rows) {
        // Rows are laid out without gaps from y = 0, so the bottom of the last row is the full
        // height; an empty list gives 0.
        return rows.isEmpty() ? 0 : rows.get(rows.size() - 1).y() + rows.get(rows.size() - 1).h();
    }

    /* === сетка карточек === */

    /** Левый верхний угол карточки с учётом прокрутки. */
    private int[] cardPos(Layout l, int i) {
        // Converts a grid index into a screen position. With 3 columns, index 4 is column 1 and
        // row 1. y is shifted up by the rounded rightScroll.
        GalleryLayout g = l.g();
        int col = i % g.cols();
        int row = i / g.cols();
        int x = g.cardsX0() + col * (g.cardW() + g.cardGap());
        int y = g.cardsTop() + row * g.rowStep() - (int) Math.round(rightScroll);
        return new int[] {x, y};
    }

    private static int cardsHeight(Layout l, int count) {
        // No cards means no content height, so the scrollbar and clamping see an empty grid.
        if (count == 0) return 0;
        GalleryLayout g = l.g();
        // Ceiling division: 7 cards in 3 columns is 3 rows, so the height is 2 rowSteps plus one
        // card height (no trailing gap).
        int rows = (count + g.cols() - 1) / g.cols();
        return (rows - 1) * g.rowStep() + g.cardH();
    }

    /** Индекс карточки под курсором или -1. */
    private int cardAt(Layout l, List<SnapCatalog.Entry> snaps, int mx, int my) {
        GalleryLayout g = l.g();
        // Points outside the visible card band are rejected first, so cards scrolled under the
        // header or footer cannot be hit.
        if (my < g.cardsTop() || my >= g.cardsBottom()) return -1;
        for (int i = 0; i < snaps.size(); i++) {
            int[] p = cardPos(l, i);
            if (mx >= p[0] && mx < p[0] + g.cardW() && my >= p[1] && my < p[1] + g.cardH()) {
                return i;
            }
        }
        return -1;
    }

    private List<SnapCatalog.Entry> cards() {
        SnapCatalog.Rec r = selectedRec();
        // An empty immutable list when no session is selected, so callers can loop without null
        // checks.
        return r == null ? List.of() : r.snaps();
    }

    /* === рендер === */

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Background: the inherited pass with delta, then the DIM tint over the whole window in
        // raw pixels, before the UI-unit transform is pushed.
        method_57728(ctx, delta);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, DIM);
    }

    /**
     * Draws one frame. It also stores the rectangles and plates that the input handlers reuse, and
     * builds the layout dump when SpikeGate is enabled.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Reasserts current each frame, since only this screen sets it and removal clears it.
        current = this;
        method_25420(ctx, mouseX, mouseY, delta);
        class_327 font = this.field_22793;
        // Mouse coordinates are converted to UI units once, and all layout math below uses units.
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        /* Под открытым поповером наведение на остальное не показываем. */
        boolean overlay = modal != null || menu != null || ddOpen;
        // While any popover is open, the base layer is drawn with the mouse at (-1, -1), so
        // nothing beneath shows hover. The popovers themselves still get the real position.
        int hx = overlay ? -1 : mx, hy = overlay ? -1 : my;

        Layout l = layout();
        GalleryLayout g = l.g();
        // Widening the window out of the compact layout closes the dropdown, since its field is no
        // longer drawn.
        if (!g.compact()) ddOpen = false;
        tip.begin();
        frameDump = SpikeGate.enabled() ? new RectDump() : null;

        // The UI-unit transform is popped in finally, so an exception while drawing cannot leave
        // the matrix stack unbalanced.
        VssLayout.push(ctx);
        try {
            ctx.method_25294(0, 0, g.w(), SCRIM_H, SCRIM_TOP);
            ctx.method_25296(0, SCRIM_H, g.w(), SCRIM_H + SCRIM_FADE, SCRIM_TOP, 0x000A0705);
            renderHeader(ctx, font, l, hx, hy);
            renderStrips(ctx, font, l, hx, hy);
            if (g.compact()) {
                renderSessionsBar(ctx, font, l, hx, hy);
            } else {
                renderLeft(ctx, font, l, hx, hy);
                renderStorage(ctx, font, l, hx, hy);
            }
            renderRight(ctx, font, l, hx, hy);
            renderFooter(ctx, font, l, hx, hy);

            // Popovers are drawn after the base layer in the order dropdown, menu, modal, so later
            // ones appear on top.
            if (ddOpen) renderDropdown(ctx, font, l, mx, my);
            if (menu != null) {
                menu.render(ctx, font, mx, my);
                dump("menu", null, "popup", menu.rect(), null, null);
            }
            if (modal != null) {
                modal.width(g.modalW());
                modal.render(ctx, font, g.w(), g.h(), mx, my);
                dump("modal", null, "popup", modal.cardRect(), null, null);
            } else {
                tip.render(ctx, font, mx, my, g.w(), g.h());
                if (tip.lastRect() != null) {
                    dump("tip", null, "popup", tip.lastRect(),
                            RectDump.Text.vanilla(tip.shownText()), null);
                }
            }
        } finally {
            VssLayout.pop(ctx);
        }

        // The dump is serialised with the framebuffer size in pixels, the scale and the field
        // size, then dropped, so dump() is a no-op outside the render.
        if (frameDump != null) {
            int[] fb = framebuffer();
            lastDump = frameDump.json(modeName(), fb[0], fb[1], VssLayout.scale(), g.w(), g.h());
            frameDump = null;
        }
    }

    /* --- шапка --- */

    private void renderHeader(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Places the back button each frame before drawing it, and the click handler uses that
        // placement.
        GalleryLayout g = l.g();
        back.place(font, g.backX(), g.backY());
        back.render(ctx, font, mx, my);
        class_2561 title = DaldelinTokens.colus(DaldelinTokens.spaced("СС-КИ"));
        float scale = DaldelinTokens.colusScale(TITLE_U);
        DaldelinTokens.drawCentered(ctx, font, title, g.w() / 2f, g.titleY(), scale, DaldelinTokens.ACCENT);

        /* Линия — штрих — линия под заголовком. */
        int cx = g.w() / 2;
        int dash0 = cx - RULE_DASH / 2;
        int ry = g.ruleY();
        ctx.method_25294(dash0 - RULE_GAP - RULE_LINE, ry + 1, dash0 - RULE_GAP, ry + 2, RULE_COLOR);
        ctx.method_25294(dash0, ry, dash0 + RULE_DASH, ry + 3, DaldelinTokens.ACCENT);
        ctx.method_25294(dash0 + RULE_DASH + RULE_GAP, ry + 1, dash0 + RULE_DASH + RULE_GAP + RULE_LINE, ry + 2, RULE_COLOR);
        if (frameDump != null) {
            dump("head", null, null, new int[] {0, 0, g.w(), g.headH()}, null, null);
            dump("head.back", "head", null, back.rect(), RectDump.Text.colus("◂ НАЗАД"), null);
            int tw = Math.round(DaldelinTokens.width(font, title, scale));
            dump("head.title", "head", null, new int[] {cx - tw / 2, g.titleY(), tw, 9},
                    RectDump.Text.colus("СС-КИ"), null);
            int rw = RULE_LINE + RULE_GAP + RULE_DASH + RULE_GAP + RULE_LINE;
            dump("head.rule", "head", null, new int[] {dash0 - RULE_GAP - RULE_LINE, ry, rw, 3}, null, null);
        }
    }

    /* --- плашки --- */

    private void renderStrips(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        GalleryLayout g = l.g();
        int x0 = g.stripX0(), x1 = g.stripX1(), h = GalleryLayout.STRIP_H;

        // The strip text differs only between Problem.OFF and any other problem. Both name the
        // current snapshot key from SnapshotKey.label().
        if (l.recStrip()) {
            int y = l.stripY(false);
            ctx.method_25294(x0, y, x1, y + h, 0xFF3A1A17);
            GalleryDraw.border(ctx, x0, y, x1 - x0, h, STRIP_EDGE);
            Icons.draw(ctx, Icons.CROSS, x0 + 8, y + 7, DaldelinTokens.DANGER);
            String key = SnapshotKey.label();
            String text = recProblem == RecordingSettings.Problem.OFF
                    ? "Запись ReplayMod выключена — " + key + " снимет только быстрый кадр"
                    : "Запись ReplayMod не начинается сама — " + key + " снимет только быстрый кадр";
            ctx.method_27535(font, class_2561.method_43470(text), x0 + 22, y + 6, DaldelinTokens.INK);
            // The button is right-aligned 12 units inside the strip's right edge, using its
            // measured width.
            enableRec.place(font, x1 - 12 - enableRec.measure(font), y + 6);
            enableRec.render(ctx, font, mx, my);
            if (frameDump != null) {
                dump("strip.rec", null, null, new int[] {x0, y, x1 - x0, h}, null, null);
                dump("strip.rec.icon", "strip.rec", null, new int[] {x0 + 8, y + 7, Icons.CROSS.w(), Icons.CROSS.h()}, null, null);
                dump("strip.rec.text", "strip.rec", null,
                        new int[] {x0 + 22, y + 6, font.method_1727(text), 9},
                        RectDump.Text.vanilla(text), null);
                dump("strip.rec.button", "strip.rec", null, enableRec.rect(),
                        RectDump.Text.colus("ВКЛЮЧИТЬ"), null);
            }
        }

        if (l.nameStrip()) {
            int y = l.stripY(true);
            ctx.method_25294(x0, y, x1, y + h, 0xF20E0A08);
            GalleryDraw.border(ctx, x0, y, x1 - x0, h, 0x29E8E2D8);
            // Names the pending record if GalleryData has one, else the first record's base, else
            // passes null to SaveText.title.
            String base = data != null && data.pendingName() != null
                    ? data.pendingName()
                    : data != null && !data.recs().isEmpty() ? data.recs().get(0).base() : null;
            String text = "ReplayMod ждёт имя записи " + SaveText.title(base) + " — слепки уже вырезаются";
            ctx.method_27535(font, class_2561.method_43470(text), x0 + 8, y + 6, DaldelinTokens.INK);
            keepName.place(font, x1 - 12 - keepName.measure(font), y + 6);
            keepName.render(ctx, font, mx, my);
            if (frameDump != null) {
                dump("strip.name", null, null, new int[] {x0, y, x1 - x0, h}, null, null);
                dump("strip.name.text", "strip.name", null, new int[] {x0 + 8, y + 6, font.method_1727(text), 9},
                        RectDump.Text.vanilla(text), null);
                dump("strip.name.button", "strip.name", null, keepName.rect(),
                        RectDump.Text.colus("ОСТАВИТЬ ИМЯ"), null);
            }
        }
    }

    /* === «Продолжить» === */

    /** Ширина: ромб, зазор, слово и хвост с номером. */
    private static int continueWidth(class_327 font, GalleryData.Continue c) {
        // Must match drawContinue's spacing (diamond, 5, word, 4, tail), because this width sizes
        // the compact hit rectangle and narrows the dropdown field.
        return Icons.DIAMOND.w() + 5 + font.method_1727("Продолжить") + 4 + Icons.widthWithNumero(font, continueTail(c));
    }

    private static String continueTail(GalleryData.Continue c) {
        return "· слепок №" + c.n() + ", " + GalleryText.day(c.wall());
    }

    /**
     * Draws the diamond, the word and the numbered tail left to right from x. Only the word
     * changes colour on hover.
     */
    private static void drawContinue(class_332 ctx, class_327 font, GalleryData.Continue c, int x, int ty, boolean hover) {
        Icons.draw(ctx, Icons.DIAMOND, x, ty, DaldelinTokens.ACCENT);
        int tx = x + Icons.DIAMOND.w() + 5;
        class_2561 label = class_2561.method_43470("Продолжить");
        ctx.method_27535(font, label, tx, ty, hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK);
        tx += font.method_27525(label) + 4;
        Icons.drawWithNumero(ctx, font, continueTail(c), tx, ty, DaldelinTokens.INK_OFF);
    }

    /** Компактная раскладка: поле выбора сессии и «Продолжить» рядом с ним. */
    private void renderSessionsBar(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Compact-layout bar: the dropdown field stores ddField, and contRect is set only when
        // there is something to continue, so clicks use exactly what was drawn.
        GalleryLayout g = l.g();
        int y = g.top();
        GalleryData.Continue cont = data == null ? null : data.cont();
        int contW = cont == null ? 0 : continueWidth(font, cont);

        int x = GalleryLayout.DD_X;
        // The field width depends on the Continue width, so the link fits beside the field.
        int w = g.dropdownW(contW), h = GalleryLayout.DD_H;
        ddField = new int[] {x, y, w, h};
        boolean hover = !ddOpen && mx >= x && mx < x + w && my >= y && my < y + h;
        ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.FIELD);
        GalleryDraw.border(ctx, x, y, w, h, ddOpen ? DaldelinTokens.ACCENT : hover ? DaldelinTokens.EDGE_HOVER : DaldelinTokens.LEATHER_EDGE);

        SnapCatalog.Rec sel = selectedRec();
        String full = sel == null ? ""
                : GalleryText.date(SnapCatalog.dayOf(sel.startWall())) + " · " + sessionWord(sel) + " " + GalleryText.time(sel.startWall());
        // Text room is the field width minus the left padding 6, gap 4, arrow width and right
        // padding 6. Longer labels are ellipsized.
        int textW = w - 6 - 4 - Icons.DOWN.w() - 6;
        String shown = GalleryDraw.ellipsize(font, full, textW);
        ctx.method_27535(font, class_2561.method_43470(shown), x + 6, y + 4,
                hover ? DaldelinTokens.INK_HI : DaldelinTokens.FIELD_INK);
        Icons.draw(ctx, Icons.DOWN, x + w - 4 - Icons.DOWN.w(), y + (h - Icons.DOWN.h()) / 2,
                hover || ddOpen ? DaldelinTokens.ACCENT_HI : DaldelinTokens.ACCENT);

        // contRect is reset every frame, so a Continue that disappears stops taking clicks.
        contRect = null;
        if (cont != null) {
            int cx = x + w + GalleryLayout.DD_GAP;
            contRect = new int[] {cx, y, contW, h};
            boolean contHover = mx >= cx && mx < cx + contW && my >= y && my < y + h;
            drawContinue(ctx, font, cont, cx, y + 4, contHover);
        }
        if (frameDump != null) {
            dump("sessions", null, null, ddField, null, null);
            dump("sessions.text", "sessions", null, new int[] {x + 6, y + 4, font.method_1727(shown), 9},
                    new RectDump.Text(shown, "vanilla", 8f, !shown.equals(full), "dropdownField"), null);
            dump("sessions.arrow", "sessions", null,
                    new int[] {x + w - 4 - Icons.DOWN.w(), y + (h - Icons.DOWN.h()) / 2,
                            Icons.DOWN.w(), Icons.DOWN.h()}, null, null);
            if (contRect != null) {
                dump("continue", null, null, contRect, null, null);
                dump("continue.text", "continue", null, new int[] {contRect[0], y + 4, contW, 9},
                        RectDump.Text.vanilla("◆ Продолжить " + continueTail(cont)), null);
            }
        }
    }

    /** Геометрия дропдауна: под полем, не уже DD_MIN_W и не ниже кадра. */
    private int[] dropdownRect(Layout l, List<Row> rows) {
        GalleryLayout g = l.g();
        // Before the first compact render, ddField is null, so an estimated field at DD_X and the
        // layout top is used.
        int[] f = ddField != null ? ddField : new int[] {GalleryLayout.DD_X, g.top(), g.dropdownW(0), GalleryLayout.DD_H};
        int x = f[0], y = f[1] + f[3] + 2;
        // The width is at least DD_MIN_W and at most the room to the right edge minus 4. A
        // 120-wide field at x = 8 gives a 160-wide list if the screen allows it.
        int w = Math.min(Math.max(f[2], DD_MIN_W), g.w() - x - 4);
        // The height is the content plus a 2-unit border, cut to the space above the bottom gap,
        // but never under 16.
        int h = Math.max(16, Math.min(contentHeight(rows) + 2, g.h() - DD_BOTTOM_GAP - y));
        return new int[] {x, y, w, h};
    }

    /** Список дней и сессий поверх остального. */
    private void renderDropdown(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Draws every day and session over the rest of the screen, stores ddList for input, and
        // clamps ddScroll to the content.
        List<Row> rows = rows(true);
        int[] r = dropdownRect(l, rows);
        ddList = r;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int view = h - 2, content = contentHeight(rows);
        ddScroll = GalleryDraw.clampScroll(ddScroll, content, view);
        boolean bar = content > view;
        // Rows lose 5 units of width when a scrollbar is needed.
        int rowW = w - 2 - (bar ? 5 : 0);
        String cutBase = PieceCutter.currentBase();
        int[] cutCounts = TitleProgress.cutCounts();

        ctx.method_51448().method_22903();
        // Pushing and translating forward by 300 on z draws the list above the base layer. The
        // matrix is popped at the end.
        ctx.method_51448().method_46416(0.0F, 0.0F, 300.0F);
        ctx.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, MENU_SHADOW);   // тень
        ctx.method_25294(x, y, x + w, y + h, -14674672);
        GalleryDraw.border(ctx, x, y, w, h, DaldelinTokens.LEATHER_EDGE);
        if (frameDump != null) dump("dropdown", null, "popup", r, null, null);

        // base is where content y = 0 lands after scrolling. Rows are clipped to the inner area
        // inside the 1-unit border.
        int top = y + 1, base = top - (int) Math.round(ddScroll);
        int[] clip = {x + 1, top, rowW, view};
        GalleryDraw.scissor(ctx, x + 1, top, x + 1 + rowW, top + view);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int ry = base + row.y();
            // Rows fully outside the visible band are skipped. Partly visible rows are drawn and
            // cut by the scissor.
            if (ry + row.h() <= top || ry >= top + view) continue;
            // Centres 9-unit text in the row, plus one unit.
            int ty = ry + (row.h() - 9) / 2 + 1;
            if (row.rec() == null) {
                String date = GalleryText.date(row.day());
                String count = String.valueOf(row.count());
                ctx.method_27535(font, class_2561.method_43470(date), x + 1 + DD_TEXT_X, ty, DaldelinTokens.DIM);
                ctx.method_27535(font, class_2561.method_43470(count),
                        x + 1 + rowW - 7 - font.method_1727(count), ty, DaldelinTokens.INK_OFF);
                if (frameDump != null) {
                    String id = "dropdown.day." + i;
                    dump(id, "dropdown", "popup", new int[] {x + 1, ry, rowW, row.h()}, null, clip);
                    dump(id + ".text", id, "popup", new int[] {x + 1 + DD_TEXT_X, ty, font.method_1727(date), 9},
                            RectDump.Text.vanilla(date), clip);
                    dump(id + ".count", id, "popup", new int[] {x + 1 + rowW - 7 - font.method_1727(count), ty,
                            font.method_1727(count), 9}, RectDump.Text.vanilla(count), clip);
                }
            } else {
                SnapCatalog.Rec rec = row.rec();
                boolean sel = rec.base().equals(selBase);
                // A row is hot when it is the keyboard highlight or when the mouse is over its
                // visible part, so both can be lit at once.
                boolean hot = i == ddHighlight || (mx >= x + 1 && mx < x + 1 + rowW
                        && my >= Math.max(ry, top) && my < Math.min(ry + row.h(), top + view));
                if (hot) {
                    ctx.method_25294(x + 1, ry, x + 1 + rowW, ry + row.h(), 0xFF4A3822);
                    ctx.method_25294(x + 1, ry, x + 3, ry + row.h(), DaldelinTokens.ACCENT);
                }
                if (sel) {                                // выбранную сессию отмечает квадратик слева
                    ctx.method_25294(x + 4, ry + (row.h() - 3) / 2, x + 7, ry + (row.h() - 3) / 2 + 3, DaldelinTokens.ACCENT);
                }
                SessionMark mark = sessionMark(rec, cutBase, cutCounts);
                /* Обрезается подпись, а не отметка состояния. */
                int right = x + 1 + rowW - 7;
                int markW = mark == null ? 0 : mark.width(font);
                String label = sessionWord(rec) + " " + GalleryText.time(rec.startWall()) + " · "
                        + rec.snaps().size();
                // Label room is from the text start to the right edge, minus the mark and a 6-unit
                // gap. With right = 160, text at 10 and a 50-wide mark: 160 - 10 - 56 = 94 units.
                int labelMax = right - (x + 1 + DD_TEXT_X) - (markW > 0 ? markW + 6 : 0);
                String shown = GalleryDraw.ellipsize(font, label, labelMax);
                ctx.method_27535(font, class_2561.method_43470(shown), x + 1 + DD_TEXT_X, ty,
                        hot || sel ? DaldelinTokens.INK_HI : DaldelinTokens.FIELD_INK);
                if (mark != null) mark.draw(ctx, font, right, ty);
                if (frameDump != null) {
                    String id = "dropdown.row." + i;
                    dump(id, "dropdown", "popup", new int[] {x + 1, ry, rowW, row.h()}, null, clip);
                    dump(id + ".text", id, "popup", new int[] {x + 1 + DD_TEXT_X, ty, font.method_1727(shown), 9},
                            new RectDump.Text(shown, "vanilla", 8f, !shown.equals(label), "rowText"), clip);
                    if (mark != null) {
                        dump(id + ".state", id, "popup", new int[] {right - markW, ty, markW, 9},
                                RectDump.Text.vanilla(mark.text()), clip);
                    }
                }
            }
        }
        // The scissor is disabled before the scrollbar, which sits outside the row clip.
        ctx.method_44380();
        if (bar) GalleryDraw.scrollbar(ctx, x + w - 1 - 2 - 1, top, top + view, ddScroll, content, view, false);
        ctx.method_51448().method_22909();
    }

    /* === левая колонка === */

    private void renderLeft(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Draws nothing until data is loaded; the right column shows the loading spinner instead.
        if (data == null) return;
        GalleryLayout g = l.g();
        int x0 = g.leftX0(), x1 = g.leftX1(), y = g.top();
        if (frameDump != null) dump("left", null, null, new int[] {x0, y, x1 - x0, g.leftBottom() - y}, null, null);

        {
            GalleryData.Continue cont = data.cont();
            if (cont != null) {
                boolean hover = mx >= x0 && mx < x1 && my >= y && my < y + DATE_H;
                int ty = y + (DATE_H - 9) / 2 + 1;
                drawContinue(ctx, font, cont, x0, ty, hover);
                if (frameDump != null) {
                    dump("left.continue", "left", null, new int[] {x0, y, x1 - x0, DATE_H}, null, null);
                    dump("left.continue.text", "left.continue", null, new int[] {x0, ty,
                            Math.min(x1 - x0, continueWidth(font, cont)), 9},
                            RectDump.Text.vanilla("◆ Продолжить " + continueTail(cont)), null);
                }
            }
        }

        int daysY = g.listTop() - 16;   /* заголовок ДНИ */
        DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced("ДНИ")), x0, daysY,
                DaldelinTokens.colusScale(9), DaldelinTokens.INK2);
        ctx.method_25294(x0, daysY + 12, x1, daysY + 13, 0x29E8E2D8);   /* линия-разделитель */
        if (frameDump != null) {
            dump("left.days", "left", null, new int[] {x0, daysY, x1 - x0, 13}, RectDump.Text.colus("ДНИ"), null);
        }

        List<Row> rows = rows(false);
        int view = g.leftBottom() - g.listTop();
        int content = contentHeight(rows);
        // Clamped here each frame, so wheel and drag may overshoot and are corrected on the next
        // render.
        leftScroll = GalleryDraw.clampScroll(leftScroll, content, view);
        int base = g.listTop() - (int) Math.round(leftScroll);
        String cutBase = PieceCutter.currentBase();
        int[] cutCounts = TitleProgress.cutCounts();

        int[] clip = {x0, g.listTop(), x1 - x0, view};
        if (frameDump != null) dump("left.list", "left", null, clip, null, null);
        // The scissor covers the list band from 4 units left of the column to 1 unit past its
        // right edge.
        GalleryDraw.scissor(ctx, x0 - 4, g.listTop(), x1 + 1, g.leftBottom());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int ry = base + row.y();
            // Rows whose box is entirely above or below the list band are not drawn.
            if (ry + row.h() < g.listTop() || ry > g.leftBottom()) continue;
            // Hover is tested only on the part of the row inside the band, so a half-hidden row
            // cannot be hovered through the header.
            boolean hover = mx >= x0 && mx < x1 && my >= Math.max(ry, g.listTop())
                    && my < Math.min(ry + row.h(), g.leftBottom());
            int ty = ry + (row.h() - 9) / 2 + 1;
            String id = "left.row." + i;
            if (row.rec() == null) {
                String date = GalleryText.date(row.day());
                ctx.method_27535(font, class_2561.method_43470(date), x0, ty,
                        hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK);
                String count = String.valueOf(row.count());
                ctx.method_27535(font, class_2561.method_43470(count), x1 - font.method_1727(count), ty,
                        DaldelinTokens.INK_OFF);
                if (frameDump != null) {
                    dump(id, "left.list", null, new int[] {x0, ry, x1 - x0, row.h()}, null, clip);
                    dump(id + ".text", id, null, new int[] {x0, ty, font.method_1727(date), 9},
                            RectDump.Text.vanilla(date), clip);
                    dump(id + ".count", id, null, new int[] {x1 - font.method_1727(count), ty,
                            font.method_1727(count), 9}, RectDump.Text.vanilla(count), clip);
                }
            } else {
                SnapCatalog.Rec r = row.rec();
                boolean sel = r.base().equals(selBase);
                // A 2-unit accent bar at the left marks the selected session.
                if (sel) ctx.method_25294(x0, ry + 1, x0 + 2, ry + row.h() - 1, DaldelinTokens.ACCENT);
                String label = sessionWord(r) + " " + GalleryText.time(r.startWall()) + " · " + r.snaps().size();
                ctx.method_27535(font, class_2561.method_43470(label), x0 + SESSION_INDENT, ty,
                        sel || hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
                SessionMark mark = sessionMark(r, cutBase, cutCounts);
                if (mark != null) mark.draw(ctx, font, x1, ty);
                if (frameDump != null) {
                    dump(id, "left.list", null, new int[] {x0, ry, x1 - x0, row.h()}, null, clip);
                    dump(id + ".text", id, null, new int[] {x0 + SESSION_INDENT, ty, font.method_1727(label), 9},
                            RectDump.Text.vanilla(label), clip);
                    if (mark != null) {
                        int mw = mark.width(font);
                        dump(id + ".state", id, null, new int[] {x1 - mw, ty, mw, 9},
                                RectDump.Text.vanilla(mark.text()), clip);
                    }
                }
            }
        }
        ctx.method_44380();
        // Drawn after the scissor is lifted. dragBar == 1 shows it as active while dragging.
        GalleryDraw.scrollbar(ctx, x1 + 4, g.listTop(), g.leftBottom(), leftScroll, content, view, dragBar == 1);
        if (frameDump != null && content > view) {
            dump("left.bar", null, null, new int[] {x1 + 4, g.listTop(), GalleryDraw.SCROLL_W, view}, null, null);
        }
    }

    /** Строка объёма записей и слепков; null — статистики ещё нет. */
    private String storageLine() {
        // Reads the field once into a local, so a callback replacing stats mid-call cannot change
        // the value between check and use.
        StorageStats st = stats;
        return st == null ? null : GalleryText.storage(st.records(), st.snaps());
    }

    /** Отчёт автоочистки; null — ничего не удалялось. */
    private String autoDeletedLine() {
        // Counts as a report only when at least one file was deleted.
        StorageCleaner.Result r = autoDeleted;
        return r != null && r.deleted() > 0 ? GalleryText.autoDeleted(r.deleted(), r.bytes()) : null;
    }

    /** Блок хранения: заголовок, полоса занятости, объём и лимит. Клик открывает настройки хранения. */
    private void renderStorage(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Storage block in the wide layout: heading, usage bar, records line and limit line, with
        // the heading lit when hovered.
        GalleryLayout g = l.g();
        int x = g.leftX0(), y = g.storageY();
        boolean hover = mx >= x && mx < x + GalleryLayout.STORAGE_W
                && my >= y && my < y + GalleryLayout.STORAGE_H;
        class_2561 title = DaldelinTokens.colus(DaldelinTokens.spaced("ХРАНЕНИЕ"));
        float scale = DaldelinTokens.colusScale(TITLE_U);
        DaldelinTokens.draw(ctx, font, title, x, y, scale, hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);

        StorageStats st = stats;
        int barY = y + GalleryLayout.STORAGE_BAR_DY;
        // Without stats, an empty bar is still drawn, so the block keeps its shape while the scan
        // runs.
        if (st == null) {
            GalleryDraw.storageBar(ctx, x, barY, GalleryLayout.STORAGE_W, GalleryLayout.STORAGE_BAR_H, 0L, 0L, 0L, 0L);
        } else {
            GalleryDraw.storageBar(ctx, x, barY, GalleryLayout.STORAGE_W, GalleryLayout.STORAGE_BAR_H,
                    st.records(), st.snaps(), st.tmp(), st.free());
        }
        String records = storageLine();
        if (records != null) ctx.method_27535(font, class_2561.method_43470(records), x, y + GalleryLayout.STORAGE_TEXT_DY, DaldelinTokens.INK2);

        SsSettings set = SsSettings.get();
        // An auto-cleanup report takes the limit line's place and is drawn in a brighter ink.
        String limit = autoDeletedLine();
        if (limit == null) limit = GalleryText.limit(set.limitEnabled(), set.limitGb());
        int limitMaxW = g.cardsX0() - 8 - x;
        List<String> limitLines = font.method_1727(limit) <= limitMaxW
                ? List.of(limit) : GalleryDraw.wrap(font, limit, limitMaxW);
        int limitW = 0;
        for (int i = 0; i < limitLines.size(); i++) {
            ctx.method_27535(font, class_2561.method_43470(limitLines.get(i)), x, y + GalleryLayout.STORAGE_LIMIT_DY + i * 10,
                    autoDeletedLine() != null ? DaldelinTokens.INK2 : DaldelinTokens.INK_OFF);
            limitW = Math.max(limitW, font.method_1727(limitLines.get(i)));
        }
        int labelsW = Math.max(GalleryLayout.STORAGE_W, Math.max(limitW, records == null ? 0 : font.method_1727(records)));
        // The click rectangle is the fixed STORAGE_W x STORAGE_H block, so wrapped limit lines
        // below it do not open settings.
        storageRect = new int[] {x, y, GalleryLayout.STORAGE_W, GalleryLayout.STORAGE_H};
        if (frameDump != null) {
            dump("storage", null, null, new int[] {x, y, labelsW, Math.max(GalleryLayout.STORAGE_H,
                    GalleryLayout.STORAGE_LIMIT_DY + limitLines.size() * 10 - 1)}, null, null);
            int tw = Math.round(DaldelinTokens.width(font, title, scale));
            dump("storage.title", "storage", null, new int[] {x, y, tw, 9},
                    RectDump.Text.colus("ХРАНЕНИЕ"), null);
            dump("storage.bar", "storage", null, new int[] {x, barY, GalleryLayout.STORAGE_W, GalleryLayout.STORAGE_BAR_H}, null, null);
            if (records != null) dump("storage.records", "storage", null, new int[] {x, y + GalleryLayout.STORAGE_TEXT_DY,
                    font.method_1727(records), 9}, RectDump.Text.vanilla(records), null);
            dump("storage.limit", "storage", null, new int[] {x, y + GalleryLayout.STORAGE_LIMIT_DY, limitW,
                    (limitLines.size() - 1) * 10 + 9}, RectDump.Text.vanilla(limit), null);
        }
    }

    /** Строка хранения для подвала компактной раскладки: отчёт автоочистки важнее объёма. */
    private String compactStorageLine() {
        String deleted = autoDeletedLine();
        if (deleted != null) return deleted;
        StorageStats st = stats;
        if (st == null) return null;
        SsSettings set = SsSettings.get();
        return GalleryText.storageCompact(st.records(), st.snaps(), set.limitEnabled(), set.limitGb());
    }

    /** Отметка состояния сессии справа от строки: потеря записи или ход вырезки. */
    private record SessionMark(String text, boolean lost) {

        /**
         * Text width plus a 4-unit gap plus the icon: 3 units for the lost mark, 8 for the
         * spinner.
         */
        int width(class_327 font) {
            return font.method_1727(text) + 4 + (lost ? 3 : 8);
        }

        /**
         * Right-aligns the text at right and puts the icon 4 units to its left.
         */
        void draw(class_332 ctx, class_327 font, int right, int ty) {
            int tx = right - font.method_1727(text);
            if (lost) {
                ctx.method_27535(font, class_2561.method_43470(text), tx, ty, DaldelinTokens.DANGER);
                GalleryDraw.bang(ctx, tx - 4 - 3, ty, DaldelinTokens.DANGER);
            } else {
                ctx.method_27535(font, class_2561.method_43470(text), tx, ty, DaldelinTokens.INK_OFF);
                Icons.spinner(ctx, tx - 4 - 8, ty, 8, DaldelinTokens.INK_OFF);
            }
        }
    }

    /**
     * Отметка сессии: «не сохранилась», если запись пропала, иначе счётчик вырезки, пока что-то режется.
     * Слепки без записи в счёт не идут.
     */
    private static SessionMark sessionMark(SnapCatalog.Rec r, String cutBase, int[] cutCounts) {
        // A record whose recording state is "FAILED" always gets the lost mark, whatever its
        // snapshots are doing.
        if ("FAILED".equals(r.recordingState())) return new SessionMark("не сохранилась", true);
        int ready = 0, total = 0;
        boolean cutting = false;
        for (SnapCatalog.Entry e : r.snaps()) {
            if (e.state() == SnapCatalog.State.NO_RECORDING) continue;
            total++;
            if (e.state() == SnapCatalog.State.READY) ready++;
            if (e.state() == SnapCatalog.State.CUTTING) cutting = true;
        }
        // Returns no mark unless at least one entry is CUTTING. NOT_CUT entries alone show
        // nothing.
        if (!cutting) return null;
        // The session the cutter is working on uses its live counts. Others use catalog counts.
        // Example: 5 snaps, one NO_RECORDING, two READY and one CUTTING give "вырезаю 2/4".
        return r.base().equals(cutBase) && cutCounts != null
                ? new SessionMark("вырезаю " + cutCounts[0] + "/" + cutCounts[1], false)
                : new SessionMark("вырезаю " + ready + "/" + total, false);
    }

    /* === правая колонка === */

    private void renderRight(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        GalleryLayout g = l.g();
        int areaX0 = g.cardsX0();
        int cx = (areaX0 + g.rightX1()) / 2;
        // The centre for loading and empty states sits in the card area; in the compact layout it
        // starts 16 below the top.
        int cy = g.compact() ? (g.top() + 16 + g.cardsBottom()) / 2
                             : (g.top() + g.footerY()) / 2;
        // Data still loading: a centred spinner, and none of the session or card content.
        if (data == null) {
            Icons.spinner(ctx, cx - 8, cy - 8, 16, DaldelinTokens.INK_OFF);
            return;
        }

        SnapCatalog.Rec r = selectedRec();
        // No session selected, which only happens when there are no records: hints are centred
        // instead of the grid.
        if (r == null) {
            float s = DaldelinTokens.serifScale(EMPTY_U);
            class_2561 title = DaldelinTokens.serif("Слепков пока нет");
            String key = SnapshotKey.label();
            String hint = "На сервере нажми " + key + " — момент встанет в запись.";
            String quick = "Shift+" + key + " — подписать кадр прямо в игре.";
            DaldelinTokens.drawCentered(ctx, font, title, cx, cy - 16, s, DaldelinTokens.INK);
            DaldelinTokens.drawCentered(ctx, font, class_2561.method_43470(hint), cx, cy + 6, 1f, DaldelinTokens.INK2);
            DaldelinTokens.drawCentered(ctx, font, class_2561.method_43470(quick), cx, cy + 6 + 10, 1f, DaldelinTokens.INK2);
            DaldelinTokens.drawCentered(ctx, font, class_2561.method_43470(EMPTY_IMPORT_HINT), cx, cy + 6 + 20, 1f,
                    DaldelinTokens.INK_OFF);
            if (frameDump != null) {
                int tw = Math.round(DaldelinTokens.width(font, title, s));
                dump("empty.title", null, null, new int[] {cx - tw / 2, cy - 16, tw, Math.round(EMPTY_U)},
                        RectDump.Text.fenris("Слепков пока нет", EMPTY_U), null);
                int hw = font.method_1727(hint);
                dump("empty.hint", null, null, new int[] {cx - hw / 2, cy + 6, hw, 9},
                        RectDump.Text.vanilla(hint), null);
                int qw = font.method_1727(quick);
                dump("empty.quick", null, null, new int[] {cx - qw / 2, cy + 6 + 10, qw, 9},
                        RectDump.Text.vanilla(quick), null);
                int iw = font.method_1727(EMPTY_IMPORT_HINT);
                dump("empty.import", null, null, new int[] {cx - iw / 2, cy + 6 + 20, iw, 9},
                        RectDump.Text.vanilla(EMPTY_IMPORT_HINT), null);
            }
            return;
        }

        /* шапка сессии: день · сессия время, число слепков, размер записи, справа — удаление полной записи */
        String head = GalleryText.day(r.startWall()) + " · " + sessionWord(r) + " " + GalleryText.time(r.startWall())
                + (r.endWall() > r.startWall() ? "-" + GalleryText.time(r.endWall()) : "");
        int hx = g.sessX(), hy = g.sessY();
        ctx.method_27535(font, class_2561.method_43470(head), hx, hy, DaldelinTokens.INK);
        // The record size is shown only when fullBytes has an entry for this base.
        Long bytes = data.fullBytes().get(r.base());
        String tail = " · " + SaveText.snapshots(r.snaps().size())
                + (bytes == null ? "" : " · запись " + GalleryText.size(bytes));
        int headW = font.method_1727(head);
        FullRecords.Plan plan = fullPlanFor(r.base());
        boolean del = fullDeleteShown(plan);
        int delW = del ? deleteFull.measure(font) : 0;
        // The tail is ellipsized to end before the delete link plus DELETE_GAP when the link
        // shows, else at the column's right edge.
        int tailRight = g.rightX1() - (del ? delW + DELETE_GAP : 0);
        String tailShown = GalleryDraw.ellipsize(font, tail, tailRight - (hx + headW));
        ctx.method_27535(font, class_2561.method_43470(tailShown), hx + headW, hy, DaldelinTokens.INK_OFF);
        if (del) {
            /* Недоступная кнопка объясняет причину подсказкой. */
            deleteFull.setEnabled(plan.allowed());
            deleteFull.place(font, g.rightX1() - delW, hy);
            deleteFull.render(ctx, font, mx, my);
            if (!plan.allowed() && deleteFull.hovered(mx, my)) tip.hover(plan.why());
        }
        ctx.method_25294(hx, g.sessRuleY(), g.rightX1(), g.sessRuleY() + 1, 0x29E8E2D8);
        if (frameDump != null) {
            dump("session", null, null, new int[] {hx, hy - 1, g.rightX1() - hx, 12}, null, null);
            dump("session.head", "session", null, new int[] {hx, hy, headW, 9},
                    RectDump.Text.vanilla(head), null);
            if (!tailShown.isEmpty()) dump("session.tail", "session", null, new int[] {hx + headW, hy,
                    font.method_1727(tailShown), 9}, new RectDump.Text(tailShown, "vanilla", 8f,
                    !tailShown.equals(tail), "sessionTail"), null);
            if (del) dump("session.delete", "session", null, deleteFull.rect(),
                    RectDump.Text.vanilla("Удалить полную запись"), null);
            dump("session.rule", null, null, new int[] {hx, g.sessRuleY(), g.rightX1() - hx, 1}, null, null);
        }

        List<SnapCatalog.Entry> snaps = r.snaps();
        int view = g.cardsBottom() - g.cardsTop();
        int content = cardsHeight(l, snaps.size());
        // reveal() runs before the clamp, so a scroll it sets past the end is corrected in the
        // same frame.
        if (revealSelected) {
            revealSelected = false;
            reveal(l, snaps);
        }
        rightScroll = GalleryDraw.clampScroll(rightScroll, content, view);
        // Card hover is computed once and passed to each card, so at most one card shows hover.
        int hover = cardAt(l, snaps, mx, my);
        int[] clip = {g.cardsX0(), g.cardsTop(), g.gridW(), view};
        if (frameDump != null) dump("cards", null, null, clip, null, null);
        GalleryDraw.scissor(ctx, g.cardsX0() - 2, g.cardsTop() - 2, g.cardsX0() + g.gridW() + 2, g.cardsBottom());
        for (int i = 0; i < snaps.size(); i++) {
            int[] p = cardPos(l, i);
            // Cards entirely outside the band are skipped. Partly visible ones are cut by the
            // scissor below.
            if (p[1] + g.cardH() < g.cardsTop() || p[1] > g.cardsBottom()) continue;
            renderCard(ctx, font, g, snaps.get(i), p[0], p[1], i == hover, mx, my, clip);
        }
        ctx.method_44380();
        GalleryDraw.scrollbar(ctx, g.cardsBarX(), g.cardsTop(), g.cardsBottom(), rightScroll, content, view, dragBar == 2);
        if (frameDump != null && content > view) dump("cards.bar", null, null,
                new int[] {g.cardsBarX(), g.cardsTop(), GalleryDraw.SCROLL_W, view}, null, null);
    }

    /**
     * Draws one card: thumbnail or placeholder, frame, a state-dependent plate or icon, and a
     * caption with number, time and PNG count.
     */
    private void renderCard(class_332 ctx, class_327 font, GalleryLayout g, SnapCatalog.Entry e, int x, int y,
                            boolean hover, int mx, int my, int[] clip) {
        SnapCatalog.State st = e.state();
        int cw = g.cardW(), th = g.thumbH();
        // Selection matches both base and number, so a card from another session never looks
        // selected.
        boolean sel = e.base().equals(selBase) && e.n() == selN;
        boolean quick = hasQuick(e);
        /* Открываемая карточка под курсором приподнимается на 1 px. */
        boolean lifts = hover && opens(e);
        int ty = y - (lifts ? 1 : 0);
        // CUTTING and NOT_CUT cards are drawn at half alpha. A lost card (missing piece and no
        // quick frame) uses the gray thumbnail.
        boolean faded = st == SnapCatalog.State.CUTTING || st == SnapCatalog.State.NOT_CUT;
        boolean lost = st == SnapCatalog.State.PIECE_MISSING && !quick;
        class_2960 tex = lost ? ThumbCache.gray(e.sid(), e.n()) : ThumbCache.get(e.sid(), e.n());
        float bright = lifts ? 0.8f : 1f, alpha = faded ? 0.5f : 1f;
        // Without a cached texture, a field-coloured rectangle with the same alpha stands in.
        if (tex != null) {
            drawThumb(ctx, tex, x, ty, cw, th, bright, alpha);
        } else {
            ctx.method_25294(x, ty, x + cw, ty + th, DaldelinTokens.alpha(DaldelinTokens.FIELD, alpha));
        }

        if (sel) {
            GalleryDraw.border(ctx, x - 1, ty - 1, cw + 2, th + 2, CARD_OUTER);
            GalleryDraw.border(ctx, x, ty, cw, th, DaldelinTokens.ACCENT);
        } else {
            GalleryDraw.border(ctx, x, ty, cw, th, lifts ? CARD_HOVER : 0x29E8E2D8);
        }
        String id = "card." + e.n();
        if (frameDump != null) {
            dump(id, "cards", null, new int[] {x, ty, cw, y + g.cardH() - ty}, null, clip);
            dump(id + ".thumb", id, null, new int[] {x, ty, cw, th}, null, clip);
        }

        // The plate is centred on the thumbnail area, which follows the 1-unit lift.
        int ox = x + (cw - OPEN_W) / 2, oy = ty + (th - OPEN_H) / 2;
        PlateButton shownPlate = null;
        String plateLabel = null, plateTip = null;
        switch (st) {
            case CUTTING -> {
                // A cutting card with a quick frame offers "open" on hover. Otherwise it shows a
                // spinner.
                if (hover && quick) {
                    shownPlate = plate("open:", e, OPEN, true);
                    plateLabel = OPEN;
                    plateTip = CUTTING_TIP;
                }
                else Icons.spinner(ctx, x + (cw - 16) / 2, ty + (th - 16) / 2, 16, DaldelinTokens.INK);
            }
            case PIECE_MISSING -> {
                // Without a quick frame, a red cross marks the missing piece. With one, an open
                // plate appears on hover.
                if (!quick) {
                    Icons.draw(ctx, Icons.CROSS, x + cw - 6 - Icons.CROSS.w(), ty + 6, DaldelinTokens.DANGER);
                } else if (hover) {
                    shownPlate = plate("open:", e, OPEN, true);
                    plateLabel = OPEN;
                    plateTip = PIECE_MISSING_TIP;
                }
            }
            case NOT_CUT -> {
                // A NOT_CUT card shows the cut plate always, not only on hover, and the plate's
                // action retries cutting for the whole session.
                shownPlate = plate("cut:", e, CUT, true);
                plateLabel = CUT;
                if (quick) plateTip = NOT_CUT_TIP;
            }
            case READY, NO_RECORDING -> {
                if (hover) {
                    // Shown on hover, but disabled when the entry cannot open (NO_RECORDING
                    // without a quick frame); its tip then explains why.
                    shownPlate = plate("open:", e, OPEN, opens(e));
                    plateLabel = OPEN;
                    if (st == SnapCatalog.State.NO_RECORDING) {
                        plateTip = quick ? NO_RECORDING_TIP : noFrameTip(e);
                    }
                }
                if (st == SnapCatalog.State.NO_RECORDING && !quick) {
                    Icons.draw(ctx, Icons.CROSS, x + cw - 6 - Icons.CROSS.w(), ty + 6, DaldelinTokens.INK_OFF);
                }
            }
            default -> {
            }
        }
        if (shownPlate != null) {
            // Bounds are set every frame, so a click uses the plate's last drawn position.
            shownPlate.setBounds(ox, oy, OPEN_W, OPEN_H);
            shownPlate.render(ctx, font, mx, my);
            if (plateTip != null && shownPlate.hovered(mx, my)) tip.hover(plateTip);
            if (frameDump != null) {
                dump(id + ".plate", id + ".thumb", null, new int[] {ox, oy, OPEN_W, OPEN_H},
                        RectDump.Text.fenris(plateLabel, PLATE_U), clip);
            }
        }

        int capTop = ty + th, capY = capTop + (g.capH() - 9) / 2 + 1;
        if (frameDump != null) dump(id + ".cap", id, null, new int[] {x, capTop, cw, g.capH()}, null, clip);
        // A missing piece replaces the time with a status. When the quick-frame wording does not
        // fit the card width, a shorter form is used.
        if (st == SnapCatalog.State.PIECE_MISSING) {
            /* Не помещается — подпись короче. */
            String s = "№" + e.n() + (quick ? " · только быстрый кадр" : " · Кусок не найден");
            if (quick && Icons.widthWithNumero(font, s) > cw) s = "№" + e.n() + " · только кадр";
            int w = Icons.drawWithNumero(ctx, font, s, x, capY, quick ? DaldelinTokens.INK_OFF : DaldelinTokens.DANGER);
            if (frameDump != null) dump(id + ".num", id + ".cap", null, new int[] {x, capY, w, 9},
                    RectDump.Text.vanilla(s), clip);
        } else {
            String num = "№" + e.n();
            String time = " · " + GalleryText.time(e.wall());
            int w = Icons.drawWithNumero(ctx, font, num, x, capY, DaldelinTokens.ACCENT);
            ctx.method_27535(font, class_2561.method_43470(time), x + w, capY, DaldelinTokens.INK_OFF);
            if (frameDump != null) dump(id + ".num", id + ".cap", null, new int[] {x, capY,
                    w + font.method_1727(time), 9}, RectDump.Text.vanilla(num + time), clip);
            // The PNG count is drawn right-aligned on the caption only when there is at least one
            // saved PNG.
            int png = data.pngCount(e.base(), e.n());
            if (png > 0) {
                String s = "PNG: " + png;
                int pw = font.method_1727(s);
                ctx.method_27535(font, class_2561.method_43470(s), x + cw - pw, capY, DaldelinTokens.INK_OFF);
                if (frameDump != null) dump(id + ".png", id + ".cap", null, new int[] {x + cw - pw,
                        capY, pw, 9}, RectDump.Text.vanilla(s), clip);
            }
        }
    }

    private PlateButton plate(String kind, SnapCatalog.Entry e, String label, boolean enabled) {
        // One button per kind and card, created on first use. The label and action are fixed at
        // creation, and only the enabled flag is updated on each call.
        PlateButton b = plates.computeIfAbsent(kind + e.base() + "/" + e.n(),
                k -> new PlateButton(class_2561.method_43470(label),
                        kind.equals("cut:") ? () -> cutAgain(e.base()) : () -> activate(e.base(), e.n())));
        b.setEnabled(enabled);
        return b;
    }

    /** Миниатюра с яркостью и прозрачностью. */
    private static void drawThumb(class_332 ctx, class_2960 tex, int x, int y, int w, int h,
                                  float bright, float alpha) {
        // Blending is switched on only for translucent cards. The shader colour is reset
        // afterwards, so later draws are not tinted.
        if (alpha < 1f) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }
        RenderSystem.setShaderColor(bright, bright, bright, alpha);
        ctx.method_25293(tex, x, y, w, h, 0.0F, 0.0F, THUMB_TEX_W, THUMB_TEX_H, THUMB_TEX_W, THUMB_TEX_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (alpha < 1f) RenderSystem.disableBlend();
    }

    /** Подсказка к слепку без записи и без быстрого кадра: почему кадра нет. */
    private static String noFrameTip(SnapCatalog.Entry e) {
        // The first match wins: PENDING, then FAILED (with a reason if known), then any reason
        // other than "off", else the plain no-frame text.
        String why = e.quickWhy();
        if (e.quick() == SnapshotIndex.QuickState.PENDING) {
            return "Быстрый кадр ещё записывается";
        }
        if (e.quick() == SnapshotIndex.QuickState.FAILED) {
            return NOT_SNAPPED_FAILED
                    + (why == null ? "" : ": " + decap(QuickDay.reason(why)));
        }
        if (why != null && !"off".equals(why)) {
            return NOT_SNAPPED + ": " + decap(QuickDay.reason(why));
        }
        return NO_RECORDING_NO_FRAME;
    }

    private static String decap(String s) {
        // Lowercases only the first character so a reason reads on after a colon. null or empty
        // gives "".
        return s == null || s.isEmpty() ? "" : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /* === подвал === */

    private void renderFooter(class_332 ctx, class_327 font, Layout l, int mx, int my) {
        // Footer: settings, then import to its right, then the notice. In the compact layout the
        // storage line also lives here.
        GalleryLayout g = l.g();
        int[] at = g.settingsAt();
        int footerH = GalleryLayout.FOOTER_H;

        settings.place(font, at[0], at[1]);
        settings.render(ctx, font, mx, my);
        boolean busy = importBusy();
        // The import button is disabled while an import runs, and its tip switches to the busy
        // text.
        importButton.setEnabled(!busy);
        importButton.place(font, settings.x() + settings.width() + GalleryLayout.FOOT_GAP, at[1]);
        importButton.render(ctx, font, mx, my);
        if (importButton.hovered(mx, my)) {
            tip.hover(busy ? IMPORT_BUSY_TIP : IMPORT_TIP);
        }

        int[] footer;
        int noticeCy;
        // The footer rectangle is only reported in the dump. In the compact layout it is the
        // settings button's row.
        if (g.compact()) {
            int[] r = settings.rect();
            footer = new int[] {0, r[1], g.w(), r[3]};
            noticeCy = r[1] + r[3] / 2;
        } else {
            footer = new int[] {0, g.footerY(), g.w(), footerH};
            noticeCy = g.footerY() + footerH / 2;
        }
        // The notice starts one gap after the import button and may use the width up to the
        // column's right edge.
        int nx = importButton.x() + importButton.width() + GalleryLayout.FOOT_GAP;
        int noticeMaxW = g.rightX1() - nx;
        notice.render(ctx, font, nx, noticeCy, noticeMaxW);
        String line = null, shown = null;
        /* В компактной раскладке строка хранения живёт в подвале и уступает место уведомлению. */
        if (g.compact()) {
            storageRect = null;
            line = notice.visible()
                    ? null
                    : compactStorageLine();
            if (line != null) {
                int maxW = g.rightX1() - nx;
                shown = GalleryDraw.ellipsize(font, line, maxW);
                // The storage line's hover zone covers the shown text plus 2 units above and about
                // 2 below.
                boolean over = mx >= nx && mx < nx + font.method_1727(shown)
                        && my >= g.footerY() - 2 && my < g.footerY() + 11;
                ctx.method_27535(font, class_2561.method_43470(shown), nx, g.footerY() + 1,
                        over ? DaldelinTokens.INK_HI : DaldelinTokens.INK2);
                storageRect = new int[] {nx, g.footerY() - 2, font.method_1727(shown), 9 + 4};
            }
        }

        if (frameDump != null) {
            List<String> nl = notice.lines(font, noticeMaxW);
            int nh = notice.height(nl.size());
            int ny = noticeCy - nh / 2;
            // In the dump, the footer grows upward when a multi-line notice reaches above it.
            if (!nl.isEmpty() && ny < footer[1]) {
                int bottom = Math.max(footer[1] + footer[3], ny + nh);
                footer = new int[] {0, ny, g.w(), bottom - ny};
            }
            dump("footer", null, null, footer, null, null);
            dump("footer.settings", "footer", null, settings.rect(),
                    RectDump.Text.colus("НАСТРОЙКИ"), null);
            dump("footer.import", "footer", null, importButton.rect(),
                    RectDump.Text.colus(IMPORT), null);
            String full = notice.text();
            if (!nl.isEmpty() && full != null) {
                String nt = String.join(" ", nl);
                dump("footer.notice", "footer", null, new int[] {nx, ny,
                        notice.width(font, noticeMaxW), nh}, new RectDump.Text(nt, "vanilla", 8f,
                        nt.contains("…") && !full.contains("…"), null), null);
            }
            if (shown != null) {
                dump("footer.storage", "footer", null, new int[] {nx, g.footerY() + 1,
                        font.method_1727(shown), 9}, new RectDump.Text(shown, "vanilla", 8f,
                                !shown.equals(line), "info"), null);
            }
        }
    }

    /* === действия === */

    /** Докрутить сетку так, чтобы выбранная карточка была видна. */
    private void reveal(Layout l, List<SnapCatalog.Entry> snaps) {
        // Finds the selected card's index and scrolls only as far as needed. Content y is row ×
        // rowStep: with 3 columns, index 7 is at 2 rowSteps. A card above the view aligns to its
        // top, one below to its bottom, and nothing changes when it is not in the list.
        GalleryLayout g = l.g();
        for (int i = 0; i < snaps.size(); i++) {
            if (snaps.get(i).n() != selN) continue;
            int top = (i / g.cols()) * g.rowStep();
            int bottom = top + g.cardH();
            int view = g.cardsBottom() - g.cardsTop();
            if (top < rightScroll) {
                rightScroll = top;
            } else if (bottom > rightScroll + view) {
                rightScroll = bottom - view;
            }
            return;
        }
    }

    private void toMenu() {
        // Goes to a fresh title screen, which also triggers this screen's removal handling.
        class_310.method_1551().method_1507(new class_442());
    }

    private void enableRecording() {
        // Passes the latest known server address, or null before data loads. recFixed hides the
        // strip until the next apply recomputes the problem.
        RecordingSettings.enable(data == null ? null : latestAddr(data));
        recFixed = true;
        lastAction = "recording enabled";
    }

    private void keepName() {
        try {
            RenameDialog.keepName();
            lastAction = "keep name";
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS gallery: «ОСТАВИТЬ ИМЯ» не сработало", t);
        }
        // Setting the poll time to 0 makes the next tick that sees cutting or pending work refresh
        // at once.
        nextRefreshAt = 0;
    }

    private void openContinue() {
        GalleryData.Continue c = data == null ? null : data.cont();
        // Does nothing while loading or when there is nothing to continue.
        if (c == null) return;
        open(c.base(), c.n(), WorkshopSession.Origin.CONTINUE);
    }

    /** Открыть готовый слепок в мастерской. */
    private void openEntry(String base, int n) {
        SnapCatalog.Entry e = data == null ? null : data.entry(base, n);
        // Only READY entries go to the workshop here. Quick frames go through activate or
        // openQuick.
        if (e == null || e.state() != SnapCatalog.State.READY) return;
        open(base, n, WorkshopSession.Origin.GALLERY);
    }

    private static boolean hasQuick(SnapCatalog.Entry e) {
        // Only SAVED counts. PENDING and FAILED quick frames cannot be opened.
        return e.quick() == SnapshotIndex.QuickState.SAVED;
    }

    private static boolean opens(SnapCatalog.Entry e) {
        // Decides both the hover lift and whether the open plate is enabled.
        return e.state() == SnapCatalog.State.READY || hasQuick(e);
    }

    /** Открыть слепок: готовый — в мастерской, иначе быстрый кадр, если он есть. */
    private void activate(String base, int n) {
        SnapCatalog.Entry e = data == null ? null : data.entry(base, n);
        if (e == null) return;
        // A READY entry opens in the workshop; otherwise a saved quick frame opens. Anything else
        // does nothing.
        if (e.state() == SnapCatalog.State.READY) openEntry(base, n);
        else if (hasQuick(e)) openQuick(e);
    }

    private boolean openQuick(SnapCatalog.Entry e) {
        return openQuick(e.base(), e.n());
    }

    private boolean openQuick(String base, int n) {
        // Busy state is read before the call, so a refusal caused by a session already running
        // gives no notice.
        boolean wasBusy = QuickSession.busy();
        boolean ok;
        try {
            ok = QuickSession.openFromGallery(base, n);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS gallery: быстрый кадр {} №{} не открылся", base, n, t);
            ok = false;
        }
        lastAction = "quick " + base + " №" + n + " -> " + ok;
        if (!ok) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: QuickSession.openFromGallery({}, {}) отказал", base, n);
            if (!wasBusy) {
                notice.show("Быстрый кадр не открылся");
            }
        }
        return ok;
    }

    private void openSettings(SettingsScreen.Section section) {
        // Closes popovers and marks stats stale, so tick rescans storage once this screen is
        // current again.
        ddOpen = false;
        menu = null;
        statsStale = true;
        lastAction = "settings " + section;
        try {
            SettingsScreen.open(this, section);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS gallery: настройки не открылись", t);
        }
    }

    /** Скопировать последний сохранённый PNG слепка; поиск файла — в фоне. */
    private void copyLast(SnapCatalog.Entry e) {
        // Entry fields are copied to locals before the IO task, so the task does not read the
        // entry later.
        String base = e.base();
        int n = e.n();
        long wall = e.wall();
        lastAction = "copy " + base + " №" + n;
        lastCopy = "pending";
        class_310 mc = class_310.method_1551();
        SsThreads.run(SsThreads.io(), "последний кадр " + base + " №" + n, () -> {
            Path png = null;
            try {
                png = PngClipboard.lastPng(base, n, wall);
            } catch (Throwable t) {
                warnUnavailable("PngClipboard.lastPng", t);
            }
            Path file = png;
            // The clipboard copy is started from the client thread. A missing PNG or a failure
            // reports "not copied".
            mc.method_18858(() -> {
                if (file == null) {
                    copied(null, false);
                    return;
                }
                try {
                    PngClipboard.copyAsync(file, ok -> copied(file, Boolean.TRUE.equals(ok)));
                } catch (Throwable t) {
                    warnUnavailable("PngClipboard.copyAsync", t);
                    copied(file, false);
                }
            });
        });
    }

    private void copied(Path file, boolean ok) {
        // lastCopy records "ok" or "failed" and the file name, or "-" when no file was found.
        String name = file == null ? null : file.getFileName().toString();
        lastCopy = (ok ? "ok " : "failed ") + (name == null ? "-" : name);
        if (ok) {
            notice.ok(name);
        } else {
            notice.show(COPY_FAILED);
        }
    }

    private static boolean importBusy() {
        // A failing check reports "not busy", so the import button stays usable.
        try {
            return QuickImport.busy();
        } catch (Throwable t) {
            warnUnavailable("QuickImport.busy", t);
            return false;
        }
    }

    private void chooseImport() {
        // Ignored while an import runs. The file chooser reports each result through imported().
        if (importBusy()) return;
        ddOpen = false;
        menu = null;
        lastAction = "import choose";
        try {
            QuickImport.chooseAndImport(this::imported);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS gallery: выбор своего скрина не открылся", t);
            notice.show("Скрин не добавлен, подробности в логе");
        }
    }

    /**
     * Files dropped on the window start an import, except when the list is empty or a modal is
     * open.
     */
    @Override
    public void method_29638(List<Path> paths) {
        if (paths == null || paths.isEmpty() || modal != null) return;
        startImport(paths, "drop");
    }

    private void startImport(List<Path> paths, String how) {
        ddOpen = false;
        menu = null;
        lastAction = "import " + how + " " + paths.size();
        // Counted before the call, so results arriving right away still find a matching count. A
        // synchronous failure resets it to 0.
        importWaiting += paths.size();
        try {
            QuickImport.importPaths(List.copyOf(paths), this::imported);
        } catch (Throwable t) {
            importWaiting = 0;
            DaldelinSS.LOG.error("DaldelinSS gallery: свой скрин не добавлен", t);
            notice.show("Скрин не добавлен, подробности в логе");
        }
    }

    /** Итог импорта одного файла. */
    private void imported(QuickImport.Result r) {
        // Every result, including null, uses up one waiting path. The counter never goes below
        // zero.
        if (importWaiting > 0) importWaiting--;
        if (r == null) return;
        if (r.ok() && r.base() != null) {
            importsOk++;
            batchOk++;
            // A result without a positive number is treated as snapshot 1.
            int n = r.n() > 0 ? r.n() : 1;
            lastImport = "ok " + r.base() + " №" + n;
            importOpenBase = r.base();
            importOpenN = n;
            importSelectBase = r.base();
            importSelectN = n;
            // The refresh lets apply() select the new card through importSelectBase.
            refresh();
        } else {
            importsFailed++;
            batchFailed++;
            lastImport = "err " + r.error();
            if (r.error() != null && !r.error().isBlank()) {
                // The first error of the batch is kept for the summary, and each error is also
                // shown at once.
                if (batchError == null) batchError = r.error();
                notice.show(r.error());
            }
        }
        // The batch ends only when no paths wait and the importer reports idle.
        if (importWaiting == 0 && !importBusy()) endBatch();
        if (field_22787 != null
                && field_22787.field_1755 == this) openImported();
    }

    /** Итог пачки: при ошибках ничего не открываем, а для нескольких файлов сообщаем счёт. */
    private void endBatch() {
        // Takes and resets the batch tallies. With no failures, importOpenBase is kept so the last
        // success opens. Any failure cancels the open, and a multi-file batch such as 1 failed of
        // 3 gets a count notice.
        int ok = batchOk;
        int failed = batchFailed;
        String error = batchError;
        batchOk = 0;
        batchFailed = 0;
        batchError = null;
        if (failed == 0) return;
        importOpenBase = null;
        if (ok + failed > 1) {
            notice.show("Не добавлено " + failed + " из " + (ok + failed)
                    + (error == null ? "" : ": " + decap(error)));
        }
    }

    /** Открыть импортированный скрин, когда импорт закончился; в мире — только уведомить. */
    private void openImported() {
        // Waits until every file is done and the importer is idle, then consumes the request so it
        // opens once.
        if (importOpenBase == null || importWaiting > 0 || importBusy()) return;
        String base = importOpenBase;
        int n = importOpenN;
        importOpenBase = null;
        // With a world loaded, only a notice is shown and the quick editor is not opened.
        if (field_22787 != null && field_22787.field_1687 != null) {
            notice.show(IMPORT_IN_WORLD);
            return;
        }
        lastAction = "import open " + base + " №" + n;
        openQuick(base, n);
    }

    /**
     * Stand hook: imports the given paths as if dropped and reports how many started.
     */
    public String standImport(List<Path> paths) {
        startImport(paths, "stand");
        return "import of " + paths.size() + " file(s) started";
    }

    /* === полная запись: удаление === */

    private void askDeleteFull() {
        SnapCatalog.Rec r = selectedRec();
        FullRecords.Plan p = r == null ? null : fullPlanFor(r.base());
        // Rechecks the plan at click time; a missing, forbidden or empty plan opens nothing.
        if (p == null || !p.allowed() || p.files() == null || p.files().isEmpty()) return;
        // The base is captured for the confirm action, so switching sessions before confirming
        // still deletes the one shown in the modal.
        String base = r.base();
        ddOpen = false;
        modal = new Modal(GalleryText.deleteFullTitle(r.startWall()),
                GalleryText.deleteFullBody(p.bytes()),
                Modal.Main.DANGER, "Удалить запись", () -> {
                    modal = null;
                    deleteFull(base);
                }, "Отмена", () -> modal = null).width(layout().g().modalW());
    }

    private void deleteFull(String base) {
        lastFullDelete = null;
        lastAction = "delete full " + base;
        try {
            // After the delete, the callback marks the plan dirty, rescans storage and re-reads
            // the gallery. Partly failed deletes are logged with their files.
            FullRecords.deleteAsync(base, res -> {
                lastFullDelete = res;
                if (res != null && res.failed() != null && !res.failed().isEmpty()) {
                    DaldelinSS.LOG.warn("DaldelinSS gallery: полная запись {} удалена не вся: {}",
                            base, res.failed());
                }
                fullPlanDirty = true;
                scanStats();
                refresh();
            });
        } catch (Throwable t) {
            warnUnavailable("FullRecords.deleteAsync", t);
        }
    }

    private void open(String base, int n, WorkshopSession.Origin origin) {
        boolean ok;
        try {
            // Exceptions count as a refusal. Both outcomes are recorded in lastAction.
            ok = WorkshopSession.open(base, n, origin);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS gallery: мастерская на {} №{} не открылась", base, n, t);
            ok = false;
        }
        lastAction = "open " + origin + " " + base + " №" + n + " -> " + ok;
        if (!ok) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: WorkshopSession.open({}, {}, {}) отказал", base, n, origin);
        }
    }

    /** «Вырезать»: повторить вырезку всех невырезанных кусков сессии. */
    private void cutAgain(String base) {
        SnapCatalog.Rec r = data == null ? null : data.rec(base);
        if (r == null) return;
        // A TreeSet removes duplicate piece indices, for snapshots sharing one piece, and retries
        // them in ascending order. Entries with k < 0 are skipped.
        Set<Integer> ks = new TreeSet<>();
        for (SnapCatalog.Entry e : r.snaps()) {
            if (e.state() == SnapCatalog.State.NOT_CUT && e.k() >= 0) ks.add(e.k());
        }
        if (ks.isEmpty()) return;
        lastAction = "cut " + base + " k=" + ks;
        SsThreads.run(SsThreads.io(), "«Вырезать» " + base, () -> {
            for (int k : ks) PieceCutter.retry(base, k);
        });
        // The retries run on the IO executor. A refresh is queued on the client thread, and the
        // next tick poll is pushed 300 ms ahead.
        nextRefreshAt = class_156.method_658() + 300;
        class_310.method_1551().method_18858(this::refresh);
    }

    /**
     * Показать файл слепка в папке: последний PNG, иначе быстрый кадр, иначе кусок записи,
     * а если ничего нет — корневую папку мода.
     */
    private void showInFolder(SnapCatalog.Entry e) {
        // The piece path and entry fields are read on the client thread before the IO task starts.
        Path piece = e.piece() == null ? null : e.piece().file();
        String base = e.base();
        int n = e.n();
        long wall = e.wall();
        lastAction = "folder " + base + " №" + n;
        SsThreads.run(SsThreads.io(), "папка слепка " + base, () -> {
            Path file = null;
            try {
                file = PngClipboard.lastPng(base, n, wall);
            } catch (Throwable t) {
                warnUnavailable("PngClipboard.lastPng", t);
            }
            // The fallbacks run in order: latest PNG, quick colour frame, record piece. Only files
            // that exist count.
            if (file == null && Files.isRegularFile(QuickFrameStore.color(base, n))) {
                file = QuickFrameStore.color(base, n);
            }
            if (file == null && piece != null && Files.isRegularFile(piece)) {
                file = piece;
            }
            if (file != null) {
                QuickScreen.openFolder(file);
                return;
            }
            Path target = SsPaths.root();
            // With no file, the mod's root folder is opened through the OS from the client thread.
            class_310.method_1551().method_18858(() -> class_156.method_668().method_672(target.toFile()));
        });
    }

    /* === удаление слепка === */

    /** Удаление с подтверждением. Слепок без куска и без быстрого кадра просто убирается из галереи. */
    private void askDelete(SnapCatalog.Entry e) {
        // A missing piece without a quick frame has nothing to delete, so it is forgotten at once
        // without a modal.
        boolean lostWithFrame = e.state() == SnapCatalog.State.PIECE_MISSING && hasQuick(e);
        if (e.state() == SnapCatalog.State.PIECE_MISSING && !lostWithFrame) {
            forget(e);
            return;
        }
        SnapDelete.Plan plan = SnapDelete.plan(selectedRec(), e);
        // A plan that forbids deletion opens no modal, and the stand reports that as refused.
        if (!plan.allowed()) return;
        // Body choice: the lost entry with a quick frame uses DELETE_QUICK_BODY, a shared piece
        // says only the mark is removed, and otherwise the piece, quick frame and scene edits go.
        String body = lostWithFrame
                ? DELETE_QUICK_BODY
                : plan.shared()
                ? "Кусок общий со слепком №" + plan.sharedWith()
                + ": удалится только метка №" + e.n() + "."
                : "Кусок записи, быстрый кадр и правки сцены этого слепка удалятся. Сохранённые PNG останутся.";
        ddOpen = false;
        modal = new Modal("Удалить слепок №" + e.n() + "?", body,
                Modal.Main.DANGER, "Удалить", () -> {
                    modal = null;
                    delete(e);
                }, "Отмена", () -> modal = null).width(layout().g().modalW());
    }

    private void delete(SnapCatalog.Entry e) {
        lastDelete = null;
        lastAction = "delete " + e.base() + " №" + e.n();
        SnapDelete.deleteAsync(e.base(), e.n(), r -> {
            lastDelete = r;
            // For DELETED and MARK_ONLY, the thumbnail is evicted and the selection dropped if it
            // was this card. The gallery is re-read in every case.
            if (r == SnapDelete.Result.DELETED || r == SnapDelete.Result.MARK_ONLY) {
                ThumbCache.evict(e.sid(), e.n());
                if (e.base().equals(selBase) && e.n() == selN) selN = -1;
            }
            refresh();
        });
    }

    private void forget(SnapCatalog.Entry e) {
        lastDelete = null;
        lastAction = "forget " + e.base() + " №" + e.n();
        // Forget always clears the selection if it pointed at this card, whatever the result.
        SnapDelete.forgetAsync(e.base(), e.n(), r -> {
            lastDelete = r;
            if (e.base().equals(selBase) && e.n() == selN) selN = -1;
            refresh();
        });
    }

    /* === меню === */

    private void openMenu(SnapCatalog.Entry e, int mx, int my, Layout l) {
        // Builds the context menu. The first item opens the quick frame for non-ready entries that
        // have one, and READY entries with a quick frame get a second item for it.
        SnapDelete.Plan plan = SnapDelete.plan(selectedRec(), e);
        boolean ready = e.state() == SnapCatalog.State.READY;
        CardMenu m = new CardMenu()
                .add(!ready && hasQuick(e) ? OPEN_QUICK : OPEN, "Enter", opens(e), false,
                        () -> activate(e.base(), e.n()));
        if (ready && hasQuick(e)) {
            m.add(OPEN_QUICK, null, true, false, () -> openQuick(e));
        }
        m.add("Показать в папке", null, true, false, () -> showInFolder(e))
                .add("Скопировать последний кадр", null, data != null && data.pngCount(e.base(), e.n()) > 0,
                        false, () -> copyLast(e))
                .separator();
        // A lost entry without a quick frame offers "remove from gallery" (forget) instead of
        // delete.
        if (e.state() == SnapCatalog.State.PIECE_MISSING && !hasQuick(e)) {
            m.add("Убрать из галереи", null, true, true, () -> forget(e));
        } else {
            m.add("Удалить слепок", "Del", plan.allowed(), true, () -> askDelete(e));
        }
        m.open(this.field_22793, mx, my, l.g().w(), l.g().h());
        menu = m;
    }

    /* === ввод === */

    private void openDropdown() {
        // Opens with no highlight and scrolls so the selected session's row sits DD_DAY_H below
        // the list top, or at 0. A row at y = 27 gives scroll 14.
        ddOpen = true;
        ddHighlight = -1;
        List<Row> rows = rows(true);
        for (Row row : rows) {                          // прокрутить к выбранной сессии
            if (row.rec() != null && row.rec().base().equals(selBase)) {
                ddScroll = Math.max(0, row.y() - DD_DAY_H);
                break;
            }
        }
        lastAction = "dropdown open";
    }

    /** Индекс строки дропдауна под курсором или -1. */
    private int dropdownRowAt(List<Row> rows, int[] r, int mx, int my) {
        // The 1-unit border is excluded. The cursor y is turned into content y by adding ddScroll.
        int top = r[1] + 1, view = r[3] - 2;
        if (mx < r[0] + 1 || mx >= r[0] + r[2] - 1 || my < top || my >= top + view) return -1;
        int y = my - top + (int) Math.round(ddScroll);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (y >= row.y() && y < row.y() + row.h()) return i;
        }
        return -1;
    }

    private void pickSession(SnapCatalog.Rec r) {
        // select() resets the card selection when the session changes. The dropdown closes
        // afterwards.
        select(r);
        ddOpen = false;
        lastAction = "session " + r.base();
    }

    /** Шаг подсветки по сессиям дропдауна; строки дней пропускаются. */
    private void moveDropdown(int step) {
        // Moves the highlight to the next session row in the step direction, wrapping around.
        List<Row> rows = rows(true);
        if (rows.isEmpty()) return;
        int at = ddHighlight;
        // With no highlight, the search starts from the selected session's row.
        if (at < 0) for (int i = 0; i < rows.size(); i++) {   // без подсветки — от выбранной сессии
            if (rows.get(i).rec() != null && rows.get(i).rec().base().equals(selBase)) at = i;
        }
        // At most rows.size() steps, so the loop ends even when there are only day rows. With rows
        // [day, s1, s2, day, s3], stepping +1 from s2 skips the day and lands on s3.
        for (int k = 0; k < rows.size(); k++) {
            at = at < 0 ? (step > 0 ? 0 : rows.size() - 1)
                    : Math.floorMod(at + step, rows.size());
            if (rows.get(at).rec() != null) break;
        }
        ddHighlight = at;
        Row row = rows.get(at);
        // Before the list has been drawn, a 100-unit view is assumed. The scroll then moves just
        // enough to show the highlighted row.
        int view = ddList == null ? 100 : ddList[3] - 2;
        if (row.y() < ddScroll) ddScroll = row.y();
        else if (row.y() + row.h() > ddScroll + view) ddScroll = row.y() + row.h() - view;
    }

    /**
     * Mouse press handler. The modal takes everything. A click outside an open menu closes it, and
     * only a right click then goes on to open a new menu.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        if (modal != null) return modal.mouseClicked(mx, my);
        if (menu != null) {
            if (menu.mouseClicked(mx, my)) return true;
            menu = null;
            if (button != 1) return true;
        }

        Layout l = layout();
        GalleryLayout g = l.g();
        // While the dropdown is open, every click is consumed: a left click on a session picks it,
        // and a click outside the list closes it.
        if (ddOpen) {
            List<Row> rows = rows(true);
            int[] r = ddList != null ? ddList : dropdownRect(l, rows);
            int i = button == 0 ? dropdownRowAt(rows, r, mx, my) : -1;
            if (i >= 0 && rows.get(i).rec() != null) pickSession(rows.get(i).rec());
            else if (!inside(r, mx, my)) ddOpen = false;
            return true;
        }

        List<SnapCatalog.Entry> snaps = cards();
        // A right click selects the card under the cursor and opens its menu. Outside the cards it
        // is not handled.
        if (button == 1) {                                      // правый клик — меню карточки
            int i = cardAt(l, snaps, mx, my);
            if (i < 0) return false;
            SnapCatalog.Entry e = snaps.get(i);
            selN = e.n();
            openMenu(e, mx, my, l);
            return true;
        }
        if (button != 0) return false;

        // Buttons are tested in drawing order. The strip buttons count only while their strip is
        // shown.
        if (back.mouseClicked(mx, my)) return true;
        if (l.recStrip() && enableRec.mouseClicked(mx, my)) return true;
        if (l.nameStrip() && keepName.mouseClicked(mx, my)) return true;
        if (settings.mouseClicked(mx, my)) return true;
        if (importButton.mouseClicked(mx, my)) return true;
        // The delete link is clickable only while the plan makes it visible.
        if (fullDeleteShown(fullPlanFor(selBase)) && deleteFull.mouseClicked(mx, my)) return true;
        if (inside(storageRect, mx, my)) { openSettings(SettingsScreen.Section.STORAGE); return true; }

        // A press on a scrollbar starts a drag and jumps the scroll to the cursor.
        if (grabBar(l, mx, my)) return true;

        if (g.compact()) {
            if (data != null && inside(ddField, mx, my)) {
                openDropdown();
                return true;
            }
            if (inside(contRect, mx, my)) {
                openContinue();
                return true;
            }
        } else {
            if (data != null && data.cont() != null
                    && mx >= g.leftX0() && mx < g.leftX1()
                    && my >= g.top() && my < g.top() + DATE_H) {
                openContinue();
                return true;
            }

            /* левая колонка: день — раскрыть/свернуть, сессия — выбрать */
            if (mx >= g.leftX0() && mx < g.leftX1() && my >= g.listTop() && my < g.leftBottom()) {
                // Converts the cursor to content y. A day row toggles expansion, and a session row
                // is selected.
                int y = my - g.listTop() + (int) Math.round(leftScroll);
                for (Row row : rows(false)) {
                    if (y >= row.y() && y < row.y() + row.h()) {
                        if (row.rec() == null) {
                            if (!expanded.remove(row.day())) expanded.add(row.day());
                        } else {
                            select(row.rec());
                        }
                        return true;
                    }
                }
                // Clicks on empty space in the list area are consumed too.
                return true;
            }
        }

        /* карточки: плашка срабатывает сразу, остальное — двойным кликом */
        int i = cardAt(l, snaps, mx, my);
        if (i < 0) return false;
        SnapCatalog.Entry e = snaps.get(i);
        // Looks up the plate this card would show for its state. A plate exists only after the
        // card was drawn with it, and a hit on the plate acts on a single click.
        PlateButton p = plates.get((e.state() == SnapCatalog.State.NOT_CUT ? "cut:" : "open:")
                + e.base() + "/" + e.n());
        if (p != null && p.mouseClicked(mx, my)) return true;

        selN = e.n();
        String key = e.base() + "/" + e.n();
        long now = class_156.method_658();
        // A second click on the same card within DOUBLE_CLICK_MS activates it. Clearing the key
        // makes a third click start a new pair.
        if (key.equals(lastClickKey) && now - lastClickMs <= DOUBLE_CLICK_MS) {
            lastClickKey = null;
            activate(e.base(), e.n());
        } else {
            lastClickKey = key;
            lastClickMs = now;
        }
        return true;
    }

    private static boolean inside(int[] r, int mx, int my) {
        // A null rectangle never contains the point, so rects not yet drawn take no clicks.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /**
     * Mouse release handler: any release ends a scrollbar drag.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        dragBar = 0;
        if (modal != null) return modal.mouseReleased(mx, my);
        if (menu != null) {
            // The menu closes when it reports the release as handled. The release never reaches
            // the base layer while a menu is open.
            if (menu.mouseReleased(mx, my)) menu = null;
            return true;
        }
        if (button != 0) return false;
        /* Отпускание передаётся всем кнопкам, чтобы каждая сбросила нажатие. */
        boolean taken = back.mouseReleased(mx, my) | enableRec.mouseReleased(mx, my)
                | keepName.mouseReleased(mx, my) | settings.mouseReleased(mx, my)
                | importButton.mouseReleased(mx, my) | deleteFull.mouseReleased(mx, my);
        // Plate releases run over a copy of the map's values.
        for (PlateButton p : new ArrayList<>(plates.values())) taken |= p.mouseReleased(mx, my);
        return taken;
    }

    /* === полосы прокрутки === */

    private boolean grabBar(Layout l, int mx, int my) {
        GalleryLayout g = l.g();
        // The left bar's hit zone is 2–8 units right of the column, and only in the wide layout.
        if (!g.compact() && mx >= g.leftX1() + 2 && mx < g.leftX1() + 8
                && my >= g.listTop() && my < g.leftBottom()) {
            int[] t = GalleryDraw.thumb(g.listTop(), g.leftBottom(), leftScroll,
                    contentHeight(rows(false)), g.leftBottom() - g.listTop());
            // A null thumb means the content fits, so there is nothing to drag.
            if (t == null) return false;
            dragBar = 1;
            // A press on the thumb keeps its offset. A press on the track centres the thumb under
            // the cursor.
            dragGrab = (my >= t[0] && my < t[1]) ? my - t[0] : (t[1] - t[0]) / 2;
            dragTo(l, my);
            return true;
        }
        int bx = g.cardsBarX();
        if (mx >= bx - 2 && mx < bx + 4 && my >= g.cardsTop() && my < g.cardsBottom()) {
            int[] t = GalleryDraw.thumb(g.cardsTop(), g.cardsBottom(), rightScroll,
                    cardsHeight(l, cards().size()), g.cardsBottom() - g.cardsTop());
            if (t == null) return false;
            dragBar = 2;
            dragGrab = (my >= t[0] && my < t[1]) ? my - t[0] : (t[1] - t[0]) / 2;
            dragTo(l, my);
            return true;
        }
        return false;
    }

    /** Прокрутка по положению курсора на полосе. */
    private void dragTo(Layout l, int my) {
        // Maps the cursor on the track to a scroll position. With a 100-unit track and a 25-unit
        // thumb, the travel is 75; a cursor 30 units down gives k = 0.4, and with content 400 and
        // view 100 the scroll becomes 120.
        GalleryLayout g = l.g();
        boolean left = dragBar == 1;
        int y0 = left ? g.listTop() : g.cardsTop();
        int y1 = left ? g.leftBottom() : g.cardsBottom();
        int content = left ? contentHeight(rows(false)) : cardsHeight(l, cards().size());
        int view = y1 - y0;
        int[] t = GalleryDraw.thumb(y0, y1, left ? leftScroll : rightScroll, content, view);
        if (t == null) return;
        int travel = (y1 - y0) - (t[1] - t[0]);
        double k = travel <= 0 ? 0 : (double) (my - dragGrab - y0) / travel;
        double scroll = Math.max(0, Math.min(1, k)) * (content - view);
        if (left) leftScroll = scroll;
        else rightScroll = scroll;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Dragging only scrolls while a bar was grabbed on press.
        if (dragBar != 0) {
            dragTo(layout(), VssLayout.toU(mouseY));
            return true;
        }
        return false;
    }

    /**
     * Mouse wheel handler: the modal swallows the wheel, and any menu closes.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (modal != null) return true;
        menu = null;
        int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
        if (ddOpen) {
            // Over the list the dropdown scrolls. Anywhere else the wheel closes it.
            if (inside(ddList, mx, my)) ddScroll -= verticalAmount * WHEEL_LEFT;
            else ddOpen = false;
            return true;
        }
        GalleryLayout g = layout().g();
        // The compact layout always scrolls the grid. Otherwise x picks the column, with the
        // boundary 4 units left of the cards. Clamping happens on the next render.
        if (g.compact() || mx >= g.cardsX0() - 4) rightScroll -= verticalAmount * WHEEL_RIGHT;
        else leftScroll -= verticalAmount * WHEEL_LEFT;
        return true;
    }

    /* === клавиатура === */

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the modal, then the menu (Escape closes it), then the dropdown. Each of those
        // consumes the key.
        if (modal != null) return modal.keyPressed(keyCode);
        if (menu != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { menu = null; return true; }
            if (menu.keyPressed(keyCode)) menu = null;
            return true;
        }
        if (ddOpen) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_ESCAPE -> ddOpen = false;
                // Enter picks the highlighted row only when it is a session row.
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    List<Row> rows = rows(true);
                    if (ddHighlight >= 0 && ddHighlight < rows.size()
                            && rows.get(ddHighlight).rec() != null) {
                        pickSession(rows.get(ddHighlight).rec());
                    }
                }
                case GLFW.GLFW_KEY_UP -> moveDropdown(-1);
                case GLFW.GLFW_KEY_DOWN -> moveDropdown(1);
                default -> { }
            }
            return true;
        }
        switch (keyCode) {
            // Escape goes to the title screen, since built-in Escape closing is turned off.
            case GLFW.GLFW_KEY_ESCAPE -> { toMenu(); return true; }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                SnapCatalog.Entry e = selectedEntry();
                if (e != null) activate(e.base(), e.n());
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                SnapCatalog.Entry e = selectedEntry();
                if (e != null) askDelete(e);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                moveSelection(keyCode);
                return true;
            }
            // Other keys go to the inherited handler.
            default -> { return super.method_25404(keyCode, scanCode, modifiers); }
        }
    }

    /** Перемещение выбора по сетке стрелками. */
    private void moveSelection(int keyCode) {
        // Moves through the grid by linear index, so Right at the end of a row continues on the
        // next row.
        List<SnapCatalog.Entry> snaps = cards();
        if (snaps.isEmpty()) return;
        int at = -1;
        for (int i = 0; i < snaps.size(); i++) if (snaps.get(i).n() == selN) at = i;
        int cols = layout().g().cols();
        // With no selection, the first card is chosen whatever the key.
        int next = at < 0 ? 0 : switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> at - 1;
            case GLFW.GLFW_KEY_RIGHT -> at + 1;
            case GLFW.GLFW_KEY_UP -> at - cols;
            default -> at + cols;
        };
        // Clamped to the list. With 3 columns, Up from index 1 gives -2, which becomes 0.
        next = Math.max(0, Math.min(snaps.size() - 1, next));
        selN = snaps.get(next).n();
        // The reveal runs on the next render, which has the current layout.
        revealSelected = true;
    }

    /* === дамп раскладки === */

    private void dump(String id, String parent, String layer, int[] r, RectDump.Text text, int[] clip) {
        // Does nothing outside a dumping render, or when a rectangle has not been set yet.
        if (frameDump == null || r == null) return;
        frameDump.add(id, parent, layer, r[0], r[1], r[2], r[3], text, clip);
    }

    String layoutDump() {
        return lastDump;
    }

    /**
     * One-line summary of the current layout for the stand. It recomputes the layout instead of
     * using the last frame.
     */
    String describeLayout() {
        Layout l = layout();
        GalleryLayout g = l.g();
        return "mode=" + modeName()
                + " field=" + g.w() + "x" + g.h() + " S=" + VssLayout.scale()
                + " compact=" + g.compact() + " strips=" + g.strips() + " T=" + g.top()
                + " cols=" + g.cols() + " grid=" + g.gridW() + " card=" + g.cardW() + "x" + g.thumbH() + "+" + g.capH()
                + " cards=" + g.cardsX0() + "," + g.cardsTop() + "-" + g.cardsBottom()
                + " session=" + g.sessX() + "," + g.sessY() + " rule=" + g.sessRuleY()
                + (g.compact() ? " dropdown=" + (ddField == null ? "-" : ddField[2])
                + (ddOpen ? " open" : "") : "")
                + (g.compact() ? "" : " storage=" + g.leftX0() + "," + g.storageY() + " 192x48")
                + " settings=" + g.settingsAt()[0] + "," + g.settingsAt()[1]
                + " modal=" + g.modalW();
    }

    private static String modeName() {
        return VssLayout.mode().name();
    }

    /** Размер кадрового буфера окна в пикселях. */
    private static int[] framebuffer() {
        // Window framebuffer width and height in pixels, for the layout dump.
        class_1041 w = class_310.method_1551().method_22683();
        return new int[] {w.method_4489(), w.method_4506()};
    }

    /* === диагностика для стенда === */

    public String describeState() {
        // Text snapshot of the screen for the stand. Positions are the centres of rectangles in UI
        // units, and "@-" marks rows whose centre is out of view.
        Layout l = layout();
        GalleryLayout g = l.g();
        StringBuilder sb = new StringBuilder();
        sb.append(data == null ? "loading" : "ready")
                .append(" field=").append(g.w()).append('x').append(g.h()).append(" S=").append(VssLayout.scale())
                .append(" mode=").append(modeName())
                .append(" cols=").append(g.cols())
                .append(" | strips: rec=").append(l.recStrip() ? recProblem : "none")
                .append(" name=").append(l.nameStrip() ? "yes" : "no");
        // While loading, only the layout and strip parts are given.
        if (data == null) return sb.toString();

        GalleryData.Continue c = data.cont();
        if (g.compact()) {
            sb.append(" | continue=").append(c == null || contRect == null ? "none"
                    : c.base() + "/" + c.n() + " @" + (contRect[0] + contRect[2] / 2) + "," + (contRect[1] + contRect[3] / 2));
            sb.append(" | dropdown=").append(ddField == null ? "-" : "@" + (ddField[0] + ddField[2] / 2) + "," + (ddField[1] + ddField[3] / 2))
                    .append(ddOpen ? " open" : " closed");
            if (ddOpen && ddList != null) {
                sb.append(" | rows:");
                int top = ddList[1] + 1;
                int base = top - (int) Math.round(ddScroll);
                for (Row row : rows(true)) {
                    int cy = base + row.y() + row.h() / 2;
                    String at = (cy >= top && cy < top + ddList[3] - 2) ? " @" + cy : " @-";
                    if (row.rec() == null) {
                        sb.append(' ').append(row.day()).append('(').append(row.count()).append(')');
                    } else {
                        sb.append(" [").append(row.rec().base()).append(' ').append(row.rec().snaps().size())
                                .append(row.rec().base().equals(selBase) ? " sel" : "")
                                .append("]").append(at);
                    }
                }
            }
        } else {
            sb.append(" | continue=").append(c == null ? "none" : c.base() + "/" + c.n() + " @" + (g.top() + DATE_H / 2));
            sb.append(" | days:");
            int base = g.listTop() - (int) Math.round(leftScroll);
            for (Row row : rows(false)) {
                int cy = base + row.y() + row.h() / 2;
                String at = (cy >= g.listTop() && cy < g.leftBottom()) ? " @" + cy : " @-";
                if (row.rec() == null) {
                    sb.append(' ').append(row.day()).append('(').append(row.count())
                            .append(expanded.contains(row.day()) ? ",open" : "").append(')').append(at);
                } else {
                    SnapCatalog.Rec r = row.rec();
                    sb.append(" [").append(r.base()).append(' ').append(r.snaps().size())
                            .append(r.base().equals(selBase) ? " sel" : "")
                            .append("FAILED".equals(r.recordingState()) ? " lost" : "")
                            .append("]").append(at);
                }
            }
        }
        sb.append(" | selected=").append(selBase).append(selN >= 0 ? " №" + selN : "");
        sb.append(" | menu=").append(menu == null ? "none" : menu.describe());
        sb.append(" | modal=").append(modal == null ? "none" : modal.describe());
        sb.append(" | notice=").append(notice.text() == null ? "none"
                : (notice.isOk() ? "✓ " : "✕ ") + notice.text());
        sb.append(" | storage=").append(describeStorage());
        sb.append(" | full=").append(describeFull());
        sb.append(" | copy=").append(lastCopy);
        sb.append(" | import=").append(importBusy() ? "busy " : "").append("ok=").append(importsOk)
                .append(" failed=").append(importsFailed).append(" last=").append(lastImport)
                .append(importOpenBase != null ? " open=" + importOpenBase + "/" + importOpenN : "")
                .append(" @").append(importButton.rect()[0] + importButton.rect()[2] / 2)
                .append(',').append(importButton.rect()[1] + importButton.rect()[3] / 2);
        sb.append(" | last=").append(lastAction);
        sb.append(" | delete=").append(lastDelete == null ? "none" : lastDelete);
        sb.append(pendingOpenBase == null ? "" : " | pendingOpen=" + pendingOpenBase + "/" + pendingOpenN);
        return sb.toString();
    }

    /**
     * Storage part of the state: the stats, the limit, any auto-cleanup report, and the centres of
     * the storage and settings targets.
     */
    private String describeStorage() {
        StorageStats st = stats;
        StringBuilder sb = new StringBuilder().append(st == null ? "no stats"
                : "records=" + st.records() + " snaps=" + st.snaps()
                + " tmp=" + st.tmp() + " free=" + st.free());
        SsSettings set = SsSettings.get();
        sb.append(" limit=").append(set.limitEnabled() ? SizeText.gb(set.limitGb()) : "off");
        String deleted = autoDeletedLine();
        if (deleted != null) sb.append(" autoDeleted=«").append(deleted).append('»');
        if (storageRect != null) {
            sb.append(" @").append(storageRect[0] + storageRect[2] / 2)
                    .append(',').append(storageRect[1] + storageRect[3] / 2);
        }
        int[] at = settings.rect();
        sb.append(" settings@").append(at[0] + at[2] / 2).append(',').append(at[1] + at[3] / 2);
        return sb.toString();
    }

    /**
     * "hidden", "shown" or "off" with the reason, plus bytes and file count, and the last delete's
     * results when there were any.
     */
    private String describeFull() {
        FullRecords.Plan p = fullPlanFor(selBase);
        StringBuilder sb = new StringBuilder();
        if (p == null) {
            sb.append(fullPlanLoading ? "loading" : "no plan");
        } else {
            sb.append(fullDeleteShown(p) ? p.allowed() ? "shown" : "off «" + p.why() + "»" : "hidden")
                    .append(" bytes=").append(p.bytes())
                    .append(" files=").append(p.files() == null ? 0 : p.files().size());
        }
        if (p != null && fullDeleteShown(p)) {
            int[] r = deleteFull.rect();
            sb.append(" @").append(r[0] + r[2] / 2).append(',').append(r[1] + r[3] / 2);
        }
        if (lastFullDelete != null) {
            sb.append(" deleted=").append(lastFullDelete.deleted()).append('/').append(lastFullDelete.bytes())
                    .append(" failed=").append(lastFullDelete.failed() == null ? 0 : lastFullDelete.failed().size());
        }
        return sb.toString();
    }

    /** Геометрия сетки и состояние каждой карточки выбранной сессии. */
    public String describeCards() {
        // A card counts as visible only if it lies fully inside the grid band. "open=" is the
        // centre of its thumbnail.
        Layout l = layout();
        GalleryLayout g = l.g();
        SnapCatalog.Rec r = selectedRec();
        if (r == null) return "no session";
        StringBuilder sb = new StringBuilder("session=" + r.base() + " cols=" + g.cols()
                + " scroll=" + Math.round(rightScroll));
        List<SnapCatalog.Entry> snaps = r.snaps();
        for (int i = 0; i < snaps.size(); i++) {
            SnapCatalog.Entry e = snaps.get(i);
            int[] p = cardPos(l, i);
            boolean visible = p[1] >= g.cardsTop() && p[1] + g.cardH() <= g.cardsBottom();
            sb.append(" | #").append(e.n()).append(' ').append(GalleryText.time(e.wall()))
                    .append(' ').append(e.state())
                    .append(e.k() >= 0 ? " k=" + e.k() : "")
                    .append(e.piece() != null ? " piece=" + e.piece().id() + " at=" + e.piece().at() : "")
                    .append(" png=").append(data.pngCount(e.base(), e.n()))
                    .append(" quick=").append(e.quick())
                    .append(e.quickWhy() != null ? "(" + e.quickWhy() + ")" : "")
                    .append(opens(e) ? " opens" : "")
                    .append(" rect=").append(p[0]).append(',').append(p[1]).append(',')
                    .append(g.cardW()).append(',').append(g.cardH())
                    .append(" open=").append(p[0] + g.cardW() / 2).append(',').append(p[1] + g.thumbH() / 2)
                    .append(visible ? "" : " offscreen")
                    .append(e.n() == selN ? " sel" : "")
                    .append(e.error() != null ? " error=«" + e.error() + "»" : "");
        }
        return sb.toString();
    }

    /** Двойной клик по карточке со стенда; пока данные грузятся — откладывается до загрузки. */
    public String standOpenWhenReady(String base, int n) {
        // Runs now when data is loaded. Otherwise apply() runs it after the first read and logs
        // the result.
        if (data != null) return standOpen(base, n);
        pendingOpenBase = base;
        pendingOpenN = n;
        return "gallery loading — double-click #" + n + " scheduled (итог: gstate last=, wwait)";
    }

    /**
     * Selects the session and card, scrolls to it, then feeds a move, press and release twice at a
     * point 12 units in from the card's corner, away from the centred plate.
     */
    public String standOpen(String base, int n) {
        if (data == null) return "loading";
        SnapCatalog.Rec r = data.rec(base);
        if (r == null) return "no session " + base;
        ddOpen = false;
        select(r);
        selN = n;
        Layout l = layout();
        List<SnapCatalog.Entry> snaps = cards();
        int at = -1;
        for (int i = 0; i < snaps.size(); i++) if (snaps.get(i).n() == n) at = i;
        if (at < 0) return "no card №" + n;
        reveal(l, snaps);
        int[] p = cardPos(l, at);
        /* Чуть внутрь от угла карточки, мимо плашки в центре. */
        int ux = p[0] + 12 , uy = p[1] + 12;
        // The unit point is turned into mouse coordinates, since the handlers convert back to
        // units.
        double gx = gui(ux), gy = gui(uy);
        String before = lastAction;
        /* Два клика подряд — двойной клик. */
        for (int k = 0; k < 2; k++) {
            method_16014(gx, gy);
            method_25402(gx, gy, 0);
            method_25406(gx, gy, 0);
        }
        return "double-click #" + n + " at " + ux + "," + uy
                + " state=" + snaps.get(at).state() + " -> "
                + (lastAction.equals(before) ? "nothing" : lastAction);
    }

    /** Удаление со стенда: yes=false доходит до модалки, yes=true подтверждает. */
    public String standDelete(String base, int n, boolean yes) {
        // Selects the card and runs the same path as the Delete key. No modal means the entry was
        // forgotten (missing piece) or the plan refused.
        if (data == null) return "loading";
        SnapCatalog.Rec r = data.rec(base);
        SnapCatalog.Entry e = data.entry(base, n);
        if (r == null || e == null) return "no card " + base + " №" + n;
        select(r);
        selN = n;
        revealSelected = true;
        lastDelete = null;
        askDelete(e);
        if (modal == null) {
            return e.state() == SnapCatalog.State.PIECE_MISSING ? "forget" :
                    "refused state=" + e.state();
        }
        String text = modal.describe();
        // pressMain runs the confirm action, which closes the modal and starts the delete.
        if (yes) modal.pressMain();
        return (yes ? "confirmed: " : "modal: ") + text;
    }

    /** Открыть меню карточки со стенда — в центре её миниатюры. */
    public String standMenu(String base, int n) {
        // Selects the card, scrolls to it, and opens the menu at its thumbnail centre. Any modal
        // is dropped first.
        if (data == null) return "loading";
        SnapCatalog.Rec r = data.rec(base);
        SnapCatalog.Entry e = data.entry(base, n);
        if (r == null || e == null) return "no card " + base + " №" + n;
        ddOpen = false;
        modal = null;
        select(r);
        selN = n;
        Layout l = layout();
        List<SnapCatalog.Entry> snaps = cards();
        reveal(l, snaps);
        int at = snaps.indexOf(e);
        // If the entry is not found in the list, the first card's position is used.
        int[] p = cardPos(l, Math.max(0, at));
        openMenu(e, p[0] + l.g().cardW() / 2, p[1] + l.g().thumbH() / 2, l);
        return "menu: " + menu.describe();
    }

    /** Выбрать пункт открытого меню по названию. */
    public String standPick(String item) {
        if (menu == null) return "меню не открыто";
        // The menu closes only when an item actually ran.
        boolean ran = menu.pick(item);
        if (ran) menu = null;
        return (ran ? "picked «" : "not picked «") + item + "» -> " + lastAction;
    }

    /** Удаление полной записи со стенда: yes=false доходит до модалки, yes=true подтверждает. */
    public String standDeleteFull(boolean yes) {
        // Goes through askDeleteFull, so all its checks apply. The plan state is captured first,
        // for the refusal message.
        if (data == null) return "loading";
        String state = describeFull();
        askDeleteFull();
        if (modal == null) return "no modal: " + state;
        String text = modal.describe();
        if (yes) modal.pressMain();
        return (yes ? "confirmed: " : "modal: ") + text;
    }

    public SnapDelete.Result lastDelete() {
        return lastDelete;
    }

    /** Юниты UI в координаты мыши (центр юнита). */
    private static double gui(int u) {
        // Maps a unit to the centre of its mouse-coordinate span. With a matrix scale of 2, unit
        // 10 becomes 21.0.
        return (u + 0.5) * VssLayout.matrixScale();
    }
}
