// Stand-in for Minecraft 1.21 (host, not served by any registry): a block shape (VoxelShape).
package net.minecraft;

import java.util.List;

/** A block shape as boxes in block-local coordinates: empty or the full cube here. */
public class class_265 {
    static final class_265 EMPTY = new class_265(List.of());
    static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private final List<class_238> boxes;

    private class_265(List<class_238> boxes) {
        this.boxes = boxes;
    }

    /** isEmpty. */
    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** getBoundingBoxes: the boxes in block-local coordinates. */
    public List<class_238> method_1090() {
        return boxes;
    }
}
