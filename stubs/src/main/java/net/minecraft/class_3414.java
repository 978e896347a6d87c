// Stand-in for Minecraft 1.21 (host, not served by any registry): a sound event (SoundEvent).
package net.minecraft;

/** A sound, named by its id. */
public class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) {
        this.id = id;
    }

    /** getId. */
    public class_2960 method_14833() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
