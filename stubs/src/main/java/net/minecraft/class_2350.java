// Stand-in for Minecraft 1.21 (host, not served by any registry): a block face direction (Direction).
package net.minecraft;

/** The six face directions with their unit offsets. */
public enum class_2350 {
    /** DOWN. */
    field_11033(0, -1, 0),
    /** UP. */
    field_11036(0, 1, 0),
    /** NORTH. */
    field_11043(0, 0, -1),
    /** SOUTH. */
    field_11035(0, 0, 1),
    /** WEST. */
    field_11039(-1, 0, 0),
    /** EAST. */
    field_11034(1, 0, 0);

    private final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** getOffsetX. */
    public int method_10148() {
        return dx;
    }

    /** getOffsetY. */
    public int method_10164() {
        return dy;
    }

    /** getOffsetZ. */
    public int method_10165() {
        return dz;
    }

    /** The face a ray moving along {@code axis} (0 x, 1 y, 2 z) with the given sign enters through. */
    static class_2350 facing(int axis, double sign) {
        return switch (axis) {
            case 0 -> sign > 0 ? field_11039 : field_11034;
            case 1 -> sign > 0 ? field_11033 : field_11036;
            default -> sign > 0 ? field_11043 : field_11035;
        };
    }
}
