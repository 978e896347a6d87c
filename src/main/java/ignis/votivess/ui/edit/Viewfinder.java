/*
 * Draws the edit screen's frame preview and routes mouse input inside it. render paints the
 * picture supplied by FrameSource, dims everything outside the format rectangle, marks its
 * corners, and draws the text layout, selection, depth-of-field focus handle, capture flash and an
 * optional overlay. renderLabels draws the caption row above it, where a timed notice plate (saved
 * file, error) takes the place of the right-hand label while notices are queued. The geometry and
 * scale stored by render are what the focus hit test and the describe methods use later, so input
 * and diagnostics reflect the last rendered frame. Clicks are claimed in a fixed priority: plate
 * links, source links, focus handle, text tool, then the empty area handed back to the source.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameText;
import ignis.votivess.frame.GlyphMetrics;
import ignis.votivess.frame.TextLayer;
import ignis.votivess.frame.TextLayout;
import ignis.votivess.frame.TextPreview;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Two coordinate spaces meet here: x, y, w, h, labels and mouse hits are in GUI units, while
 * FrameSource.Geometry and the text layouts are in units scaled by the factor s passed to render.
 */
final class Viewfinder {
    /**
     * Corner-bracket length, thickness and outward offset, in GUI units; renderFormat multiplies
     * each by s.
     */
    private static final int CORNER = 10;
    private static final int CORNER_T = 2;
    private static final int CORNER_OUT = 3;
    private static final int WORKSHOP_EDGE = 0x47e8e2d8;
    static final String LABEL = "КАДР";

    private final EditHost host;
    private final FrameSource source;
    private final DayLogs lines;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Defaults for the caption and plate rows, used until placeLabels is called.
     */
    private int labelY = 34;
    private int plateY = 30;
    private boolean compact;

    /**
     * Widths, positions and strings recorded by the last renderLabels call so that dump can report
     * what was actually drawn.
     */
    private int titleW;
    private int leftX;
    private int leftW;
    private int rightX;
    private int rightW;
    private String leftText;
    private String rightText;
    private boolean rightCut;

    /**
     * Layout cache: the first layout is sized to the on-screen format rectangle, the second to the
     * output frame; the -1 sizes force a build on first use.
     */
    private TextLayout.Layout layout;
    private TextLayout.Layout outLayout;
    private ProjectState.Text layoutText;
    private Map<String, ProjectLog.RpLine> layoutLines;
    private Object layoutBook;
    private int layoutW = -1;
    private int layoutH = -1;
    private int layoutOutW = -1;
    private int layoutOutH = -1;
    private final TextPreview textPreview = new TextPreview();
    /**
     * Whether the last text draw went through textPreview rather than TextLayer; describeCrisp
     * reports it.
     */
    private boolean lastViaFbo;
    /**
     * Geometry and scale from the last render; focus hit tests and describe read these between
     * frames.
     */
    private FrameSource.Geometry geo;
    private int geoS = 1;

    private String selected;
    private FrameTextTool tool;
    /**
     * No-op default so mouseReleased can run it without a null check.
     */
    private Runnable clearSelection = () -> {};

    private double mouseGx;
    private double mouseGy;
    /**
     * The mouse position converted by VssLayout.toU, used for plate link hits, the overlay and the
     * plate hover state.
     */
    private final int[] mouseU = new int[2];
    /**
     * Key of the frame last reported to the tool, so tool.frameChanged runs once per frame switch.
     */
    private String toolFrame;

    private boolean emptyPress;
    private int emptyButton;
    private boolean sourcePress;

    private FrameOverlay overlay;
    private boolean focusShown;
    private boolean focusPress;
    /**
     * Set once a "frame.focus" history gesture has been opened by dragFocus; endFocus only closes
     * a gesture when this is set.
     */
    private boolean focusGesture;
    /**
     * Offset from the cursor to the focus centre at press time, so the handle does not jump under
     * the cursor when a drag starts.
     */
    private double focusGrabX;
    private double focusGrabY;
    /**
     * The project that was current at press time; dragFocus aborts if the current project differs.
     */
    private ProjectStore focusStore;
    static final String FOCUS_TIP = "Точка фокуса — тяни";
    private static final int FOCUS_R = 7;
    private static final int FOCUS_SHADOW = 0x80000000;
    /**
     * Depth order within a frame: selection 50, focus 70, flash 80, overlay 90.
     */
    private static final float Z_FOCUS = 70f;
    private static final float Z_OVERLAY = 90f;

    Viewfinder(EditHost host, FrameSource source, DayLogs lines) {
        this.host = host;
        this.source = source;
        this.lines = lines;
    }

    void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    void placeLabels(int labelY, int plateY, boolean compact) {
        this.labelY = labelY;
        this.plateY = plateY;
        this.compact = compact;
    }

    void setTool(FrameTextTool tool, Runnable clearSelection) {
        this.tool = tool;
        this.clearSelection = clearSelection;
    }

    void setMouse(double gx, double gy) {
        this.mouseGx = gx;
        this.mouseGy = gy;
        mouseU[0] = VssLayout.toU(gx);
        mouseU[1] = VssLayout.toU(gy);
    }

    void setSelected(String ref) {
        this.selected = ref;
    }

    void setOverlay(FrameOverlay overlay) {
        this.overlay = overlay;
    }

    void setFocusShown(boolean shown) {
        // Hiding the handle ends any drag first so an open history gesture is closed rather than
        // left dangling.
        if (!shown) endFocus();
        this.focusShown = shown;
    }

    /**
     * ok is true only for saved-file notices; ms is how long the plate stays fully shown before
     * fading, and link, linkAction and copy feed the plate's two links.
     */
    private record Notice(boolean ok, String text,
                          String link, Runnable linkAction,
                          Runnable copy, long ms) {
    }

    /**
     * Notices waiting for the plate; notice is the one on screen and noticeAt is when it started
     * or the time its fade is measured from.
     */
    private final ArrayDeque<Notice> notices = new ArrayDeque<>();
    private Notice notice;
    private long noticeAt;
    /**
     * Plate layout returned by VssDraw.noticePlate: [0] left x, [1] width, then an x and width
     * pair for each link, with link i at 2+2i and 3+2i.
     */
    private int[] noticeGeo;
    private int noticeLinkDown = -1;
    private Notice copyBusy;
    private Notice copiedNotice;
    private long copiedUntil;
    private int noticeY;
    private static final long PLATE_ERR_MS = 5000L;
    private static final long PLATE_OK_MS = 6000L;
    private static final long PLATE_IN_MS = 200L;
    private static final long PLATE_OUT_MS = 500L;
    static final String COPY_LINK = "КОПИРОВАТЬ";
    static final String COPY_FAILED = "Кадр не скопирован";

    void showError(String text) {
        push(new Notice(false, text, null, null, null, PLATE_ERR_MS));
    }

    void showSaved(String fileName, Runnable openFolder, Runnable copy) {
        push(new Notice(true, fileName, "ОТКРЫТЬ ПАПКУ", openFolder, copy, PLATE_OK_MS));
    }

    void copyDone(boolean ok) {
        // copyBusy is cleared first so another copy may start; a successful result shows the
        // copied state only if the same notice is still on the plate.
        Notice n = copyBusy;
        copyBusy = null;
        if (!ok) {
            showError(COPY_FAILED);
            return;
        }
        if (n != null && n == notice) {
            copiedNotice = n;
            // Shows the copied check until now plus Consts.COPY_DONE_MS; noticeUntil keeps the
            // plate up at least that long.
            copiedUntil = class_156.method_658() + Consts.COPY_DONE_MS;
        }
    }

    void clearNotices() {
        notices.clear();
        notice = null;
        noticeGeo = null;
        noticeLinkDown = -1;
        copiedNotice = null;
    }

    /**
     * Base end time is noticeAt plus the notice's ms; a copy in flight stretches it to now so the
     * plate never expires mid-copy, and a finished copy stretches it to copiedUntil. Example:
     * noticeAt 1000, ms 6000 gives 7000, and copiedUntil 7500 raises it to 7500.
     */
    private long noticeUntil(Notice n, long now) {
        long until = noticeAt + n.ms();
        if (n == copyBusy) until = Math.max(until, now);
        if (n == copiedNotice) until = Math.max(until, copiedUntil);
        return until;
    }

    private void push(Notice n) {
        long now = class_156.method_658();
        // Pushing the notice already shown restarts its display with the fade-in already complete
        // instead of queuing a duplicate.
        if (notice != null && notice.ok() == n.ok() && notice.text().equals(n.text())) {
            noticeAt = now - PLATE_IN_MS;
            return;
        }
        // A newer notice makes earlier saved-file notices obsolete: queued ones are dropped, and a
        // visible one has noticeAt moved back so its end time becomes now and it starts fading out
        // at once.
        notices.removeIf(Notice::ok);
        if (notice != null && notice.ok() && now < noticeUntil(notice, now)) {
            noticeAt = now - notice.ms();
            copiedNotice = null;
            // Clearing copyBusy and copiedNotice stops noticeUntil from stretching the end time
            // past now.
            if (copyBusy == notice) copyBusy = null;
        }
        // Skips a notice already waiting in the queue with the same kind and text; error notices
        // otherwise stay queued in order.
        for (Notice q : notices) {
            if (q.ok() == n.ok() && q.text().equals(n.text())) return;
        }
        notices.add(n);
    }

    /**
     * -1 means no flash is running; renderFlash resets it to -1 once FLASH_MS has elapsed.
     */
    private long flashAt = -1;
    private static final long FLASH_MS = 120;

    void flash() {
        flashAt = class_156.method_658();
    }

    void invalidate() {
        // Forces both layouts to be rebuilt on the next render even if their inputs look
        // unchanged.
        layout = null;
        outLayout = null;
    }

    void release() {
        textPreview.release();
    }

    void renderLabels(class_332 ctx, class_327 font) {
        // Recorded label state is reset each call so dump never reports labels from an earlier
        // frame.
        rightW = 0;
        leftW = 0;
        titleW = 0;
        rightText = null;
        leftText = null;
        rightCut = false;
        if (compact) {
            renderCompactLabel(ctx, font);
            return;
        }
        var title = DaldelinTokens.colus(DaldelinTokens.spaced(LABEL));
        float cs = DaldelinTokens.colusScale(9f);
        DaldelinTokens.draw(ctx, font, title, x, labelY, cs, 0xffcfc5b8);
        titleW = Math.round(DaldelinTokens.width(font, title, cs));
        int lx = x + titleW + 6;
        // With no current frame only the title is drawn.
        if (host.current() == null) return;
        var p = host.project();
        ProjectState state = p == null ? null : p.state();
        String left = source.sizeLabel(state);
        if (left == null) left = "";
        ctx.method_25303(font, left, lx, labelY, 0xffcfc5b8);
        leftX = lx;
        leftW = font.method_1727(left);
        leftText = left;
        int leftEnd = lx + leftW;
        // While a notice plate is shown it takes the right side, and the right label is not drawn
        // at all.
        if (renderPlate(ctx, font)) return;
        String right = source.rightLabel(state);
        if (right == null) return;
        // The right label is right-aligned and cut to fit between the end of the left label and
        // the right edge, keeping a 12-unit gap; if nothing fits it is skipped.
        String shown = VssDraw.ellipsize(font, right, this.x + w - leftEnd - 12);
        if (shown.isEmpty()) return;
        rightW = font.method_1727(shown);
        rightX = this.x + w - rightW;
        rightText = shown;
        rightCut = !shown.equals(right);
        ctx.method_25303(font, shown, rightX, labelY, 0xff9c958b);
    }

    private void renderCompactLabel(class_332 ctx, class_327 font) {
        // The plate is drawn before the label so that its left edge is known when deciding whether
        // the label fits.
        if (host.current() == null) return;
        boolean plate = renderPlate(ctx, font);
        var p = host.project();
        String label = source.compactLabel(p == null ? null : p.state());
        if (label == null || label.isEmpty()) return;
        int lw = font.method_1727(label);
        // Drops the label when it would come within 8 units of the plate's left edge.
        if (plate && noticeGeo != null && x + lw + 8 > noticeGeo[0]) return;
        ctx.method_25303(font, label, x, labelY, 0xffcfc5b8);
        leftX = x;
        leftW = lw;
        leftText = label;
    }

    private boolean renderPlate(class_332 ctx, class_327 font) {
        long now = class_156.method_658();
        // A notice is discarded PLATE_OUT_MS after its end time, when its fade-out has finished;
        // the next queued notice then starts with noticeAt set to now.
        if (notice != null && now >= noticeUntil(notice, now) + PLATE_OUT_MS) {
            notice = null;
        }
        if (notice == null) {
            noticeGeo = null;
            notice = notices.poll();
            if (notice == null) return false;
            noticeAt = now;
        }
        long until = noticeUntil(notice, now);
        // Opacity ramps up over PLATE_IN_MS, holds at 1, then falls over PLATE_OUT_MS after the
        // end time. Example: 100 ms after start gives 0.5, and 250 ms past the end time gives 0.5.
        float a = now < until
                ? Math.min(1f, (now - noticeAt) / (float) PLATE_IN_MS)
                : 1f - (now - until) / (float) PLATE_OUT_MS;
        // The plate is anchored at the viewfinder's right edge; the opacity is clamped so it never
        // goes below zero between expiry and the next call.
        noticeGeo = VssDraw.noticePlate(ctx, font, notice.ok(), notice.text(), links(notice, now),
                x + w, plateY, Math.max(0f, a), mouseU[0], mouseU[1], noticeLinkDown);
        noticeY = plateY;
        return true;
    }

    private List<VssDraw.PlateLink> links(Notice n, long now) {
        // The open link is always enabled; the copy link is disabled while a copy runs or its
        // check is shown, and its third flag marks the copied state.
        if (n.link() == null) return List.of();
        VssDraw.PlateLink open = new VssDraw.PlateLink(n.link(), true, false);
        if (n.copy() == null) return List.of(open);
        boolean copied = n == copiedNotice && now < copiedUntil;
        return List.of(open, new VssDraw.PlateLink(COPY_LINK, n != copyBusy && !copied, copied));
    }

    private int noticeLinkAt(int mx, int my) {
        // Link hits are limited to the 14-unit plate row and to the link slots that noticeGeo
        // actually holds; disabled or zero-width links never match.
        if (notice == null || notice.link() == null || noticeGeo == null
                || my < noticeY || my >= noticeY + 14) return -1;
        List<VssDraw.PlateLink> ls = links(notice, class_156.method_658());
        for (int i = 0; i < ls.size() && 3 + 2 * i < noticeGeo.length; i++) {
            int lx = noticeGeo[2 + 2 * i];
            int lw = noticeGeo[3 + 2 * i];
            if (ls.get(i).enabled() && lw > 0 && mx >= lx && mx < lx + lw) return i;
        }
        return -1;
    }

    private void runNoticeLink(int i) {
        Notice n = notice;
        if (n == null) return;
        // Index 0 is the open-folder link; index 1 copies, but only when no copy is already in
        // flight.
        if (i == 0) {
            if (n.linkAction() != null) n.linkAction().run();
            return;
        }
        if (i == 1 && n.copy() != null && copyBusy == null) {
            // copyBusy is set before running copy so that a copyDone call made during the run
            // finds it.
            copyBusy = n;
            copiedNotice = null;
            ActionLog.note("copy");
            try {
                n.copy().run();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS edit: «" + COPY_LINK + "» не запустилось", t);
                // A throwing copy action is reported as a failed copy, unless copyDone has already
                // resolved it.
                if (copyBusy == n) copyDone(false);
            }
        }
    }

    String describeNotices() {
        // One-line text snapshot of the plate; link positions are reported at their centres, x
        // plus half the width and noticeY + 7, the middle of the 14-unit row.
        StringBuilder sb = new StringBuilder("notice=");
        if (notice == null) {
            sb.append("none");
        } else {
            sb.append(notice.ok() ? "ok '" : "err '").append(notice.text()).append('\'');
            if (noticeGeo != null) {
                sb.append(" rect=").append(noticeGeo[0]).append(',').append(noticeY)
                        .append(',').append(noticeGeo[1]).append("x14");
                if (noticeGeo.length > 3 && noticeGeo[3] > 0) {
                    sb.append(" link='").append(notice.link())
                            .append("' at=").append(noticeGeo[2] + noticeGeo[3] / 2)
                            .append(',').append(noticeY + 7);
                }
                if (noticeGeo.length > 5 && noticeGeo[5] > 0) {
                    long now = class_156.method_658();
                    boolean copied = notice == copiedNotice && now < copiedUntil;
                    sb.append(" copy='").append(COPY_LINK)
                            .append("' at=").append(noticeGeo[4] + noticeGeo[5] / 2)
                            .append(',').append(noticeY + 7)
                            .append(" copyState=").append(notice == copyBusy ? "busy"
                                    : copied ? "done" : "ready");
                    if (copied) sb.append(" checkMs=").append(copiedUntil - now);
                }
            }
        }
        sb.append(" queue=").append(notices.size());
        return sb.toString();
    }

    /**
     * s is the factor from GUI units to geometry units, so the source is asked for geometry with
     * the viewfinder rectangle multiplied by s.
     */
    void render(class_332 ctx, class_327 font, int s, int mx, int my) {
        ctx.method_25294(x, y, x + w, y + h, 0xff0a0705);
        if (host.mode() == EditHost.Mode.WORKSHOP) {
            VssDraw.border(ctx, x - 1, y - 1, w + 2, h + 2, 1, WORKSHOP_EDGE);
        }
        this.geoS = s;
        var f = host.current();
        var p = host.project();
        ProjectState state = p == null ? null : p.state();
        FrameSource.Geometry g = source.geometry(state, x * s, y * s, w * s, h * s);
        geo = g;
        // Without geometry the tool is told there is no text area, and only the source's state
        // drawings are painted.
        if (g == null) {
            if (tool != null) tool.geometry(null, 0, 0, 1, 1, s, x, false);
            source.drawStates(ctx, font, null, mx, my);
            return;
        }
        // The picture and format frame are drawn scaled by 1/s so that geometry units map back
        // onto GUI pixels; the scale is removed before the GUI-space drawing that follows.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(1f / s, 1f / s, 1f);
        source.drawPicture(ctx, g);
        if (g.textOk()) {
            renderFormat(ctx, s, g);
        }
        ctx.method_51448().method_22909();
        if (source instanceof FrameUnderlay u) u.drawUnderText(ctx, font, g, mx, my);
        // The tool is notified once whenever the current frame's key differs from the last one it
        // saw.
        if (tool != null && f != null && !f.key().equals(toolFrame)) {
            toolFrame = f.key();
            tool.frameChanged();
        }
        if (g.textOk() && state != null) {
            int fx0 = g.fx0();
            int fy0 = g.fy0();
            int fw = g.fx1() - g.fx0();
            int fh = g.fy1() - g.fy0();
            TextLayout.Layout l = layout(state, fw, fh);
            // The output-sized layout is drawn through textPreview when it succeeds; otherwise the
            // on-screen layout is drawn directly at 1/s.
            lastViaFbo = textPreview.draw(ctx, outLayout, fx0, fy0, fw, fh, s);
            if (!lastViaFbo) TextLayer.draw(ctx, l, fx0, fy0, 1f / s);
            // The tool gets the layout geometry before its overlay is drawn, so hit tests and
            // handles match this frame.
            if (tool != null) tool.geometry(l, fx0, fy0, fw, fh, s, x, true);
            if (selected != null) renderSelection(ctx, l, fx0, fy0, s);
            if (tool != null) tool.renderOverlay(ctx, mouseGx, mouseGy);
            renderFocus(ctx, state);
            renderFlash(ctx, s, g.fx0(), g.fy0(), g.fx1(), g.fy1());
        } else if (tool != null) {
            tool.geometry(null, 0, 0, 1, 1, s, x, false);
        }
        if (overlay != null) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, Z_OVERLAY);
            overlay.render(ctx, font, g, mx, my);
            ctx.method_51448().method_22909();
        }
        source.drawStates(ctx, font, g, mx, my);
    }

    private double[] focusCenter(ProjectState state) {
        FrameSource.Geometry g = geo;
        // Returns the focus centre in geometry units, or null when the handle is hidden, there is
        // no usable text area, or depth of field is off. Example: fx0 100, format width 800, focus
        // x 0.25 gives 300.
        if (!focusShown || g == null || !g.textOk() || state == null) return null;
        ProjectState.Dof dof = state.frame().effects().dof();
        if (!dof.on()) return null;
        return new double[]{g.fx0() + dof.focus().x() * (g.fx1() - g.fx0()),
                            g.fy0() + dof.focus().y() * (g.fy1() - g.fy0())};
    }

    private ProjectState currentState() {
        var p = host.project();
        // A closed project counts as no state, so focus hit tests and drags ignore it.
        return p == null || p.isClosed() ? null : p.state();
    }

    private static double phys(double gui) {
        // Converts a GUI coordinate into geometry units by multiplying it by the game window's
        // scale factor.
        return gui * class_310.method_1551().method_22683().method_4495();
    }

    boolean focusHovered(double gx, double gy) {
        double[] c = focusCenter(currentState());
        if (c == null) return false;
        // Square hit box, not a circle, with a half-side of FOCUS_R + 0.5 scaled by geoS; at geoS
        // 2 the cursor must be within 15 units on each axis.
        double r = (FOCUS_R + 0.5) * geoS;
        return Math.abs(phys(gx) - c[0]) <= r && Math.abs(phys(gy) - c[1]) <= r;
    }

    private void renderFocus(class_332 ctx, ProjectState state) {
        double[] c = focusCenter(state);
        if (c == null) return;
        // The centre is divided back by s into GUI units; s is clamped to at least 1.
        int s = Math.max(1, geoS);
        int cx = (int) Math.round(c[0] / s);
        int cy = (int) Math.round(c[1] / s);
        boolean hover = focusPress || focusHovered(mouseGx, mouseGy);
        int col = hover ? 0xffffc489 : 0xffe8823c;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, Z_FOCUS);
        // The shadow copy of the icon and dot is drawn one unit down and right under the coloured
        // one; a pressed or hovered handle uses the lighter colour.
        Icons.draw(ctx, Icons.FOCUS, cx - FOCUS_R + 1, cy - FOCUS_R + 1, FOCUS_SHADOW);
        Icons.draw(ctx, Icons.FOCUS, cx - FOCUS_R, cy - FOCUS_R, col);
        ctx.method_25294(cx, cy, cx + 3, cy + 3, FOCUS_SHADOW);
        ctx.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, col);
        ctx.method_51448().method_22909();
    }

    private void pressFocus(double gx, double gy) {
        // Called only after focusHovered returned true, so c is not null here.
        double[] c = focusCenter(currentState());
        focusPress = true;
        focusGesture = false;
        focusStore = host.project();
        focusGrabX = c[0] - phys(gx);
        focusGrabY = c[1] - phys(gy);
    }

    private boolean dragFocus(double gx, double gy) {
        FrameSource.Geometry g = geo;
        var p = host.project();
        // The drag is abandoned if the project changed or closed or the format rectangle has no
        // area, which also avoids dividing by zero below.
        if (p == null || p != focusStore || p.isClosed() || g == null
                || g.fx1() <= g.fx0() || g.fy1() <= g.fy0()) {
            endFocus();
            return true;
        }
        // The cursor plus grab offset becomes a fraction of the format rectangle, clamped to 0..1.
        // Example: fx0 100, width 800, cursor 500, grab -10 gives u 0.4875.
        double u = (phys(gx) + focusGrabX - g.fx0()) / (g.fx1() - g.fx0());
        double v = (phys(gy) + focusGrabY - g.fy0()) / (g.fy1() - g.fy0());
        var at = new ProjectState.Vec2(Math.max(0, Math.min(1, u)), Math.max(0, Math.min(1, v)));
        ProjectState st = p.state();
        ProjectState.Effects e = st.frame().effects();
        // An unchanged position applies nothing and opens no gesture.
        if (at.equals(e.dof().focus())) return true;
        // A "frame.focus" history gesture is opened before the first real change of a drag;
        // endFocus closes it.
        if (!focusGesture) {
            p.history().beginGesture("frame.focus");
            focusGesture = true;
        }
        p.apply(st.withFrame(st.frame().withEffects(e.withDof(e.dof().withFocus(at)))),
                "frame.focus");
        return true;
    }

    private void endFocus() {
        // Closes the history gesture only if this drag opened it, the store is still open, and the
        // open gesture still carries the "frame.focus" key, so another gesture is never ended
        // here.
        if (focusGesture && focusStore != null && !focusStore.isClosed()
                && focusStore.history().inGesture()
                && "frame.focus".equals(focusStore.history().gestureKey())) {
            focusStore.history().endGesture();
        }
        focusPress = false;
        focusGesture = false;
        focusStore = null;
    }

    String describeFocus() {
        // Reports the focus position in GUI units together with the stored fractions and whether a
        // drag is in progress.
        ProjectState st = currentState();
        double[] c = focusCenter(st);
        if (c == null) return "focus=hidden shown=" + focusShown;
        int s = Math.max(1, geoS);
        var f = st.frame().effects().dof().focus();
        return String.format(Locale.ROOT,
                "focus=%d,%d frac=%.4f,%.4f dragging=%s",
                Math.round(c[0] / s), Math.round(c[1] / s), f.x(), f.y(), focusPress);
    }

    private static void renderFormat(class_332 ctx, int s, FrameSource.Geometry g) {
        int px = g.picX();
        int py = g.picY();
        int pw = g.picW();
        int ph = g.picH();
        int fx0 = g.fx0();
        int fy0 = g.fy0();
        int fx1 = g.fx1();
        int fy1 = g.fy1();
        int scrim = 0x9e080503;
        // Four scrim strips dim the picture outside the format rectangle: full-width strips above
        // and below it, and side strips between them.
        ctx.method_25294(px, py, px + pw, fy0, scrim);
        ctx.method_25294(px, fy1, px + pw, py + ph, scrim);
        ctx.method_25294(px, fy0, fx0, fy1, scrim);
        ctx.method_25294(fx1, fy0, px + pw, fy1, scrim);
        // The thin border is drawn only when the format rectangle is smaller than the picture on
        // at least one side.
        boolean inset = fx0 > px || fy0 > py || fx1 < px + pw || fy1 < py + ph;
        if (inset) {
            VssDraw.border(ctx, fx0 - s, fy0 - s, fx1 - fx0 + 2 * s, fy1 - fy0 + 2 * s, s, 0x4de8e2d8);
        }
        int out = CORNER_OUT * s;
        int len = CORNER * s;
        int t = CORNER_T * s;
        // Corner brackets sit out + t beyond each format edge. Example at s 2: out 6, len 20, t 4,
        // so the left bracket starts at fx0 - 10.
        int l = fx0 - out - t;
        int r = fx1 + out + t;
        int tp = fy0 - out - t;
        int b = fy1 + out + t;
        int c = 0xffe8823c;
        ctx.method_25294(l, tp, l + len, tp + t, c);
        ctx.method_25294(l, tp + t, l + t, tp + len, c);
        ctx.method_25294(r - len, tp, r, tp + t, c);
        ctx.method_25294(r - t, tp + t, r, tp + len, c);
        ctx.method_25294(l, b - t, l + len, b, c);
        ctx.method_25294(l, b - len, l + t, b - t, c);
        ctx.method_25294(r - len, b - t, r, b, c);
        ctx.method_25294(r - t, b - len, r, b - t, c);
    }

    private TextLayout.Layout layout(ProjectState state, int fw, int fh) {
        Map<String, ProjectLog.RpLine> ls = lines.lines(state);
        Object book = FrameText.cachedBook();
        // Output size comes from the host, clamped to at least 1.
        int ow = Math.max(1, host.frameW());
        int oh = Math.max(1, host.frameH());
        // Inputs are compared by identity, so only a new text, lines map or book object triggers a
        // rebuild.
        boolean text = layoutText != state.text() || layoutLines != ls || layoutBook != book;
        GlyphMetrics font = GlyphMetrics.of(class_310.method_1551().field_1772);
        if (layout == null || text || layoutW != fw || layoutH != fh || layoutOutH != oh) {
            // Both layouts use the output height oh as the third argument, so text sizing follows
            // the saved frame height, not the on-screen height.
            layout = TextLayout.layout(state.text(), ls, Math.max(1, fw), Math.max(1, fh), oh, font);
        }
        // Раскладка в размере сохранения — для превью текста через FBO.
        if (outLayout == null || text || layoutOutW != ow || layoutOutH != oh) {
            outLayout = TextLayout.layout(state.text(), ls, ow, oh, oh, font);
        }
        // Cache keys are stored after both layouts are built so the next call compares against
        // this frame's inputs.
        layoutText = state.text();
        layoutLines = ls;
        layoutBook = book;
        layoutW = fw;
        layoutH = fh;
        layoutOutW = ow;
        layoutOutH = oh;
        return layout;
    }

    private void renderFlash(class_332 ctx, int s, int fx0, int fy0, int fx1, int fy1) {
        if (flashAt < 0) return;
        long t = class_156.method_658() - flashAt;
        // Once FLASH_MS has passed the flash is cleared and nothing is drawn.
        if (t >= FLASH_MS) {
            flashAt = -1;
            return;
        }
        // Opacity falls linearly from 1 to 0; 60 ms in, k is 0.5.
        float k = 1f - (float) t / FLASH_MS;
        // Над слоем выделения, под оверлеем.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(1f / s, 1f / s, 1f);
        ctx.method_51448().method_46416(0, 0, 80f);
        ctx.method_25294(fx0, fy0, fx1, fy1, DaldelinTokens.alpha(0x59ffffff, k));
        ctx.method_51448().method_22909();
    }

    private void renderSelection(class_332 ctx, TextLayout.Layout l, int fx0, int fy0, int s) {
        TextLayout.Item item = null;
        TextLayout.Group group = null;
        // The whole layout is scanned and the last item whose ref matches wins, together with its
        // group.
        for (TextLayout.Group g : l.groups()) {
            for (TextLayout.Item it : g.items()) {
                if (it.ref().equals(selected)) {
                    item = it;
                    group = g;
                }
            }
        }
        if (item == null) return;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(1f / s, 1f / s, 1f);
        ctx.method_51448().method_46416(0, 0, 50f);
        TextLayout.Rect gb = group.frame();
        // The group frame and the item get borders one s outside their bounds; a short bar 2s wide
        // and 10s tall marks the item's left side.
        VssDraw.border(ctx, fx0 + gb.x() - s, fy0 + gb.y() - s, gb.w() + 2 * s, gb.h() + 2 * s, s, 0x61e8e2d8);
        TextLayout.Rect b = item.bounds();
        VssDraw.border(ctx, fx0 + b.x() - s, fy0 + b.y() - s, b.w() + 2 * s, b.h() + 2 * s, s, 0xffe8823c);
        ctx.method_25294(fx0 + b.x() - 4 * s, fy0 + b.y(), fx0 + b.x() - 2 * s, fy0 + b.y() + 10 * s, 0xffe8823c);
        ctx.method_51448().method_22909();
    }

    boolean contains(int mx, int my) {
        // Half-open test: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    boolean mouseClicked(double gx, double gy, int mx, int my) {
        // A plate link is only armed on press; it runs on release, and only if released over the
        // same link.
        int link = noticeLinkAt(mx, my);
        if (link >= 0) {
            noticeLinkDown = link;
            return true;
        }
        if (source.clickLink(mx, my)) {
            sourcePress = true;
            return true;
        }
        if (!contains(mx, my)) return false;
        // Any leftover source, focus or overlay gesture is cancelled before a new press inside the
        // viewfinder.
        cancelGesture();
        if (focusHovered(gx, gy)) {
            pressFocus(gx, gy);
            return true;
        }
        if (tool != null && tool.mouseClicked(gx, gy, EditorShell.shiftDown())) return true;
        // A left press that no handle or tool claims becomes an empty-area press, even if the
        // source ignores it.
        emptyPress = true;
        emptyButton = 0;
        source.pressEmpty(gx, gy, emptyButton, EditorShell.shiftDown());
        return true;
    }

    boolean pressOther(double gx, double gy, int button, int mx, int my) {
        // Other buttons are refused while another press or a tool drag is active, and are only
        // claimed when the source accepts them.
        if (!contains(mx, my) || emptyPress || tool != null && tool.pressed()) return false;
        if (!source.pressEmpty(gx, gy, button, EditorShell.shiftDown())) return false;
        emptyPress = true;
        emptyButton = button;
        return true;
    }

    boolean mouseDragged(double gx, double gy, int button) {
        // Drags go to whichever press started them; left-button drags check focus, then the tool,
        // before empty-area drags.
        if (button == 0 && focusPress) return dragFocus(gx, gy);
        if (button == 0 && tool != null && tool.pressed()) return tool.mouseDragged(gx, gy);
        if (emptyPress && button == emptyButton) return source.dragEmpty(gx, gy);
        return false;
    }

    boolean mouseReleased(double gx, double gy, int button, int mx, int my) {
        if (button == 0) {
            if (noticeLinkDown >= 0) {
                int down = noticeLinkDown;
                noticeLinkDown = -1;
                // The armed link is cleared before the check, so a release off the link cancels
                // it.
                if (noticeLinkAt(mx, my) == down) runNoticeLink(down);
                return true;
            }
            if (sourcePress) {
                sourcePress = false;
                source.releaseEmpty(gx, gy);
                return true;
            }
            if (focusPress) {
                endFocus();
                return true;
            }
            if (tool != null && tool.pressed()) return tool.mouseReleased();
        }
        if (emptyPress && button == emptyButton) {
            emptyPress = false;
            boolean gesture = source.releaseEmpty(gx, gy);
            // A left click on the empty area that the source did not turn into a gesture clears
            // the selection.
            if (!gesture && button == 0) clearSelection.run();
            return true;
        }
        return false;
    }

    boolean wheel(double gx, double gy, double amount, int mx, int my) {
        // Wheel input goes to the source only inside the viewfinder.
        return contains(mx, my) && source.wheelEmpty(gx, gy, amount);
    }

    void cancelGesture() {
        // Resets source, empty-press, focus and overlay gesture state together so no stale press
        // survives.
        source.cancelGesture();
        emptyPress = false;
        endFocus();
        if (overlay != null) overlay.cancelGesture();
    }

    Cursors.Kind cursor() {
        // The overlay's cursor wins when it is hit inside the viewfinder; a null from it falls
        // through to the checks below.
        if (overlay != null && contains(mouseU[0], mouseU[1])
                && overlay.hit(mouseU[0], mouseU[1])) {
            Cursors.Kind k = overlay.cursor(mouseU[0], mouseU[1]);
            if (k != null) return k;
        }
        if (focusPress || focusHovered(mouseGx, mouseGy)) return Cursors.Kind.HAND;
        if (tool != null && (tool.pressed() || tool.handleHovered(mouseGx, mouseGy)
                || tool.textHovered(mouseGx, mouseGy))) {
            return Cursors.Kind.HAND;
        }
        Cursors.Kind k = source.cursor(mouseGx, mouseGy);
        // The arrow cursor is used when the source gives none.
        return k == null ? Cursors.Kind.ARROW : k;
    }

    void dump(LayoutDump d, class_327 font) {
        // Records element rectangles for layout checks; the plate text is placed 17 units right of
        // the plate's left edge and 3 below its top.
        d.add("vf", null, x, y, w, h);
        if (titleW > 0) {
            d.add("vf.title", null, x, labelY, titleW, 9).text(LABEL, LayoutDump.Font.COLUS, 9f);
        }
        if (leftText != null && leftW > 0) {
            d.vanilla("vf.label", null, font, leftText, leftX, labelY);
        }
        if (rightText != null && rightW > 0) {
            d.vanilla("vf.pack", null, font, rightText, rightX, labelY)
                    .ellipsized(rightCut, null);
        }
        if (notice != null && noticeGeo != null) {
            d.add("vf.plate", null, noticeGeo[0], noticeY,
                    noticeGeo[1], VssDraw.plateHeight());
            d.add("vf.plate.text", "vf.plate",
                        noticeGeo[0] + 17, noticeY + 3,
                    Icons.widthWithNumero(font, notice.text()), 8)
                    .text(notice.text(), LayoutDump.Font.VANILLA, 8f);
            // Link entries are recorded only for slots with a positive width in noticeGeo.
            if (noticeGeo.length > 3 && noticeGeo[3] > 0) {
                d.vanilla("vf.plate.link", "vf.plate", font, notice.link(),
                        noticeGeo[2], noticeY + 3);
            }
            if (noticeGeo.length > 5 && noticeGeo[5] > 0) {
                d.vanilla("vf.plate.copy", "vf.plate", font, COPY_LINK,
                        noticeGeo[4], noticeY + 3);
            }
        }
    }

    String describeCrisp() {
        TextLayout.Layout p = layout;
        TextLayout.Layout o = outLayout;
        StringBuilder sb = new StringBuilder("path=")
                .append(lastViaFbo ? "fbo" : "direct").append(' ')
                .append(textPreview.describe());
        // Compares the on-screen layout with the output-sized one; without both there is nothing
        // to compare.
        if (p == null || o == null) return sb.append(" text=none").toString();
        sb.append(" out=").append(o.frameW()).append('x').append(o.frameH())
                .append(" frame=").append(p.frameW()).append('x').append(p.frameH());
        // Scale factors from on-screen to output units; a frame 400 wide against output 1920 gives
        // kx 4.8.
        double kx = o.frameW() / (double) p.frameW();
        double ky = o.frameH() / (double) p.frameH();
        List<TextLayout.Item> pi = p.items();
        List<TextLayout.Item> oi = o.items();
        // Wraps count as equal only if the item counts match and each item has the same number of
        // rows in both layouts.
        boolean rowsEq = pi.size() == oi.size();
        boolean platesEq = true;
        double dev = 0;
        int rows = 0;
        TreeSet<String> pxs = new TreeSet<>();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < Math.min(pi.size(), oi.size()); i++) {
            TextLayout.Item a = pi.get(i);
            TextLayout.Item b = oi.get(i);
            if (a.rows().size() != b.rows().size()) rowsEq = false;
            lines.append(String.format(Locale.ROOT,
                    " | %s size=%d→%.1f px=%s rows=%d",
                    b.ref(), b.size(), TextLayout.sizeEff(b.size(), o.outH()),
                    fmtPx(b.px()), b.rows().size()));
            for (int r = 0; r < Math.min(a.rows().size(), b.rows().size()); r++) {
                TextLayout.Row ra = a.rows().get(r);
                TextLayout.Row rb = b.rows().get(r);
                if (ra.plateWidth() != rb.plateWidth()) platesEq = false;
                pxs.add(fmtPx(rb.px()));
                TextLayout.Rect qa = ra.rect();
                TextLayout.Rect qb = rb.rect();
                // The deviation is the largest gap between an on-screen row edge scaled to output
                // units and the matching output row edge.
                dev = Math.max(dev, Math.abs(qa.x() * kx - qb.x()));
                dev = Math.max(dev, Math.abs(qa.y() * ky - qb.y()));
                dev = Math.max(dev, Math.abs(qa.right() * kx - qb.right()));
                dev = Math.max(dev, Math.abs(qa.bottom() * ky - qb.bottom()));
                rows++;
            }
        }
        double frameDev = 0;
        // Group frames are compared the same way, up to the shorter list.
        for (int i = 0; i < Math.min(p.groups().size(), o.groups().size()); i++) {
            TextLayout.Rect qa = p.groups().get(i).frame();
            TextLayout.Rect qb = o.groups().get(i).frame();
            frameDev = Math.max(frameDev, Math.max(Math.max(
                    Math.abs(qa.x() * kx - qb.x()), Math.abs(qa.y() * ky - qb.y())),
                    Math.max(Math.abs(qa.right() * kx - qb.right()),
                            Math.abs(qa.bottom() * ky - qb.bottom()))));
        }
        sb.append(String.format(Locale.ROOT, " groupFrameDevPx=%.2f", frameDev));
        sb.append(" rows=").append(rows)
                .append(" wraps=").append(rowsEq ? "equal" : "DIFF")
                .append(" plates=").append(platesEq ? "equal" : "DIFF")
                .append(String.format(Locale.ROOT,
                        " maxDevPx=%.2f scale=%.3f", dev, ky))
                .append(" pxOut=").append(pxs).append(lines);
        return sb.toString();
    }

    private static String fmtPx(float px) {
        // Whole values print without decimals, others with three: 12.0 gives "12" and 12.5 gives
        // "12.500".
        return px == Math.rint(px) ? Integer.toString((int) px)
                : String.format(Locale.ROOT, "%.3f", px);
    }

    String describe() {
        StringBuilder sb = new StringBuilder("vf=").append(x).append(',').append(y)
                .append(',').append(w).append('x').append(h);
        FrameSource.Geometry g = geo;
        if (g == null) return sb.append(" picture=none").toString();
        int s = Math.max(1, geoS);
        // Picture and format rectangles are reported in GUI units by dividing by s; formatPx gives
        // the raw geometry size.
        sb.append(" pic=").append(g.picX() / s).append(',').append(g.picY() / s)
                .append(',').append(g.picW() / s).append('x').append(g.picH() / s)
                .append(" format=").append(g.fx0() / s).append(',').append(g.fy0() / s)
                .append(',').append((g.fx1() - g.fx0()) / s).append('x')
                .append((g.fy1() - g.fy0()) / s)
                .append(" formatPx=").append(g.fx1() - g.fx0()).append('x')
                .append(g.fy1() - g.fy0())
                .append(" text=").append(g.textOk())
                .append(" emptyPress=").append(emptyPress);
        return sb.toString();
    }
}
