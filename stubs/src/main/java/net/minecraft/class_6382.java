// Stand-in for Minecraft 1.21 (host, not served by any registry): a narration message builder (NarrationMessageBuilder).
package net.minecraft;

/** Collects what the narrator would say about an element. */
public interface class_6382 {
    /** put. */
    void method_37034(class_6381 part, class_2561 text);
}
