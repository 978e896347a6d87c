package ignis.votivess.quick.importer;

import ignis.votivess.DaldelinSS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Нативное окно выбора файлов (tinyfd), через которое добавляются свои скрины.
 *
 * В полноэкранном режиме окно не открывается: вместо этого {@code onFailed} получает
 * {@link Fullscreen} с подсказкой, какой клавишей выйти из полного экрана.
 *
 * Диалог блокирующий, поэтому он открывается в отдельном демон-потоке, а результат
 * возвращается в поток игры через её очередь задач.
 */
public final class ImportDialog {
    static final String TITLE = "Добавить свой скрин";

    static final String FILTER = "Картинки PNG и JPG";

    /** С таким заголовком tinyfd лишь проверяет, есть ли вообще графическое окно. */
    private static final String QUERY = "tinyfd_query";

    /** Папка последнего выбора: следующий выбор откроется там же. */
    private static Path lastDir;

    private ImportDialog() {}

    /** Отказ открыть окно в полноэкранном режиме; текст — готовое сообщение для игрока. */
    public static final class Fullscreen extends IllegalStateException {
        Fullscreen(String text) {super(text);}
    }

    /**
     * Открывает окно и отдаёт результат в поток игры.
     *
     * {@code onPicked} зовётся и при отмене выбора — тогда со пустым списком.
     * {@code onFailed} зовётся, если окно не удалось открыть или игра в полноэкранном режиме.
     */
    public static void open(
            Path start, Consumer<List<Path>> onPicked, Consumer<Throwable> onFailed
    ) {
        class_310 mc = class_310.method_1551();

        class_1041 window = mc.method_22683();
        if (window != null && window.method_4498()) {
            DaldelinSS.LOG.info("DaldelinSS import: полноэкранный режим — окно выбора файлов не открываю");
            onFailed.accept(new Fullscreen(ImportText.fullscreen(fullscreenKey(mc))));
            return;
        }

        // lastDir is read here on the calling thread and written only inside the queued task
        // below, so the dialog thread never touches the static field.
        Path last = lastDir;
        Thread t = new Thread(() -> {
            String picked = null;
            Throwable error = null;
            // Any Throwable is caught, including native or linkage errors, so a failure reaches
            // onFailed instead of ending silently with the daemon thread.
            try {picked = ask(existing(last, start));} catch (Throwable e) {error = e;}

            String p = picked;
            Throwable err = error;

            // Both outcomes go through the game's task queue, so onPicked and onFailed run on the
            // game thread, never on the dialog thread.
            mc.method_18858(() -> {
                if (err != null) {
                    DaldelinSS.LOG.warn("DaldelinSS import: окно выбора файлов не открылось", err);
                    onFailed.accept(err);
                    return;
                }

                List<Path> files = split(p);
                // Only the first file's folder is remembered. A cancel gives an empty list and
                // keeps the previous folder.
                if (!files.isEmpty() && files.get(0).getParent() != null) {
                    lastDir = files.get(0).getParent();
                }
                onPicked.accept(files);
            });
        }, "votivess-import-dialog");
        t.setDaemon(true); // не держит процесс при выходе из игры
        t.start();
    }

    private static String fullscreenKey(class_310 mc) {
        try {
            String k = mc.field_1690.field_1836.method_16007().getString();
            // Falls back to "F11" when the binding name is null, blank, or the lookup throws.
            return k == null || k.isBlank() ? "F11" : k;
        } catch (RuntimeException e) {
            return "F11";
        }
    }

    /** Возвращает выбранные пути, склеенные через «|», или null при отмене. */
    private static String ask(Path dir) {
        // Makes tinyfd take and return UTF-8 strings on Windows, so non-ASCII paths survive the
        // round trip.
        TinyFileDialogs.tinyfd_setGlobalInt("tinyfd_winUtf8", 1);

        // Вне Windows сначала проверяем, что графическое окно выбора вообще есть
        if (!windows()) {
            // If the check fails, tinyfd's response text goes into the exception message for
            // onFailed.
            boolean ok = TinyFileDialogs.tinyfd_messageBox(QUERY, "", "ok", "info", true);
            if (!ok) throw new IllegalStateException("нет графического окна выбора: "
                    + TinyFileDialogs.tinyfd_getGlobalChar("tinyfd_response"));
        }

        try (MemoryStack st = MemoryStack.stackPush()) {
            // There are exactly three patterns. flip sets the limit to 3, so tinyfd sees only
            // these entries.
            PointerBuffer filters = st.mallocPointer(3);
            filters.put(st.UTF8("*.png")).put(st.UTF8("*.jpg")).put(st.UTF8("*.jpeg")).flip();

            // The trailing separator marks the start as a folder, not a default file name. With no
            // folder, the empty string leaves the choice to tinyfd.
            String start = dir == null ? "" : dir.toAbsolutePath() + File.separator;
            if (start.indexOf('\'') >= 0 || start.indexOf('"') >= 0) start = ""; // пути с кавычками не передаём

            return TinyFileDialogs.tinyfd_openFileDialog(
                    TITLE, start, filters, FILTER, true
            );
        }
    }

    /** Первая существующая папка из списка (или её родитель, если это не папка). */
    private static Path existing(Path... dirs) {
        // Arguments are tried in order, so the last used folder wins over the caller's start.
        for (Path d : dirs) {
            if (d == null) continue;
            if (Files.isDirectory(d)) return d;
            Path parent = d.getParent();
            if (parent != null && Files.isDirectory(parent)) return parent;
        }
        return null;
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Несколько путей tinyfd склеивает через «|»; неразборчивые пути пропускаются. */
    static List<Path> split(String picked) {
        List<Path> out = new ArrayList<>();
        if (picked == null || picked.isBlank()) return out;
        for (String s : picked.split("\\|")) {
            if (s.isBlank()) continue;
            // An unparsable path is logged and skipped, and the other picked paths are still
            // returned.
            try {out.add(Path.of(s));} catch (InvalidPathException e) {
                DaldelinSS.LOG.warn("DaldelinSS import: путь «{}» не разобран: {}", s, e.toString());
            }
        }
        return out;
    }
}
