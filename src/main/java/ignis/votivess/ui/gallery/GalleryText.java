package ignis.votivess.ui.gallery;

import ignis.votivess.core.SizeText;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Russian copy and date formatting for the gallery. This file only assembles full sentences;
 * byte sizes are rendered by the shared {@link SizeText}.
 */
final class GalleryText {

    private GalleryText() {
    }

    /** Genitive month names for {@link #date}. */
    private static final String[] MONTHS = {
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    /** The formal date title: {@code "24 июля"} / {@code "24 июля 2024"} for another year. */
    static String date(LocalDate day) {
        // getMonthValue is 1-based, so July (7) reads index 6; the genitive form suits a day
        // number before it, as in "24 июля".
        String s = day.getDayOfMonth() + " " + MONTHS[day.getMonthValue() - 1];
        // Compares with the current year in the system zone, so the same date gains or loses its
        // year at New Year.
        return day.getYear() == LocalDate.now().getYear() ? s : s + " " + day.getYear();
    }

    static String day(long wall) {
        // Wall-clock millis are shown in the system default zone, so the output follows the
        // machine's zone; DAY yields e.g. "24.07".
        return DAY.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    static String time(long wall) {
        // Seconds are kept here; hm() is the shorter form used in titles.
        return TIME.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    static String hm(long wall) {
        return HM.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    // --- byte sizes (the shared SizeText) ----------------------------------------------

    static String size(long bytes) {
        return SizeText.bytes(bytes);
    }

    // --- copy --------------------------------------------------------------------------

    static String storage(long records, long snaps) {
        return "Записи " + SizeText.bytes(records) + " · слепки " + SizeText.bytes(snaps);
    }

    static String limit(boolean on, double gb) {
        // SizeText.gb takes gigabytes as a double, unlike the byte counts passed to SizeText.bytes
        // elsewhere.
        return on ? "Лимит " + SizeText.gb(gb) + " — старые записи удаляются"
                : "Лимит: без ограничений";
    }

    /** The compact, single-line status: the storage line followed by the limit or "без ограничений". */
    static String storageCompact(long records, long snaps, boolean on, double gb) {
        // The status is lowercased after the " · " separator because it continues the storage
        // sentence on one line.
        return storage(records, snaps) + " · " + (on ? "лимит " + SizeText.gb(gb) : "без ограничений");
    }

    /** The "old records deleted" tally: count and freed size. */
    static String autoDeleted(int n, long bytes) {
        return "Удалено старых записей: " + n + " (" + SizeText.bytes(bytes) + ")";
    }

    static String deleteFullTitle(long wall) {
        // Day and time come from the same millis, so both parts always name one moment, e.g.
        // "24.07 · 18:05".
        return "Удалить полную запись " + day(wall) + " · " + hm(wall) + "?";
    }

    static String deleteFullBody(long bytes) {
        return SizeText.bytes(bytes) + ". Вырезанные слепки из неё останутся.";
    }
}
