// Stand-in for Minecraft 1.21 (host, not served by any registry): a block hit result (BlockHitResult).
package net.minecraft;

/** A trace that hit a block face, or missed (then the position is the segment's end). */
public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed;

    class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean missed) {
        super(pos);
        this.side = side;
        this.blockPos = blockPos;
        this.missed = missed;
    }

    @Override
    public class_240 method_17783() {
        return missed ? class_240.field_1333 : class_240.field_1332;
    }

    /** getBlockPos: the block that was hit. */
    public class_2338 method_17777() {
        return blockPos;
    }

    /** getSide: the face that was hit. */
    public class_2350 method_17780() {
        return side;
    }

    @Override
    public String toString() {
        return "BlockHitResult{" + method_17783() + " " + blockPos + " " + side + " at " + pos + "}";
    }
}
