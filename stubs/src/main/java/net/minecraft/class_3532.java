// Stand-in for Minecraft 1.21 (host, not served by any registry): maths helpers (MathHelper).
package net.minecraft;

/** Clamping helpers. */
public final class class_3532 {
    private class_3532() {
    }

    /** clamp(int). */
    public static int method_15340(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(float). */
    public static float method_15363(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(double). */
    public static double method_15350(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }
}
