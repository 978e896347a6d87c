// Stand-in for Minecraft 1.21 (host, not served by any registry): a vertex consumer provider (VertexConsumerProvider).
package net.minecraft;

/** Where batched draws go; the stand-in's draw context draws at once, so there is nothing to batch. */
public interface class_4597 {
    /** immediate(allocator). */
    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598(allocator);
    }

    /** Immediate: a provider that draws when flushed. */
    class class_4598 implements class_4597 {
        /**
         * The allocator is ignored, unlike Minecraft's Immediate.
         */
        class_4598(class_9799 allocator) {
        }
    }
}
