// Stand-in for Minecraft 1.21 (host, not served by any registry): the resource manager (ResourceManager).
package net.minecraft;

/** Resources of the loaded packs: here, what the classpath holds under {@code assets/}. */
public interface class_3300 {
}
