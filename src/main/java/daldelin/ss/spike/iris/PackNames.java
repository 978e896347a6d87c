package daldelin.ss.spike.iris;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Сопоставление введённого имени шейдерпака с именами доступных паков.
 * Сначала точное совпадение, потом без учёта регистра, потом по скелетам имён.
 */
final class PackNames {

    private PackNames() {
    }

    record Resolution(String pack, List<String> candidates) {
        boolean found() { return pack != null; }
    }

    /** Что считаем «ничего не включено». */
    private static final Set<String> OFF_ALIASES = Set.of(
            "off", "выкл", "без", "none", "без обработки", "(off)");

    /**
     * Разрешить желаемое имя против найденных паков.
     *
     * <p>Порядок: точное → регистронезависимое → скелет точный → скелет-префикс →
     * скелет-подстрока. На стадии с ровно одним совпадением берём его; больше одного —
     * неоднозначно, возвращаем кандидатов без пака.
     */
    static Resolution resolve(String input, List<String> available) {
        // A null input is treated like an empty one. Whitespace-only input also becomes empty
        // after trim.
        String raw = input == null ? "" : input.trim();
        // Off aliases are checked first, lowercased with ROOT. They return the pseudo-pack
        // "(off)", for which found() is true.
        if (OFF_ALIASES.contains(raw.toLowerCase(Locale.ROOT))) {
            return new Resolution("(off)", List.of());
        }
        if (raw.isEmpty()) {
            // Пустое имя — без пака, кандидаты все доступные.
            return new Resolution(null, available);
        }

        // An exact match beats a case-insensitive one, so packs that differ only in case can still
        // be chosen precisely.
        for (String p : available) {
            if (p.equals(raw)) {
                return new Resolution(p, List.of());
            }
        }
        for (String p : available) {
            if (p.equalsIgnoreCase(raw)) {
                return new Resolution(p, List.of());
            }
        }

        // Input made only of punctuation or colour codes skeletons to empty. All packs are then
        // offered as candidates, because a prefix match on an empty key would hit every pack.
        String key = skeleton(raw);
        if (key.isEmpty()) {
            return new Resolution(null, available);
        }
        Resolution equals = unique(available, key, Mode.EQUALS);
        if (equals != null) return equals;
        Resolution starts = unique(available, key, Mode.STARTS);
        if (starts != null) return starts;
        Resolution contains = unique(available, key, Mode.CONTAINS);
        if (contains != null) return contains;
        // When no stage matches, the result is not found with no candidates.
        return new Resolution(null, List.of());
    }

    private enum Mode { EQUALS, STARTS, CONTAINS }

    /**
     * Совпадения по {@code mode}: {@code null}, если их нет; единственный пак, если
     * он один; иначе — кандидаты без пака.
     */
    private static Resolution unique(List<String> available, String key, Mode mode) {
        List<String> hits = new ArrayList<>();
        for (String p : available) {
            String skel = skeleton(p);
            boolean hit = switch (mode) {
                case EQUALS -> skel.equals(key);
                case STARTS -> skel.startsWith(key);
                case CONTAINS -> skel.contains(key);
            };
            if (hit) hits.add(p);
        }
        // null tells resolve to try the next, looser mode. Several hits stop the search as
        // ambiguous.
        if (hits.isEmpty()) return null;
        if (hits.size() == 1) return new Resolution(hits.get(0), List.of());
        return new Resolution(null, hits);
    }

    /**
     * Скелет: строчные, без {@code .zip}, без цветовых кодов
     * ({@code §} и следующий символ), только буквы и цифры.
     */
    static String skeleton(String s) {
        StringBuilder sb = new StringBuilder();
        String lower = s.toLowerCase(Locale.ROOT);
        // For example, "§aBSL_v8.ZIP" becomes "bslv8".
        if (lower.endsWith(".zip")) {
            lower = lower.substring(0, lower.length() - 4);
        }
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '§') {
                // A trailing § pushes i past the end, and the loop then simply ends.
                i++; // и следующий символ — код
                continue;
            }
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
