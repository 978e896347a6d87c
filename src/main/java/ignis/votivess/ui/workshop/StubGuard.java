/*
 * Wraps calls that may throw an UnsupportedOperationException whose message starts with the STUB
 * prefix, returning a fallback or false instead. The name of such a call is remembered in a
 * concurrent set, so later calls under that name skip the work entirely, and the warning is logged
 * once per name.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.DaldelinSS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class StubGuard {
    private StubGuard() {}

    private static final String STUB = "этап 7";

    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    /**
     * Returns fallback without invoking the supplier once the name has been recorded.
     */
    static <T> T call(String what, Supplier<T> call, T fallback) {
        if (MISSING.contains(what)) return fallback;
        try {
            return call.get();
        } catch (UnsupportedOperationException e) {
            stub(what, e);
            return fallback;
        }
    }

    static boolean run(String what, Runnable call) {
        if (MISSING.contains(what)) return false;
        try {
            call.run();
            return true;
        } catch (UnsupportedOperationException e) {
            stub(what, e);
            return false;
        }
    }

    static boolean missing(String what) {
        return MISSING.contains(what);
    }

    // Only stub exceptions are swallowed and remembered; any other one is rethrown.
    private static void stub(String what, UnsupportedOperationException e) {
        if (e.getMessage() == null || !e.getMessage().startsWith(STUB)) throw e;
        // add is true only on the first recording, which limits the warning to once per name.
        if (MISSING.add(what)) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: {} — заготовка ({}), место молчит", what, e.getMessage());
        }
    }
}
