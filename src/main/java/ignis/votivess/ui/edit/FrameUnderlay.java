package ignis.votivess.ui.edit;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Text-space chrome painted beneath the overlay. */
public interface FrameUnderlay {
    /**
     * Draws beneath the overlay, in the frame geometry the overlay also uses.
     */
    void drawUnderText(class_332 g, class_327 tr, FrameSource.Geometry geo, int mx, int my);
}
