package ignis.votivess.ui.gallery;

/**
 * Every coordinate the gallery uses, in Minecraft PIXELS (logical, post
 * GUI-scale). One formula per layout mode, compact (portrait) or landscape.
 */
public record GalleryLayout(
        boolean compact, int w, int h, int strips,
        int backX, int backY, int titleY, int ruleY, int headH,
        int stripX0, int stripY0, int top, int listTop, int leftX0, int leftX1, int leftBottom,
        int sessX, int sessY, int sessRuleY, int rightX1,
        int cardsX0, int cardsTop, int cardsBottom, int cardW, int thumbH, int capH, int cardGap, int rowStep,
        int cols, int footerY, int modalW) {
    // geometry (px)
    public static final int STRIP_H = 20, STRIP_STEP = 24;
    public static final int DD_X = 16, DD_H = 16, DD_MAX_W = 320, DD_GAP = 12;
    public static final int CONT_H = 18;
    public static final int DAYS_DY = 16;   // days line under the continue button
    public static final int FOOTER_H = 24;
    // storage strip: 192px wide, 72px above the footer; 4px bar 14px below,
    // text 23 below, limit line 34 below
    public static final int STORAGE_W = 192, STORAGE_H = 48, STORAGE_UP = 72;
    public static final int STORAGE_BAR_DY = 14, STORAGE_BAR_H = 4;
    public static final int STORAGE_TEXT_DY = 23, STORAGE_LIMIT_DY = 34;
    public static final int SETTINGS_DY = 7;  // button top inside the footer band
    public static final int FOOT_GAP = 14;


    public static GalleryLayout of(boolean compact, int w, int h, int strips, boolean hasContinue) {
        if (compact) {
            // portrait: everything stacked in one column, cards below the strips
            int t = 32 + STRIP_STEP * strips;
            // Compact mode always lays out at least three columns, even when they do not fit
            // within w.
            int cols = Math.max(3, (w - 20) / 140);
            return new GalleryLayout(true, w, h, strips,
                    8, 10, 10, 24, 28,
                    16, 32, t, t, 16, 16, t,
                    16, t + 22, t + 36, w - 16,
                    16, t + 42, h - 32, 128, 72, 18, 12, 102,
                    cols, h - 22, 260);
        }
        // landscape: left pane (strips + session log), right = cards pane
        int top = 76 + STRIP_STEP * Math.max(0, strips - 1);
        int footerY = h - 8 - FOOTER_H;   // the bottom shelf edge
        int rightX1 = w - 32;
        // The landscape column count is always at least one. For example, at w=1000:
        // (968-240+16)/176 gives 4 columns.
        int cols = Math.max(1, (rightX1 - 240 + 16) / 176);
        return new GalleryLayout(false, w, h, strips,
                8, 16, 16, 30, 40,
                32, 48, top, top + (hasContinue ? 26 : 0) + 16, 32, 224, h - 112,
                240, top + 4, top + 20, rightX1,
                240, top + 28, footerY - 8,
                160, 90, 20, 16, 122,
                cols, footerY, 300);
    }

    /**
     * Proportions → pixel widths for the storage bar.
     * Width follows the DATA, never the text: a zero part takes ZERO width, a
     * non-zero part at least one pixel, and the remainder goes to the LAST part,
     * so the parts fill the bar edge to edge.
     */
    public static int[] storageBarWidths(int w, long[] parts) {
        int[] out = new int[parts.length];
        double total = 0;
        for (long p : parts) total += p;
        if (total <= 0 || w <= 0) {
            // When the total is empty or the width is non-positive, the whole bar goes to the last
            // part, which is the free part in storageBar.
            out[parts.length - 1] = Math.max(0, w);
            return out;
        }
        int used = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            // Each non-zero part rounds to at least 1 px, and no part exceeds the width that is
            // left. For example, with w=10 and parts {1,0,0,99}, the widths are {1,0,0,9}.
            int pw = (int) Math.round(w * (parts[i] / total));
            if (parts[i] > 0) pw = Math.max(1, pw);
            pw = Math.min(pw, w - used);
            out[i] = pw;
            used += pw;
        }
        // The last part takes whatever remains, so the widths always sum to w.
        out[parts.length - 1] = w - used;
        return out;
    }

    /** y of the storage strip. */
    public int storageY() { return footerY - STORAGE_UP; }

    /** x0,y of the left settings button. */
    public int[] settingsAt() {
        return compact ? new int[]{16, footerY} : new int[]{leftX0, footerY + SETTINGS_DY};    }

    public int stripY(int i) { return stripY0 + STRIP_STEP * i; }

    public int stripX1() { return rightX1; }

    public int gridW() { return cols * cardW + (cols - 1) * cardGap; }

    public int cardH() { return thumbH + capH; }

    public int cardsBarX() { return compact ? Math.min(cardsX0 + gridW() + 4, w - 4) : rightX1 + 4; }

    /** Dropdown width given the measured continue button width (+12 gutter). */
    public int dropdownW(int contW) {
        // The continue button and its gap take their space from the dropdown only when the button
        // has a width. The result stays within 0..DD_MAX_W.
        int free = w - 32 - (contW > 0 ? contW + DD_GAP : 0);
        return Math.max(0, Math.min(DD_MAX_W, free));
    }
}
