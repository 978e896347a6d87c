/*
 * Builds and runs the settings screen, split into three sections: capture (snapshot key, toast,
 * sound, ReplayMod recording), storage (limit and cleanup of recordings and frames) and workshop
 * (scale, default format, resolution, preroll). Each rebuild runs method_25426, which clears the
 * widget lists, lets the section's builder fill `rows`, then places the rows, footer links and
 * done button. Row lambdas, input handlers and render all share fields such as `capturing`,
 * `volumeDrag`, `modal` and `stats`. Slow work runs on the SsThreads io pool and hands results
 * back through method_18858. When SpikeGate is enabled, each frame also records widget rectangles
 * into a RectDump for the `describe`/`layoutDump` accessors.
 */
package ignis.votivess.ui.settings;

import com.google.gson.JsonObject;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SizeText;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.menu.RecordingSettings;
import ignis.votivess.store.storage.QuickCleaner;
import ignis.votivess.store.storage.StorageCleaner;
import ignis.votivess.store.storage.StorageStats;
import ignis.votivess.store.storage.TmpJunkScanner;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.gallery.GalleryDraw;
import ignis.votivess.ui.gallery.Modal;
import ignis.votivess.ui.gallery.RectDump;
import ignis.votivess.ui.gallery.Tip;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1041;
import net.minecraft.class_1074;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

/**
 * The static `active` field keeps the most recently created instance, so other code can ask
 * through `childOf` whether a screen is this one's parent.
 */
public final class SettingsScreen extends class_437 implements VssScreen {

    /**
     * Section order must match TITLES: the nav loop pairs `Section.values()[i]` with `TITLES[i]`,
     * and renderPanel indexes TITLES by `section.ordinal()`.
     */
    public enum Section { SHOOT, STORAGE, WORKSHOP }

    private static final String[] TITLES = {
            "СЪЁМКА",
            "ХРАНЕНИЕ",
            "МАСТЕРСКАЯ"
    };

    /**
     * ARGB overlay drawn over the whole screen after the background, in both the world and
     * no-world cases.
     */
    private static final int DIM = 0xB8080503;
    /**
     * The top band is solid SCRIM_TOP for SCRIM_H virtual units, then fades over SCRIM_FADE more
     * units to the same RGB with alpha 0, so it ends at y=140.
     */
    private static final int SCRIM_TOP = 0xE00A0705;
    private static final int SCRIM_H = 100;
    private static final int SCRIM_FADE = 40;

    /**
     * Half-period of the blink while a key is being captured: 1200 ms after capture starts,
     * 1200/500 = 2 is even, so the value is drawn at full accent.
     */
    private static final long BLINK_MS = 500L;
    private static final String KEY = "КЛАВИША СЛЕПКА";
    private static final String KEY_WAIT = "ЖМИ КЛАВИШУ";
    private static final String KEY_NONE = "НЕ ЗАДАНА";
    private static final String KEY_RESET = "СБРОСИТЬ НА F7";
    /**
     * Shown as the conflict text when no other binding shares the key but the key is printable.
     */
    private static final String KEY_CHAT =
            "В чате эта клавиша печатает — там слепок не сработает";
    private static final String RENAME_TIP =
            "На нарезку слепков не влияет. Пустое имя в окне удаляет полную " +
                    "запись, слепки остаются";

    /**
     * Ids of every FrameCrop.Aspect in enum order; the aspect row steps through them with `next`,
     * so a stored id that is not in the list yields index -1 + 1 = 0, the first aspect.
     */
    private static final List<String> ASPECTS =
            Arrays.stream(FrameCrop.Aspect.values()).map(a -> a.id).toList();
    private static final List<String> RESOLUTIONS = List.of("1080p", "1440p", "4K");
    /**
     * Preroll choices in milliseconds; nextPreroll wraps from 2000 back to 0.
     */
    private static final int[] PREROLLS = {0, 500, 1000, 2000};

    /**
     * Set by `screen()` and cleared in method_25432 only while it still points at this instance.
     */
    private static SettingsScreen active;

    private final class_437 parent;
    private Section section;

    /**
     * Layout and painter are recreated on every method_25426, so sizes follow the current GUI
     * size.
     */
    private SettingsLayout lay;
    private SettingsPaint paint;
    /**
     * Mirrors every widget passed to `add`, so render can draw them with hover coordinates of its
     * own choosing.
     */
    private final List<class_339> widgets = new ArrayList<>();
    private final List<SettingsRows.Row> rows = new ArrayList<>();
    private SettingsRows.LinkButton resetKey;
    private SettingsRows.DoneButton done;
    private final List<SettingsRows.LinkButton> links = new ArrayList<>();

    private final Tip tip = new Tip();
    private Modal modal;

    private boolean capturing;
    private long captureSince;
    /**
     * -1 means no slider drag is pending; otherwise it holds the dragged volume in percent until
     * commitVolume saves it.
     */
    private int volumeDrag = -1;

    /**
     * Stays null until the background read lands; recValue then shows an empty string.
     */
    private RecordingSettings.Problem rec;
    private String conflict;
    /**
     * Band under the key row as {x, y, width, height}, set only when `conflict` is non-null.
     */
    private int[] conflictRect;

    private StorageStats stats;
    /**
     * Makes sure only the first entry into STORAGE loads the cached stats and starts a scan.
     */
    private boolean statsRequested;
    /**
     * True while a limit plan runs in the background; it disables the records row so a second plan
     * can't start.
     */
    private boolean limitChecking;

    /**
     * Non-null only during a frame with SpikeGate enabled; the render helpers add rectangles to it
     * when present.
     */
    private RectDump frameDump;
    private String lastDump;
    /**
     * Short tag of the last user action, reported by `describe`.
     */
    private String lastAction = "";

    private SettingsScreen(class_437 parent, Section section) {
        super(class_2561.method_43470("Настройки слепков"));
        this.parent = parent;
        // A null section opens the capture section.
        this.section = section == null ? Section.SHOOT : section;
    }

    public static void open(class_437 parent, Section section) {
        // Returns without showing anything when BetaGate refuses.
        if (!BetaGate.allowed()) return;
        class_310.method_1551().method_1507(screen(parent, section));
    }

    /**
     * Records the new instance as `active` even when the caller shows it some other way than
     * `open`.
     */
    public static class_437 screen(class_437 parent, Section section) {
        SettingsScreen s = new SettingsScreen(parent, section);
        active = s;
        return s;
    }

    /**
     * True only when the latest created settings screen has exactly `s` (same reference) as its
     * parent; null on either side gives false.
     */
    public static boolean childOf(class_437 s) {
        SettingsScreen open = active;
        return open != null && s != null && open.parent == s;
    }

    static SettingsScreen current() {
        // Returns the settings screen only if it is the one currently shown in field_1755.
        return class_310.method_1551().field_1755 instanceof SettingsScreen s ? s : null;
    }

    Section section() {
        return section;
    }

    /**
     * Runs on first show and on every method_41843 rebuild (section switch, key bind). Old widgets
     * and conflict state are cleared first, so no widget from the previous layout stays registered
     * or drawn.
     */
    @Override
    protected void method_25426() {
        lay = SettingsLayout.of(field_22789, field_22790);
        paint = new SettingsPaint(lay.k(), field_22793);

        widgets.clear();
        rows.clear();
        links.clear();
        resetKey = null;
        conflict = null;
        conflictRect = null;

        // One nav button per title; each highlights while its section is current and switches to
        // it on click.
        for (int i = 0; i < TITLES.length; i++) {
            Section s = Section.values()[i];
            add(new SettingsRows.NavButton(paint, lay.nav(i), TITLES[i],
                    () -> section == s, () -> select(s)));
        }

        // The builders only fill `rows`; positions are assigned in the loop below.
        switch (section) {
            case SHOOT -> buildShoot();
            case STORAGE -> buildStorage();
            case WORKSHOP -> buildWorkshop();
            default -> {}
        }

        // In STORAGE the rows start lower, leaving room for the usage bar and its two caption
        // lines.
        int y = lay.rowY0() + (section == Section.STORAGE ? lay.storageHead(captionLineH()) : 0);
        for (SettingsRows.Row row : rows) {
            row.place(lay.rowX(), y, lay.rowW(), lay.rowH());
            add(row);
            y += lay.rowStep();
            // After the key row, a conflict reserves an extra band. With the row at y=100,
            // rowH=20, rowStep=24 and conflictH=16, y becomes 140 and the band is {rowX, 120,
            // rowW, 20}.
            if (row.id.equals("key") && conflict != null) {
                y += lay.conflictH();
                conflictRect = new int[]{lay.rowX(), row.method_46427() + lay.rowH(),
                        lay.rowW(), y - (row.method_46427() + lay.rowH())};
                // The reset link is right-aligned in the conflict band and centred vertically;
                // renderConflict shortens the text to leave it room.
                resetKey = new SettingsRows.LinkButton(paint, KEY_RESET, 1f, 18, this::resetKey);
                resetKey.method_46421(conflictRect[0] + conflictRect[2] - resetKey.method_25368());
                resetKey.method_46419(conflictRect[1] + (conflictRect[3] - resetKey.method_25364()) / 2);
                add(resetKey);
            }
        }

        // The done button sits flush with the panel's right edge; the footer links must stay to
        // its left.
        done = new SettingsRows.DoneButton(paint, lay.doneY(), lay.doneH(), "Готово", this::method_25419);
        done.method_46421(lay.panelX() + lay.panelW() - done.method_25368());
        add(done);

        // Links flow left to right from the panel's left edge. On the first line they must end 8*k
        // before the done button; a wrapped line may use the full panel width. A link that alone
        // exceeds the limit still goes at the line start, because wrapping needs x > panelX.
        links.add(new SettingsRows.LinkButton(paint, "ОТКРЫТЬ ПАПКУ ЗАПИСЕЙ", () -> openFolder(true)));
        links.add(new SettingsRows.LinkButton(paint, "ОТКРЫТЬ ПАПКУ КАДРОВ", () -> openFolder(false)));
        int x = lay.panelX();
        int linkY = lay.footY();
        for (SettingsRows.LinkButton link : links) {
            boolean firstRow = linkY == lay.footY();
            int limit = firstRow ? done.method_46426() - Math.round(8 * lay.k())
                    : lay.panelX() + lay.panelW();
            if (x > lay.panelX() && x + link.method_25368() > limit) {
                x = lay.panelX();
                // Only one wrapped line exists: any later wrap sets the same y again.
                linkY = lay.footY() + lay.linkWrap();
            }
            link.method_46421(x);
            link.method_46419(linkY);
            add(link);
            x += link.method_25368() + lay.linkGap();
        }

        // `rec` stays non-null after the first read, so returning to SHOOT does not query
        // ReplayMod again.
        if (section == Section.SHOOT && rec == null) readRecording();
        if (section == Section.STORAGE && !statsRequested) {
            statsRequested = true;
            // Shows the last known stats at once (null if that call fails); the async scan
            // replaces them when it finishes.
            stats = call("StorageStats.last", StorageStats::last);
            scanStats();
        }
    }

    /**
     * Keeps the widget both in the local list and registered with the screen through method_37063.
     */
    private void add(class_339 widget) {
        widgets.add(widget);
        method_37063(widget);
    }

    /**
     * Commits a pending volume drag before the rebuild discards its slider, and drops any capture
     * or modal that belongs to the old section.
     */
    private void select(Section s) {
        if (s == section) return;
        finishDrag();
        section = s;
        capturing = false;
        modal = null;
        lastAction = "section " + s;
        method_41843();
    }

    // --- СЪЁМКА ---

    private void buildShoot() {
        // Computed during the build, so the warning only updates when the screen is rebuilt, for
        // example after bindKey.
        conflict = conflictText();

        // Clicking the key row starts capture; the row is actionable only while SnapshotKey.key
        // exists.
        rows.add(new SettingsRows.CycleRow("key", paint, () -> KEY, this::keyValue, this::beginCapture)
                .color(this::keyColor)
                .actionable(() -> SnapshotKey.key != null));

        // Label text comes from SettingsText.TOASTS, indexed by the toast enum's ordinal.
        rows.add(new SettingsRows.CycleRow("toast", paint, () -> "ТОСТ СЛЕПКА",
                () -> SettingsText.TOASTS[SsSettings.get().toast().ordinal()], this::nextToast));

        // Dragging stores a rounded percent (0.456 becomes 46) without saving. The value label
        // reads volume(), so it shows the dragged value, and the release callback commitVolume
        // saves it.
        rows.add(new SettingsRows.SliderRow("volume", paint, () -> "ЗВУК СЛЕПКА",
                () -> volume() / 100.0,
                v -> volumeDrag = (int) Math.round(v * 100),
                this::commitVolume,
                () -> volume() + "%"));

        // Red and clickable only when the background read found a problem; clicking enables
        // recording for the current server.
        rows.add(new SettingsRows.CycleRow("recording", paint, () -> "ЗАПИСЬ REPLAYMOD", this::recValue,
                this::enableRecording)
                .color(() -> rec == null || rec == RecordingSettings.Problem.NONE
                        ? DaldelinTokens.INK : DaldelinTokens.DANGER)
                .hoverValue(() -> "ВКЛЮЧИТЬ")
                .actionable(() -> rec != null && rec != RecordingSettings.Problem.NONE));

        rows.add(new SettingsRows.CycleRow("rename", paint, () -> "ОКНО ИМЕНИ REPLAYMOD",
                () -> RecordingSettings.renameDialog() ? "ВКЛ" : "ВЫКЛ",
                () -> RecordingSettings.setRenameDialog(!RecordingSettings.renameDialog()))
                .tip(RENAME_TIP));
    }

    /**
     * Returns WAIT during capture and NONE when there is no key or it is unbound (method_1415);
     * otherwise the key's display name, upper-cased in the root locale.
     */
    private String keyValue() {
        if (capturing) return KEY_WAIT;
        class_304 key = SnapshotKey.key;
        if (key == null || key.method_1415()) return KEY_NONE;
        return key.method_16007().getString().toUpperCase(java.util.Locale.ROOT);
    }

    private int keyColor() {
        if (!capturing) return DaldelinTokens.ACCENT;
        // Elapsed time divided by BLINK_MS gives whole half-periods; even counts draw full accent,
        // odd counts 35 % alpha.
        boolean on = (class_156.method_658() - captureSince) / BLINK_MS % 2 == 0;
        return on ? DaldelinTokens.ACCENT : DaldelinTokens.alpha(DaldelinTokens.ACCENT, 0.35f);
    }

    private void beginCapture() {
        capturing = true;
        // The start time sets the blink phase so the first 500 ms are always drawn at full accent.
        captureSince = class_156.method_658();
        lastAction = "key capture";
    }

    /**
     * Capture ends first, so even with no key or client the screen leaves capture mode. The
     * binding is written through the options, method_1426 and method_1640 follow, and the rebuild
     * reruns conflictText against the new key.
     */
    private void bindKey(class_3675.class_306 binding) {
        capturing = false;
        class_304 key = SnapshotKey.key;
        if (key == null || field_22787 == null) return;
        field_22787.field_1690.method_1641(key, binding);
        class_304.method_1426();
        field_22787.field_1690.method_1640();
        lastAction = "key " + binding.method_1441();
        method_41843();
    }

    private void resetKey() {
        // Resets to F7, the key the strip's label names.
        bindKey(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_F7));
    }

    /**
     * Null when there is no key, it is unbound, or there is no client. Other bindings on the same
     * key (method_1435) are listed as "name (category)" and take precedence. Otherwise a
     * keyboard-type key for which SnapshotKey.printable is true gets the chat warning.
     */
    private String conflictText() {
        class_304 key = SnapshotKey.key;
        if (key == null || key.method_1415() || field_22787 == null) return null;

        List<String> names = new ArrayList<>();
        for (class_304 kb : field_22787.field_1690.field_1839) {
            if (kb != key && kb.method_1435(key))
                names.add(bindingName(kb.method_1431()) + " (" + categoryName(kb) + ")");
        }
        if (!names.isEmpty())
            return "Та же клавиша у: " + String.join(", ", names) + " — сработают обе";

        // Печатная клавиша в чате не сработает — об этом тоже предупреждаем.
        class_3675.class_306 bound = KeyBindingHelper.getBoundKeyOf(key);
        boolean printable = bound.method_1442() == class_3675.class_307.field_1668
                && SnapshotKey.printable(bound.method_1444(), 0);
        return printable ? KEY_CHAT : null;
    }

    /**
     * Uses the translation when one exists for the key string, else SettingsText's raw form.
     */
    private static String bindingName(String key) {
        return class_1074.method_4663(key)
                ? class_2561.method_43471(key).getString()
                : SettingsText.rawKeyName(key);
    }

    /**
     * Prefers a translated category. Otherwise it uses the binding's namespace: the name of the
     * Fabric mod with that id, or the namespace itself when no such mod is loaded. With no
     * namespace it falls back to the raw category string.
     */
    private static String categoryName(class_304 kb) {
        String cat = kb.method_1423();
        if (class_1074.method_4663(cat))
            return class_2561.method_43471(cat).getString();
        String ns = SettingsText.keyNamespace(kb.method_1431());
        if (ns == null) return SettingsText.rawKeyName(cat);
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(ns);
        return mod.isPresent() ? mod.get().getMetadata().getName() : ns;
    }

    private void nextToast() {
        SsSettings s = SsSettings.get();
        SsSettings.Toast[] all = SsSettings.Toast.values();
        // Steps to the next toast mode and wraps: with three modes, ordinal 2 goes to 0.
        SsSettings.set(s.withToast(all[(s.toast().ordinal() + 1) % all.length]));
        lastAction = "toast";
    }

    private int volume() {
        return volumeDrag >= 0 ? volumeDrag : SsSettings.get().soundVolume();
    }

    /** Громкость сохраняется только по окончании перетаскивания ползунка. */
    private void commitVolume() {
        if (volumeDrag < 0) return;
        int v = volumeDrag;
        // The drag is reset before saving, so repeated calls (release, then close) save at most
        // once; an unchanged value is not written.
        volumeDrag = -1;
        SsSettings s = SsSettings.get();
        if (s.soundVolume() != v) SsSettings.set(s.withSoundVolume(v));
        lastAction = "volume " + v;
    }

    /**
     * Called on section switch, close, removal and every mouse release, so a drag never outlives
     * its slider unsaved.
     */
    private void finishDrag() {
        for (SettingsRows.Row r : rows)
            if (r instanceof SettingsRows.SliderRow sr) sr.finish();
        commitVolume();
    }

    private String recValue() {
        if (rec == null) return "";
        // Covers all three Problem constants; null is handled above.
        return switch (rec) {
            case NONE -> "ИДЁТ С ВХОДА";
            case NO_AUTOSTART -> "НЕ САМА";
            case OFF -> "ВЫКЛЮЧЕНА";
        };
    }

    /** Состояние записи ReplayMod читается в фоне и возвращается в клиентский поток. */
    private void readRecording() {
        // The address is read on the client thread before the job starts; the job only receives
        // the string.
        String addr = serverAddr();
        class_310 mc = class_310.method_1551();
        SsThreads.run(SsThreads.io(), "запись ReplayMod: состояние", () -> {
            RecordingSettings.Problem p = RecordingSettings.problem(addr);
            mc.method_18858(() -> rec = p);
        });
    }

    private void enableRecording() {
        RecordingSettings.enable(serverAddr());
        // Marks recording as working right after `enable`, without reading the state again.
        rec = RecordingSettings.Problem.NONE;
        lastAction = "recording enabled";
    }

    private String serverAddr() {
        // Null when there is no client or no server info; the recording calls receive that null.
        class_642 info = field_22787 == null ? null : field_22787.method_1558();
        return info == null ? null : info.field_3761;
    }

    // --- ХРАНЕНИЕ ---

    private void buildStorage() {
        // Switches between keeping everything and enforcing the limit; it can't be clicked while a
        // limit plan runs.
        rows.add(new SettingsRows.CycleRow("records", paint, () -> "ПОЛНЫЕ ЗАПИСИ",
                () -> SsSettings.get().limitEnabled() ? "ПО ЛИМИТУ" : "ХРАНИТЬ ВСЕГДА",
                this::toggleLimit)
                .actionable(() -> !limitChecking));

        // Enabled only while the limit is on; a click moves to the next size and re-plans.
        rows.add(new SettingsRows.CycleRow("limit", paint, () -> "ЛИМИТ",
                () -> SizeText.gb(SsSettings.get().limitGb()), this::nextLimit)
                .enabled(() -> SsSettings.get().limitEnabled()));

        // Has no action: it only states that cut snapshots are kept.
        rows.add(new SettingsRows.CycleRow("cut", paint, () -> "ВЫРЕЗАННЫЕ СЛЕПКИ",
                () -> "НЕ УДАЛЯЮТСЯ", null)
                .color(() -> DaldelinTokens.INK2));

        // Clickable only when foreign unfinished recordings exist; the tip breaks down foreign,
        // busy and own directories.
        rows.add(new SettingsRows.ActionRow("tmp", paint,
                () -> stats == null ? "НЕДОСОХРАНЁННЫЕ" : SettingsText.tmpRow(stats.tmpForeignBytes()),
                "ОЧИСТИТЬ…", this::askTmp)
                .enabled(() -> stats != null && stats.tmpForeignDirs() > 0)
                .tip(() -> stats == null ? null
                        : SettingsText.tmpTip(stats.tmpForeignDirs(),
                        stats.tmpBusyDirs(), stats.tmpOursDirs())));

        // Clickable only when there are old quick frames to remove.
        rows.add(new SettingsRows.ActionRow("quick", paint,
                () -> stats == null ? "БЫСТРЫЕ КАДРЫ"
                        : "БЫСТРЫЕ КАДРЫ · " + SizeText.bytes(stats.quickBytes()),
                "ОЧИСТИТЬ…", this::askQuick)
                .enabled(() -> stats != null && stats.quickOld() > 0));
    }

    /**
     * Used only by `describe`; null before any stats exist.
     */
    private String storageCaption() {
        StorageStats st = stats;
        return st == null ? null : SettingsText.storageCaption(
                st.records(), st.snaps(), leftTmp(st), st.free());
    }

    /**
     * Leftover temporary bytes, counting both foreign and own directories.
     */
    private static long leftTmp(StorageStats st) {
        return st.tmpForeignBytes() + st.tmpOursBytes();
    }

    private int captionLineH() {
        // Rounded up so a caption line never gets less height than the font needs.
        return (int) Math.ceil(paint.colusHeight(1f * lay.k()));
    }

    /**
     * A null result is ignored, so the previous stats stay on screen; a failure to start the scan
     * is logged once and the old stats remain.
     */
    private void scanStats() {
        try {
            StorageStats.scanAsync(st -> {
                if (st != null) stats = st;
            });
        } catch (Throwable t) {
            warn("StorageStats.scanAsync", t);
        }
    }

    /**
     * Turning the limit off saves at once; turning it on goes through enableLimit so the user can
     * see what would be deleted.
     */
    private void toggleLimit() {
        SsSettings s = SsSettings.get();
        if (s.limitEnabled()) {
            applyLimit(false, s.limitGb());
            lastAction = "limit off";
            return;
        }
        enableLimit(s.limitGb());
    }

    private void nextLimit() {
        SsSettings s = SsSettings.get();
        List<Double> all = Consts.STORAGE_LIMITS_GB;
        // Next size in STORAGE_LIMITS_GB with wraparound; with sizes [5, 10, 20], 20 goes to 5,
        // and a size not in the list goes to the first. Choosing a size always turns the limit on.
        double next = all.get((all.indexOf(s.limitGb()) + 1) % all.size());
        enableLimit(next);
    }

    private void applyLimit(boolean on, double gb) {
        // Saves and rescans, so the usage bar and captions follow the new setting.
        SsSettings.set(SsSettings.get().withLimit(on, gb));
        scanStats();
    }

    /** Перед включением лимита в фоне считаем, сколько записей он удалит. */
    private void enableLimit(double gb) {
        // Set before the job starts and cleared in limitPlanned, which always runs because errors
        // are caught inside the job.
        limitChecking = true;
        lastAction = "limit check " + gb;
        class_310 mc = class_310.method_1551();
        // GiB to bytes: 2.5 becomes 2,684,354,560.
        long limitBytes = Math.round(gb * 1024 * 1024 * 1024);
        SsThreads.run(SsThreads.io(), "лимит хранения: план", () -> {
            long[] plan = null;
            try {
                StorageCleaner.Plan p = StorageCleaner.plan(
                        StorageCleaner.scan(SsPaths.replayFolder(), SsPaths.gameDir()), limitBytes);
                // Plan as {counted, to delete, bytes to delete}; a null delete list counts as
                // zero. On any error `plan` stays null.
                plan = new long[]{p.counted(), p.delete() == null ? 0 : p.delete().size(), p.deleteBytes()};
            } catch (Throwable t) {
                warn("StorageCleaner.plan", t);
            }
            long[] result = plan;
            mc.method_18858(() -> limitPlanned(gb, result));
        });
    }

    /**
     * A failed plan falls back to the cached stats' over-limit numbers, but only when `gb` is the
     * limit already saved. With nothing to delete (or no plan at all) the limit is saved directly.
     * Otherwise a modal offers deleting now, deleting on the next server exit, or Escape, which
     * saves nothing.
     */
    private void limitPlanned(double gb, long[] plan) {
        limitChecking = false;
        StorageStats st = stats;
        if (plan == null && st != null && st.limitOverCount() > 0 && gb == SsSettings.get().limitGb())
            plan = new long[]{st.limitCounted(), st.limitOverCount(), st.limitOverBytes()};
        int n = plan == null ? 0 : (int) plan[1];

        if (n == 0) {
            applyLimit(true, gb);
            lastAction = "limit " + gb;
            return;
        }

        modal = new Modal("Записи уже больше лимита", SettingsText.limitBody(
                plan[0], gb, n, plan[2]),
                Modal.Main.DANGER, "Удалить сейчас", () -> {
            modal = null;
            applyLimit(true, gb);
            lastAction = "limit " + gb + " + delete now";
            try {
                // The limit is saved before the async cleanup starts; the rescan runs when the
                // cleanup reports back.
                StorageCleaner.runNowAsync(r -> scanStats());
            } catch (Throwable t) {
                warn("StorageCleaner.runNowAsync", t);
            }
        }, "При следующем выходе с сервера", () -> {
            modal = null;
            applyLimit(true, gb);
            lastAction = "limit " + gb + " later";
        }).onEscape(() -> {
            modal = null;
            lastAction = "limit cancelled";
        });
    }

    /**
     * Does nothing before stats exist; confirming starts the async tmp cleanup and then rescans.
     */
    private void askTmp() {
        StorageStats st = stats;
        if (st == null) return;
        String body = SettingsText.tmpBody(st.tmpForeignDirs(), st.tmpForeignBytes());
        modal = new Modal("Удалить недосохранённые записи?", body,
                Modal.Main.DANGER, "Удалить", () -> {
            modal = null;
            lastAction = "tmp clean";
            try {
                TmpJunkScanner.cleanAsync(r -> scanStats());
            } catch (Throwable t) {
                warn("TmpJunkScanner.cleanAsync", t);
            }
        }, "Отмена", () -> modal = null);
    }

    /**
     * Same confirm-then-clean pattern as askTmp, for quick frames older than the keep period.
     */
    private void askQuick() {
        StorageStats st = stats;
        if (st == null) return;
        // The day count passed here only goes into the dialog text. The actual age cutoff is
        // decided by the quick cleaner.
        String body = SettingsText.quickBody(st.quickOld(), Consts.QUICK_KEEP_DAYS, st.quickOldBytes());
        modal = new Modal("Удалить старые быстрые кадры?", body,
                Modal.Main.DANGER, "Удалить", () -> {
            modal = null;
            lastAction = "quick clean";
            try {
                QuickCleaner.runAsync(r -> scanStats());
            } catch (Throwable t) {
                warn("QuickCleaner.runAsync", t);
            }
        }, "Отмена", () -> modal = null);
    }

    // --- МАСТЕРСКАЯ ---

    private void buildWorkshop() {
        // Cycles the workshop scale between auto and the numeric steps the window allows.
        rows.add(new SettingsRows.CycleRow("scale", paint, () -> "МАСШТАБ МАСТЕРСКОЙ",
                this::scaleValue, this::nextScale));

        rows.add(new SettingsRows.CycleRow("aspect", paint, () -> "ФОРМАТ ПО УМОЛЧАНИЮ",
                () -> SsSettings.get().defaultAspect(), () -> {
            SsSettings s = SsSettings.get();
            SsSettings.set(s.withDefaultAspect(next(ASPECTS, s.defaultAspect())));
            lastAction = "aspect";
        }));

        rows.add(new SettingsRows.CycleRow("res", paint, () -> "РАЗРЕШЕНИЕ ПО УМОЛЧАНИЮ",
                () -> SsSettings.get().defaultRes().toUpperCase(java.util.Locale.ROOT), () -> {
            SsSettings s = SsSettings.get();
            SsSettings.set(s.withDefaultRes(next(RESOLUTIONS, s.defaultRes())));
            lastAction = "res";
        }));

        rows.add(new SettingsRows.CycleRow("preroll", paint, () -> "ПРЕРОЛЛ ПЕРЕД СЛЕПКОМ",
                () -> SettingsText.preroll(SsSettings.get().prerollMs()), this::nextPreroll));
    }

    /** Наибольший масштаб мастерской для текущего окна, от 1 до 4. */
    private int uMax() {
        class_1041 w = class_310.method_1551().method_22683();
        // A failed call gives 4; otherwise the value is clamped to 1..4, so 6 becomes 4 and 0
        // becomes 1.
        Integer u = call("VssLayout.uMax", () -> VssLayout.uMax(w.method_4489(), w.method_4506()));
        return u == null ? 4 : Math.max(1, Math.min(4, u));
    }

    /**
     * A stored 0 means auto and shows the computed auto scale when it is available; a stored scale
     * above the window's maximum is shown as that maximum.
     */
    private String scaleValue() {
        int s = SsSettings.get().workshopScale();
        if (s == 0) {
            Integer auto = call("VssLayout.autoScale", VssLayout::autoScale);
            return auto == null ? "АВТО" : "АВТО · " + auto;
        }
        return String.valueOf(Math.min(s, uMax()));
    }

    private void nextScale() {
        SsSettings s = SsSettings.get();
        int max = uMax();
        int cur = Math.min(s.workshopScale(), max);
        // Cycles 0 → 1 → … → max → 0. With max = 3: 0→1, 1→2, 2→3, 3→0, and a stored 4 counts as 3
        // and so goes to 0.
        SsSettings.set(s.withWorkshopScale(cur >= max ? 0 : cur + 1));
        lastAction = "scale";
    }

    private void nextPreroll() {
        SsSettings s = SsSettings.get();
        int i = 0;
        // A stored value that is not in PREROLLS keeps index 0, so the next value is 500.
        for (int k = 0; k < PREROLLS.length; k++) if (PREROLLS[k] == s.prerollMs()) i = k;
        SsSettings.set(s.withPrerollMs(PREROLLS[(i + 1) % PREROLLS.length]));
        lastAction = "preroll";
    }

    private static String next(List<String> all, String cur) {
        int i = all.indexOf(cur);
        // For a value not in the list, indexOf gives -1, so the result is the first entry.
        return all.get((i + 1) % all.size());
    }

    // --- ПОДВАЛ ---

    /** Папку создаём заранее, если её ещё нет, и открываем в системе. */
    private void openFolder(boolean records) {
        // The directory is created on the io pool and handed to method_672 on the client thread.
        // Failures are logged each time, not through the once-only `warn`.
        class_310 mc = class_310.method_1551();
        lastAction = records ? "folder records" : "folder frames";
        SsThreads.run(SsThreads.io(), records ? "папка записей" : "папка кадров", () -> {
            try {
                Path dir = records ? SsPaths.replayFolder() : SsPaths.screenshotsDir();
                Files.createDirectories(dir);
                mc.method_18858(() -> class_156.method_668().method_672(dir.toFile()));
            } catch (Exception e) {
                DaldelinSS.LOG.warn("DaldelinSS settings: папка не открылась: {}", e.toString());
            }
        });
    }

    // --- ЖИЗНЕННЫЙ ЦИКЛ ---

    @Override
    public void method_25419() {
        finishDrag();
        capturing = false;
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        finishDrag();
        if (active == this) active = null;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // With a world loaded the super background is used, otherwise method_57728; either way DIM
        // darkens the result.
        if (field_22787 != null && field_22787.field_1687 != null) {
            super.method_25420(ctx, mouseX, mouseY, delta);
        } else {
            method_57728(ctx, delta);
        }
        ctx.method_25294(0, 0, field_22789, field_22790, DIM);
    }

    /**
     * While a modal is open, widgets get mouse -1,-1 so nothing beneath it shows hover. The draw
     * order keeps the modal or tooltip on top of everything else.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);

        frameDump = SpikeGate.enabled() ? new RectDump() : null;
        tip.begin();
        int mx = modal != null ? -1 : mouseX;
        int my = modal != null ? -1 : mouseY;

        // Затемнение верха рисуется в виртуальных координатах.
        VssLayout.push(ctx);
        // try/finally keeps push/pop balanced even if drawing the scrim throws.
        try {
            int fw = VssLayout.width();
            ctx.method_25294(0, 0, fw, SCRIM_H, SCRIM_TOP);
            ctx.method_25296(0, SCRIM_H, fw, SCRIM_H + SCRIM_FADE, SCRIM_TOP, 0x000A0705);
        } finally {
            VssLayout.pop(ctx);
        }
        renderTitle(ctx);
        renderPanel(ctx);
        if (section == Section.STORAGE) renderStorageHead(ctx);
        if (section == Section.STORAGE) renderStorageFoot(ctx);
        if (conflict != null && conflictRect != null) renderConflict(ctx);

        for (class_339 w : widgets) w.method_25394(ctx, mx, my, delta);

        // Tooltips are collected after the widgets draw and shown only when no modal is open.
        for (SettingsRows.Row r : rows)
            if (r.tip() != null && r.method_49606()) tip.hover(r.tip());
        if (frameDump != null) dumpWidgets();

        // The modal is laid out and clicked in virtual units, 300 wide in full layout and 260
        // otherwise; its card rect is scaled back to screen pixels for the dump.
        if (modal != null) {
            VssLayout.push(ctx);
            try {
                modal.width(VssLayout.full() ? 300 : 260);
                modal.render(ctx, field_22793, VssLayout.width(), VssLayout.height(),
                        VssLayout.toU(mouseX), VssLayout.toU(mouseY));
            } finally {
                VssLayout.pop(ctx);
            }
            int[] c = modal.cardRect();
            if (c != null && frameDump != null) {
                float s = VssLayout.matrixScale();
                frameDump.add("modal", null, "popup",
                        Math.round(c[0] * s), Math.round(c[1] * s),
                        Math.round(c[2] * s), Math.round(c[3] * s), null, null);
            }
        } else {
            tip.render(ctx, field_22793, mouseX, mouseY, field_22789, field_22790);
            if (tip.lastRect() != null && frameDump != null) {
                int[] t = tip.lastRect();
                frameDump.add("tip", null, "popup", t[0], t[1], t[2], t[3],
                        RectDump.Text.vanilla(tip.shownText()), null);
            }
        }

        // The dump root carries window pixels, the rounded GUI scale and the GUI size; lastDump
        // keeps the JSON until the next dumped frame.
        if (frameDump != null) {
            JsonObject root = frameDump.root("settings", "GUI", windowSize()[0], windowSize()[1],
                    (int) Math.round(class_310.method_1551().method_22683().method_4495()), field_22789, field_22790);
            root.addProperty("k", lay.k());
            root.addProperty("section", section.name());
            lastDump = root.toString();
            frameDump = null;
        }
    }

    private void renderTitle(class_332 ctx) {
        // The kicker is centred on the screen width; the ornament below has two faint rules 11*k
        // to 45*k either side of centre and an accent block 14*k wide and three lines tall.
        int cx = field_22789 / 2;
        String kicker = "С Л Е П К И";
        float sc = 1.35f * lay.k();
        float kw = paint.colusWidth(kicker, sc);
        paint.colus(ctx, kicker, cx - kw / 2, lay.kickerY(), sc, DaldelinTokens.ACCENT);

        int ly = lay.lineY();
        int t = lay.line();
        float k = lay.k();
        ctx.method_25294(cx - Math.round(45 * k), ly, cx - Math.round(11 * k), ly + t, 0x59FFFFFF);
        ctx.method_25294(cx + Math.round(11 * k), ly, cx + Math.round(45 * k), ly + t, 0x59FFFFFF);
        ctx.method_25294(cx - Math.round(7 * k), ly - t, cx + Math.round(7 * k), ly + 2 * t, DaldelinTokens.ACCENT);

        if (frameDump != null) {
            frameDump.add("title", null, Math.round(cx - kw / 2), lay.kickerY(),
                    Math.round(kw), Math.round(paint.colusHeight(sc)), colusText(kicker, sc));
            frameDump.add("title.rule", null, cx - Math.round(45 * k), ly - t,
                    Math.round(90 * k), 3 * t, null);
        }
    }

    /**
     * Draws the panel body, an accent gradient bar over its left half, the section name inset
     * 18*k, and a hairline rule under it spanning the panel minus 18*k on each side.
     */
    private void renderPanel(class_332 ctx) {
        float k = lay.k();
        int px = lay.panelX();
        int py = lay.panelY();
        int pw = lay.panelW();

        ctx.method_25294(px, py, px + pw, lay.panelBottom(), 0xF20E0A08);
        SettingsPaint.gradientH(ctx, px, py, px + pw / 2, py + lay.bar(), DaldelinTokens.ACCENT, 0x00E8823C);

        String name = TITLES[section.ordinal()];
        float cs = 1.4f * k;
        paint.colus(ctx, name, px + 18 * k, py + 14 * k, cs, DaldelinTokens.ACCENT);

        // The rule sits 5*k below the bottom of the section name.
        int cly = Math.round(py + 14 * k + paint.colusHeight(cs) + 5 * k);
        ctx.method_25294(px + Math.round(18 * k), cly, px + pw - Math.round(18 * k),
                cly + lay.line(), 0x2EFFFFFF);

        if (frameDump != null) {
            frameDump.add("panel", null, px, py, pw, lay.panelH(), null);
            frameDump.add("panel.section", "panel", Math.round(px + 18 * k), Math.round(py + 14 * k),
                    Math.round(paint.colusWidth(name, cs)), Math.round(paint.colusHeight(cs)),
                    colusText(name, cs));
            frameDump.add("panel.rule", "panel", px + Math.round(18 * k), cly,
                    pw - Math.round(36 * k), lay.line(), null);
        }
    }

    /** Полоса занятого места и подпись под ней в две строки. */
    private void renderStorageHead(class_332 ctx) {
        float k = lay.k();
        int x = lay.rowX();
        int w = lay.rowW();
        // The bar sits 2*k above the first row and is at least 1 pixel tall. Without stats it is
        // drawn empty and the captions are skipped.
        int barY = lay.rowY0() - Math.round(2 * k);
        int barH = Math.max(1, Math.round(4 * k));

        StorageStats st = stats;
        if (st == null) {
            GalleryDraw.storageBar(ctx, x, barY, w, barH, 0, 0, 0, 0);
        } else {
            GalleryDraw.storageBar(ctx, x, barY, w, barH,
                    st.records(), st.snaps(), st.tmp(), st.free());
        }
        if (frameDump != null) frameDump.add("storage.bar", "panel", x, barY, w, barH, null);

        if (st == null) return;

        float sc = 1f * k;
        int lineH = captionLineH();
        String[] lines = {
                SettingsText.storageCaption1(st.records(), st.snaps()),
                SettingsText.storageCaption2(leftTmp(st), st.free())
        };
        int y = lay.storageCaptionY();
        for (int i = 0; i < lines.length; i++) {
            String full = lines[i];
            // Each caption is cut to the row width; the dump flags whether it was cut.
            String shown = fitColus(full, sc, w);
            paint.colus(ctx, shown, x, y, sc, DaldelinTokens.INK2);
            if (frameDump != null)
                frameDump.add("storage.caption" + (i + 1), "panel", null, x, y,
                        Math.round(paint.colusWidth(shown, sc)), lineH,
                        new RectDump.Text(shown, "colus", 9f * SettingsPaint.textScale(sc),
                                !shown.equals(full), "rowText"), null);
            y += lineH + lay.storageCaptionGap();
        }
    }

    /** Обрезает строку с «…» так, чтобы она влезла в maxW. */
    private String fitColus(String s, float scaleK, int maxW) {
        if (paint.colusWidth(s, scaleK) <= maxW) return s;
        // Shortens one character at a time, trimming trailing spaces before the ellipsis; if even
        // one character plus "…" is too wide, the result is empty. Each step measures the text
        // again.
        int end = s.length();
        while (end > 0 && paint.colusWidth(s.substring(0, end).stripTrailing() + "…", scaleK) > maxW) end--;
        return end == 0 ? "" : s.substring(0, end).stripTrailing() + "…";
    }

    /**
     * Draws explanatory lines below the last row, 8*k lower, stepping the font height plus 3*k. A
     * line whose wrapped parts would cross the panel bottom is drawn unwrapped and ellipsized
     * instead; drawing stops at the first part that would cross the bottom.
     */
    private void renderStorageFoot(class_332 ctx) {
        if (rows.isEmpty()) return;
        SettingsRows.Row lastRow = rows.get(rows.size() - 1);
        int x = lay.rowX();
        int y = lastRow.method_46427() + lay.rowH() + Math.round(8 * lay.k());
        int step = SettingsLayout.FONT_H + Math.round(3 * lay.k());

        StorageStats st = stats;
        List<String> lines = new ArrayList<>();
        lines.add("Недосохранённые записи без слепков удаляются сами при запуске игры");
        if (st != null && st.tmpOursDirs() > 0)
            lines.add(SettingsText.tmpOursFoot(st.tmpOursDirs(), st.tmpOursBytes()));

        int n = 0;
        for (String line : lines) {
            List<String> parts = GalleryDraw.wrap(field_22793, line, lay.rowW());
            if (y + (parts.size() - 1) * step + SettingsLayout.FONT_H > lay.panelBottom()) parts = List.of(line);
            for (String part : parts) {
                String shown = GalleryDraw.ellipsize(field_22793, part, lay.rowW());
                if (y + SettingsLayout.FONT_H > lay.panelBottom()) return;
                ctx.method_27535(field_22793, class_2561.method_43470(shown), x, y, DaldelinTokens.INK2);
                if (frameDump != null)
                    frameDump.add("storage.foot" + (++n), "panel", null, x, y,
                            field_22793.method_1727(shown), SettingsLayout.FONT_H,
                            RectDump.Text.vanilla(shown), null);
                y += step;
            }
        }
    }

    private void renderConflict(class_332 ctx) {
        int[] r = conflictRect;
        // Leaves room for the reset link and one link gap; the text is ellipsized to fit and
        // centred vertically, one pixel lower.
        int maxW = r[2] - (resetKey == null ? 0 : resetKey.method_25368() + lay.linkGap());
        String shown = GalleryDraw.ellipsize(field_22793, conflict, maxW);
        int ty = r[1] + (r[3] - SettingsLayout.FONT_H) / 2 + 1;
        ctx.method_27535(field_22793, class_2561.method_43470(shown), r[0], ty, DaldelinTokens.DANGER);
        if (frameDump != null) {
            frameDump.add("conflict", "panel", r[0], r[1], r[2], r[3], null);
            frameDump.add("conflict.text", "conflict", null, r[0], ty,
                    field_22793.method_1727(shown), SettingsLayout.FONT_H,
                    new RectDump.Text(shown, "vanilla", 8f, !shown.equals(conflict), "rowText"), null);
        }
    }

    /**
     * Adds each nav tab, row (box, label, control), reset link, footer link and the done button to
     * the frame dump, with text and scale where known.
     */
    private void dumpWidgets() {
        for (int i = 0; i < TITLES.length; i++) {
            int[] nav = lay.nav(i);
            frameDump.add("nav." + Section.values()[i].name().toLowerCase(java.util.Locale.ROOT),
                    null, nav[0], nav[1], nav[2], nav[3], colusText(TITLES[i], 1.35f * lay.k()));
        }
        float sc = 1.4f * lay.k();
        for (SettingsRows.Row r : rows) {
            String id = "row." + r.id;
            frameDump.add(id, "panel", r.method_46426(), r.method_46427(), r.method_25368(), r.method_25364(), null);
            String label = r.label();
            frameDump.add(id + ".label", id, r.method_46426(),
                    Math.round(r.method_46427() + (r.method_25364() - paint.colusHeight(sc)) / 2f),
                    Math.round(paint.colusWidth(label, sc)), Math.round(paint.colusHeight(sc)),
                    colusText(label, sc));
            int[] c = r.control();
            // Cycle rows report the value from shown(false); other rows report value().
            RectDump.Text value = r instanceof SettingsRows.CycleRow cr
                    ? colusText(cr.shown(false), 1.2f * lay.k())
                    : colusText(r.value(), 1.2f * lay.k());
            frameDump.add(id + ".control", id, c[0], c[1], c[2], c[3], value);
        }
        if (resetKey != null)
            frameDump.add("conflict.reset", "conflict", resetKey.method_46426(), resetKey.method_46427(),
                    resetKey.method_25368(), resetKey.method_25364(),
                    colusText(KEY_RESET, 1f * lay.k()));
        for (SettingsRows.LinkButton l : links) {
            String s = l.method_25369().getString();
            // The first link is named "records" and any other "frames", matching the order they
            // were added in method_25426.
            frameDump.add("link." + (links.indexOf(l) == 0 ? "records" : "frames"), null,
                    l.method_46426(), l.method_46427(), l.method_25368(), l.method_25364(),
                    colusText(s, 1.25f * lay.k()));
        }
        frameDump.add("done", null, done.method_46426(), done.method_46427(),
                done.method_25368(), done.method_25364(),
                RectDump.Text.fenris("Готово", 10f * SettingsPaint.textScale(1.7f * lay.k())));
    }

    private static RectDump.Text colusText(String s, float scaleK) {
        // Font size is 9 scaled by the painter's text scale; the text is never marked as
        // truncated.
        return new RectDump.Text(s, "colus", 9f * SettingsPaint.textScale(scaleK), false, null);
    }

    private static int[] windowSize() {
        class_1041 w = class_310.method_1551().method_22683();
        return new int[]{w.method_4489(), w.method_4506()};
    }

    // --- ВВОД ---

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // An open modal receives every key. During capture every key is consumed: Escape cancels,
        // Backspace unbinds, and any other key becomes the new binding.
        if (modal != null) return modal.keyPressed(keyCode);
        if (capturing) {
            // While capturing, Escape cancels without changing the key, and Backspace unbinds it.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                capturing = false;
                lastAction = "key capture cancelled";
            } else if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                bindKey(class_3675.field_16237);
            } else {
                // Модификаторы — полноценные клавиши: одиночный Shift слепком и станет.
                bindKey(class_3675.method_15985(keyCode, scanCode));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // An open modal swallows every click but only forwards the left button; a click during
        // capture cancels it without binding.
        if (modal != null) {
            if (button == 0) modal.mouseClicked(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
            return true;
        }
        if (capturing) {
            capturing = false;
            lastAction = "key capture cancelled";
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (modal != null) {
            if (button == 0) modal.mouseReleased(VssLayout.toU(mouseX), VssLayout.toU(mouseY));
            return true;
        }
        // finishDrag runs after the widgets have handled the release, so the slider's final value
        // is what gets committed.
        boolean r = super.method_25406(mouseX, mouseY, button);
        finishDrag();
        return r;
    }

    // --- СТЕНД ---

    private static final Set<String> WARNED = new HashSet<>();

    /** Сбой необязательной части не ломает экран: пишется в лог один раз и даёт null. */
    private static <T> T call(String what, Callable<T> c) {
        try {
            return c.call();
        } catch (Throwable t) {
            warn(what, t);
            return null;
        }
    }

    /**
     * HashSet.add returns false for a name already present, which suppresses the repeat log line.
     */
    private static void warn(String what, Throwable t) {
        if (WARNED.add(what))
            DaldelinSS.LOG.warn("DaldelinSS settings: {} недоступен: {}", what, t.toString());
    }

    /** Текстовое описание экрана для стенда. */
    String describe() {
        // Produces one line such as "open section=SHOOT parent=… childOf=true k=1.0 | key=«…: …»
        // @x,y; …", followed by nav, done, links, capture, conflict, modal and last action.
        StringBuilder sb = new StringBuilder("open section=").append(section)
                .append(" parent=")
                .append(parent == null ? "null" : parent.getClass().getSimpleName())
                .append(" childOf=").append(childOf(parent))
                .append(" k=").append(lay.k()).append(" |");
        for (SettingsRows.Row r : rows) {
            sb.append(' ').append(r.id).append("=«").append(r.label()).append(": ")
                    .append(r.value()).append('»')
                    .append(r.on() ? "" : " (off)")
                    .append(r instanceof SettingsRows.CycleRow cr && !cr.interactive() ? " (fact)" : "");
            int[] c = r.control();
            sb.append(" @").append(clickAt(c)).append(';');
        }
        if (resetKey != null) sb.append(" reset@").append(clickAt(rect(resetKey))).append(';');
        sb.append(" | nav:");
        for (int i = 0; i < TITLES.length; i++)
            sb.append(' ').append(TITLES[i]).append('@').append(clickAt(lay.nav(i)));
        sb.append(" | done@").append(clickAt(rect(done)));
        for (SettingsRows.LinkButton l : links)
            sb.append(" «").append(l.method_25369().getString()).append("»@").append(clickAt(rect(l)));
        sb.append(" | capturing=").append(capturing)
                .append(" | conflict=").append(conflict == null ? "none" : "«" + conflict + "»")
                .append(" | modal=").append(modal == null ? "none" : modal.describe())
                .append(" | last=").append(lastAction)
                .append(section == Section.STORAGE ? " | caption=" + storageCaption() : "");
        return sb.toString();
    }

    private static int[] rect(class_339 w) {
        return new int[]{w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364()};
    }

    /**
     * The widget's centre in virtual units, where a test stand would click.
     */
    private static String clickAt(int[] r) {
        return VssLayout.toU(r[0] + r[2] / 2.0) + "," + VssLayout.toU(r[1] + r[3] / 2.0);
    }

    /**
     * Returns the first row with that id, or null if the current section lacks it.
     */
    SettingsRows.Row row(String id) {
        for (SettingsRows.Row r : rows) if (r.id.equals(id)) return r;
        return null;
    }

    Modal modal() {
        return modal;
    }

    /**
     * Accepts "capture", "none", "reset" or a key name that becomes a translation key; "g" becomes
     * "key.keyboard.g". Matching is case-insensitive.
     */
    void standKey(String value) {
        switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "capture" -> beginCapture();
            case "none" -> bindKey(class_3675.field_16237);
            case "reset" -> resetKey();
            default -> bindKey(class_3675.method_15981("key.keyboard." + value.toLowerCase(java.util.Locale.ROOT)));
        }
    }

    /**
     * With the limit on it goes through the same plan and modal as a click; with it off it just
     * stores the size and keeps the limit off.
     */
    void standLimit(double gb) {
        if (SsSettings.get().limitEnabled()) enableLimit(gb);
        else applyLimit(false, gb);
    }

    /**
     * Takes a percent and drives the volume slider, which sets and commits it in one step.
     */
    void standVolume(int v) {
        SettingsRows.Row r = row("volume");
        if (r instanceof SettingsRows.SliderRow sr) sr.setAndCommit(v / 100.0);
    }

    /**
     * JSON of the last frame rendered with the dump enabled; null until such a frame has been
     * drawn.
     */
    String layoutDump() {
        return lastDump;
    }

    /**
     * Summarises the layout metrics and the done button's bounds; needs method_25426 to have run,
     * since it reads `lay` and `done`.
     */
    String describeLayout() {
        SettingsLayout l = lay;
        return "gui=" + field_22789 + "x" + field_22790 + " k=" + l.k()
                + " total=" + l.totalW() + " left=" + l.left() + " nav=" + l.navW()
                + " panel=" + l.panelX() + "," + l.panelY() + " " + l.panelW() + "x" + l.panelH()
                + " rows=" + l.rowX() + "," + l.rowY0() + " " + l.rowW() + "x" + l.rowH()
                + " step=" + l.rowStep() + " button=" + l.buttonW() + " track=" + l.trackDx() + "/" + l.trackW()
                + " foot=" + l.footY() + " done=" + done.method_46426() + "," + done.method_46427()
                + " " + done.method_25368() + "x" + done.method_25364();
    }
}
