package ignis.votivess.ui.gallery;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.DangerButton;
import ignis.votivess.ui.widgets.PlateButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * The confirm card: a serif 13 title wrapped word by word, a body of wrapped lines drawn with
 * numero glyphs, and a button row — {@code main} (a {@link PlateButton}, or the
 * {@link DangerButton} for destructive confirms) right-aligned, {@code cancel} a {@link Link}
 * beside it, or below it when the two don't fit side by side. ESC → the escape action (or
 * {@code cancel}); ENTER → {@code main}.
 */
public final class Modal {

    public enum Main { PLATE, DANGER }

    /** Card widths: 300 by default, 260 as the narrower alternative. */
    public static final int CARD_W_COMPACT = 260;

    public static final int CARD_W = 300;
    private static final int PAD = 10;
    private static final int GAP = 10;
    private static final float TITLE_U = 13f;
    /** Draw depth; above the tooltip layer, so an open modal tops the page. */
    private static final float Z = 500f;

    private final String title;
    private final String body;
    private final Main main;
    private final PlateButton plate;
    private final DangerButton danger;
    private final Link cancel;
    private Runnable escape;
    /** The card width this modal renders at — CARD_W by default, overridable via {@link #width}. */
    private int cardW = CARD_W;
    /** The laid-out card rect, valid after {@link #render}. */
    private int[] cardRect;

    public Modal(String title, String body, Main main, String mainLabel, Runnable onMain,
                 String cancelLabel, Runnable onCancel) {
        this.title = title;
        this.body = body;
        this.main = main;
        // Exactly one of plate and danger is non-null, chosen by main; render and the input
        // handlers rely on that.
        this.plate = main == Main.PLATE ? new PlateButton(class_2561.method_43470(mainLabel), onMain) : null;
        this.danger = main == Main.DANGER ? new DangerButton(class_2561.method_43470(mainLabel), onMain) : null;
        this.cancel = new Link(cancelLabel, onCancel);
    }

    /**
     * Override the card width. The wrapped body and the side-by-side/stacked button layout
     * follow the new inner width.
     *
     * @param w the card width in px
     * @return this, for chaining
     */
    public Modal width(int w) {
        this.cardW = w;
        return this;
    }

    /** The laid-out card rect ({@code {x, y, w, h}}), valid only after {@link #render}. */
    public int[] cardRect() {
        return cardRect;
    }

    public Modal onEscape(Runnable escape) {
        this.escape = escape;
        return this;
    }

    /**
     * Paint the modal over the whole screen ({@code width}×{@code height} is the field).
     *
     * @param ctx the draw context
     * @param font the font
     * @param width the screen width (the field)
     * @param height the screen height (the field)
     * @param mx the mouse x
     * @param my the mouse y
     */
    public void render(class_332 ctx, class_327 font, int width, int height, int mx, int my) {
        ctx.method_51448().method_22903();
        // Z 500 lies above Tip's 400, so the scrim and card cover any tooltip.
        ctx.method_51448().method_46416(0f, 0f, Z);
        ctx.method_25294(0, 0, width, height, 0x9E080503); // screen scrim

        int innerW = cardW - PAD * 2;
        // Body and title wrap to the card width minus 10px padding each side: 280px at the default
        // 300.
        List<String> lines = GalleryDraw.wrap(font, body, innerW);
        float tScale = DaldelinTokens.serifScale(TITLE_U);
        List<String> titleLines = wrapTitle(font, title, innerW, tScale);
        // Title line height is the 9px font scaled; lines after the first add a 2px lead, so 3
        // lines take 3·tH + 4.
        int tH = Math.round(tScale * 9f);
        int titleBlock = tH + (titleLines.size() - 1) * (tH + 2);
        // Button heights must match the setBounds heights below: 22 for the plate, 18 for the
        // danger button.
        int btnH = main == Main.PLATE ? PlateButton.H : DangerButton.H;
        int mainW = plate != null ? plate.measureWidth(font) : danger.measureWidth(font);
        int cancelW = cancel.measure(font);
        // Stacks when main, a 10px gap and cancel overflow the inner width; stacking adds 16px to
        // the card height.
        boolean stacked = mainW + GAP + cancelW > innerW;
        int cardH = PAD + titleBlock + GAP + lines.size() * 10 + GAP + btnH
                + (stacked ? 16 : 0) + PAD;
        int cx = (width - cardW) / 2;
        // Centred with integer division; on a field smaller than the card, cx or cy goes negative.
        int cy = (height - cardH) / 2;
        // Stored for callers such as hit tests and dumps; it stays null until the first render.
        this.cardRect = new int[]{cx, cy, cardW, cardH};

        ctx.method_25294(cx, cy, cx + cardW, cy + cardH, 0xF0201510);
        // Hairline border around the card.
        GalleryDraw.border(ctx, cx, cy, cardW, cardH, 0xFF533B2A);

        int y = cy + PAD;
        for (String tl : titleLines) {
            DaldelinTokens.draw(ctx, font, DaldelinTokens.serif(tl), cx + PAD, y, tScale, 0xFFE8E2D8);
            y += tH + 2;
        }
        y = cy + PAD + titleBlock + GAP;
        for (String line : lines) {
            Icons.drawWithNumero(ctx, font, line, cx + PAD, y, 0xFFCFC5B8);
            y += 10;
        }

        // The button row is pinned to the card bottom, lifted by 16px when cancel sits underneath.
        int btnY = cy + cardH - PAD - btnH - (stacked ? 16 : 0);
        int rightEdge = cx + cardW - PAD;
        int mainX = rightEdge - mainW;
        if (plate != null) {
            plate.setBounds(mainX, btnY, mainW, PlateButton.H);
            plate.render(ctx, font, mx, my);
        } else {
            danger.setBounds(mainX, btnY, mainW, DangerButton.H);
            danger.render(ctx, font, mx, my);
        }
        if (stacked) {
            // Cancel right-aligned under the main button.
            cancel.place(font, rightEdge - cancelW, btnY + btnH + 5 + 1);
        } else {
            // Cancel is centred vertically on the main button's height, 10px to its left, with a
            // 1px nudge to line up baselines.
            cancel.place(font, mainX - GAP - cancelW, btnY + (btnH - Link.H) / 2 + 1);
        }
        cancel.render(ctx, font, mx, my);
        // Pops the push from the start, so the Z offset doesn't leak into later drawing.
        ctx.method_51448().method_22909();
    }

    /**
     * Wrap the serif title word-by-word at the card's inner width.
     *
     * @param font the font
     * @param title the title
     * @param width the inner width in px
     * @param scale the serif scale
     * @return the wrapped lines
     */
    private static List<String> wrapTitle(class_327 font, String title, int width, float scale) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // A word wider than the width on its own still gets a line to itself, since only a
        // non-empty line can break.
        for (String word : title.split(" ")) {
            String probe = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && DaldelinTokens.width(font, DaldelinTokens.serif(probe), scale) > width) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(probe);
            }
        }
        // An empty title yields one empty word, so the result holds no lines and titleBlock
        // shrinks by one tH + 2.
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    public boolean mouseClicked(int mx, int my) {
        if (plate != null && plate.mouseClicked(mx, my)) return true;
        if (danger != null && danger.mouseClicked(mx, my)) return true;
        // Cancel's result is ignored: every click is consumed whether or not it lands on a
        // control.
        cancel.mouseClicked(mx, my);
        return true; // modal: clicks outside the card are absorbed
    }

    public boolean mouseReleased(int mx, int my) {
        if (plate != null) plate.mouseReleased(mx, my);
        if (danger != null) danger.mouseReleased(mx, my);
        cancel.mouseReleased(mx, my);
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { pressMain(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (escape != null) escape.run(); else pressCancel();
            return true;
        }
        // All other keys are consumed too, so nothing reaches the page under the modal.
        return true;
    }

    /** Confirm through the real component. */
    public void pressMain() {
        if (plate != null) plate.press();
        if (danger != null) danger.press();
    }

    /** Cancel through the real component. */
    public void pressCancel() {
        cancel.press();
    }

    /** The title and body text, for assertions. */
    public String describe() {
        return title + " | " + body;
    }
}
