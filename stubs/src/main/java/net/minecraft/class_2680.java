// Stand-in for Minecraft 1.21 (host, not served by any registry): a block state (BlockState).
package net.minecraft;

/** A block state: the stand-in world knows air and one solid block. */
public class class_2680 {
    static final class_2680 AIR = new class_2680("minecraft:air", class_265.EMPTY);
    static final class_2680 STONE = new class_2680("minecraft:stone", class_265.FULL_CUBE);

    private final String id;
    private final class_265 shape;

    private class_2680(String id, class_265 shape) {
        this.id = id;
        this.shape = shape;
    }

    /** getCollisionShape(world, pos, context). */
    public class_265 method_26194(class_1937 world, class_2338 pos, class_3726 context) {
        // Ignores its arguments; Minecraft's hands them to the block.
        return shape;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
