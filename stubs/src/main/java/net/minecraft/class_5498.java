// Stand-in for Minecraft 1.21 (host, not served by any registry): the camera perspective option (Perspective).
package net.minecraft;

/** First person, third person from behind, third person from the front. */
public enum class_5498 {
    /** FIRST_PERSON. */
    field_26664,
    /** THIRD_PERSON_BACK. */
    field_26665,
    /** THIRD_PERSON_FRONT. */
    field_26666
}
