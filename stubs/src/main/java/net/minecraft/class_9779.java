// Stand-in for Minecraft 1.21 (host, not served by any registry): the frame's tick clock (RenderTickCounter).
package net.minecraft;

/** Counts game ticks (20 a second) from the frame times and keeps the fraction of the tick in progress. */
public class class_9779 {
    private static final float MS_PER_TICK = 50.0f;

    private long lastMs;
    private float tickDelta;

    public class_9779(long timeMillis) {
        this.lastMs = timeMillis;
    }

    /**
     * Moves the clock to {@code timeMillis}: returns how many whole ticks are due (at most 10, so a
     * stall does not flood the loop) and keeps the rest as the tick delta.
     */
    public int beginRenderTick(long timeMillis) {
        float ticks = tickDelta + (timeMillis - lastMs) / MS_PER_TICK;
        lastMs = timeMillis;
        int whole = (int) ticks;
        tickDelta = ticks - whole;
        return Math.min(whole, 10);
    }

    /** getTickDelta(ignoreFreeze): the fraction of the current tick, 0..1. */
    public float method_60637(boolean ignoreFreeze) {
        // The argument is ignored in this stub; in Minecraft, false gives a held value while
        // ticking is frozen.
        return tickDelta;
    }
}
