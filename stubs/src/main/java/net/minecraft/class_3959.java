// Stand-in for Minecraft 1.21 (host, not served by any registry): a block raycast request (RaycastContext).
package net.minecraft;

/** A segment to trace through the blocks, with which shapes and fluids count. */
public class class_3959 {
    /** ShapeType. */
    public enum class_3960 {
        /** COLLIDER. */
        field_17558,
        /** OUTLINE. */
        field_17559
    }

    /** FluidHandling. */
    public enum class_242 {
        /** NONE. */
        field_1348
    }

    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_242 fluidHandling;
    private final class_3726 context;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 context) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.context = context;
    }

    class_243 start() {
        return start;
    }

    class_243 end() {
        return end;
    }

    /** The shape of a block for this request (collider and outline shapes are the same here). */
    class_265 shape(class_2680 state, class_1937 world, class_2338 pos) {
        // shapeType is ignored; Minecraft uses collision shapes for COLLIDER and outline shapes
        // for OUTLINE.
        return state.method_26194(world, pos, context);
    }

    @Override
    public String toString() {
        return "RaycastContext[" + start + " -> " + end + ", " + shapeType + ", " + fluidHandling + "]";
    }
}
