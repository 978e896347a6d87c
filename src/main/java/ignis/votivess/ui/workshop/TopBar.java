package ignis.votivess.ui.workshop;

import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.widgets.HeadButton;
import ignis.votivess.ui.widgets.IconButton;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.WorkshopSession;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** The editor's head bar: back / СС-КИ title, info line, undo/redo, keys button, gear and the save
 *  plate, separated by 1 px rules. Laid out every frame so a resized window re-flows.
 *
 *  <p>In the compact layout the back button shrinks to an icon, keys becomes the bare {@code ?}, the
 *  title is dropped and the info line uses its shorter form. */
final class TopBar {
    static final String TITLE = "СС-КИ";
    static final String SAVE_LABEL = "Сохранить кадр";
    static final String SAVED_LABEL = "Сохранено";
    static final String BACK_TIP = "Галерея слепков — правки сохранены";
    static final String GEAR_TIP = "Настройки слепков";

    private static final int INFO_ROOM = 12; // px kept free between the info line and the undo button
    private static final int ICON_GAP = 2; // px between undo / redo
    private static final int SEP_H = 12; // separator height
    /** Side pad of the save plate in the compact layout. */
    private static final int COMPACT_PLATE_PAD = 12;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private final WorkshopSession session;
    private final WorkshopScreen screen;

    final HeadButton back;
    final IconButton backIcon;
    final HeadButton keys;
    final HeadButton keyCap;
    final IconButton undo;
    final IconButton redo;
    final IconButton gear;
    final PlateButton save;

    private boolean compact;
    private int headH = 24;
    private int gap = 8;
    /**
     * Starts centred for the default 24 px bar; layout() recomputes it from the real height every
     * frame.
     */
    private int sepY = (headH - SEP_H) / 2;

    private int sep1;
    private int sepKeys;
    private int sep2;

    private int titleX;
    private int titleW;
    private int infoX;
    private int infoW;
    private String infoShown;
    private String infoFull;

    // End moment ("…-HH:mm") of the shown recording — fetched once per recording, asynchronously.
    private String endBase;
    private long endWall = -1;
    private boolean endAsked;

    TopBar(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
        Runnable toGallery = () -> {
            WorkshopScreen.click();
            screen.exitToGallery();
        };
        Runnable toggleKeys = () -> {
            WorkshopScreen.click();
            screen.shell().toggleKeys();
        };
        this.back = new HeadButton("НАЗАД", Icons.BACK, null, toGallery);
        this.backIcon = new IconButton(Icons.BACK, toGallery);
        // The desktop label carries a `?` key chip, the compact button is the bare `?`.
        this.keys = new HeadButton("КЛАВИШИ", null, "?", toggleKeys);
        this.keyCap = HeadButton.keyOnly("?", toggleKeys);
        this.undo = new IconButton(Icons.UNDO, () -> {
            WorkshopScreen.click();
            screen.shell().travel(false);
        });
        this.redo = new IconButton(Icons.REDO, () -> {
            WorkshopScreen.click();
            screen.shell().travel(true);
        });
        this.gear = new IconButton(Icons.GEAR, () -> {
            WorkshopScreen.click();
            screen.openSettings();
        });
        this.save = new PlateButton(DaldelinTokens.serif(SAVE_LABEL), screen::saveFrame);
    }

    private HeadButton keysButton() {
        return compact ? keyCap : keys;
    }

    void render(class_332 ctx, class_327 font, EditorLayout l, int mx, int my, boolean canUndo, boolean canRedo,
            boolean saveReady, boolean saved) {
        layout(font, l, saved);
        int w = l.w();
        ctx.method_25294(0, 0, w, headH, 0xEB0E0A08);
        // The bottom rule is the last 1 px row of the bar, drawn over the background.
        ctx.method_25294(0, headH - 1, w, headH, 0x29E8E2D8); // bottom rule
        save.setEnabled(saveReady);
        undo.setEnabled(canUndo);
        redo.setEnabled(canRedo);
        if (compact) {
            backIcon.render(ctx, mx, my);
        } else {
            back.render(ctx, font, mx, my);
            DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced(TITLE)), titleX, 8f,
                    DaldelinTokens.colusScale(9f), 0xFFE8823C);
        }
        separator(ctx, sep1);
        if (infoShown != null) {
            ctx.method_25303(font, infoShown, infoX, infoY(), 0xFFCFC5B8);
        }
        undo.render(ctx, mx, my);
        redo.render(ctx, mx, my);
        separator(ctx, sepKeys);
        keysButton().render(ctx, font, mx, my);
        gear.render(ctx, mx, my);
        separator(ctx, sep2);
        save.render(ctx, font, mx, my);
    }

    /** Vanilla 8 px text, vertically centred in the bar. */
    private int infoY() {
        return (headH - 8) / 2;
    }

    /** Lay the bar out for this frame's width. Order is load-bearing: the button flows come first, the
     *  info room is then whatever is left between the back button and the undo button. */
    private void layout(class_327 font, EditorLayout l, boolean saved) {
        this.compact = l.compact();
        this.headH = l.headH();
        this.gap = compact ? 6 : 8;
        this.sepY = (headH - SEP_H) / 2;
        int w = l.w();
        // The head buttons size themselves to the bar height, which changes between layouts, so
        // they are refreshed every frame before being measured.
        for (HeadButton b : new HeadButton[] { back, keys, keyCap })
            b.setBar(headH);
        // Label and icon are set before measuring so the plate width reflects the current saved
        // state.
        save.setLabel(DaldelinTokens.serif(saved ? SAVED_LABEL : SAVE_LABEL));
        save.setIcon(saved ? Icons.CHECK : null, 0xFFFFF6E8);
        save.setLabelSize(l.saveFont());
        save.setPad(compact ? COMPACT_PLATE_PAD : DaldelinTokens.PLATE_PAD);
        // The plate is never narrower than the layout asks, but grows to fit the label, so the
        // longer "Сохранено" with its check icon can widen it and push everything to its left.
        int saveW = Math.max(l.saveW(), save.measureWidth(font));
        save.setBounds(w - gap - saveW, 2, saveW, l.saveH());
        sep2 = save.x() - gap;

        // 16 px icons are centred vertically, e.g. (24 - 16) / 2 = 4 on a 24 px bar.
        int iconY = (headH - IconButton.SIZE) / 2;
        // The right-hand group is laid out from the right edge inwards: save, then gear, then
        // keys, then redo and undo, each offset by gap from the one to its right. Moving a step
        // breaks the chain.
        gear.place(sep2 - gap - IconButton.SIZE, iconY);
        HeadButton k = keysButton();
        k.place(font, gear.x() - gap - k.measure(font));
        int[] kr = keysRect();
        // The shell gets the rectangle of whichever keys button this frame shows, so it must be
        // handed over after that button is placed.
        screen.shell().placeKeysButton(kr[0], kr[1], kr[2], kr[3]);
        sepKeys = k.x() - gap;
        // Undo, redo and the keys button flow leftwards from the keys button's left edge, so keys
        // must be placed before them; undo ends up leftmost, which is the edge the info line is
        // measured against.
        redo.place(sepKeys - gap - IconButton.SIZE, iconY);
        undo.place(redo.x() - ICON_GAP - IconButton.SIZE, iconY);

        if (compact) {
            backIcon.place(4, 2);
            // In the compact layout the back icon occupies x 4 to 20, and the first separator
            // follows one gap later.
            sep1 = 4 + IconButton.SIZE + gap;
            infoX = sep1 + gap;
            // A zero title width keeps dump() from reporting a title the compact layout does not
            // draw.
            titleW = 0;
        } else {
            back.place(font, gap);
            sep1 = back.right() + gap;
            titleX = sep1 + gap;
            titleW = Math.round(DaldelinTokens.width(font,
                    DaldelinTokens.colus(DaldelinTokens.spaced(TITLE)), DaldelinTokens.colusScale(9f)));
            infoX = titleX + titleW + gap;
        }
        infoFull = compact ? compactInfo() : info();
        // The width left for the info line is the undo button's x minus INFO_ROOM minus infoX;
        // when that is small or negative the text is cut by ellipsizing, so the undo position has
        // to be final first.
        infoShown = infoFull == null ? null
                : VssDraw.ellipsize(font, infoFull, undo.x() - INFO_ROOM - infoX);
        infoW = infoShown == null ? 0 : font.method_1727(infoShown);
    }

    /** [x, y, w, h] of the keys button as drawn this frame, handed to the shell. */
    private int[] keysRect() {
        HeadButton k = keysButton();
        return new int[] { k.x(), k.top(), k.right() - k.x(), k.height() };
    }

    private void separator(class_332 ctx, int x) {
        ctx.method_25294(x, sepY, x + 1, sepY + SEP_H, 0x29E8E2D8);
    }

    /** The recording line: "запись dd.MM, HH:mm-HH:mm · слепок N" (+ " из M" when the total is known);
     *  the end time comes from {@link #endWall}. */
    String info() {
        SnapCatalog.Entry e = session.snap();
        if (e == null)
            return null;
        StringBuilder sb = new StringBuilder("запись ");
        LocalDate day = RecNames.startDate(e.base());
        String start = RecNames.startTime(e.base());
        if (day != null)
            sb.append(DAY.format(day));
        if (start != null) {
            sb.append(", ").append(start);
            // The end time is only appended after a start time, so a base with no parsable start
            // never shows a bare "-HH:mm".
            long end = endWall(e.base());
            if (end > 0)
                sb.append('-').append(HM.format(Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault())));
        }
        sb.append(" · слепок ").append(e.n());
        // A total of zero or less means the count is not known, and the " из M" suffix is left
        // out.
        int total = session.snapsInRecording();
        if (total > 0)
            sb.append(" из ").append(total);
        return sb.toString();
    }

    /** The compact info line: "dd.MM · слепок N" (+ " из M" when the total is known). */
    String compactInfo() {
        SnapCatalog.Entry e = session.snap();
        if (e == null)
            return null;
        StringBuilder sb = new StringBuilder();
        LocalDate day = RecNames.startDate(e.base());
        if (day != null)
            sb.append(DAY.format(day)).append(" · ");
        sb.append("слепок ").append(e.n());
        int total = session.snapsInRecording();
        if (total > 0)
            sb.append(" из ").append(total);
        return sb.toString();
    }

    private long endWall(String base) {
        // A new recording resets the cached end time and the asked flag, so exactly one
        // asynchronous lookup is started per recording base, not one per frame.
        if (!base.equals(endBase)) {
            endBase = base;
            endWall = -1;
            endAsked = false;
        }
        if (!endAsked) {
            endAsked = true;
            // The base is captured so a late answer can be checked against the recording shown
            // now; if the user moved on, endBase no longer matches and the result is dropped.
            String asked = base;
            SnapCatalog.allAsync(recs -> {
                if (!asked.equals(endBase) || recs == null)
                    return;
                for (SnapCatalog.Rec r : recs)
                    if (r.base().equals(asked))
                        endWall = r.endWall();
            });
        }
        // Zero and negative values count as unknown; -1 marks "not yet answered".
        if (endWall > 0)
            return endWall;
        // The asynchronous answer has not arrived: the newest loaded ribbon moment of this recording
        // is the next best thing already in memory.
        long last = -1;
        List<SnapCatalog.Entry> ribbon = session.ribbon();
        if (ribbon != null)
            for (SnapCatalog.Entry r : ribbon)
                if (r.base().equals(base))
                    last = Math.max(last, r.wall());
        // Returns -1 when no ribbon entry of this recording is loaded, and info() then leaves out
        // the "-HH:mm" end part.
        return last;
    }

    /** Which tooltip the bar owes this frame, if any (disabled undo / redo show none). */
    Object tipTarget(int mx, int my) {
        // Both back variants report the same target, back, so tip() needs only one branch for
        // them.
        if (compact ? backIcon.hovered(mx, my) : back.hovered(mx, my))
            return back;
        // Disabled undo and redo are skipped so no shortcut tooltip is offered for an action that
        // cannot run.
        if (undo.enabled() && undo.hovered(mx, my))
            return undo;
        if (redo.enabled() && redo.hovered(mx, my))
            return redo;
        if (gear.hovered(mx, my))
            return gear;
        return null;
    }

    class_2561 tip(Object target) {
        if (target == back)
            return VssDraw.tip(BACK_TIP, null);
        if (target == undo)
            return VssDraw.tip("Отменить", "Ctrl+Z");
        if (target == redo)
            return VssDraw.tip("Вернуть", "Ctrl+Shift+Z");
        if (target == gear)
            return VssDraw.tip(GEAR_TIP, null);
        return null;
    }

    boolean mouseClicked(int mx, int my) {
        // The short-circuit stops at the first button that takes the click, so at most one button
        // acts per press.
        return (compact ? backIcon.mouseClicked(mx, my) : back.mouseClicked(mx, my))
                || undo.mouseClicked(mx, my) || redo.mouseClicked(mx, my)
                || keysButton().mouseClicked(mx, my) || gear.mouseClicked(mx, my)
                || save.mouseClicked(mx, my);
    }

    /**
     * Release goes to every button, not only the pressed one, so a press dragged off a button
     * still clears its pressed state.
     */
    void mouseReleased(int mx, int my) {
        if (compact)
            backIcon.mouseReleased(mx, my);
        else
            back.mouseReleased(mx, my);
        undo.mouseReleased(mx, my);
        redo.mouseReleased(mx, my);
        keysButton().mouseReleased(mx, my);
        gear.mouseReleased(mx, my);
        save.mouseReleased(mx, my);
    }

    /** Text summary of the bar's hit boxes and the save state. */
    String describe() {
        HeadButton k = keysButton();
        // The compact back box is reported as a fixed 4..20 because the icon is always placed at x
        // 4 with a 16 px width.
        return (compact ? "back=4.." + (4 + IconButton.SIZE) : "back=" + back.x() + ".." + back.right())
                + " undo=" + undo.x() + " redo=" + redo.x()
                + " keys=" + k.x() + ".." + k.right()
                + " gear=" + gear.x() + ".." + (gear.x() + IconButton.SIZE)
                + " save=" + save.x() + "," + save.y() + "," + save.width() + "x" + save.height()
                + " saveEnabled=" + save.enabled();
    }

    /** Every button, the title and the info line (shown text, flagged when ellipsized) into the dump. */
    void dump(LayoutDump d, class_327 font, EditorLayout l) {
        d.add("head", null, 0, 0, l.w(), headH);
        if (compact)
            backIcon.dump(d, "head.back", "head");
        else
            back.dump(d, "head.back", "head", font);
        if (titleW > 0)
            d.add("head.title", "head", titleX, 8, titleW, 9)
                    .text(TITLE, LayoutDump.Font.COLUS, 9f);
        if (infoShown != null)
            d.vanilla("head.info", "head", font, infoShown, infoX, infoY())
                    .ellipsized(!infoShown.equals(infoFull), LayoutDump.ROLE_INFO);
        undo.dump(d, "head.undo", "head");
        redo.dump(d, "head.redo", "head");
        keysButton().dump(d, "head.keys", "head", font);
        gear.dump(d, "head.gear", "head");
        save.dump(d, "head.save", "head", font);
    }
}
