/*
 * Builds the Russian-language strings shown for storage cleanup: confirmation prompts for
 * over-limit, temporary and quick deletions, and notices after space is freed. Counts are joined
 * to nouns through plural, sizes are formatted by SizeText, and the limit prompt can be filled
 * straight from a StorageStats snapshot plus the current settings.
 */
package ignis.votivess.store.storage;

import ignis.votivess.core.Consts;
import ignis.votivess.core.SizeText;
import ignis.votivess.core.SsSettings;

/** User-facing cleanup texts for stats, danger confirmations and reports. */
public final class StorageText {
    public static final String QUICK_KEPT =
            "Слепки, куски записей и сохранённые PNG останутся, кадры слепков без готового куска записи — тоже.";

    private StorageText() {}

    /**
     * Picks the genitive form used after "старше": 21 gives "21 дня", while 11 and 5 give "11
     * дней" and "5 дней".
     */
    static String days(long days) {
        return days + (days % 10L == 1L && days % 100L != 11L ? " дня" : " дней");
    }

    /**
     * Chooses among three Russian noun forms by the last one and two digits: 21 gives one, 22
     * gives few, while 12 (mod100 is 12) and 25 give many.
     */
    static String plural(long n, String one, String few, String many) {
        long mod10 = n % 10L;
        long mod100 = n % 100L;
        if (mod10 == 1L && mod100 != 11L) return one;
        if (mod10 >= 2L && mod10 <= 4L && (mod100 < 12L || mod100 > 14L)) return few;
        return many;
    }

    public static String limitModal(long counted, double limitGb, int count, long bytes) {
        return "Сейчас " + SizeText.bytes(counted) + " при лимите " + SizeText.gb(limitGb)
                + ". Удалить " + count + " " + plural(count, "старую запись", "старые записи", "старых записей")
                + " (" + SizeText.bytes(bytes) + ") сейчас?";
    }

    /**
     * The limit comes from SsSettings at call time, not from the stats snapshot.
     */
    public static String limitModal(StorageStats s) {
        return limitModal(s.limitCounted(), SsSettings.get().limitGb(), s.limitOverCount(), s.limitOverBytes());
    }

    public static String tmpModal(int dirs, long bytes) {
        return dirs + " " + plural(dirs, "запись", "записи", "записей") + " ReplayMod без слепков, "
                + SizeText.bytes(bytes) + ". Восстановить после удаления нельзя. "
                + "Записи со слепками DaldelinSS не тронуты.";
    }

    /**
     * Appends QUICK_KEPT so the prompt also says what will be kept.
     */
    public static String quickModal(int frames, long bytes) {
        return frames + " " + plural(frames, "кадр", "кадра", "кадров")
                + " старше " + days(Consts.QUICK_KEEP_DAYS) + ", "
                + SizeText.bytes(bytes) + ". " + QUICK_KEPT;
    }

    public static String freedNotice(long bytes) {
        return "Освобождено " + SizeText.bytes(bytes) + ": удалены недосохранённые записи ReplayMod без слепков";
    }

    public static String autoDeleted(StorageCleaner.Result r) {
        return "Удалено старых записей: " + r.deleted() + " (" + SizeText.bytes(r.bytes()) + ")";
    }
}
