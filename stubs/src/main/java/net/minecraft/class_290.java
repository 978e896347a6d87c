// Stand-in for Minecraft 1.21 (host, not served by any registry): the vertex formats (VertexFormats).
package net.minecraft;

import java.util.List;

/** The vertex formats the tree draws with. */
public final class class_290 {
    private class_290() {
    }

    /** POSITION_COLOR. */
    public static final class_293 field_1576 = new class_293(List.of(class_293.position(), class_293.color()));
    /** POSITION_TEXTURE. */
    public static final class_293 field_1585 = new class_293(List.of(class_293.position(), class_293.uv0()));
}
