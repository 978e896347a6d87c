// Stand-in for Minecraft 1.21 (host, not served by any registry): a vertex sorter (VertexSorter).
package net.minecraft;

/** How translucent quads are ordered for a projection; the stand-in draws in submission order. */
public interface class_8251 {
    /** BY_Z: the order for flat (GUI) projections. */
    class_8251 field_43361 = new class_8251() {
    };
}
