package ignis.votivess.workshop;

import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.iris.MacPackFilter;
import ignis.votivess.core.SsThreads;
import ignis.votivess.prelaunch.CrashState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * The view-facing side of the pack catalog, layered over the pure {@link PackRows} builder:
 * reads the Iris pack list off the main thread, refreshes the mac-pack marks, and maps
 * "(off)" names.
 *
 * <p>Without Iris no rows are produced.
 */
public final class PackCatalog {
    /** null = not scanned yet. */
    private static volatile List<String> available;

    private static volatile boolean refreshing;

    private PackCatalog() {}

    /**
     * One row of the catalog. {@code measured} tells whether the estimate is a recorded median
     * or a starter guess; {@code macBlocked} carries the mac-pack filter result.
     */
    public record Row(String id, String label, boolean current, boolean player, double estimateSec,
                      boolean measured, boolean macBlocked) {}

    /**
     * The rows in catalog order — no I/O on the calling thread. Empty while Iris is absent.
     * Before the pack list was read, the list is built without it and a scan is started.
     */
    public static List<Row> rows() {
        if (!IrisBridge.present()) return List.of();
        List<String> av = available;
        if (av == null) {
            // The refreshing check only cuts down repeat scans while views keep calling rows(); it
            // is not a lock, so two scans can still start together.
            if (!refreshing) refreshAsync(null);
            // Until the scan finishes only "(off)" and the current pack can appear; the player's
            // pack needs the list.
            av = List.of();
        }
        final boolean mac = MacPackFilter.active();
        final List<PackRows.Item> items = PackRows.build(true, av, currentId(), playerId(),
                Measure::compileSec, id -> mac && Boolean.TRUE.equals(MacPackFilter.blocked(id)));
        final List<Row> out = new ArrayList<>(items.size());
        for (final PackRows.Item i : items) {
            out.add(new Row(i.id(), i.label(), i.current(), i.player(), i.estimateSec(),
                    i.measured(), i.macBlocked()));
        }
        return out;
    }

    /** Re-read the pack list off the main thread and hand back to main for the redraw. */
    public static void refreshAsync(final Runnable onMain) {
        if (!IrisBridge.present()) {
            // Even without Iris the callback runs on the main thread, so callers can rely on it
            // being called either way.
            if (onMain != null) class_310.method_1551().method_18858(onMain);
            return;
        }
        refreshing = true;
        SsThreads.run(SsThreads.io(), "список паков", () -> {
            final List<String> list;
            try {
                // The finally clears the flag even if packs() throws, so a later rows() can try
                // again; available then stays as it was.
                list = List.copyOf(IrisBridge.packs());
            } finally {
                refreshing = false;
            }
            // A single volatile write publishes the immutable copy, so readers see either the old
            // list or the whole new one.
            available = list;
            // With the mac filter active, its scan hands back to main; otherwise hand back now.
            if (MacPackFilter.active()) MacPackFilter.scanAsync(list, onMain);
            else if (onMain != null) class_310.method_1551().method_18858(onMain);
        });
    }

    /** Label of an estimate in seconds, or "?" when there is none. */
    public static String estimateLabel(double v) {
        return PackRows.estimateLabel(v);
    }

    /** {@code estimateSec} reaches the warning line of 5 s. */
    public static boolean danger(double estimateSec) {
        return PackRows.danger(estimateSec);
    }

    static boolean loaded() {
        return available != null;
    }

    static boolean present(String id) {
        if (PackRows.OFF.equals(id)) return true;
        final List<String> av = available;
        // Before the first scan every id counts as present, so nothing is reported missing just
        // because the list has not been read yet.
        return av == null || av.contains(id);
    }

    /** The live pack ("(off)" when nothing is applied). */
    static String currentId() {
        final String c = IrisBridge.currentPack();
        return c == null ? PackRows.OFF : c;
    }

    /** The player's enabled pack from config, or "(off)". */
    static String playerId() {
        final CrashState.Player p = IrisBridge.configPlayer();
        return p != null && p.pack() != null && p.enabled() ? p.pack() : PackRows.OFF;
    }

    /**
     * Resolve a typed name (id or label) to a row of the catalog; "off", "выкл" and
     * "без обработки" map to {@code "(off)"}. Null when no row matches.
     */
    static Row find(String name) {
        // A null name becomes "", which matches no row, so find returns null.
        String n = name == null ? "" : name.trim();
        // The escaped string is the short word for "off" listed in the javadoc above.
        if (n.equalsIgnoreCase("off") || n.equalsIgnoreCase("\u0432\u044b\u043a\u043b")
                || n.equalsIgnoreCase(PackRows.OFF_LABEL)) n = PackRows.OFF;
        // rows() is empty without Iris, so find always returns null then.
        for (final Row r : rows()) {
            if (r.id().equalsIgnoreCase(n) || r.label().equalsIgnoreCase(n)) return r;
        }
        return null;
    }
}
