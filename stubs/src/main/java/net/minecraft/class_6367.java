// Stand-in for Minecraft 1.21 (host, not served by any registry): a plain framebuffer (SimpleFramebuffer).
package net.minecraft;

/** A framebuffer created at a given size. */
public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        super(useDepth);
        method_1234(width, height, getError);
    }
}
