// Stand-in for Minecraft 1.21 (host, not served by any registry): a full-window overlay such as the reload screen (Overlay).
package net.minecraft;

/** Drawn over everything while shown; the stand-in never shows one. */
public abstract class class_4071 implements class_4068 {
}
