/*
 * Computes pixel geometry for the editor screen as an immutable record: the header, a 16:9
 * viewfinder, an optional timeline, the card ribbon and the right-hand panel with tabs, search,
 * list and footer. of picks the full builder for FULL and WIDE modes and the compact one
 * otherwise. Each builder sizes the side panel from the width, fits the viewfinder into what is
 * left and stacks the timeline and ribbon under it, with the remaining fields fixed per builder.
 * compact, timeline and cardsVisible answer questions from a finished layout.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.core.Consts;
import ignis.votivess.ui.VssLayout;

public record EditorLayout(VssLayout.Mode mode, int w, int h,
                           int headH, int labelY, int plateY,
                           int vfX, int vfY, int vfW, int vfH,
                           int timelineY, int timelineH, int ribbonY,
                           int cardW, int cardH, int cardStep, int ribbonH,
                           int panelX, int panelW, int tabsY0, int tabsY1,
                           int contentY, int rpHeadY, int searchY, int searchH,
                           int listY0, int listY1, int footY,
                           int editorW, int saveW, int saveH, float saveFont) {

    public static final int MARGIN = 16;
    public static final int RIBBON_GAP = 6;
    public static final int RIBBON_ARROWS = 28;
    private static final int COMPACT_ZONE_OFF = 106;

    public static EditorLayout of(VssLayout.Mode mode, int w, int h) {
        return mode == VssLayout.Mode.FULL || mode == VssLayout.Mode.WIDE
                ? full(mode, w, h) : compact(mode, w, h);
    }

    public static EditorLayout of(VssLayout.Mode mode, int w, int h, boolean timeline) {
        if (!timeline) return of(mode, w, h);
        return mode == VssLayout.Mode.FULL || mode == VssLayout.Mode.WIDE
                ? full(mode, w, h, true) : compact(mode, w, h, true);
    }

    private static EditorLayout full(VssLayout.Mode mode, int w, int h) {
        return full(mode, w, h, false);
    }

    private static EditorLayout full(VssLayout.Mode mode, int w, int h, boolean timeline) {
        // Panel width is 30% of the screen width held within 288..320, so w=1000 gives 300 and
        // w=800 gives 288.
        int p = clamp(Math.round(w * 0.30f), 288, 320);
        int vfY = 48, zoneW = w - p - MARGIN * 2;
        // Worked example for w=1000, h=600: zoneW=1000-300-32=668, the height budget of 427 allows
        // 759 wide, so frameW gives 656 and vfH=656*9/16=369.
        int vfW = frameW(zoneW, h - 173);
        int vfH = vfW * 9 / 16;
        // WIDE centres the frame in the zone, while FULL keeps it at the left margin.
        int vfX = MARGIN + (mode == VssLayout.Mode.WIDE ? (zoneW - vfW) / 2 : 0);
        int tlY = timeline ? vfY + vfH + Consts.TIMELINE_GAP : 0;
        int tlH = timeline ? Consts.TIMELINE_H : 0;
        // Without a timeline tlY and tlH stay 0 and the ribbon sits 6 below the frame.
        int ribbonY = timeline ? tlY + tlH + Consts.TIMELINE_RIBBON_GAP : vfY + vfH + 6;
        return new EditorLayout(mode, w, h, 24, 34, 30,
                vfX, vfY, vfW, vfH, tlY, tlH, ribbonY, 96, 54, 104, 72,
                w - p, p, 24, 46, 52, 52, 72, MARGIN, 94, h - 28, h - 26,
                p - 12, 104, 20, 11f);
    }

    private static EditorLayout compact(VssLayout.Mode mode, int w, int h) {
        return compact(mode, w, h, false);
    }

    private static EditorLayout compact(VssLayout.Mode mode, int w, int h, boolean timeline) {
        int p = clamp(Math.round(w * 0.36f), 232, 248);
        // A timeline takes 24 more from the height budget, so the frame shrinks to leave room for
        // it.
        int vfY = 38, zoneOff = COMPACT_ZONE_OFF + (timeline ? 24 : 0);
        int vfW = frameW(w - p - MARGIN * 2, h - zoneOff);
        int vfH = vfW * 9 / 16;
        int tlY = timeline ? vfY + vfH + Consts.TIMELINE_GAP : 0;
        int tlH = timeline ? Consts.TIMELINE_H_COMPACT : 0;
        int ribbonY = timeline ? tlY + tlH + Consts.TIMELINE_RIBBON_GAP_COMPACT : vfY + vfH + 6;
        return new EditorLayout(mode, w, h, 20, 25, 22,
                MARGIN, vfY, vfW, vfH, tlY, tlH, ribbonY, 64, 36, 70, 54,
                w - p, p, 20, 38, 42, 42, 58, 14, 76, h - 22, h - 20,
                p - 4, 92, 16, 9f);
    }

    private static int frameW(int zoneW, int zoneH) {
        // Width is the smaller of the zone width and the width a 16:9 frame of the zone height
        // needs; it is then rounded down to a multiple of 16 and kept at 16 or more, even for a
        // zero or negative zone.
        int w = Math.min(zoneW, zoneH * 16 / 9);
        return Math.max(16, w / 16 * 16);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    public boolean compact() {
        return mode == VssLayout.Mode.COMPACT;
    }

    public boolean timeline() {
        // Layouts built without a timeline set timelineH to 0, so the flag is read back from the
        // height.
        return timelineH > 0;
    }

    public int cardsVisible(int width, boolean arrows) {
        // Arrows take RIBBON_ARROWS from the width; with the full cardStep of 104, width 500 and
        // arrows give 472/104 = 4 cards, and a negative result becomes 0.
        return Math.max(0, ((arrows ? width - RIBBON_ARROWS : width) / cardStep));
    }
}
