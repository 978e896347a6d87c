package ignis.votivess.ui.edit;

import ignis.votivess.model.ProjectState;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The host that draws the picture area and handles input on its empty parts.
 */
public interface FrameSource {
    /**
     * Where the frame landed: the picture rect, the frame rect, and whether the TEXT
     * layer may be painted.
     */
    record Geometry(int picX, int picY, int picW, int picH,
                    int fx0, int fy0, int fx1, int fy1, boolean textOk) {}

    /** The fit rect for the picture area. */
    Geometry geometry(ProjectState st, int picX, int picY, int picW, int picH);

    /** Paint the picture. */
    void drawPicture(class_332 g, Geometry geo);

    /** Paint the state overlays atop the picture. */
    void drawStates(class_332 g, class_327 tr, Geometry geo, int mx, int my);

    /** The size label. */
    String sizeLabel(ProjectState st);

    /** The right-hand label. */
    String rightLabel(ProjectState st);

    /** The compact label ("size · right"), or whichever of the two is present. */
    default String compactLabel(ProjectState st) {
        String s = sizeLabel(st), r = rightLabel(st);
        // A null or empty size label yields the right label alone, with null turned into "". Both
        // labels are joined with a middle dot only when both are non-empty.
        return s == null || s.isEmpty() ? (r == null ? "" : r)
                : (r == null || r.isEmpty() ? s : s + " \u00b7 " + r);
    }

    /** A press on the empty picture area; returns whether still in-gesture (a drag started). */
    boolean pressEmpty(double mx, double my, int button, boolean shift);

    /** Drag motion — returns whether it changed anything. */
    boolean dragEmpty(double mx, double my);

    /** Mouse release. Returns whether it EDITED the draft. */
    boolean releaseEmpty(double mx, double my);

    /** Scroll over the picture area. Returns whether it acted. */
    boolean wheelEmpty(double mx, double my, double delta);

    /** @return whether the press hit a link. */
    boolean clickLink(int mx, int my);

    /** Cursor for an empty-area position. */
    Cursors.Kind cursor(double mx, double my);

    /** Drop any in-flight gesture. */
    void cancelGesture();
}
