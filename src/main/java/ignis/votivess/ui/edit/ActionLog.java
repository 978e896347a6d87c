/*
 * Keeps a static, bounded, in-order record of action strings. Entries are added only while
 * SpikeGate reports enabled. dump renders the record as one line that starts with its count.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.SpikeGate;

import java.util.ArrayDeque;

public final class ActionLog {
    private static final int KEEP = 256;
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    private ActionLog() {}

    public static void note(String action) {
        if (!SpikeGate.enabled() || action == null) {
            return;
        }
        // At 256 entries the oldest is dropped before the new one is added, so the size never
        // exceeds KEEP.
        if (LOG.size() >= KEEP) {
            LOG.pollFirst();
        }
        LOG.addLast(action);
    }

    public static String dump(boolean clear) {
        StringBuilder sb = new StringBuilder("n=").append(LOG.size());
        for (String entry : LOG) {
            sb.append(' ').append(entry);
        }
        if (clear) {
            LOG.clear();
        }
        return sb.toString();
    }
}
