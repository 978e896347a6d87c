package ignis.votivess.workshop;

import ignis.votivess.core.Consts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * The pure half of {@link PackCatalog}: pack rows and labels from plain data — no Iris, no game
 * state, no I/O.
 */
final class PackRows {
    /** Id of the "no shader pack" entry. */
    static final String OFF = "(off)";

    /** Label of the "no shader pack" entry ("Без обработки"). */
    static final String OFF_LABEL = "\u0411\u0435\u0437 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438";

    /** The same words in lower case, for use inside a sentence. */
    static final String OFF_IN_PHRASE = "\u0431\u0435\u0437 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438";

    /**
     * One row of the catalog. {@code measured} tells whether the estimate is a recorded value or
     * a starter guess; {@code macBlocked} carries the mac-pack mark.
     */
    record Item(String id, String label, boolean current, boolean player, double estimateSec, boolean measured, boolean macBlocked) {}

    private PackRows() {}

    /**
     * Packs in catalog order, no duplicates: the declared order first, then the current pack,
     * then the player's pack if it is available.
     */
    static List<Item> build(boolean iris, List<String> available, String current, String player,
                            ToDoubleFunction<String> measured, Predicate<String> macBlocked) {
        if (!iris) return List.of();
        final List<Item> out = new ArrayList<>();
        final Set<String> used = new HashSet<>();
        for (final String name : Consts.PACK_ORDER) {
            final String id = OFF.equals(name) ? OFF : match(name, available);
            // used.add filters out duplicates, so two order names that resolve to the same pack
            // give one row, placed where it first appears.
            if (id != null && used.add(id)) {
                final String label = OFF.equals(id) ? OFF_LABEL : name;
                out.add(item(id, label, name, current, player, measured, macBlocked));
            }
        }
        if (current != null && used.add(current)) {
            // The current pack is added even when it is not in the available list, so a pack that
            // is still applied stays visible; its starter guess is looked up by its own id.
            out.add(item(current, current, current, current, player, measured, macBlocked));
        }
        // The player's pack, unlike the current one, is shown only when it is in the scanned list.
        if (player != null && available != null && available.contains(player) && used.add(player)) {
            out.add(item(player, player, player, current, player, measured, macBlocked));
        }
        return List.copyOf(out);
    }

    private static Item item(String id, String label, String orderName, String current, String player,
                             ToDoubleFunction<String> measured, Predicate<String> macBlocked) {
        final double m = measured.applyAsDouble(id);
        // A measured time of 0 counts as measured; Measure returns -1.0 or a positive median, so
        // only negative values mean "no record".
        final boolean isMeasured = m >= 0;
        // The starter guess is looked up by the order name, not the resolved id, so "pack.zip"
        // found for the name "pack" uses the guess declared for "pack".
        final double est = isMeasured ? m : starter(orderName);
        final boolean isPlayer = id.equals(player);
        // mac-pack mark: never for OFF and never for the player's own pack.
        final boolean mac = !OFF.equals(id) && !isPlayer && macBlocked.test(id);
        return new Item(id, label, id.equals(current), isPlayer, est, isMeasured, mac);
    }

    /** Starter compile-time guess by logical name from {@link Consts#PACK_STARTER_SEC}; -1.0 when nothing is declared. */
    static double starter(String orderName) {
        final Double v = Consts.PACK_STARTER_SEC.get(orderName);
        return v == null ? -1.0 : v;
    }

    /** Resolve a logical name against the available packs: exact, then case-insensitive, then zip name. null = not present. */
    static String match(String name, List<String> available) {
        if (available == null) return null;
        // Three passes in order of strictness, so an exact match wins even when a case-insensitive
        // match or a zip name comes earlier in the list.
        for (final String a : available) if (a.equals(name)) return a;
        for (final String a : available) if (a.equalsIgnoreCase(name)) return a;
        final String want = name.toLowerCase(Locale.ROOT);
        for (final String a : available) {
            final String s = a.toLowerCase(Locale.ROOT);
            // Only the name with ".zip" removed must match; with the name "Pack" the file
            // "pack.ZIP" matches.
            if (s.endsWith(".zip") && s.substring(0, s.length() - 4).equals(want)) return a;
        }
        return null;
    }

    /** The id for use inside a sentence; null and "(off)" become the "no processing" words. */
    static String inPhrase(String id) {
        return id == null || OFF.equals(id) ? OFF_IN_PHRASE : id;
    }

    /** Estimate label: rounded seconds (at least 1), or "?" for a negative or NaN value. */
    static String estimateLabel(double v) {
        if (v < 0 || Double.isNaN(v)) return "?";
        // Math.round rounds half up and the result is at least 1: 0.3 gives "~1 с", 22.5 gives
        // "~23 с". Positive infinity makes Math.round return Long.MAX_VALUE.
        return "~" + Math.max(1, Math.round(v)) + " с";
    }

    /** True from 5 seconds on. */
    static boolean danger(double estimateSec) {
        // NaN compares false, so an unknown estimate never counts as a danger.
        return estimateSec >= 5.0;
    }
}
