// Stand-in for Minecraft 1.21 (host, not served by any registry): a narration part (NarrationPart).
package net.minecraft;

/** Which part of a narration a text is. */
public enum class_6381 {
    /** TITLE. */
    field_33788
}
