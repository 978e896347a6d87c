// Stand-in for Minecraft 1.21 (host, not served by any registry): a sound instance (SoundInstance).
package net.minecraft;

/** One sound to play. */
public interface class_1113 {
    /** The sound's id. */
    class_2960 method_4775();

    /** getVolume. */
    float method_4781();

    /** getPitch. */
    float method_4782();
}
