// Stand-in for Minecraft 1.21 (host, not served by any registry): a vertex format (VertexFormat).
package net.minecraft;

import java.util.List;

import org.lwjgl.opengl.GL11C;

/** The named attributes of a vertex, in order, with their byte layout. */
public class class_293 {
    /** One attribute: the shader's input name, component count, GL type and size in bytes. */
    public record Element(String name, int count, int glType, boolean normalized, int bytes) {
    }

    private final List<Element> elements;
    private final int stride;

    public class_293(List<Element> elements) {
        this.elements = List.copyOf(elements);
        int s = 0;
        for (Element e : elements) {
            s += e.bytes();
        }
        this.stride = s;
    }

    /** The attributes in order. */
    public List<Element> elements() {
        return elements;
    }

    /** getVertexSizeByte. */
    public int method_1362() {
        return stride;
    }

    static Element position() {
        return new Element("Position", 3, GL11C.GL_FLOAT, false, 12);
    }

    static Element uv0() {
        return new Element("UV0", 2, GL11C.GL_FLOAT, false, 8);
    }

    static Element color() {
        return new Element("Color", 4, GL11C.GL_UNSIGNED_BYTE, true, 4);
    }

    /** DrawMode. */
    public enum class_5596 {
        /** QUADS: drawn as two triangles each. */
        field_27382(GL11C.GL_TRIANGLES, 4);

        /** The GL primitive. */
        public final int glMode;
        /** Vertices per primitive as submitted. */
        public final int size;

        class_5596(int glMode, int size) {
            this.glMode = glMode;
            this.size = size;
        }
    }
}
