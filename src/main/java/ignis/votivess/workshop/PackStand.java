package ignis.votivess.workshop;

import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.iris.MacPackFilter;

import java.util.List;
import java.util.Locale;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Pack-switch command surface (SpikeGate). Each command is a plain {@code String -> String}
 * function; the wait command is registered via {@link SpikeAutopilot#registerWait} and is polled
 * until it returns a result.
 */
final class PackStand {

    private static final long WAIT_MS = 90_000;

    private PackStand() {}

    static void register() {
        SpikeAutopilot.register("wpacks", args -> rows());
        SpikeAutopilot.register("wpackset", PackStand::set);
        SpikeAutopilot.registerWait("wpackwait", args -> waitDone(), WAIT_MS);
        SpikeAutopilot.register("wmac", args -> mac());
    }

    /**
     * The catalog as one line: label and id, current and player-pack flags, the compile estimate
     * and its source, danger and the Mac status, followed by the header text and the switch state.
     */
    private static String rows() {
        // The first call only starts the read, so this call may still report an empty or partial
        // list and flag it as being read.
        if (!PackCatalog.loaded()) PackCatalog.refreshAsync(null); // start reading on first call
        StringBuilder sb = new StringBuilder();
        List<PackCatalog.Row> rows = PackCatalog.rows();
        sb.append("строк ").append(rows.size()).append(PackCatalog.loaded() ? "" : " (список ещё читается)");
        for (PackCatalog.Row r : rows) {
            sb.append(" | ").append(r.label());
            if (!r.label().equals(r.id())) sb.append(" [").append(r.id()).append("]");
            if (r.current()) sb.append(" текущий");
            if (r.player()) sb.append(" твой");
            // Source is "замер" for a measured time, "старт" for any other non-negative estimate,
            // and "нет" when the estimate is negative, meaning unknown.
            String src = r.measured() ? "замер" : r.estimateSec() >= 0 ? "старт" : "нет";
            sb.append(' ').append(PackCatalog.estimateLabel(r.estimateSec()))
                    .append(" (").append(src)
                    .append(r.estimateSec() >= 0 ? String.format(Locale.ROOT, " %.2f", r.estimateSec()) : "")
                    .append(')');
            if (PackCatalog.danger(r.estimateSec())) sb.append(" danger");
            if (r.macBlocked()) sb.append(" не для Mac");
        }
        String head = PackSwitch.headerLabel();
        // While no switch runs the header falls back to the label of the pack Iris reports as
        // current.
        sb.append(" || заголовок: ").append(head != null ? head : IrisBridge.label(IrisBridge.currentPack()));
        sb.append(" · смена: ").append(PackSwitch.state());
        return sb.toString();
    }

    /** {@code wpackset <pack> [kill]} — looks the pack up in the catalog and requests the switch. */
    private static String set(String args) {
        String a = args.trim();
        boolean kill = false;
        // The suffix " kill" is five characters, so cutting five leaves the pack name; the match
        // ignores case but still needs the leading space, so a bare "kill" is taken as a pack
        // name.
        if (a.toLowerCase(Locale.ROOT).endsWith(" kill")) {
            kill = true;
            a = a.substring(0, a.length() - 5).trim();
        }
        if (!PackCatalog.loaded()) { // the catalog is still being read; nothing to look up yet
            PackCatalog.refreshAsync(null);
            throw new IllegalStateException("список паков ещё читается — повтори");
        }
        PackCatalog.Row row = PackCatalog.find(a);
        if (row == null) throw new IllegalArgumentException("пака «" + a + "» нет в каталоге");
        String why = PackSwitch.request(row.id());
        if (why != null) throw new IllegalStateException("отказ: " + why);
        if (kill) PackSwitch.armKill();
        return "принято «" + row.label() + "»" + (kill ? " · kill взведён" : "")
                + String.format(Locale.ROOT, " · вуаль: «%s», %s",
                        PackRows.OFF.equals(row.id()) ? "Iris выключается…" : "Iris собирает " + row.label() + "…",
                        freezeLine());
    }

    /** The expected freeze: rounded seconds when an estimate exists, otherwise a vague phrase. */
    private static String freezeLine() {
        double sec = PackSwitch.freezeSec();
        // An estimate under half a second still shows as 1 s; for example 0.4 rounds to 0 and is
        // raised to 1.
        return sec >= 0
                ? "игра замрёт примерно на " + Math.max(1, Math.round(sec)) + " с"
                : "игра ненадолго замрёт";
    }

    private static String waitDone() {
        // seq counts accepted requests, so zero means no switch was ever requested in this
        // process.
        int want = PackSwitch.seq();
        if (want == 0) return "смен не было · " + PackSwitch.describe();
        // Done needs both IDLE and doneSeq caught up, so a later request still in flight keeps the
        // wait going even if an older one finished.
        if (PackSwitch.state() == PackSwitch.State.IDLE && PackSwitch.doneSeq() >= want) {
            return PackSwitch.describe();
        }
        // Null tells the autopilot to poll again, until the wait limit of WAIT_MS runs out.
        return null;
    }

    private static String mac() {
        // Re-read the catalog so its Mac marks follow the filter.
        if (MacPackFilter.active()) PackCatalog.refreshAsync(null);
        return MacPackFilter.describe();
    }
}
