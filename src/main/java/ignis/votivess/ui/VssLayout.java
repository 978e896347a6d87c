package ignis.votivess.ui;

import ignis.votivess.core.SsSettings;
import ignis.votivess.core.TestHooks;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Logical layout: screens draw on a logical plate scaled by one integer U = VssLayout.scale(),
 * derived from the framebuffer and capped so the plate fits the window.
 */
public final class VssLayout {
    private VssLayout() {}

    /** Smallest logical plate that still gets a layout (COMPACT). */
    public static final int MIN_W = 600;

    public static final int MIN_H = 320;

    /** Smallest logical plate for the FULL layout. */
    private static final int FULL_W = 900;
    private static final int FULL_H = 500;

    /** logical width above which WIDE begins */
    private static final int WIDE_W = 1100;

    public static final int REF_W = 960;
    public static final int REF_H = 540;

    /** Panel presentation for the current logical plate size. */
    public enum Mode {
        /** FULL-sized and wider than WIDE_W */
        WIDE,
        /** at least FULL_W × FULL_H */
        FULL,
        /** at least MIN_W × MIN_H */
        COMPACT,
        /** below the minimum: not usable */
        SMALL
    }

    /**
     * The screen's one scale: the forced test value (TestHooks) first, else scaleOf with the
     * player's GUI scale and the configured setting; 2 when there is no window.
     */
    public static int scale() {
        int forced = TestHooks.scale();
        // A positive forced value wins over all window and setting logic.
        if (forced > 0) return forced;
        class_1041 w = window();
        // With no window the scale is 2; the GUI scale is truncated to int.
        return w == null ? 2 : scaleOf(w.method_4489(), w.method_4506(), (int) w.method_4495(),
                SsSettings.get().workshopScale());
    }

    /** The automatic scale for a framebuffer and the player's GUI scale. */
    public static int scaleOf(int fbW, int fbH, int player) {
        return scaleOf(fbW, fbH, player, 0);
    }

    /**
     * The scale for a framebuffer and a setting. {@code setting} 0 → auto: the player's GUI scale,
     * limited by fbH/REF_H (but at least 2) and by the fit cap; an explicit setting is only
     * clamped by the fit cap.
     */
    public static int scaleOf(int fbW, int fbH, int player, int setting) {
        int uMax = uMax(fbW, fbH);
        // An explicit setting ignores the player's GUI scale and the REF_H preference, capped only
        // to fit.
        if (setting > 0) return Math.max(1, Math.min(setting, uMax));
        // uPref is never below 2: a 1080-high framebuffer gives 1080/540 = 2, and 2160 gives 4.
        int uPref = Math.max(2, Math.max(1, fbH) / REF_H);
        return Math.max(1, Math.min(player, Math.min(uMax, uPref)));
    }

    /** The largest scale at which a MIN_W × MIN_H plate still fits the framebuffer; at least 1. */
    public static int uMax(int fbW, int fbH) {
        // Dimensions are floored to 1 before division; a 1920×1080 framebuffer gives min(3, 3) =
        // 3.
        return Math.max(1, Math.min(Math.max(1, fbW) / MIN_W, Math.max(1, fbH) / MIN_H));
    }

    /** The current window's automatic scale (ignoring the setting). */
    public static int autoScale() {
        class_1041 w = window();
        return w == null ? 2 : scaleOf(w.method_4489(), w.method_4506(), (int) w.method_4495(), 0);
    }

    /** The current window's fit cap. */
    public static int uMax() {
        class_1041 w = window();
        // With no window, the cap is computed for 1920×1080.
        return w == null ? uMax(1920, 1080) : uMax(w.method_4489(), w.method_4506());
    }

    /** The panel mode for a logical plate size. */
    public static Mode modeOf(int w, int h) {
        // WIDE needs strictly more than WIDE_W; exactly 1100 wide is FULL.
        if (w >= FULL_W && h >= FULL_H) return w > WIDE_W ? Mode.WIDE : Mode.FULL;
        if (w >= MIN_W && h >= MIN_H) return Mode.COMPACT;
        return Mode.SMALL;
    }

    /** Logical plate width = framebuffer / U. */
    public static int width() {
        class_1041 w = window();
        // Division truncates and is floored at 1, so the plate can be up to U-1 pixels smaller
        // than the framebuffer.
        return w == null ? REF_W : Math.max(1, w.method_4489() / scale());
    }

    /** Logical plate height = framebuffer / U. */
    public static int height() {
        class_1041 w = window();
        return w == null ? REF_H : Math.max(1, w.method_4506() / scale());
    }

    /** Current panel mode. */
    public static Mode mode() {
        return modeOf(width(), height());
    }

    /** FULL or WIDE. */
    public static boolean full() {
        Mode m = mode();
        return m == Mode.FULL || m == Mode.WIDE;
    }

    public static boolean compact() {
        return mode() == Mode.COMPACT;
    }

    /** Anything above SMALL. */
    public static boolean usable() {
        return mode() != Mode.SMALL;
    }

    /**
     * The matrix-scale factor from GUI coordinates to logical units: U / the player's GUI scale.
     */
    public static float matrixScale() {
        class_1041 w = window();
        if (w == null) return 1f;
        double player = w.method_4495();
        // a non-positive GUI scale falls back to no scaling
        return player <= 0 ? 1f : (float) (scale() / player);
    }

    /** Converts a GUI coordinate into logical units (undoes matrixScale, then floors). */
    public static int toU(double guiCoord) {
        float k = matrixScale();
        // Flooring keeps a pointer inside the logical cell it covers.
        return (int) Math.floor(k <= 0 ? guiCoord : guiCoord / k);
    }

    /** Pushes the matrix scale so drawing below works in logical units; pair with pop. */
    public static void push(class_332 ctx) {
        // Every push must be matched by pop on the same context, or later drawing stays scaled.
        float k = matrixScale();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(k, k, 1f);
    }

    public static void pop(class_332 ctx) {
        ctx.method_51448().method_22909();
    }

    private static class_1041 window() {
        class_310 mc = class_310.method_1551();
        return mc == null ? null : mc.method_22683();
    }
}
