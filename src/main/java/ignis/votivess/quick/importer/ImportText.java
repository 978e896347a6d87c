package ignis.votivess.quick.importer;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Тексты для игрока: что не так и что делать.
 */
public final class ImportText {
    private ImportText() {}

    public static final String NOT_IMAGE = "Это не PNG и не JPG";
    public static final String UNREADABLE = "Файл не прочитался";
    public static final String TOO_BIG_SIDE = "Слишком большой: больше 7680 пикселей по стороне";
    public static final String TOO_BIG_PIXELS = "Слишком большой: больше 64 мегапикселей";
    public static final String TOO_BIG_FILE = "Слишком большой файл: больше 64 МБ";
    public static final String TOO_SMALL = "Слишком маленький: меньше 32 пикселей по стороне";
    public static final String NO_MEMORY = "Не хватило памяти, чтобы открыть файл — закрой лишние программы и попробуй снова";
    public static final String NO_SPACE = "Скрин не сохранился: нет места на диске";
    public static final String LOCKED = "Скрин не сохранился: файл занят другой программой";
    public static final String WRITE = "Скрин не сохранился: ошибка записи, подробности в логе";
    public static final String DIALOG = "Окно выбора файлов не открылось — перетащи скрины в окно галереи";
    public static final String CLOSING = "Игра закрывается — скрин не добавлен";

    /**
     * Причина отказа от картинки → человеческая фраза.
     *
     * <p>{@code switch} по {@code enum} БЕЗ {@code default}: добавишь новую причину — код перестанет
     * компилироваться, пока не подумаешь и про текст.
     */
    public static String of(ImportImage.Reason reason) {
        // Each constant maps to its own string, so renaming a text doesn't need a change here.
        return switch (reason) {
            case NOT_IMAGE -> NOT_IMAGE;
            case UNREADABLE -> UNREADABLE;
            case TOO_BIG_FILE -> TOO_BIG_FILE;
            case TOO_BIG_SIDE -> TOO_BIG_SIDE;
            case TOO_BIG_PIXELS -> TOO_BIG_PIXELS;
            case TOO_SMALL -> TOO_SMALL;
            case NO_MEMORY -> NO_MEMORY;
        };
    }

    /** Фраза для полноэкранного режима: окно выбора при нём не открыть, игрок должен выйти из него клавишей. */
    public static String fullscreen(String exitKey) {
        return "В полноэкранном режиме окно выбора не открыть — нажми " + exitKey + " и добавь скрин снова";
    }

    /**
     * Отказ при записи → фраза, по которой понятно, что делать: нет места, файл занят или
     * общая ошибка записи.
     */
    public static String writeFailed(Throwable e, Path where) {
        // Free space is checked before the exception type, so a nearly full disk reports no space
        // even when the OS raised an access or generic error.
        if (lowSpace(where)) return NO_SPACE;
        if (e instanceof AccessDeniedException) return LOCKED;
        // A FileSystemException with no reason text falls through to the generic write message.
        if (e instanceof FileSystemException fse && fse.getReason() != null) {
            // Причина — текст ОС: проверяем английский и русский варианты.
            String r = fse.getReason().toLowerCase(Locale.ROOT);
            // Matching is by substring of the OS message, so a message in another language or with
            // other wording ends up as WRITE.
            if (r.contains("другим процессом") || r.contains("another process")) return LOCKED;
            if (r.contains("недостаточно места") || r.contains("no space") || r.contains("not enough space")) return NO_SPACE;
        }
        return WRITE;
    }

    /**
     * Фраза. В пакете к ней дописывается имя файла, чтобы было видно, какой из файлов не прошёл.
     */
    public static String withName(String text, String name, boolean batch) {
        // The name is appended only in a batch and only when it is non-empty; a null or empty name
        // returns the text unchanged.
        return batch && name != null && !name.isEmpty() ? text + " · " + name : text;
    }

    /** Порог свободного места (64 МБ), ниже которого отказ записи считаем нехваткой места. */
    private static final long LOW_SPACE_BYTES = 64L << 20;

    /**
     * Returns false whenever the store can't be determined, so a failed space check never turns
     * into NO_SPACE.
     */
    private static boolean lowSpace(Path where) {
        // Ищем ближайшего существующего предка: у несуществующего пути хранилище не узнать.
        Path p = where;
        while (p != null && !Files.exists(p)) p = p.getParent();
        // No existing ancestor, not even the root, means there is nothing to ask for free space.
        if (p == null) return false;
        try {
            // 64L << 20 is 67,108,864 bytes; anything below that counts as the cause of the
            // failure.
            return Files.getFileStore(p).getUsableSpace() < LOW_SPACE_BYTES;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
