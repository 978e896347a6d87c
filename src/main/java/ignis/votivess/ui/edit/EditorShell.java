/*
 * Hosts one editing session: it wires a viewfinder, a roleplay panel, a frame text tool, a keys
 * popup, a group style card, an optional frame overlay, a context menu and a timed notice plate
 * with a link, and routes input through them. Mouse, key and char events pass through fixed
 * priority chains in which the first part that claims an event stops it, and popups such as the
 * menu take every event while open. Rendering is split into labels, frame, roleplay and overlay
 * passes that the screen calls in turn, and the overlay pass records the tooltip rectangle that
 * dump reports. Undo and redo, style copy and paste, and context-menu edits all go to the host's
 * ProjectStore. A nested probe replays clicks, drags and typing through the live screen so
 * automation can drive the editor.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameText;
import ignis.votivess.frame.GlyphMetrics;
import ignis.votivess.logs.ChannelTable;
import ignis.votivess.logs.FormatBook;
import ignis.votivess.logs.LogTail;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.model.StyleClipboard;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.VssDraw;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

/**
 * Most public input methods return true when the event was consumed, so the calling screen stops
 * routing it elsewhere.
 */
public final class EditorShell {

    /**
     * Gap in layout units between the right edge of the keys button and the keys popup; compact
     * layouts use 0 instead.
     */
    private static final int KEYS_RIGHT = 8;

    /**
     * Vertical offset of the keys popup below the header height.
     */
    private static final int KEYS_TOP = 2;
    /**
     * Hover time before a tooltip from ownTip is returned; the timer restarts whenever the hovered
     * target changes.
     */
    private static final long TIP_DELAY_MS = 500L;
    /**
     * A Shift+slash key press toggles the popup in keyPressed, and the '?' char that follows
     * within this window is ignored in charTyped, so one keystroke toggles only once.
     */
    private static final long KEYS_CHAR_MS = 150L;

    /**
     * Mask of every modifier; a key counts as bare only when none of these bits is set.
     */
    private static final int ANY_MOD = GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL
            | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER;

    /**
     * Static, so every shell shares it; shiftDown ORs it in, and the probe sets it only around one
     * synthetic click.
     */
    private static boolean simShift;

    private final EditHost host;
    private final FrameSource source;
    private final Host screen;

    /**
     * One DayLogs instance shared by the viewfinder, roleplay panel and text tool, so all three
     * read the same loaded days.
     */
    private final DayLogs lines;
    private final Viewfinder viewfinder;
    private final RoleplayPanel roleplay;
    private final FrameTextTool tool;
    private final KeysPopup keysPopup;
    private final GroupStyleCard groupCard;
    private final Probe probe = new Probe();
    /**
     * Non-null while a context menu is open; it then takes all clicks, keys and scrolls and hides
     * tooltips.
     */
    private ContextMenu menu;
    /**
     * Set when a left press landed on a menu item, so the matching release can finish the pick.
     */
    private boolean menuPress;
    private FrameOverlay overlay;
    /**
     * True between a press the overlay accepted and its release; drags and the release go straight
     * to the overlay while it is set.
     */
    private boolean overlayDown;
    /**
     * Time of the last Shift+slash toggle, compared against KEYS_CHAR_MS in charTyped.
     */
    private long keysToggledAt;

    private boolean roleplayVisible = true;

    /**
     * Reference-size full layout used until the screen calls place.
     */
    private EditorLayout lay = EditorLayout.of(VssLayout.Mode.FULL, VssLayout.REF_W, VssLayout.REF_H);
    /**
     * Roleplay panel bounds used by inPanel; fieldH is the bottom limit.
     */
    private int panelX;
    private int panelW;
    private int fieldH;

    /**
     * Keys button rectangle; while keysW is 0 the button is never treated as hovered.
     */
    private int keysX;
    private int keysY;
    private int keysW;
    private int keysH;

    /**
     * Last mouse position in raw GUI coordinates, as given to mouseMoved.
     */
    private double lastGx;
    private double lastGy;

    /**
     * Same position divided by VssLayout.matrixScale, i.e. in layout units, used by the tail guard
     * and the action plate.
     */
    private double mouseUx;
    private double mouseUy;

    /**
     * Time of the last field blur, or -1 when the tail guard is disarmed; blurMx and blurMy hold
     * the mouse position at that moment.
     */
    private long blurAt = -1L;
    private double blurMx;
    private double blurMy;

    /**
     * Identity of what ownTip last found under the mouse; a change restarts the tipSince timer.
     */
    private Object tipTarget;
    private long tipSince;
    private int[] lastTip;
    /**
     * Rectangle and text of the tooltip drawn in the current frame, reset at the start of each
     * overlay pass so dump never reports a stale tip.
     */
    private String lastTipText;

    /**
     * The plate stays fully shown for 5000 ms, fades in over 200 ms and out over 500 ms, and
     * hovering keeps it for at least 800 ms more.
     */
    private static final long ACTION_MS = 5000L;
    private static final long ACTION_IN_MS = 200L;
    private static final long ACTION_OUT_MS = 500L;
    private static final long ACTION_HOVER_HOLD_MS = 800L;
    /**
     * Plate geometry in layout units: text inset from the plate's left edge, right padding, and
     * gap before the link.
     */
    private static final int PLATE_TEXT_X = 17;
    private static final int PLATE_PAD_R = 6;
    private static final int PLATE_LINK_GAP = 8;

    /**
     * Message, link label and the runnable started when the link is clicked.
     */
    private record ActionPlate(String text, String link, Runnable action) {
    }

    private ActionPlate actionPlate;
    private long actionAt;
    private long actionUntil;
    private boolean actionLinkDown;
    private int actionRight;
    private int actionY;
    /**
     * Geometry returned by the last plate render, read as x, width, link x and link width; it
     * stays null until the plate has been drawn once, so a new plate can't be hit before it
     * appears.
     */
    private int[] actionGeo;
    /**
     * Ellipsized text actually drawn, kept for dump so the reported width matches the drawn text.
     */
    private String actionShownText;

    /**
     * Screen-side callbacks the shell needs for tab switching, Escape with nothing to close,
     * saving and undo/redo follow-up.
     */
    public interface Host {
        void showRoleplay();

        void escapeEmpty();

        void saveFrame();

        boolean saveReady();

        void afterTravel(History.Travel travel);

        void flashTab(String tab);
    }

    /**
     * Builds the parts in dependency order: DayLogs first, then the viewfinder, then the roleplay
     * panel that needs it, then the tool whose host callbacks read and change the roleplay
     * selection.
     */
    public EditorShell(EditHost host, FrameSource source, Host screen, LocalDate tailDay) {
        this.host = host;
        this.source = source;
        this.screen = screen;
        this.lines = new DayLogs(tailDay);
        this.viewfinder = new Viewfinder(host, source, lines);
        this.roleplay = new RoleplayPanel(host, lines, viewfinder);
        this.keysPopup = new KeysPopup(host.mode());
        this.groupCard = new GroupStyleCard(host);
        // Every field blur arms the tail guard through fieldBlurred.
        this.roleplay.setOnBlur(this::fieldBlurred);
        // The tool takes its selected line from the roleplay editor; selecting a line also shows
        // the roleplay panel before opening that line.
        this.tool = new FrameTextTool(host, lines, new FrameTextTool.Host() {
            @Override
            public String selectedLine() {
                return roleplay.openRef();
            }

            @Override
            public void selectLine(String ref) {
                showRoleplay();
                roleplay.selectLine(ref);
            }

            @Override
            public void clearLine() {
                roleplay.closeEditor();
            }
        });
        // Lets the roleplay panel read and clear the tool's group selection without holding the
        // tool itself.
        roleplay.setFrameGroup(tool::selectedGroup, tool::clearGroup);

        // The callback given with the tool closes the line editor and clears the group, so the
        // viewfinder can drop both selections at once.
        viewfinder.setTool(tool, () -> {
            roleplay.closeEditor();
            tool.clearGroup();
        });
        // The format book loads in the background; the viewfinder is invalidated once it is ready
        // so the frame text is redrawn with it.
        FrameText.preloadBook(viewfinder::invalidate);
    }

    /**
     * Stores the layout and hands each part its region; the plate is anchored to the viewfinder's
     * right edge at the layout's plate row.
     */
    public void place(EditorLayout l) {
        lay = l;

        viewfinder.place(l.vfX(), l.vfY(), l.vfW(), l.vfH());
        viewfinder.placeLabels(l.labelY(), l.plateY(), l.compact());
        placeActionPlate(l.vfX(), l.vfW(), l.plateY());
        roleplay.place(l);
        panelX = l.panelX();
        panelW = l.panelW();
        fieldH = l.h();
    }

    /**
     * Builds a layout from the total width panelX + panelW and fieldH, places everything from it,
     * then overrides the viewfinder rectangle and label row with the explicit values. The
     * overrides must come after place(l), which would otherwise reset them; for example panelX 300
     * and panelW 180 give a width of 480 for VssLayout.modeOf.
     */
    public void place(int vfX, int vfY, int vfW, int vfH, int labelY,
                      int panelX, int panelW, int fieldH) {
        int w = panelX + panelW;
        EditorLayout l = EditorLayout.of(VssLayout.modeOf(w, fieldH), w, fieldH);
        place(l);
        viewfinder.place(vfX, vfY, vfW, vfH);
        viewfinder.placeLabels(labelY, l.plateY(), l.compact());
        placeActionPlate(vfX, vfW, l.plateY());
    }

    public EditorLayout layout() {
        return lay;
    }

    /**
     * A zero width leaves the keys button unhittable in keysButtonHovered.
     */
    public void placeKeysButton(int x, int y, int w, int h) {
        keysX = x;
        keysY = y;
        keysW = w;
        keysH = h;
    }

    /**
     * Fields are blurred only on the change from visible to hidden, which also arms the tail
     * guard.
     */
    public void setRoleplayVisible(boolean visible) {
        if (roleplayVisible && !visible) roleplay.blurFields();
        roleplayVisible = visible;
    }

    public Map<String, ProjectLog.RpLine> frameLines(ProjectState state) {
        return lines.lines(state);
    }

    /**
     * Refreshes the viewfinder's mouse position before labels are drawn, since the label pass can
     * come before any mouse event.
     */
    public void renderLabels(class_332 ctx, class_327 font) {
        syncFrameMouse();

        viewfinder.renderLabels(ctx, font);
        renderActionPlate(ctx, font);
    }

    /**
     * Sets the cursor shape the viewfinder asks for, and marks the line open in the roleplay
     * editor as selected in the frame.
     */
    public void renderFrame(class_332 ctx, class_327 font, int s, int mx, int my) {
        syncFrameMouse();
        Cursors.set(viewfinder.cursor());
        viewfinder.setSelected(roleplay.openRef());
        viewfinder.render(ctx, font, s, mx, my);
    }

    public void renderRoleplay(class_332 ctx, class_327 font, int mx, int my) {
        roleplay.render(ctx, font, mx, my);
    }

    /**
     * Draws the top layers in order: group card, keys popup, then either the context menu or a
     * tooltip. An open menu returns early, so no tooltip is drawn over it.
     */
    public void renderOverlays(class_332 ctx, class_327 font, int fieldW, int fieldH, int mx, int my,
                               class_2561 screenTip) {
        lastTip = null;

        String gid = tool.selectedGroup();
        // The group card appears only while a group is selected, not being dragged, with no menu
        // open and a project loaded; otherwise it is hidden but still rendered so it can fade or
        // clear.
        if (gid != null && !tool.dragging() && menu == null && host.project() != null) {
            groupCard.place(gid, tool.groupFrameU(gid),
                    lay.vfX(), lay.vfY(), lay.vfW(), lay.vfH());
        } else groupCard.hide();
        groupCard.render(ctx, font, mx, my);

        if (keysPopup.isOpen()) {
            // The popup is placed on every frame, so it follows keys button and layout changes.
            keysPopup.place(keysX + keysW + (lay.compact() ? 0 : KEYS_RIGHT), lay.headH() + KEYS_TOP,
                    fieldW, lay.compact());
            keysPopup.render(ctx, font);
        }

        if (menu != null) {
            menu.render(ctx, font, mx, my);
            return;
        }

        // A tooltip supplied by the screen takes precedence over the shell's own.
        class_2561 tip = screenTip != null ? screenTip : ownTip(font, mx, my);
        if (tip != null) {
            VssDraw.tooltip(ctx, font, tip, mx, my, fieldW, fieldH);
            lastTip = VssDraw.tooltipRect(font, tip, mx, my, fieldW, fieldH);
            lastTipText = tip.getString();
        }
    }

    /**
     * Writes a box for each visible part to the layout dump; the plate and its link are added only
     * when the plate has been rendered at least once.
     */
    public void dump(LayoutDump d, class_327 font, String panelId) {
        viewfinder.dump(d, font);

        int[] ag = actionGeo;
        if (actionPlate != null && ag != null) {
            d.add("vf.action", null, ag[0], actionY, ag[1], VssDraw.plateHeight());
            d.add("vf.action.text", "vf.action", ag[0] + PLATE_TEXT_X, actionY + 3,
                    font.method_1727(actionShownText), 8
                    ).text(actionShownText, LayoutDump.Font.VANILLA, 8.0F);
            // The link box is added only when the plate geometry reports a positive link width.
            if (ag.length > 3 && ag[3] > 0) d.vanilla("vf.action.link", "vf.action", font,
                    actionPlate.link(), ag[2], actionY + 3);
        }
        if (roleplayVisible) roleplay.dump(d, font, panelId);
        if (keysPopup.isOpen()) {
            int[] r = keysPopup.rect();
            d.add("keys", null, r[0], r[1], r[2], r[3]).popup();
        }
        groupCard.dump(d, font);

        // The menu and the tooltip are exclusive, matching what renderOverlays draws.
        if (menu != null) {
            int[] r = menu.rect();
            d.add("menu", null, r[0], r[1], r[2], r[3]
                    ).popup();
        } else if (lastTip != null) {
            d.add("tip", null, lastTip[0], lastTip[1], lastTip[2], lastTip[3]
                    ).popup();
        }
    }

    /**
     * Checks in priority order: the overlay (only inside the viewfinder), then the focus point,
     * then the group handle. The overlay target is keyed on its tip text, so moving within one
     * overlay region keeps the timer running. For example, hovering the focus point from t=1000
     * gives null at t=1400 and the tip at t=1500. With none of these hovered, the roleplay tooltip
     * is returned at once with no delay.
     */
    private class_2561 ownTip(class_327 font, int mx, int my) {
        Object target = null;
        class_2561 tip = null;
        if (overlay != null && viewfinder.contains(mx, my) && overlay.hit(mx, my)) {
            tip = overlay.tip(mx, my);
            target = tip == null ? null : "overlay:" + tip.getString();
        } else if (viewfinder.focusHovered(lastGx, lastGy)) {
            target = "focus";
            tip = VssDraw.tip("Точка фокуса — тяни", null);
        } else if (tool.handleHovered(lastGx, lastGy)) {
            target = tool;
            tip = VssDraw.tip("Тянуть всю группу", null);
        }

        long now = class_156.method_658();
        if (!Objects.equals(target, tipTarget)) {
            tipTarget = target;
            tipSince = now;
        }

        if (tip != null) return now - tipSince >= TIP_DELAY_MS ? tip : null;
        return roleplayVisible ? roleplay.tooltip(font, mx, my) : null;
    }

    /**
     * When class_310.method_1551().method_18506() is non-null the viewfinder gets a parked mouse
     * at 0,0. Otherwise the raw cursor position is scaled by the ratio of the two window sizes
     * class_1041 reports and truncated to int.
     */
    private void syncFrameMouse() {
        var mc = class_310.method_1551();

        if (mc.method_18506() != null) {
            viewfinder.setMouse(0.0, 0.0);
            return;
        }
        class_1041 win = mc.method_22683();
        int gx = (int) (mc.field_1729.method_1603() * win.method_4486() / win.method_4480());
        int gy = (int) (mc.field_1729.method_1604() * win.method_4502() / win.method_4507());
        viewfinder.setMouse(gx, gy);
    }

    /**
     * Priority chain for presses: menu, keys popup, action plate, group card, overlay, right-click
     * menu, other buttons, roleplay channel menu, roleplay panel, then the viewfinder.
     */
    public boolean mouseClicked(double gx, double gy, int button) {
        int mx = VssLayout.toU(gx);
        int my = VssLayout.toU(gy);
        // Updates the stored positions first, so the tail guard and plate hit tests see where this
        // click happened.
        mouseMoved(gx, gy);

        // With a menu open, every press is consumed: a left press on an item waits for release,
        // and anything else closes the menu.
        if (menu != null) {
            if (button == 0 && menu.mouseClicked(mx, my)) {
                menuPress = true;
                return true;
            }
            menu = null;
            return true;
        }

        // A press outside the popup only closes it and is consumed; a press on the keys button is
        // left to whatever handles that button.
        if (keysPopup.isOpen() && !keysPopup.contains(mx, my) && !keysButtonHovered(mx, my)) {
            keysPopup.close();
            return true;
        }

        // Presses on the plate never reach the frame; a left press on the live link starts a click
        // that mouseReleased completes.
        if (actionPlateAt(mx, my) && !(keysPopup.isOpen() && keysPopup.contains(mx, my))) {
            if (button == 0 && actionLinkAt(mx, my)) actionLinkDown = true;
            return true;
        }

        if (groupCard.contains(mx, my)) {
            if (button == 0) groupCard.mouseClicked(mx, my);
            return true;
        }

        // Before the overlay sees a press, fields are blurred and any viewfinder gesture is
        // cancelled. If the overlay declines the press, it falls through to the handlers below.
        if (overlay != null && viewfinder.contains(mx, my) && overlay.hit(mx, my)) {

            roleplay.blurFields();
            viewfinder.cancelGesture();
            if (overlay.press(mx, my, button, shiftDown())) {
                overlayDown = true;
                return true;
            }
        }

        // Right button opens the context menu; other non-left buttons go to the viewfinder.
        if (button == 1) {
            openContextMenu(gx, gy, mx, my);
            return true;
        }
        if (button != 0) {
            viewfinder.pressOther(gx, gy, button, mx, my);
            return true;
        }

        // While the roleplay channel menu is open, a left press goes only to it.
        if (roleplayVisible && roleplay.menuOpen()) {
            roleplay.mouseClicked(font(), mx, my);
            return true;
        }

        // Pressing outside the panel blurs fields, which also arms the tail guard.
        if (!inPanel(mx, my)) roleplay.blurFields();

        // Only presses below tabsY1 inside the visible panel are offered to the roleplay panel; if
        // it declines, the viewfinder gets them.
        if (roleplayVisible && inPanel(mx, my) && my >= lay.tabsY1() && roleplay.mouseClicked(font(), mx, my)) {
            return true;
        }
        return viewfinder.mouseClicked(gx, gy, mx, my);
    }

    /**
     * An overlay-captured press takes all drags. Otherwise the group card slider may claim a left
     * drag, and both the viewfinder and the roleplay panel get it, while only the viewfinder's
     * answer is returned.
     */
    public boolean mouseDragged(double gx, double gy, int button) {
        if (overlayDown) {
            if (overlay != null) overlay.drag(VssLayout.toU(gx), VssLayout.toU(gy));
            return true;
        }
        if (button == 0 && groupCard.mouseDragged(VssLayout.toU(gx))) return true;
        boolean took = viewfinder.mouseDragged(gx, gy, button);
        if (button == 0 && roleplayVisible) roleplay.mouseDragged(VssLayout.toU(gx), VssLayout.toU(gy));
        return took;
    }

    /**
     * Releases are matched to the capture set up on press, in the same precedence: menu item,
     * plate link, overlay, group card.
     */
    public boolean mouseReleased(double gx, double gy, int button) {
        int mx = VssLayout.toU(gx);
        int my = VssLayout.toU(gy);
        if (button == 0 && menuPress) {
            menuPress = false;
            // The pick runs only if the release lands on an item; in any case the press flag is
            // cleared.
            if (menu != null && menu.mouseReleased(mx, my)) {
                click();
                menu = null;
            }
            return true;
        }
        if (button == 0 && actionLinkDown) {
            actionLinkDown = false;
            // The link fires only if the release is still on it and the plate has not started
            // fading out.
            if (actionLinkAt(mx, my)) runActionPlate();
            return true;
        }
        if (overlayDown) {
            overlayDown = false;
            if (overlay != null) overlay.release(mx, my);
            return true;
        }
        if (button == 0 && groupCard.mouseReleased(mx, my)) {
            click();
            return true;
        }
        // The roleplay release and the viewfinder release both run, and the method returns false
        // even if either acted.
        if (button == 0 && roleplayVisible && roleplay.mouseReleased(font(), mx, my)) click();
        viewfinder.mouseReleased(gx, gy, button, mx, my);

        return false;
    }

    /**
     * A zero amount is ignored. With a menu open, a scroll only closes it. Otherwise the roleplay
     * editor, then its list, then the viewfinder get the wheel.
     */
    public boolean mouseScrolled(double gx, double gy, double amount) {
        if (amount == 0) return false;
        if (menu != null) {
            menu = null;
            return true;
        }

        int mx = VssLayout.toU(gx);
        int my = VssLayout.toU(gy);
        if (roleplayVisible) {
            if (roleplay.editorWheel(mx, my, amount)) return true;
            if (roleplay.listContains(mx, my)) {
                roleplay.wheel(amount);
                return true;
            }
        }
        return viewfinder.wheel(gx, gy, amount, mx, my);
    }

    /**
     * A non-positive matrix scale leaves the layout-unit position equal to the GUI position,
     * avoiding a division by zero.
     */
    public void mouseMoved(double gx, double gy) {
        lastGx = gx;
        lastGy = gy;
        double k = VssLayout.matrixScale();
        mouseUx = k <= 0 ? gx : gx / k;
        mouseUy = k <= 0 ? gy : gy / k;
    }

    /**
     * Half-open bounds: the header row is excluded and the panel ends at fieldH.
     */
    private boolean inPanel(int mx, int my) {
        return mx >= panelX && mx < panelX + panelW
                && my >= lay.headH() && my < fieldH;
    }

    private boolean keysButtonHovered(int mx, int my) {
        return keysW > 0 && mx >= keysX && mx < keysX + keysW && my >= keysY && my < keysY + keysH;
    }

    /**
     * Key priority: menu, Escape cascade, focused field, layout check, keys toggle, tail guard,
     * then editor shortcuts. Ctrl here means Super when class_310.field_1703 is set, as decided in
     * ctrl().
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = ctrl(modifiers);
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;

        // An open menu takes every key; Escape closes it, and a key the menu accepts plays a click
        // and closes it.
        if (menu != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                menu = null;
                ActionLog.note("esc:menu");
            } else if (menu.keyPressed(keyCode)) {
                click();
                menu = null;
            }
            return true;
        }

        // Escape closes one layer per press, innermost first; the screen is told only when nothing
        // was open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (roleplay.menuOpen()) {
                roleplay.closeMenu();
                ActionLog.note("esc:channels");
            } else if (keysPopup.isOpen()) {
                keysPopup.close();
                ActionLog.note("esc:keys");
            } else if (overlay != null && overlay.escape()) {
                ActionLog.note("esc:overlay");
            } else if (roleplay.fieldFocused()) {
                roleplay.blurFields();
                ActionLog.note("esc:field");
            } else if (roleplay.editorOpen()) {
                roleplay.closeEditor();
                ActionLog.note("esc:editor");
            } else if (tool.selectedGroup() != null) {
                tool.clearGroup();
                ActionLog.note("esc:group");
            } else {
                ActionLog.note("esc:empty");
                screen.escapeEmpty();
            }
            return true;
        }

        // While a field has focus, only Ctrl+Z, Ctrl+Y and Ctrl+S act as editor shortcuts;
        // Ctrl+Shift+Z is redo and every other key goes to the field.
        if (roleplay.fieldFocused()) {
            if (ctrl && keyCode == GLFW.GLFW_KEY_Z) travel(shift);
            else if (ctrl && keyCode == GLFW.GLFW_KEY_Y) travel(true);
            else if (ctrl && keyCode == GLFW.GLFW_KEY_S) save();
            else roleplay.fieldKey(keyCode, modifiers);
            return true;
        }

        // While VssLayout.usable is false, remaining keys are swallowed so nothing edits an
        // unusable layout.
        if (!VssLayout.usable()) return true;

        if (keyCode == GLFW.GLFW_KEY_SLASH && shift && !ctrl) {
            toggleKeys();
            keysToggledAt = class_156.method_658();
            return true;
        }

        // Runs before the shortcuts so digits, N, Delete and arrows pressed just after leaving a
        // field are swallowed instead of editing the frame.
        if (tailGuard(keyCode, modifiers)) return true;
        if (ctrl && !shift && keyCode == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }

        boolean alt = (modifiers & GLFW.GLFW_MOD_ALT) != 0;
        // Copy and paste need Ctrl alone; adding Shift or Alt leaves them unhandled.
        if (ctrl && !shift && !alt && keyCode == GLFW.GLFW_KEY_C) {
            copyStyle();
            return true;
        }
        if (ctrl && !shift && !alt && keyCode == GLFW.GLFW_KEY_V) {
            pasteStyle();
            return true;
        }
        if (ctrl && shift && keyCode == GLFW.GLFW_KEY_G) {
            ActionLog.note("detach");
            tool.detach();
            return true;
        }
        if (!ctrl && keyCode == GLFW.GLFW_KEY_DELETE) {

            // Delete first goes to the overlay, and only if it declines does the tool delete its
            // selection.
            if (overlay != null && overlay.delete()) {
                ActionLog.note("del:overlay");
                return true;
            }
            ActionLog.note("del");
            tool.delete();
            return true;
        }
        // The log shows the effective step; Shift+Left logs "nudge:-8,+0", while tool.nudge gets
        // the unit direction and the Shift flag.
        if (!ctrl && arrow(keyCode)) {
            int dx = keyCode == GLFW.GLFW_KEY_LEFT ? -1 : keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
            int dy = keyCode == GLFW.GLFW_KEY_UP ? -1 : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
            int k = shift ? 8 : 1;
            ActionLog.note(String.format(Locale.ROOT, "nudge:%+d,%+d", dx * k, dy * k));
            tool.nudge(dx, dy, shift);
            return true;
        }

        // Plain N with no modifier adds the user's own line.
        if (keyCode == GLFW.GLFW_KEY_N && (modifiers & ANY_MOD) == 0) {
            addOwn();
            return true;
        }

        // Tab is left unhandled for the caller.
        if (keyCode == GLFW.GLFW_KEY_TAB) return false;
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) {
            travel(shift);
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Y) {
            travel(true);
            return true;
        }
        return false;
    }

    /**
     * A focused field gets every char. Otherwise '?' toggles the keys popup unless keyPressed just
     * did; for example a toggle at t=1000 and the char at t=1010 gives 10 ms, under KEYS_CHAR_MS,
     * so it is ignored.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (roleplay.fieldFocused()) {
            roleplay.charTyped(chr);
            return true;
        }
        // With a menu open '?' is not consumed here.
        if (chr == '?' && menu == null) {
            if (class_156.method_658() - keysToggledAt > KEYS_CHAR_MS) toggleKeys();
            return true;
        }

        return false;
    }

    public boolean tailGuarded(int keyCode, int modifiers) {
        return tailGuard(keyCode, modifiers);
    }

    /**
     * Suppresses bare editor hotkeys pressed shortly after a field lost focus. The guard disarms
     * once TAIL_GUARD_MS has passed or the mouse has moved TAIL_GUARD_U layout units from the blur
     * position, and after that it stays off until the next blur.
     */
    private boolean tailGuard(int keyCode, int modifiers) {
        // Pressing Shift itself can arrive with the Shift bit set; clearing it lets the Shift key
        // count as a bare fly key in workshop mode.
        if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            modifiers &= ~GLFW.GLFW_MOD_SHIFT;
        }

        if (blurAt < 0 || (modifiers & ANY_MOD) != 0) return false;
        // Digit 0 maps to 0 in digit(), so only 1 to 9 are guarded; workshop mode also guards F
        // and the fly keys.
        boolean guarded = digit(keyCode) > 0
                || keyCode == GLFW.GLFW_KEY_N
                || keyCode == GLFW.GLFW_KEY_DELETE
                || arrow(keyCode)
                || host.mode() == EditHost.Mode.WORKSHOP && (keyCode == GLFW.GLFW_KEY_F || flyKey(keyCode));
        if (!guarded) return false;
        // Either limit disarms the guard and lets this key through.
        if (class_156.method_658() - blurAt >= Consts.TAIL_GUARD_MS
                || Math.hypot(mouseUx - blurMx, mouseUy - blurMy) >= Consts.TAIL_GUARD_U) {
            blurAt = -1;
            return false;
        }
        ActionLog.note("guard:" + keyName(keyCode));
        return true;
    }

    /**
     * Records where and when the blur happened, arming tailGuard.
     */
    private void fieldBlurred() {
        blurAt = class_156.method_658();
        blurMx = mouseUx;
        blurMy = mouseUy;
    }

    public boolean fieldFocused() {
        return roleplay.fieldFocused();
    }

    /**
     * Counts only the context menu and the keys popup as open overlays, not the roleplay channel
     * menu.
     */
    public boolean overlayOpen() {
        return menu != null || keysPopup.isOpen();
    }

    /**
     * True while any text field, menu or popup would take keyboard input.
     */
    public boolean keysBusy() {
        return roleplay.fieldFocused() || menu != null || keysPopup.isOpen() || roleplay.menuOpen();
    }

    public boolean hasSelection() {
        return roleplay.openRef() != null || tool.selectedGroup() != null;
    }

    public void toggleKeys() {
        menu = null;
        keysPopup.toggle();
        ActionLog.note("keys");
    }

    /**
     * Saving is skipped without notice when the screen reports it isn't ready.
     */
    private void save() {
        ActionLog.note("save");
        if (screen.saveReady()) screen.saveFrame();
    }

    /**
     * Cancels any live viewfinder gesture before moving history. The roleplay panel is told even
     * when the step gives null, i.e. nothing to undo or redo; after a real step the roleplay tab
     * flashes if the log or text changed and the frame tab flashes if the frame changed.
     */
    public void travel(boolean redo) {
        ActionLog.note(redo ? "redo" : "undo");
        viewfinder.cancelGesture();
        ProjectStore p = host.project();
        SnapRef f = host.current();
        if (p == null || f == null) return;
        History.Travel t = redo ? p.history().redo(f.n()) : p.history().undo(f.n());
        roleplay.afterTravel(t);
        if (t == null) return;

        tool.flashUndo(t.from(), t.to());

        if (!t.from().log().equals(t.to().log()) || !t.from().text().equals(t.to().text())) screen.flashTab("roleplay");

        if (!t.from().frame().equals(t.to().frame())) screen.flashTab("frame");
        screen.afterTravel(t);
    }

    /**
     * False while the project is loading or no frame is current.
     */
    public boolean canUndo() {
        ProjectStore p = host.project();
        SnapRef f = host.current();
        return p != null && f != null && p.history().canUndo(f.n());
    }

    public boolean canRedo() {
        ProjectStore p = host.project();
        SnapRef f = host.current();
        return p != null && f != null && p.history().canRedo(f.n());
    }

    public void addOwn() {
        ActionLog.note("own");
        showRoleplay();
        roleplay.addOwn();
    }

    private void showRoleplay() {
        screen.showRoleplay();
        roleplayVisible = true;
    }

    /**
     * Fades out any action plate so the plain error is not drawn over it.
     */
    public void showError(String text) {
        dismissActionPlate();
        viewfinder.showError(text);
    }

    /**
     * Without both a label and an action this falls back to a plain error. Otherwise the
     * viewfinder's notices are cleared and a fresh plate starts with a 5000 ms lifetime; its
     * geometry stays null until it is drawn.
     */
    public void showError(String text, String actionLabel, Runnable action) {
        if (actionLabel == null || action == null) {
            showError(text);
            return;
        }
        long now = class_156.method_658();
        viewfinder.clearNotices();
        actionPlate = new ActionPlate(text, actionLabel, action);
        actionAt = now;
        actionUntil = now + ACTION_MS;
        actionLinkDown = false;
        actionGeo = null;
    }

    public boolean actionPlateShown() {
        return actionPlate != null;
    }

    /**
     * The plate is drawn right-aligned to the viewfinder's right edge.
     */
    private void placeActionPlate(int vfX, int vfW, int plateY) {
        actionRight = vfX + vfW;
        actionY = plateY;
    }

    /**
     * Does not remove the plate; it moves the end time to now so the normal fade-out runs, and a
     * plate already fading keeps its timing.
     */
    private void dismissActionPlate() {
        if (actionPlate == null) return;
        long now = class_156.method_658();
        if (now < actionUntil) actionUntil = now;
        actionLinkDown = false;
    }

    /**
     * While the plate is live, hovering it or holding its link keeps the end time at least 800 ms
     * ahead. Alpha rises linearly over 200 ms, holds at 1, then falls over 500 ms after
     * actionUntil. For example, shown at t=0 with actionUntil 5000, alpha is 0.5 at t=100 and at
     * t=5250, and 0 at t=5500, when the plate is cleared. Hovering at t=4900 moves actionUntil to
     * 5700.
     */
    private void renderActionPlate(class_332 ctx, class_327 font) {
        ActionPlate p = actionPlate;
        if (p == null) {
            actionGeo = null;
            return;
        }
        long now = class_156.method_658();
        int mx = (int) Math.floor(mouseUx);
        int my = (int) Math.floor(mouseUy);
        if (now < actionUntil && (actionLinkDown || actionPlateAt(mx, my)))
            actionUntil = Math.max(actionUntil, now + ACTION_HOVER_HOLD_MS);
        float alpha = now < actionUntil
                ? Math.min(1f, (now - actionAt) / (float) ACTION_IN_MS)
                : 1f - (now - actionUntil) / (float) ACTION_OUT_MS;
        if (alpha <= 0f) {
            actionPlate = null;
            actionGeo = null;
            actionLinkDown = false;
            return;
        }
        int linkW = font.method_1727(p.link());
        // Text gets at least 40 units even in narrow viewfinders, with the rest of the width left
        // for insets and the link.
        int maxText = Math.max(40, lay.vfW() - PLATE_TEXT_X - PLATE_PAD_R - PLATE_LINK_GAP - linkW);
        String text = VssDraw.ellipsize(font, p.text(), maxText);
        actionShownText = text;
        actionGeo = VssDraw.noticePlate(ctx, font, false, text, p.link(), actionRight, actionY, alpha, mx, my, actionLinkDown);
    }

    /**
     * Hit test against the geometry from the last render; false while the plate is not drawn yet.
     */
    private boolean actionPlateAt(int mx, int my) {
        int[] g = actionGeo;
        return actionPlate != null && g != null
                && mx >= g[0] && mx < g[0] + g[1]
                && my >= actionY && my < actionY + VssDraw.plateHeight();
    }

    /**
     * The link is inert once fading has started, even though the plate is still visible.
     */
    private boolean actionLinkAt(int mx, int my) {
        int[] g = actionGeo;
        if (!actionPlateAt(mx, my) || g.length < 4 || g[3] <= 0) return false;

        if (class_156.method_658() >= actionUntil) return false;
        return mx >= g[2] && mx < g[2] + g[3];
    }

    /**
     * The plate is cleared before the action runs, so the action can post a new plate; a failing
     * action is logged, not rethrown.
     */
    private void runActionPlate() {
        ActionPlate p = actionPlate;
        if (p == null) return;
        actionPlate = null;
        actionGeo = null;
        click();
        ActionLog.note("plate:" + p.link());
        try {
            p.action().run();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS edit: действие плашки «{}» упало", p.link(), t);
        }
    }

    /**
     * Probe text for the plate, including the link's centre point so a driver can click it; empty
     * when no plate is set.
     */
    private String describeActionPlate() {
        ActionPlate p = actionPlate;
        int[] g = actionGeo;
        if (p == null) return "";
        StringBuilder sb = new StringBuilder(" | action='").append(p.text()).append('\'');
        if (g != null && g.length > 3 && g[3] > 0) {
            sb.append(" rect=").append(g[0]).append(',').append(actionY).append(',')
                    .append(g[1]).append("x14")
                    .append(" link='").append(p.link()).append("' at=")
                    .append(g[2] + g[3] / 2).append(',').append(actionY + 7);
        }
        return sb.toString();
    }

    public void showSaved(String fileName, Runnable openFolder) {
        dismissActionPlate();
        viewfinder.showSaved(fileName, openFolder, null);
    }

    /**
     * Any plate fades out so the saved notice replaces it.
     */
    public void showSaved(String fileName, Runnable openFolder, Runnable copy) {
        dismissActionPlate();
        viewfinder.showSaved(fileName, openFolder, copy);
    }

    /**
     * Only a failed copy dismisses the plate.
     */
    public void copyDone(boolean ok) {
        if (!ok) dismissActionPlate();
        viewfinder.copyDone(ok);
    }

    /**
     * A timeline mark for one frame line: its ref, wall time, opaque ARGB colour and tooltip text.
     */
    public record LineMark(String ref, long wall, int argb, class_2561 tip) {
    }

    /**
     * Cached result of lineMarks, reused while the range, the DayLogs version, the log object and
     * the format book object all stay the same; marks starts null so the first call always
     * computes.
     */
    private List<LineMark> marks;
    private long marksFrom;
    private long marksTo;
    private int marksVersion = -1;
    private ProjectState.Log marksLog;
    private Object marksBook;

    /**
     * Gathers marks from every listed day plus the tail day, skipping own lines, lines outside the
     * inclusive wall-time range, OOC channels, refs already seen and lines with no frame form. The
     * result is sorted by wall time and stored as an unmodifiable copy.
     */
    public List<LineMark> lineMarks(long fromWall, long toWall) {
        ProjectStore p = host.project();
        if (p == null || p.isClosed()) return List.of();
        // Days are loaded first so listedDays and listLines see them.
        roleplay.ensureDays(p);
        ProjectState st = p.state();
        FormatBook book = FrameText.cachedBook();
        if (marks != null && marksFrom == fromWall && marksTo == toWall
                && marksVersion == lines.version() && marksLog == st.log()
                && marksBook == book) return marks;

        List<LocalDate> days = new ArrayList<>(lines.listedDays());
        LocalDate tail = lines.tailDay();
        // The tail day is included even when the list doesn't show it.
        if (tail != null && !days.contains(tail)) days.add(tail);
        Set<String> seen = new HashSet<>();
        List<LineMark> out = new ArrayList<>();
        for (LocalDate day : days) {
            for (ProjectLog.RpLine rp : lines.listLines(day, st)) {
                if (rp.custom() || rp.wallMs() < fromWall || rp.wallMs() > toWall
                        || ChannelTable.of(rp.ch()).ooc() || !seen.add(rp.ref())) continue;
                FrameText.FrameLine fl = FrameText.of(rp, book);
                if (fl == null) continue;
                out.add(new LineMark(rp.ref(), rp.wallMs(), markColor(fl), tipText(fl)));
            }
        }
        out.sort(Comparator.comparingLong(LineMark::wall));
        marks = List.copyOf(out);
        marksFrom = fromWall;
        marksTo = toWall;
        marksVersion = lines.version();
        marksLog = st.log();
        marksBook = book;
        return marks;
    }

    /**
     * Takes the colour of the chunk with the most non-blank characters, with ties keeping the
     * earlier chunk; unstyled text gets the default light colour. For example a 4-character grey
     * prefix and an 11-character red body give red, and the alpha byte is forced opaque.
     */
    private static int markColor(FrameText.FrameLine fl) {
        int[] best = {-1, 0xFFE8E2D8};
        fl.text().method_27658((style, chunk) -> {
            int n = chunk.strip().length();
            if (n > best[0]) {
                best[0] = n;
                best[1] = style.method_10973() == null ? 0xFFE8E2D8
                        : 0xFF000000 | style.method_10973().method_27716();
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return best[1];
    }

    /**
     * Rebuilds the styled text chunk by chunk, dropping empty chunks.
     */
    private static class_2561 tipText(FrameText.FrameLine fl) {
        class_5250 out = class_2561.method_43473();
        fl.text().method_27658((style, chunk) -> {
            if (!chunk.isEmpty()) out.method_10852(class_2561.method_43470(chunk).method_10862(style));
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /**
     * Closes any menu and shows the roleplay panel before scrolling the list to the line.
     */
    public void revealLine(String ref) {
        if (ref == null) return;
        ActionLog.note("reveal");
        menu = null;
        showRoleplay();
        roleplay.revealStripe(ref);
    }

    /**
     * A replaced overlay has its gesture cancelled, and the capture flag is reset so a press held
     * on the old overlay can't drag the new one.
     */
    public void setOverlay(FrameOverlay overlay) {
        if (this.overlay != null && this.overlay != overlay) this.overlay.cancelGesture();
        this.overlay = overlay;
        overlayDown = false;

        viewfinder.setOverlay(overlay);
    }

    public void setFrameTab(boolean frameTab) {
        viewfinder.setFocusShown(frameTab);
    }

    /**
     * SEPARATOR has a null label, which openMenu turns into a separator row.
     */
    public record MenuItem(String label, String key, boolean enabled, boolean danger, Runnable action) {
        public static final MenuItem SEPARATOR = new MenuItem(null, null, false, false, null);
    }

    /**
     * Empty or null item lists open nothing. Opening closes the keys popup and blurs fields, and
     * the menu is placed inside the current VssLayout size.
     */
    public void openMenu(int mx, int my, List<MenuItem> items) {
        if (items == null || items.isEmpty()) return;
        ContextMenu m = new ContextMenu();
        for (MenuItem it : items) {
            if (it.label() == null) m.separator();
            else m.item(class_2561.method_43470(it.label()), it.key(), it.enabled(), it.danger(), false, it.action());
        }
        keysPopup.close();
        roleplay.blurFields();
        m.place(font(), mx, my, null, VssLayout.width(), VssLayout.height());
        this.menu = m;
    }

    /**
     * Built fresh on each call from the host's frame size and current font metrics.
     */
    private FrameEdits.Layouter layouter() {
        return new FrameEdits.Layouter(host.frameW(), host.frameH(), lines::lines, GlyphMetrics.of(font()));
    }

    /**
     * Only lines already placed in a frame group are moved.
     */
    private void lineToEdge(String ref, FrameEdits.Edge edge) {
        ProjectStore p = host.project();
        if (p == null || p.state().text().groupOf(ref) == null) return;
        ActionLog.note(edge == FrameEdits.Edge.TOP ? "edge:top" : "edge:bottom");
        p.apply(FrameEdits.toEdge(p.state(), ref, edge, layouter()), null);
    }

    private void groupToEdge(String gid, FrameEdits.Edge edge) {
        ProjectStore p = host.project();
        if (p == null || p.state().text().group(gid) == null) return;
        ActionLog.note(edge == FrameEdits.Edge.TOP ? "edge:group:top" : "edge:group:bottom");
        p.apply(FrameEdits.groupToEdge(p.state(), gid, edge, layouter()), null);
    }

    /**
     * With a group selected, the style of its first line is copied and the group flashes, and an
     * empty group does nothing. Otherwise the line open in the editor is copied if it sits in the
     * frame.
     */
    private void copyStyle() {
        ProjectStore p = host.project();
        if (p == null) return;
        ProjectState.Text t = p.state().text();

        String gid = tool.selectedGroup();
        ProjectState.Group g = gid != null ? t.group(gid) : null;
        if (g != null) {
            if (g.lines().isEmpty()) return;
            copyStyleOf(g.lines().get(0).ref());
            tool.flashGroup(gid);
            return;
        }
        String ref = roleplay.openRef();
        if (ref == null || t.groupOf(ref) == null) return;
        copyStyleOf(ref);
    }

    /**
     * Copies size, plate and outline as the group resolves them for that line.
     */
    private void copyStyleOf(String ref) {
        ProjectStore p = host.project();
        ProjectState.Group g = p == null ? null : p.state().text().groupOf(ref);
        if (g == null) return;
        ProjectState.Line l = g.lines().get(g.indexOf(ref));
        StyleClipboard.copy(new StyleClipboard.Style(
                g.sizeOf(l), g.plateOf(l), g.outlineOf(l)));
        ActionLog.note("style:copy");
        tool.flashLine(ref);
    }

    /**
     * Group paste goes through FrameEdits.groupStyle; the refs to flash are taken from the group
     * before the new state is applied.
     */
    private void pasteStyle() {
        ProjectStore p = host.project();
        if (p == null || StyleClipboard.get() == null) return;
        ProjectState.Text t = p.state().text();

        String gid = tool.selectedGroup();
        ProjectState.Group g = gid != null ? t.group(gid) : null;
        if (g != null) {
            StyleClipboard.Style s = StyleClipboard.get();
            ProjectState next = FrameEdits.groupStyle(p.state(), gid, s.size(), s.plate(), s.outline());
            List<String> refs = new ArrayList<>();
            for (ProjectState.Line l : g.lines()) refs.add(l.ref());
            p.apply(next, "text.style");
            ActionLog.note("style:paste");
            for (String r : refs) tool.flashLine(r);
            return;
        }
        String ref = roleplay.openRef();
        if (ref != null && t.groupOf(ref) != null) pasteStyleTo(List.of(ref));
    }

    /**
     * Folds the style into each listed line one after another and applies the result in a single
     * apply call.
     */
    private void pasteStyleTo(List<String> refs) {
        ProjectStore p = host.project();
        StyleClipboard.Style s = StyleClipboard.get();
        if (p == null || s == null || refs.isEmpty()) return;
        ProjectState next = p.state();
        for (String r : refs) next = FrameEdits.line(next, r,
                l -> l.withSize(s.size()).withPlate(s.plate()).withOutline(s.outline()));
        p.apply(next, "text.style");
        ActionLog.note("style:paste");
        for (String r : refs) tool.flashLine(r);
    }

    public void flash() {
        viewfinder.flash();
    }

    public void invalidate() {
        viewfinder.invalidate();
    }

    /**
     * Feeds the delta to DayLogs first, then passes the lines it reports as new to the roleplay
     * panel.
     */
    public void onLog(LogTail.Delta delta) {
        roleplay.onNewLines(lines.onLog(delta));
    }

    /**
     * Cancels live drags, then closes any history gesture still open on an open project, so
     * pending drag changes end as one step.
     */
    public void commitEdits() {

        viewfinder.cancelGesture();
        tool.cancelDrag();
        ProjectStore p = host.project();
        if (p != null && !p.isClosed() && p.history().inGesture()) {
            p.history().endGesture();
        }
    }

    /**
     * Cancels and releases the viewfinder, restores the arrow cursor and closes the log reader.
     */
    public void close() {
        viewfinder.cancelGesture();
        viewfinder.release();
        Cursors.set(Cursors.Kind.ARROW);
        lines.close();
    }

    public EditorProbe probe() {
        return probe;
    }

    /**
     * Only opens inside the viewfinder with a project and frame loaded. The tool names the target:
     * a line gets the line menu placed away from the line's rectangle, a handle selects its group
     * first, and anything else gets the empty-frame menu at that frame point.
     */
    private void openContextMenu(double gx, double gy, int mx, int my) {
        if (!viewfinder.contains(mx, my) || host.project() == null || host.current() == null) return;
        keysPopup.close();
        roleplay.blurFields();

        String[] t = tool.target(gx, gy);
        ContextMenu m;
        int[] avoid = null;
        if (t != null && t[0].equals("line")) {
            m = lineMenu(t[1]);
            avoid = tool.lineRectU(t[1]);
        } else if (t != null && t[0].equals("handle")) {
            tool.select(t[1]);
            m = groupMenu(t[1]);
        } else {
            m = emptyMenu(tool.framePoint(gx, gy));
        }
        if (m == null) return;
        m.place(font(), mx, my, avoid, VssLayout.width(), VssLayout.height());
        menu = m;
    }

    /**
     * Parallel arrays: each alignment value pairs with the label at the same index.
     */
    private static final String[] ALIGNS = {ProjectState.Group.LEFT, ProjectState.Group.CENTER, ProjectState.Group.RIGHT};
    private static final String[] ALIGN_LABELS = {"Слева", "По центру", "Справа"};
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * The header uses the source's own time when present, otherwise the wall time formatted as
     * HH:mm:ss. Entries whose effect would be a no-op, such as moving a line already at that edge,
     * are disabled; returns null when the line is not in the frame.
     */
    private ContextMenu lineMenu(String ref) {
        ProjectStore p = host.project();
        ProjectState.Group g = p.state().text().groupOf(ref);
        if (g == null) return null;
        ProjectLog.RpLine line = roleplay.line(ref);
        String time = line == null ? "--:--:--"
                : line.source() != null && line.source().hms() != null
                ? line.source().hms() : hms(line.wallMs());
        String ch = line == null ? "?" : ChannelTable.of(line.ch()).editorChannel().toLowerCase(Locale.ROOT);

        ContextMenu m = new ContextMenu();
        m.header(time + " · " + ch + " · "
                + (g.lines().size() > 1 ? "в группе" : "отдельная строка"));
        m.item("Править…", null, line != null, () -> {
            showRoleplay();
            roleplay.selectLine(ref);
        });
        m.item("Отделить от группы", "Ctrl+Shift+G", tool.canDetach(ref), () -> tool.detach(ref));

        FrameEdits.Layouter layouter = layouter();
        ProjectState st = p.state();
        m.item("Наверх кадра", null, !FrameEdits.atEdge(st, ref, FrameEdits.Edge.TOP, layouter),
                () -> lineToEdge(ref, FrameEdits.Edge.TOP));
        m.item("Вниз кадра", null, !FrameEdits.atEdge(st, ref, FrameEdits.Edge.BOTTOM, layouter),
                () -> lineToEdge(ref, FrameEdits.Edge.BOTTOM));
        m.item("Скопировать стиль", "Ctrl+C", true, () -> copyStyleOf(ref));
        m.item("Вставить стиль", "Ctrl+V", StyleClipboard.get() != null, () -> pasteStyleTo(List.of(ref)));
        m.separator();
        alignItems(m, g);
        m.separator();
        m.item(class_2561.method_43470("Убрать из кадра"), "Del", true, true, false, () -> tool.removeLine(ref));
        return m;
    }

    /**
     * Same edge and alignment entries for a whole group; returns null when the group is gone.
     */
    private ContextMenu groupMenu(String gid) {
        ProjectState st = host.project().state();
        ProjectState.Group g = st.text().group(gid);
        if (g == null) return null;
        ContextMenu m = new ContextMenu();
        FrameEdits.Layouter layouter = layouter();
        m.item("Наверх кадра", null, !FrameEdits.groupAtEdge(st, gid, FrameEdits.Edge.TOP, layouter),
                () -> groupToEdge(gid, FrameEdits.Edge.TOP));
        m.item("Вниз кадра", null, !FrameEdits.groupAtEdge(st, gid, FrameEdits.Edge.BOTTOM, layouter),
                () -> groupToEdge(gid, FrameEdits.Edge.BOTTOM));
        m.separator();
        alignItems(m, g);
        m.separator();
        // Rechecks the group on the current state before removing it, since the menu may outlive
        // it.
        m.item(class_2561.method_43470("Убрать из кадра"), "Del", true, true, false, () -> {
            ProjectStore ps = host.project();
            if (ps == null || ps.state().text().group(gid) == null) return;
            ps.apply(ps.state().withText(ps.state().text().withoutGroup(gid)), null);
            tool.clearGroup();
        });
        return m;
    }

    /**
     * Marks the group's current alignment. Each handler reads the group from the state at click
     * time and does nothing if it is gone or already aligned that way.
     */
    private void alignItems(ContextMenu m, ProjectState.Group g) {
        m.header("Выровнять группу");
        String gid = g.id();
        for (int i = 0; i < ALIGNS.length; i++) {
            String align = ALIGNS[i];
            m.item(class_2561.method_43470(ALIGN_LABELS[i]), null, true, false,
                    align.equals(g.align()), () -> {
                        ProjectStore ps = host.project();
                        ProjectState.Group cur = ps == null ? null : ps.state().text().group(gid);
                        if (cur == null || cur.align().equals(align)) return;
                        ps.apply(ps.state().withText(ps.state().text().withGroup(cur.withAlign(align))), null);
                    });
        }
    }

    /**
     * Offers adding an own line at the clicked frame point, then the nearest lines not yet in the
     * frame, each placed at that point when picked.
     */
    private ContextMenu emptyMenu(double[] at) {
        ContextMenu m = new ContextMenu();
        class_5250 plus = class_2561.method_43470("+ ").method_27694(st -> st.method_36139(0xE8823C));
        m.item(plus.method_10852(class_2561.method_43470("Своя реплика здесь")), null, true, false, false, () -> {
            showRoleplay();
            roleplay.addOwn(at);
        });
        m.separator();
        m.header("Ближайшие до слепка");
        List<ProjectLog.RpLine> near = roleplay.nearest(Consts.NEAREST_LINES);
        if (near.isEmpty()) m.item("Все отыгровки уже в кадре", null, false, null);
        for (ProjectLog.RpLine l : near) {
            // The first five characters of HH:mm:ss are HH:mm; a wall time of 0 or less gives
            // "--:--".
            String hm = hms(l.wallMs()).substring(0, 5);
            class_5250 label = class_2561.method_43470(hm + " ").method_27694(st -> st.method_36139(0x9C958B));
            label.method_10852(truncate(roleplay.listTextOf(l), 40));
            m.item(label, null, true, false, false, () -> roleplay.placeLineAt(l, at));
        }
        return m;
    }

    /**
     * Keeps at most max characters across all chunks, each part keeping its style, and appends an
     * ellipsis only if something was dropped. For example, with max 40 and chunks of 30 and 20
     * characters, the second is cut to 10 and the ellipsis is added.
     */
    private static class_2561 truncate(class_2561 text, int max) {
        class_5250 out = class_2561.method_43473();
        int[] left = {max};
        boolean[] cut = {false};
        text.method_27658((style, chunk) -> {
            if (left[0] <= 0) {
                if (!chunk.isEmpty()) cut[0] = true;
                return Optional.empty();
            }
            String part = chunk.length() > left[0] ? chunk.substring(0, left[0]) : chunk;
            if (part.length() < chunk.length()) cut[0] = true;
            left[0] -= part.length();
            out.method_10852(class_2561.method_43470(part).method_10862(style));
            return Optional.empty();
        }, class_2583.field_24360);
        if (cut[0]) out.method_10852(class_2561.method_43470("…"));
        return out;
    }

    /**
     * Formats in the system time zone; zero or negative wall times give a placeholder.
     */
    private static String hms(long wall) {
        return wall <= 0 ? "--:--:--"
                : HMS.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    /**
     * Treats Super as Ctrl when class_310.field_1703 is set, and Control otherwise.
     */
    private static boolean ctrl(int modifiers) {
        return (modifiers & (class_310.field_1703 ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
    }

    private static boolean arrow(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT
                || keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN;
    }

    /**
     * Maps both the top-row and keypad keys 1 to 9 to 1..9; anything else, including 0, gives 0.
     */
    private static int digit(int keyCode) {
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_1 + 1;
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) return keyCode - GLFW.GLFW_KEY_KP_1 + 1;
        return 0;
    }

    public static boolean flyKey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_SPACE,
                 GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> true;
            default -> false;
        };
    }

    /**
     * Short names for tail-guard log entries; unknown codes fall back to their number.
     */
    private static String keyName(int keyCode) {
        int d = digit(keyCode);
        if (d > 0) return Integer.toString(d);
        return switch (keyCode) {
            case GLFW.GLFW_KEY_N -> "N";
            case GLFW.GLFW_KEY_DELETE -> "DEL";
            case GLFW.GLFW_KEY_LEFT -> "LEFT";
            case GLFW.GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW.GLFW_KEY_UP -> "UP";
            case GLFW.GLFW_KEY_DOWN -> "DOWN";
            case GLFW.GLFW_KEY_W -> "W";
            case GLFW.GLFW_KEY_A -> "A";
            case GLFW.GLFW_KEY_S -> "S";
            case GLFW.GLFW_KEY_D -> "D";
            case GLFW.GLFW_KEY_F -> "F";
            case GLFW.GLFW_KEY_SPACE -> "SPACE";
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "SHIFT";
            default -> Integer.toString(keyCode);
        };
    }

    private static class_327 font() {
        return class_310.method_1551().field_1772;
    }

    /**
     * Plays the click only when the client's method_1483 result is present.
     */
    private static void click() {
        var mc = class_310.method_1551();
        if (mc.method_1483() != null)
            mc.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    /**
     * True when the probe's simulated Shift is on or either Shift key is held, simulated or real.
     */
    static boolean shiftDown() {
        return simShift || keyHeld(GLFW.GLFW_KEY_LEFT_SHIFT) || keyHeld(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    static void simulateShift(boolean on) {
        simShift = on;
    }

    /**
     * Uses the same Super-versus-Control choice as ctrl(), but reads held keys instead of event
     * modifiers.
     */
    static boolean ctrlDown() {
        return class_310.field_1703
                ? keyHeld(GLFW.GLFW_KEY_LEFT_SUPER) || keyHeld(GLFW.GLFW_KEY_RIGHT_SUPER)
                : keyHeld(GLFW.GLFW_KEY_LEFT_CONTROL) || keyHeld(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /**
     * Static set of keys treated as held, shared by all shells.
     */
    private static final Set<Integer> SIM_KEYS = new HashSet<>();

    public static boolean keyHeld(int keyCode) {
        if (SIM_KEYS.contains(keyCode)) return true;
        // Codes outside the SPACE to LAST range are kept from glfwGetKey, which only accepts key
        // codes in that range.
        if (keyCode < GLFW.GLFW_KEY_SPACE || keyCode > GLFW.GLFW_KEY_LAST) return false;
        long window = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetKey(window, keyCode) == GLFW.GLFW_PRESS;
    }

    static void simulateKey(int keyCode, boolean down) {
        if (down) SIM_KEYS.add(keyCode);
        else SIM_KEYS.remove(keyCode);
    }

    /**
     * Returns the live set, so changes made through it affect keyHeld.
     */
    static Set<Integer> simulatedKeys() {
        return SIM_KEYS;
    }

    /**
     * Drives the current screen with synthetic events: points arrive in layout units and are
     * converted to GUI coordinates with matrixScale, plus 0.5 to hit a pixel centre.
     */
    private final class Probe implements EditorProbe {

        /**
         * Throws when no screen is open, so a probe call fails loudly instead of clicking nothing.
         */
        private class_437 current() {
            class_437 s = class_310.method_1551().field_1755;
            if (s == null) throw new IllegalStateException("экрана нет");
            return s;
        }

        /**
         * Moves, presses and releases the left button at one point, so hover state is current
         * before the press.
         */
        private void clickU(int[] p) {
            double k = VssLayout.matrixScale();
            double gx = (p[0] + 0.5) * k;
            double gy = (p[1] + 0.5) * k;
            var s = current();
            s.method_16014(gx, gy);
            s.method_25402(gx, gy, 0);
            s.method_25406(gx, gy, 0);
        }

        public String describeFrame() {
            SnapRef f = host.current();
            ProjectStore p = host.project();
            return "mode=" + host.mode() + " frame=" + (f == null ? "none" : f.key())
                    + " project=" + (p == null ? "loading" : "ready")
                    + " " + viewfinder.describe()
                    + " undo=" + canUndo() + " redo=" + canRedo();
        }

        public String describeList(int from, int count) {
            return roleplay.describe(from, count);
        }

        public boolean listStable() {
            return roleplay.stable();
        }

        /**
         * Clicks the line's checkbox without a move event and then reports whether the line is now
         * in the frame and how many frame lines there are.
         */
        public String checkLine(String ref) {
            showRoleplay();
            int[] c = roleplay.revealCheck(ref);
            if (c == null) return "no line " + ref + " (скрыта OOC или не загружена)";
            double k = VssLayout.matrixScale();
            double gx = (c[0] + 0.5) * k;
            double gy = (c[1] + 0.5) * k;
            var s = current();
            s.method_25402(gx, gy, 0);
            s.method_25406(gx, gy, 0);
            ProjectStore p = host.project();
            boolean on = p != null && p.state().text().groupOf(ref) != null;
            return "check " + ref + " at " + c[0] + "," + c[1] + " -> " + (on ? "on" : "off")
                    + " inFrame=" + (p == null ? 0 : FrameEdits.count(p.state().text()));
        }

        public String openLine(String ref) {
            showRoleplay();
            int[] p = roleplay.revealLine(ref);
            if (p == null) return "no line " + ref;
            clickU(p);
            return roleplay.describeEditor();
        }

        public String focusField(String which) {
            showRoleplay();
            int[] p = roleplay.fieldPoint(which);
            if (p == null) return "no field " + which + " (редактор закрыт?)";
            clickU(p);
            return roleplay.describeEditor();
        }

        public String typeText(String text) {
            var s = current();
            for (int i = 0; i < text.length(); i++) s.method_25400(text.charAt(i), 0);
            return roleplay.describeEditor();
        }

        /**
         * Presses at the start, moves and drags in eight equal steps to the end, then releases;
         * for example a drag from x 10 to x 90 units passes through 20, 30 and so on.
         */
        public String dragSlider(String which, int value) {
            int[] d = roleplay.sliderDrag(which, value);
            if (d == null) return "no slider " + which;
            double k = VssLayout.matrixScale();
            double x1 = (d[0] + 0.5) * k;
            double y1 = (d[1] + 0.5) * k;
            double x2 = (d[2] + 0.5) * k;
            double y2 = (d[3] + 0.5) * k;
            var s = current();
            s.method_16014(x1, y1);
            s.method_25402(x1, y1, 0);
            for (int i = 1; i <= 8; i++) {
                double x = x1 + (x2 - x1) * i / 8.0;
                double y = y1 + (y2 - y1) * i / 8.0;
                s.method_16014(x, y);
                s.method_25403(x, y, 0, (x2 - x1) / 8.0, 0);
            }
            s.method_25406(x2, y2, 0);
            return roleplay.describeEditor();
        }

        public String addOwnLine() {
            showRoleplay();
            clickU(roleplay.plusPoint());
            return roleplay.describeEditor();
        }

        public String describeText() {
            return tool.describe() + " cursor=" + Cursors.current()
                    + " | " + groupCard.describe();
        }

        /**
         * Simulated Shift is reset in finally, so a failing click can't leave Shift held for later
         * input.
         */
        public String selectText(String ref, boolean shift) {
            int[] p = tool.pointOf(ref);
            if (p == null) return "no line on frame " + ref;
            simShift = shift;
            try {
                clickU(p);
            } finally {
                simShift = false;
            }
            return tool.describe();
        }

        public String describeNotice() {
            return viewfinder.describeNotices() + describeActionPlate();
        }

        public String describeMenu() {
            return menu != null ? menu.describe() : ("menu=none | " + keysPopup.describe());
        }

        public String pickMenu(String text) {
            if (menu == null) return "menu=none";
            int[] p = menu.pointOf(text);
            if (p == null) return "no item '" + text + "' | " + menu.describe();
            clickU(p);
            return "picked '" + text + "' -> " + describeMenu() + " | " + tool.describe();
        }

        public String editorState() {
            return roleplay.describeEditor();
        }

        public String describeCrisp() {
            return viewfinder.describeCrisp();
        }

        /**
         * Sets a raw size on a frame line directly through FrameEdits, skipping the UI controls.
         */
        public String setRawSize(String ref, int size) {
            ProjectStore p = host.project();
            if (p == null) return "project=loading";
            if (p.state().text().groupOf(ref) == null) return "not in frame " + ref;
            p.apply(FrameEdits.line(p.state(), ref,
                    l -> l.withSize(size)), null);
            return viewfinder.describeCrisp();
        }

        public String describeFocus() {
            return viewfinder.describeFocus();
        }

        public String magnet(String gid, double[] at) {
            return tool.describeMagnet(gid, at);
        }

        public int[] listCenter() {
            return roleplay.listCenter();
        }

        public String pickFormat(String id) {
            return "no format control on " + host.mode();
        }

        public String clickSave() {
            return "no save button on " + host.mode();
        }

        public String pickTab(String tab) {
            return "no tabs on " + host.mode() + " (roleplay=" + roleplayVisible + ")";
        }
    }
}
