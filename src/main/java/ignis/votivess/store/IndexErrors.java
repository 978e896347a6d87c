package ignis.votivess.store;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;

import net.minecraft.class_310;

/**
 * Сообщает об отказе записи индекса слушателю; слушатель вызывается
 * в потоке клиента Minecraft.
 */
public final class IndexErrors {
    /** (n, причина отказа); вызывается в потоке клиента. */
    @FunctionalInterface
    public interface Listener {
        void failed(int n, SafeFiles.Fault fault);
    }

    /**
     * Volatile, so a listener set on one thread is seen by writeFailed on other threads.
     */
    private static volatile Listener listener;

    private IndexErrors() {
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** Из любого потока; нет слушателя или клиента Minecraft — тихо пропускаем. */
    static void writeFailed(int n, SafeFiles.Fault fault) {
        // Reads the field once, so a concurrent setListener(null) cannot cause a null call.
        Listener l = listener;
        if (l == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // The call is moved to the client thread, and anything the listener throws is logged there
        // instead of being thrown.
        mc.execute(() -> {
            try {
                l.failed(n, fault);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS store: слушатель отказа индекса упал", t);
            }
        });
    }
}
