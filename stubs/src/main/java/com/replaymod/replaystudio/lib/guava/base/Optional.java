// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's repackaged Guava Optional.
package com.replaymod.replaystudio.lib.guava.base;

import java.util.NoSuchElementException;
import java.util.Objects;

/** A value that may be absent. */
public final class Optional<T> {
    private static final Optional<Object> ABSENT = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    /** A present optional; the value must not be null. */
    public static <T> Optional<T> of(T value) {
        return new Optional<>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        return (Optional<T>) ABSENT;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        // Throws NoSuchElementException in this stub, while Guava's Optional throws
        // IllegalStateException here.
        if (value == null) {
            throw new NoSuchElementException("Optional.get() on an absent value");
        }
        return value;
    }
}
