// Stand-in for Minecraft 1.21 (host, not served by any registry): a registry entry (RegistryEntry).
package net.minecraft;

/** A registered value. */
public interface class_6880<T> {
    /** value. */
    T comp_349();

    /** Reference: an entry bound to its value. */
    record class_6883<T>(T comp_349) implements class_6880<T> {
    }
}
