// Stand-in for Minecraft 1.21 (host, not served by any registry): the sound events (SoundEvents).
package net.minecraft;

/** The game's sounds that the tree plays, named by their field. */
public final class class_3417 {
    private class_3417() {
    }

    /** The GUI button click. */
    public static final class_6880.class_6883<class_3414> field_15015 = entry("field_15015");
    /** The refusal sound. */
    public static final class_6880.class_6883<class_3414> field_14624 = entry("field_14624");
    /** The "done" sound of a saved frame. */
    public static final class_3414 field_17484 = new class_3414(class_2960.method_60655("minecraft", "field_17484"));

    private static class_6880.class_6883<class_3414> entry(String name) {
        // Ids reuse field names, unlike Minecraft's registered ones.
        return new class_6880.class_6883<>(new class_3414(class_2960.method_60655("minecraft", name)));
    }
}
