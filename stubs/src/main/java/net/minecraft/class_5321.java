// Stand-in for Minecraft 1.21 (host, not served by any registry): a registry key (RegistryKey).
package net.minecraft;

/** The key of a registry entry (here: a dimension), named by an identifier. */
public final class class_5321<T> {
    private final class_2960 value;

    class_5321(class_2960 value) {
        this.value = value;
    }

    /** getValue: the entry's identifier. */
    public class_2960 method_29177() {
        return value;
    }

    @Override
    public String toString() {
        // Minecraft also prints the registry id.
        return "ResourceKey[" + value + "]";
    }
}
