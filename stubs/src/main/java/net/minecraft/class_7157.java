// Stand-in for Minecraft 1.21 (host, not served by any registry): registry access for commands (CommandRegistryAccess).
package net.minecraft;

/** What command argument types may look up in the game's registries; the stand-in has none. */
public interface class_7157 {
}
