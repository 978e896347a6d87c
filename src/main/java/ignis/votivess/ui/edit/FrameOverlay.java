package ignis.votivess.ui.edit;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A frame-space overlay: it draws chrome over the picture and answers mouse and
 * key input given in frame coordinates.
 */
public interface FrameOverlay {
    /** Frame chrome drawn over the art. */
    void render(class_332 g, class_327 tr, FrameSource.Geometry geo, int mx, int my);
    /** Whether {@code (fx, fy)} belongs to the frame content. */
    boolean hit(int fx, int fy);
    /** A press on frame content. Returns whether still in-gesture (a drag started). */
    boolean press(int fx, int fy, int button, boolean shift);
    /** Drag motion — returns whether it changed anything. */
    boolean drag(int fx, int fy);
    /** Mouse release. Returns whether it EDITED the draft. */
    boolean release(int fx, int fy);
    /** Cancel mid-gesture or clear the selection. Returns whether it was handled. */
    boolean escape();
    /** Delete the selected group/tag. Returns whether it was handled. */
    boolean delete();
    /** Cursor for a frame position (hover). */
    Cursors.Kind cursor(int fx, int fy);
    /** Hover tooltip, if any. */
    class_2561 tip(int fx, int fy);
    /** Drop any in-flight gesture. */
    void cancelGesture();
}
