// Stand-in for Minecraft 1.21 (host, not served by any registry): a character visitor (CharacterVisitor).
package net.minecraft;

/** Receives one code point with its style; false stops the walk. */
@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
