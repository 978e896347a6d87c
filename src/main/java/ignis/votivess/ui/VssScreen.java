package ignis.votivess.ui;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Marker for this mod's screens.
 */
public interface VssScreen {
    static boolean isOurs(class_437 screen) {
        return screen instanceof VssScreen;
    }

    /** Whether the currently open screen is one of ours. */
    static boolean isOpen() {
        class_310 mc = class_310.method_1551();
        // This is false when no screen is open, since a null screen is not an instance of
        // VssScreen.
        return mc != null && isOurs(mc.field_1755);
    }
}
