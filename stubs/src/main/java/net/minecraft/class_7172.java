// Stand-in for Minecraft 1.21 (host, not served by any registry): an option value (SimpleOption).
package net.minecraft;

import java.util.function.Consumer;

/** One option's value, with what to do when it changes. */
public final class class_7172<T> {
    private T value;
    private final Consumer<T> onChange;

    class_7172(T value, Consumer<T> onChange) {
        this.value = value;
        this.onChange = onChange;
    }

    /** getValue. */
    public T method_41753() {
        return value;
    }

    /** setValue. */
    public void method_41748(T value) {
        // Unlike Minecraft, the value is not validated first.
        if (!value.equals(this.value)) {
            this.value = value;
            onChange.accept(value);
        }
    }

    /** Sets the value as read from options.txt, without the change action. */
    void load(T value) {
        this.value = value;
    }
}
