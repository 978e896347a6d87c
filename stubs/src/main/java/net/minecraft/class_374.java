// Stand-in for Minecraft 1.21 (host, not served by any registry): the toast manager (ToastManager).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Shows up to five toasts at once in the top-right corner; more wait in a queue. */
public class class_374 {
    private static final int MAX_VISIBLE = 5;

    private final class_310 client;
    private final List<class_370> visibleEntries = new ArrayList<>();
    private final Deque<class_370> toastQueue = new ArrayDeque<>();

    public class_374(class_310 client) {
        this.client = client;
    }

    /** Queues a toast. */
    void add(class_370 toast) {
        toastQueue.add(toast);
    }

    /** draw: the visible toasts, dropping finished ones and taking new ones from the queue. */
    public void method_1996(class_332 context) {
        long now = class_156.method_658();
        // Five toasts whatever their height; Minecraft counts five 32-pixel slots instead.
        while (visibleEntries.size() < MAX_VISIBLE && !toastQueue.isEmpty()) {
            visibleEntries.add(toastQueue.poll());
        }
        int y = 0;
        for (class_370 t : List.copyOf(visibleEntries)) {
            if (!t.draw(context, client.field_1772, context.method_51421() - 160, y, now)) {
                visibleEntries.remove(t);
            } else {
                y += t.height();
            }
        }
    }
}
