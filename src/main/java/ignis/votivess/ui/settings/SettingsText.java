package ignis.votivess.ui.settings;

import ignis.votivess.core.SizeText;
import ignis.votivess.store.storage.StorageText;

/** Тексты и склонения экрана настроек; зависят только от аргументов. */
public final class SettingsText {
    private SettingsText() {}

    /** Слова режимов тоста. */
    public static final String[] TOASTS = {"МИНИАТЮРА", "С ПОДПИСЬЮ", "ТОЛЬКО ЗВУК"};

    /** Подпись секции недосохранённых записей. */
    public static final String TMP_FOOT = "Несохранённые записи без слепков удаляются сами при запуске игры";

    /** Форма слова по числу: 11–14 — «много», иначе по последней цифре
     *  (1 — «один», 2–4 — «несколько», остальное — «много»). */
    public static String plural(int n, String one, String few, String many) {
        // Taking the absolute value first lets negative counts use the same forms; for 112 the
        // remainder by 100 is 12, giving «много», and for 21 the last digit 1 gives «один».
        int m100 = Math.abs(n) % 100, m10 = m100 % 10;
        if (m100 >= 11 && m100 <= 14) return many;
        if (m10 == 1) return one;
        return (m10 >= 2 && m10 <= 4) ? few : many;
    }

    /** Родительный падеж слова «день» после числа: «дня» или «дней». */
    public static String daysGen(int n) {
        int m100 = Math.abs(n) % 100;
        // The form after 1, 21 or 101 is «дня», but after 11 or 111 it is «дней».
        return (m100 % 10 == 1 && m100 != 11) ? "дня" : "дней";
    }

    /** Подпись преролла; неизвестные значения показываются как «1 С». */
    public static String preroll(int ms) {
        // Any value other than 0, 500 or 2000, 1000 included, is shown as «1 С», so a stored value
        // outside the list still gets a label.
        return switch (ms) {
            case 0 -> "ВЫКЛ";
            case 500 -> "0,5 С";
            case 2000 -> "2 С";
            default -> "1 С";
        };
    }

    /** Полная подпись хранения: {@link #storageCaption1} и {@link #storageCaption2} через точку. */
    public static String storageCaption(long records, long snaps, long tmp, long free) {
        return storageCaption1(records, snaps) + " · " + storageCaption2(tmp, free);
    }

    /** Первая часть подписи хранения: записи и слепки. */
    public static String storageCaption1(long records, long snaps) {
        return "ЗАПИСИ " + SizeText.bytes(records) + " · СЛЕПКИ " + SizeText.bytes(snaps);
    }

    /** Вторая часть подписи хранения: недосохранённые и свободное место. */
    public static String storageCaption2(long tmp, long free) {
        return "НЕДОСОХРАНЁННЫЕ " + SizeText.bytes(tmp) + " · СВОБОДНО " + SizeText.bytes(free);
    }

    /** Ключ клавиши без префикса «key.»; null — пустая строка. */
    public static String rawKeyName(String key) {
        if (key == null) return "";
        // Only the first four characters are removed, so "key.keyboard.f" becomes "keyboard.f".
        return key.startsWith("key.") ? key.substring(4) : key;
    }

    /** Вторая часть ключа вида «key.X.…»; null — ключа нет или формат другой. */
    public static String keyNamespace(String key) {
        if (key == null) return null;
        // A key needs at least three dot-separated parts starting with "key"; "key.keyboard.f"
        // gives "keyboard", while "key.f" gives null.
        String[] p = key.split("\\.");
        return p.length >= 3 && p[0].equals("key") ? p[1] : null;
    }

    // Тексты модалок.

    /** Тело модалки лимита. */
    public static String limitBody(long counted, double limitGb, int n, long bytes) {
        return "Сейчас " + SizeText.bytes(counted) + " при лимите " + SizeText.gb(limitGb)
                + ". Удалить " + n + " " + plural(n, "старую запись", "старые записи", "старых записей")
                + " (" + SizeText.bytes(bytes) + ") сейчас?";
    }

    /** Тело модалки удаления недосохранённых. */
    public static String tmpBody(int n, long bytes) {
        return StorageText.tmpModal(n, bytes);
    }

    /** Тело модалки удаления старых быстрых кадров. */
    public static String quickBody(int n, int days, long bytes) {
        return n + " " + plural(n, "кадр", "кадра", "кадров") + " старше " + days + " " + daysGen(days)
                + ", " + SizeText.bytes(bytes) + ". " + StorageText.QUICK_KEPT;
    }

    /** Строка недосохранённых с размером. */
    public static String tmpRow(long foreignBytes) {
        return "НЕДОСОХРАНЁННЫЕ · " + SizeText.bytes(foreignBytes);
    }

    /** Подпись о недосохранённых записях со слепками. */
    public static String tmpOursFoot(int dirs, long bytes) {
        return "Со слепками ждут спасения при следующем запуске: "
                + dirs + " · " + SizeText.bytes(bytes);
    }

    /** Подсказка кнопки удаления недосохранённых: сначала чужие, затем занятые, затем свои. */
    public static String tmpTip(int foreignDirs, int busyDirs, int oursDirs) {
        // Only the first matching case is reported, in this order: foreign records first, then
        // busy ones, then the player's own, so a single tip covers the button state.
        if (foreignDirs > 0) {
            return "Удалить недосохранённые записи ReplayMod без слепков. Идущую запись не трогаю";
        }
        if (busyDirs > 0) {
            return "Недосохранённые записи открыты в ReplayMod или ещё пишутся — попробуй через пару минут";
        }
        if (oursDirs > 0) {
            return "Записи со слепками не удаляю — их спасёт следующий запуск";
        }
        return "Удалять нечего: недосохранённые без слепков удаляются сами при запуске";
    }
}
