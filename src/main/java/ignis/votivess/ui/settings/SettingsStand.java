/*
 * Exposes the settings screen to autopilot commands. `register` binds the four command names to
 * handlers. `sopen` picks a section and a parent screen, then queues the opening on the client
 * thread. `sset` and `sstate` branch on `SettingsScreen.current()`. When the screen is open, rows
 * are driven through their own controls: cycle rows go through `pressUntil`, `expected` and
 * `matches`. When it is closed, values are written straight into `SsSettings` or
 * `RecordingSettings` by `setClosed`, and the result is reported by `sstate`.
 */
package ignis.votivess.ui.settings;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.core.SsSettings;
import ignis.votivess.menu.RecordingSettings;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.gallery.Modal;

import java.util.Locale;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;

import daldelin.ss.spike.SpikeAutopilot;

/** Команды автопилота для экрана настроек.
 *  <ul>
 *      <li>{@code sopen <shoot|storage|workshop> [from gallery|workshop|quick|title]} —
 *          открыть настройки разделом; {@code from} задаёт родительский экран.
 *          Открытие планируется на главный поток.</li>
 *      <li>{@code sstate} — описание открытых настроек или, если они закрыты,
 *          текущие значения {@link SsSettings}, клавиша {@link SnapshotKey} и
 *          настройки записи.</li>
 *      <li>{@code sset <строка> <значение>} — cycle-строка нажимается, пока не
 *          покажет ожидаемое слово; {@code sset key} и {@code sset modal yes|no|esc}
 *          действуют напрямую; при закрытых настройках значение пишется в
 *          {@link SsSettings}.</li>
 *      <li>{@code slayout} — описание вёрстки; {@code slayout rects} — дамп rect-ов
 *          последнего кадра.</li>
 *  </ul> */
final class SettingsStand {
    private SettingsStand() {}

    /**
     * Each command is reachable only after this runs; every handler takes the raw argument text
     * after the command word.
     */
    static void register() {
        SpikeAutopilot.register("sopen", SettingsStand::sopen);
        SpikeAutopilot.register("sstate", a -> sstate());
        SpikeAutopilot.register("sset", SettingsStand::sset);
        SpikeAutopilot.register("slayout", a -> {
            SettingsScreen s = open();
            // The argument is trimmed, so only the exact word "rects" selects the dump; any other
            // argument, including none, returns the layout description.
            if (!a.trim().equals("rects")) return s.describeLayout();
            String d = s.layoutDump();
            // `layoutDump` returns null until the screen has drawn a frame, so a dump requested
            // right after `sopen` fails here.
            if (d == null) throw new IllegalStateException("кадр настроек ещё не нарисован");
            return d;
        });
    }

    /** Открытый экран настроек; иначе ошибка с именем текущего экрана. */
    private static SettingsScreen open() {
        SettingsScreen s = SettingsScreen.current();
        if (s == null) {
            // The current screen is read only to name it in the error message.
            class_437 cur = class_310.method_1551().field_1755;
            throw new IllegalStateException("настройки не открыты (экран " + (cur == null ? "null" : cur.getClass().getName()) + ")");
        }
        return s;
    }

    private static String sopen(String args) {
        // An empty argument yields a single empty word, which falls into the default branch below
        // and throws the usage error.
        String[] f = args.trim().split("\\s+");
        SettingsScreen.Section section = switch (f[0].toLowerCase(Locale.ROOT)) {
            case "shoot" -> SettingsScreen.Section.SHOOT;
            case "storage" -> SettingsScreen.Section.STORAGE;
            case "workshop" -> SettingsScreen.Section.WORKSHOP;
            default -> throw new IllegalArgumentException(
                    "sopen <shoot|storage|workshop> [from gallery|workshop|quick|title]");
        };
        // The parent word is read only when the second word is exactly "from" and a third word
        // exists. For example, "storage from Title" gives "title", while "storage to title" gives
        // "" and the current screen becomes the parent.
        String from = f.length >= 3 && f[1].equals("from") ? f[2].toLowerCase(Locale.ROOT) : "";
        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        class_437 parent = switch (from) {
            // With no "from", the current screen is the parent even if it is null. With "title",
            // an already open `class_442` is reused; otherwise a new one is built.
            case "", "title" -> from.isEmpty() ? cur : (cur instanceof class_442 ? cur : new class_442());
            case "gallery" -> {
                GalleryScreen g = GalleryScreen.current();
                // The gallery must be the screen currently shown, not merely an existing instance.
                if (g == null || cur != g) throw new IllegalStateException("галерея не открыта");
                yield g;
            }
            case "workshop", "quick" -> {
                // "workshop" and "quick" share one check: any `VssScreen` except the gallery and
                // settings is accepted.
                if (!(cur instanceof VssScreen) || cur instanceof GalleryScreen || cur instanceof SettingsScreen) {
                    throw new IllegalStateException("не экран мастерской или быстрого кадра: " + (cur == null ? "null" : cur.getClass().getSimpleName()));
                }
                yield cur;
            }
            default -> throw new IllegalArgumentException("from gallery|workshop|quick|title");
        };
        // Opening is only queued here, so the returned text is written before the screen exists;
        // the real outcome has to be read with `sstate`.
        mc.method_18858(() -> SettingsScreen.open(parent, section));
        return "scheduled " + section + " over " + (parent == null ? "null" : parent.getClass().getSimpleName()) + "; итог — sstate";
    }

    private static String sstate() {
        SettingsScreen s = SettingsScreen.current();
        if (s != null) return s.describe();
        // Закрытое состояние: живые значения.
        SsSettings st = SsSettings.get();
        class_304 k = SnapshotKey.key;
        // When the limit is disabled, the stored size is still shown in parentheses, for example
        // "off(5.0)".
        return "closed | toast=" + st.toast() + " volume=" + st.soundVolume()
                + " limit=" + (st.limitEnabled() ? st.limitGb() : "off(" + st.limitGb() + ")")
                + " scale=" + st.workshopScale() + " aspect=" + st.defaultAspect()
                + " res=" + st.defaultRes() + " preroll=" + st.prerollMs()
                + " | key=" + (k == null ? "null" : k.method_1428())
                + " rename=" + RecordingSettings.renameDialog()
                + " recording=" + RecordingSettings.problem(null);
    }

    private static String sset(String args) {
        String[] f = args.trim().split("\\s+");
        // At least two words are required; any words after the value are ignored.
        if (f.length < 2) throw new IllegalArgumentException("sset <строка> <значение>");
        String row = f[0].toLowerCase(Locale.ROOT);
        String value = f[1];
        SettingsScreen s = SettingsScreen.current();
        if (s == null) return setClosed(row, value);
        switch (row) {
            case "key" -> s.standKey(value);
            case "volume" -> {
                // A row being present tells which section is open; "volume" exists only in SHOOT.
                if (s.row("volume") == null) throw new IllegalStateException("«volume» — раздел SHOOT");
                s.standVolume(Integer.parseInt(value));
            }
            case "records" -> {
                SettingsRows.Row r = s.row("records");
                if (!(r instanceof SettingsRows.CycleRow cr)) {
                    throw new IllegalStateException("«records» — раздел STORAGE");
                }
                // The row is pressed only when its shown word differs from the target, and a
                // single press is taken as enough. `press` returning false means the row is
                // currently inactive.
                if (!cr.value().equals(expected("records", value)) && !cr.press()) {
                    throw new IllegalStateException("«records» сейчас без действия (идёт проверка лимита)");
                }
            }
            case "limit" -> {
                if (s.row("limit") == null) throw new IllegalStateException("«limit» — раздел STORAGE");
                // A comma is accepted as the decimal separator, so "2,5" is parsed as 2.5.
                s.standLimit(Double.parseDouble(value.replace(',', '.')));
            }
            case "modal" -> {
                Modal m = s.modal();
                if (m == null) throw new IllegalStateException("модалки нет");
                switch (value) {
                    case "yes" -> m.pressMain();
                    case "no" -> m.pressCancel();
                    case "esc" -> m.keyPressed(GLFW.GLFW_KEY_ESCAPE);
                    default -> throw new IllegalArgumentException("modal yes|no|esc");
                }
                return s.describe();
            }
            // Every other row name is handled by `pressUntil`, which rejects rows that are missing
            // or not cycle rows in the open section.
            default -> pressUntil(s, row, value);
        }
        return s.describe();
    }

    /** Нажимать строку, пока её значение не совпадёт с ожидаемым ({@link #expected}),
     *  не больше 12 нажатий. Без ожидаемого слова — одно нажатие. */
    private static void pressUntil(SettingsScreen s, String row, String value) {
        SettingsRows.Row r = s.row(row);
        if (!(r instanceof SettingsRows.CycleRow cr)) {
            throw new IllegalStateException("строки «" + row + "» в разделе " + s.section() + " нет");
        }
        String want = expected(row, value);
        if (want == null) {
            if (!cr.press()) throw new IllegalStateException("строка «" + row + "» сейчас без действия");
            return;
        }
        // The 12-press cap stops a word the row never shows from looping forever. For example, a
        // mistyped aspect cycles 12 times and then fails the check below.
        for (int i = 0; i < 12 && !matches(cr.value(), want); i++) {
            if (!cr.press()) {
                throw new IllegalStateException("строка «" + row + "» сейчас без действия: " + cr.value());
            }
        }
        if (!matches(cr.value(), want)) {
            throw new IllegalStateException("«" + row + "» не встала на «" + want + "», сейчас «" + cr.value() + "»");
        }
    }

    /** Слово, которое строка покажет для значения v; null — строка-действие без
     *  ожидаемого слова, {@link #pressUntil} нажмёт её один раз. */
    private static String expected(String row, String v) {
        // The lowercased form is used only for keyword comparison; `aspect` and numeric `scale`
        // return the raw text, so its case must match the shown word.
        String lv = v.toLowerCase(Locale.ROOT);
        return switch (row) {
            case "toast" -> switch (lv) {
                case "thumb" -> "МИНИАТЮРА";
                case "caption" -> "С ПОДПИСЬЮ";
                case "sound" -> "ТОЛЬКО ЗВУК";
                default -> throw new IllegalArgumentException("toast thumb|caption|sound");
            };
            // Any word other than "limit" maps to keep-always.
            case "records" -> lv.equals("limit") ? "ПО ЛИМИТУ" : "ХРАНИТЬ ВСЕГДА";
            // "auto" maps to АВТО, which `matches` accepts by prefix. Any other value must equal
            // the shown number text.
            case "scale" -> lv.equals("auto") ? "АВТО" : v;
            case "aspect" -> v;
            // For example, "4k" becomes "4K".
            case "res" -> v.toUpperCase(Locale.ROOT);
            case "preroll" -> switch (lv) {
                case "0" -> "ВЫКЛ";
                // These words match the labels `SettingsText.preroll` produces for 0, 500, 1000
                // and 2000.
                case "500" -> "0,5 С";
                case "1000" -> "1 С";
                case "2000" -> "2 С";
                default -> throw new IllegalArgumentException("preroll 0|500|1000|2000");
            };
            // Any word other than "on" targets the off state.
            case "rename" -> lv.equals("on") ? "ВКЛ" : "ВЫКЛ";
            // Строки-действия: ожидаемого слова нет, достаточно одного нажатия.
            case "recording", "tmp", "quick" -> null;
            default -> throw new IllegalArgumentException("нет строки «" + row + "»");
        };
    }

    /** Совпадение показанного слова с ожидаемым; «АВТО» засчитывается по началу строки. */
    private static boolean matches(String shown, String want) {
        // Prefix matching applies only to АВТО; every other word must match exactly.
        return shown.equals(want)
                || (want.equals("АВТО") && shown.startsWith("АВТО"));
    }

    /** sset при закрытых настройках: запись в {@link SsSettings} напрямую и строка в лог. */
    private static String setClosed(String row, String v) {
        SsSettings s = SsSettings.get();
        String lv = v.toLowerCase(Locale.ROOT);
        switch (row) {
            // Unlike the open-screen path, an unrecognised toast word here falls back to THUMB
            // instead of throwing.
            case "toast" -> SsSettings.set(s.withToast(switch (lv) {
                case "caption" -> SsSettings.Toast.CAPTION;
                case "sound" -> SsSettings.Toast.SOUND;
                default -> SsSettings.Toast.THUMB;
            }));
            case "volume" -> SsSettings.set(s.withSoundVolume(Integer.parseInt(v)));
            // "limit" changes only the size and keeps the enabled flag; "records" below changes
            // only the flag and keeps the size.
            case "limit" -> SsSettings.set(s.withLimit(s.limitEnabled(), Double.parseDouble(v.replace(',', '.'))));
            case "records" -> SsSettings.set(s.withLimit(lv.equals("limit"), s.limitGb()));
            // "auto" is stored as 0; anything else must parse as an integer.
            case "scale" -> SsSettings.set(s.withWorkshopScale(lv.equals("auto") ? 0 : Integer.parseInt(v)));
            case "aspect" -> SsSettings.set(s.withDefaultAspect(v));
            // Only "4k" is uppercased; other values are stored lowercased, so "1080P" is stored as
            // "1080p".
            case "res" -> SsSettings.set(s.withDefaultRes(lv.equals("4k") ? "4K" : lv));
            // Any integer is accepted here, not just the four values the open screen offers.
            case "preroll" -> SsSettings.set(s.withPrerollMs(Integer.parseInt(v)));
            case "rename" -> RecordingSettings.setRenameDialog(lv.equals("on"));
            // Action rows, `key` and `modal` need the open screen.
            default -> throw new IllegalStateException("«" + row + "» — только при открытых настройках (sopen)");
        }
        DaldelinSS.LOG.info("DaldelinSS settings: стенд sset {} {} (настройки закрыты)", row, v);
        // The returned text is the closed-state report, so it shows the value just written.
        return sstate();
    }
}
