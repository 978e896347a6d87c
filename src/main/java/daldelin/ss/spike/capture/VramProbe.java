package daldelin.ss.spike.capture;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Read-only VRAM sensing through the NVX or ATI memory-info extensions.
 * Without either, the sample is explicitly marked as unknown.
 */
public final class VramProbe {
    private VramProbe() {}

    private static final int NVX_DEDICATED_VIDMEM = 0x9047;
    private static final int NVX_CURRENT_AVAILABLE_VIDMEM = 0x9049;
    private static final int NVX_EVICTION_COUNT = 0x904A;
    private static final int NVX_EVICTED_MEMORY = 0x904B;
    private static final int ATI_VBO_FREE_MEMORY = 0x87FB;

    /** A measurement or explicit statement about why none is available. */
    public record Sample(String source, int freeMb, int totalMb,
            int evictions, int evictedMb) {
        public boolean known() {
            // A negative freeMb is the sign of an unknown sample, so every unknown sample is built
            // with -1.
            return freeMb >= 0;
        }

        /** Compact player-facing suffix; not a complete warning sentence. */
        public String brief() {
            if (!known()) return source;
            StringBuilder out = new StringBuilder();
            out.append(freeMb).append(" МБ свободно");
            if (totalMb > 0) out.append(" из ").append(totalMb);
            // Evictions appear only for NVX samples, since the other sources pass -1.
            if (evictions >= 0) out.append(", вытеснений ").append(evictions);
            out.append(" (").append(source).append(')');
            return out.toString();
        }
    }

    /** Driver-reported free video memory; the extensions report KB, converted to MB. */
    public static Sample sample() {
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) {
                return new Sample("NVX",
                        GL11C.glGetInteger(NVX_CURRENT_AVAILABLE_VIDMEM) / 1024,
                        GL11C.glGetInteger(NVX_DEDICATED_VIDMEM) / 1024,
                        GL11C.glGetInteger(NVX_EVICTION_COUNT),
                        GL11C.glGetInteger(NVX_EVICTED_MEMORY) / 1024);
            }
            if (caps.GL_ATI_meminfo) {
                int[] data = new int[4];
                GL11C.glGetIntegerv(ATI_VBO_FREE_MEMORY, data);
                // Only the first of the four returned values, the free VBO pool memory, is used.
                // Total and eviction figures are unavailable, so they are -1.
                return new Sample("ATI_meminfo", data[0] / 1024, -1, -1, -1);
            }
            return new Sample("неизвестно: нет NVX и ATI_meminfo", -1, -1, -1, -1);
        } catch (Throwable t) {
            return new Sample("неизвестно: " + t, -1, -1, -1, -1);
        }
    }

    // Smaller of two free-memory values; a negative value means unknown and is ignored.
    static int minFree(int concurrent, int live) {
        // If both values are negative, the result is still negative, meaning unknown.
        if (concurrent < 0) return live;
        if (live < 0) return concurrent;
        return Math.min(concurrent, live);
    }
}
