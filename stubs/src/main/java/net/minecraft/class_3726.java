// Stand-in for Minecraft 1.21 (host, not served by any registry): the shape context (ShapeContext).
package net.minecraft;

/** Who asks for a shape; only the entity-less context exists here. */
public class class_3726 {
    private static final class_3726 ABSENT = new class_3726();

    private class_3726() {
    }

    /** absent(): the context without an entity. */
    public static class_3726 method_16194() {
        return ABSENT;
    }
}
