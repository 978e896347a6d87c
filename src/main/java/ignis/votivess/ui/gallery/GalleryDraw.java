package ignis.votivess.ui.gallery;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Gallery draw helpers. Coordinates are content px; every primitive here
 * works in these coordinates.
 */
public final class GalleryDraw {
    private GalleryDraw() {}

    // pixel grid (3x7)
    private static final String[] BANG = {
            ".#.", "###", "###", "###", ".#.", "...", ".#."};
    public static final int BANG_W = 3;

    // colors
    public static final int MENU_BG = 0xFF201510;        // context menu fill
    public static final int SCROLL_W = 2;                // scrollbar strip
    // scroll rail / idle thumb
    private static final int SCROLL_TRACK = 0x12E8E2D8;
    private static final int SCROLL_THUMB = 0x80E8823C;
    public static final int STORAGE_TMP = 0xFF7A3A30;    // temp storage color

    // notice
    private static final long IN_MS = 200, HOLD_MS = 5000, OUT_MS = 500;
    private static final int PAD_X = 6, PAD_Y = 4, ICON = 7, ICON_GAP = 5;

    /**
     * Storage strip proportions (bytes) -> widths via {@link GalleryLayout#storageBarWidths}:
     * widths follow the DATA, never the label's text length. A zero part takes zero
     * width; the remainder goes to the LAST part.
     */
    public static void storageBar(class_332 ctx, int x, int y, int w, int h, long records, long snaps, long tmp, long free) {
        // Negative byte counts are clamped to zero so they cannot shrink the other parts.
        long[] parts = {Math.max(0, records), Math.max(0, snaps), Math.max(0, tmp), Math.max(0, free)};
        int[] colors = {0xFFA34E1A, 0xFFE8823C, STORAGE_TMP, 0x29E8E2D8};
        int[] widths = GalleryLayout.storageBarWidths(w, parts);
        int cx = x;
        for (int i = 0; i < parts.length; i++) {
            if (widths[i] > 0) ctx.method_25294(cx, y, cx + widths[i], y + h, colors[i]);
            cx += widths[i];
        }
    }

    /** 1px frame rim (context menu, notice). */
    public static void border(class_332 ctx, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        ctx.method_25294(x, y, x + w, y + 1, color);
        ctx.method_25294(x, y + h - 1, x + w, y + h, color);
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, color);
        ctx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** 3x7 exclamation mark, x,y = top-left. */
    public static void bang(class_332 ctx, int x, int y, int color) {
        for (int row = 0; row < BANG.length; row++)
            for (int col = 0; col < BANG_W; col++)
                if (BANG[row].charAt(col) == '#')
                    ctx.method_25294(x + col, y + row, x + col + 1, y + row + 1, color);
    }

    /** Vertical scrollbar: track plus thumb; nothing when the content fits. */
    public static void scrollbar(class_332 ctx, int x, int y0, int y1, double scroll, int content, int view, boolean hot) {
        int[] t = thumb(y0, y1, scroll, content, view);
        if (t == null) return;
        ctx.method_25294(x, y0, x + SCROLL_W, y1, SCROLL_TRACK);
        ctx.method_25294(x, t[0], x + SCROLL_W, t[1], hot ? 0xFFE8823C : SCROLL_THUMB);
    }

    /** Thumb span [top,bottom) for a track [y0,y1); null when nothing overflows. */
    public static int[] thumb(int y0, int y1, double scroll, int content, int view) {
        // No thumb is drawn when the content fits or the view is empty. This also avoids dividing
        // by a zero range below.
        if (content <= view || view <= 0) return null;
        int track = y1 - y0;
        // The thumb is at least 12 px tall. For example, a 100 px track with view 200 and content
        // 1000 gives 20.
        int h = Math.max(12, Math.round(track * view / (float) content));
        double max = content - view;
        // The scroll fraction is clamped to 0..1, so an out-of-range scroll pins the thumb to an
        // end of the track.
        int top = y0 + (int) Math.round((track - h) * Math.max(0, Math.min(1, scroll / max)));
        return new int[] {top, top + h};
    }

    /** Clamp a scroll value to the scrollable range. */
    public static double clampScroll(double scroll, int content, int view) {
        // The result lies in 0..content-view, and is 0 when the content is shorter than the view.
        return Math.max(0, Math.min(scroll, Math.max(0, content - view)));
    }

    /**
     * Clip to a content-px box. The scissor works in physical px, so bounds
     * scale by the matrix — floor/ceil keeps the clip from eating a row.
     */
    public static void scissor(class_332 ctx, int x0, int y0, int x1, int y1) {
        float k = VssLayout.matrixScale();
        // Flooring the start and ceiling the end round the clip outward. At scale 1.5, a box from
        // 3 to 7 becomes 4 to 11.
        ctx.method_44379((int) Math.floor(x0 * k), (int) Math.floor(y0 * k),
                (int) Math.ceil(x1 * k), (int) Math.ceil(y1 * k));
    }

    /** Truncate to fit maxW, appending an ellipsis. */
    public static String ellipsize(class_327 font, String s, int maxW) {
        if (font.method_1727(s) <= maxW) return s;
        String dots = "\u2026";
        int end = s.length();
        while (end > 0 && font.method_1727(s.substring(0, end).stripTrailing() + dots) > maxW) end--;
        return end == 0 ? "" : s.substring(0, end).stripTrailing() + dots;
    }

    /**
     * Word-wrap to a pixel width. Measured with {@link Icons#widthWithNumero} so
     * the drawn "№" sign counts toward the line width.
     */
    public static List<String> wrap(class_327 font, String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String probe = line.isEmpty() ? word : line + " " + word;
            // A single word wider than the width still gets its own line, because the check is
            // skipped while the line is empty.
            if (!line.isEmpty() && Icons.widthWithNumero(font, probe) > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(probe);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * A toast: fades in, holds for 5s, fades out. Notices do not steal focus.
     *
     * <p>Two flavors: {@link #show} draws a cross (a PROBLEM); {@link #ok} draws a
     * check (a CONFIRMATION). The box is BUILT from its content: {@link #lines} wraps
     * the text, {@link #width} hugs the longest wrapped line.
     */
    public static final class Notice {
        private String text;
        private long shownAt;
        private boolean ok;

        /** A problem happened. */
        public void show(String text) {
            this.text = text; this.shownAt = class_156.method_658(); this.ok = false;
        }

        /** A confirmation. */
        public void ok(String text) {
            // This sets the text and time through show, then marks the flavor, so both flavors
            // share the same timer.
            show(text); this.ok = true;
        }

        public boolean isOk() { return ok; }

        public void hide() { text = null; }

        /**
         * The notice is visible for 5.7 s in total: 200 ms in, 5000 ms hold, 500 ms out. After
         * that it counts as hidden, even though the text is kept.
         */
        public boolean visible() { return text != null && class_156.method_658() - shownAt <= IN_MS + HOLD_MS + OUT_MS; }

        public String text() { return visible() ? text : null; }

        /** The visible text wrapped to fit beside the icon within {@code maxW}. */
        public List<String> lines(class_327 font, int maxW) {
            if (!visible()) return List.of();
            // The text width is never below 1, even on a very narrow box.
            int tw = Math.max(1, maxW - 2 * PAD_X - ICON - ICON_GAP);
            if (font.method_1727(text) <= tw) return List.of(text);
            List<String> w = wrap(font, text, tw);
            if (w.size() > 2) {
                // at most two lines: the rest joins the second line, which gets elided
                w = List.of(w.get(0), String.join(" ", w.subList(1, w.size())));
            }
            List<String> out = new ArrayList<>(w.size());
            for (String s : w) out.add(ellipsize(font, s, tw));
            return out;
        }

        /**
         * Each line after the first adds 10 px to a 9 px glyph height. For one line with PAD_Y 4,
         * the height is 17.
         */
        public int height(int lines) { return 2 * PAD_Y + Math.max(0, lines - 1) * 10 + 9; }

        /** Box width hugging the longest wrapped line. 0 when hidden. */
        public int width(class_327 font, int maxW) {
            int tw = 0;
            for (String s : lines(font, maxW)) tw = Math.max(tw, font.method_1727(s));
            return tw == 0 ? 0 : 2 * PAD_X + ICON + ICON_GAP + tw;
        }

        /** The box: cross for a problem, check for a confirmation. */
        public void render(class_332 ctx, class_327 font, int x, int cy, int maxW) {
            if (!visible()) return;
            long passed = class_156.method_658() - shownAt;
            // The alpha ramps up linearly, holds at 1, then ramps down to 0. For example, at 100
            // ms it is 0.5.
            float a = passed < IN_MS ? passed / (float) IN_MS
                    : passed < IN_MS + HOLD_MS ? 1f
                    : Math.max(0, 1f - (passed - IN_MS - HOLD_MS) / (float) OUT_MS);
            List<String> ls = lines(font, maxW);
            int w = width(font, maxW), h = height(ls.size()), y = cy - h / 2;
            ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.alpha(0xE81E1812, a));
            border(ctx, x, y, w, h, DaldelinTokens.alpha(0xFF533B2A, a));
            if (ok) {
                Icons.draw(ctx, Icons.CHECK, x + PAD_X, y + PAD_Y + 2, DaldelinTokens.alpha(0xFFE8823C, a));
            } else {
                Icons.draw(ctx, Icons.CROSS, x + PAD_X, y + PAD_Y + 1, DaldelinTokens.alpha(0xFFC85050, a));
            }
            for (int i = 0; i < ls.size(); i++)
                DaldelinTokens.draw(ctx, font, class_2561.method_43470(ls.get(i)),
                        x + PAD_X + ICON + ICON_GAP, y + PAD_Y + i * 10, 1f, DaldelinTokens.alpha(0xFFE8E2D8, a));
        }
    }
}
