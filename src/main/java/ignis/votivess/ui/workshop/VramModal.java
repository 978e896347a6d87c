/*
 * Builds and draws a centred modal card warning that 4K may not fit in video memory, and reports
 * one of three outcomes. The constructor picks the title and body text from the check's verdict.
 * Each render call first runs layout, which wraps the text, sizes and centres the card, and places
 * the controls from right to left. It then draws a dimming overlay, the card, the text and the
 * controls at a raised z. A mouse press arms a control and the release over it fires, while Enter
 * and Escape fire directly. Every control goes through choose, which passes the outcome on at most
 * once.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.core.SizeText;
import ignis.votivess.render.VramBudget;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;

import org.lwjgl.glfw.GLFW;

/**
 * Центрированная карточка поверх поля: предупреждение о видеопамяти для 4K и три исхода
 * (кнопка и две ссылки). Исход уходит в `onChoice` один раз.
 */
final class VramModal {
    /** Ширина карточки; в compact-режиме карточка уже. */
    static final int CARD_W = 300;
    static final int CARD_W_COMPACT = 260;
    private static final int PAD = 10;
    private static final int GAP = 10;
    /** Кегль заголовка. */
    private static final float TITLE_U = 13f;
    /**
     * Vertical step between wrapped title lines. The title height is (lines - 1) * 15 + 13, so a
     * two-line title takes 28 pixels.
     */
    private static final int TITLE_STEP = 15;
    /** Сдвиг по z: окно рисуется поверх содержимого поля. */
    private static final float Z = 500f;

    // Заголовок с названием пакета собирается из двух частей; без пакета — отдельная строка.
    static final String LOW_TITLE_PACK = "Для 4K с ";
    static final String LOW_TITLE_TAIL = " может не хватить видеопамяти";
    /** Заголовок без названия пакета. */
    static final String LOW_TITLE = "Для 4K может не хватить видеопамяти";
    static final String UNKNOWN_TITLE = "Видеокарта не сообщает свободную память";
    static final String UNKNOWN_BODY = "4K может не поместиться. На 4 ГБ безопаснее 1440p.";
    static final String SAVE_1440 = "Сохранить в 1440p";
    static final String FORCE_4K = "Всё равно 4K";
    static final String CANCEL = "Отмена";

    /** Исход окна. */
    enum Choice { SAVE_1440, FORCE_4K, CANCEL }

    private final VramBudget.Check check;
    private final String title;
    private final String body;
    private final PlateButton save;
    private final Link force;
    private final Link cancel;
    private final Consumer<Choice> onChoice;
    /**
     * Set by the first choose call, so a second click or key press after the outcome never reaches
     * onChoice again.
     */
    private boolean done;

    /**
     * These geometry and wrapped-text fields are rewritten by layout on every render. Until the
     * first render they keep their initial values, which are what bodyY, dump and hit testing
     * would then use.
     */
    private int cardX;
    private int cardY;
    private int cardW = CARD_W;
    private int cardH;
    private List<String> titleLines = List.of();
    private List<String> bodyLines = List.of();
    private float titleScale;

    VramModal(VramBudget.Check check, Consumer<Choice> onChoice) {
        this.check = check;
        this.onChoice = onChoice;
        if (check.verdict() == VramBudget.Verdict.UNKNOWN) {
            title = UNKNOWN_TITLE;
            body = UNKNOWN_BODY;
        } else {
            // Пакет называется, только если он задан и не «(off)».
            String pack = check.pack();
            // A null, empty or "(off)" pack gives the generic LOW_TITLE instead of the two-part
            // title with the pack name.
            boolean noPack = pack == null || pack.isEmpty() || "(off)".equals(pack);
            title = noPack ? LOW_TITLE : LOW_TITLE_PACK + pack + LOW_TITLE_TAIL;
            // The body quotes the needed and free megabytes through SizeText.vram. It is fixed
            // here and not rebuilt if the check changes.
            body = "Нужно около " + SizeText.vram(check.needMb())
                    + ", свободно " + SizeText.vram(check.freeMb()) + ". Игра может упасть.";
        }
        // All three controls route through choose, so the once-only rule covers the button and
        // both links alike.
        save = new PlateButton(class_2561.method_43470(SAVE_1440), () -> choose(Choice.SAVE_1440));
        force = new Link(FORCE_4K, () -> choose(Choice.FORCE_4K));
        cancel = new Link(CANCEL, () -> choose(Choice.CANCEL));
    }

    private void choose(Choice c) {
        if (done) return;
        done = true;
        onChoice.accept(c);
    }

    VramBudget.Check check() { return check; }

    /** Раскладка под текущий размер поля — пересчитывается каждый кадр. */
    private void layout(class_327 font, int fieldW, int fieldH, boolean compact) {
        cardW = compact ? CARD_W_COMPACT : CARD_W;
        // Usable text width inside the side padding: 300 - 20 = 280, or 240 in compact mode.
        int textW = cardW - PAD * 2;
        // Заголовок переносится по ширине serif-шрифта, тело — штатным переносом шрифта.
        titleScale = DaldelinTokens.serifScale(TITLE_U);
        titleLines = wrapSerif(font, title, textW, titleScale);
        bodyLines = new ArrayList<>();
        // The body uses the font's own line splitter with the empty style. Each resulting line is
        // given 10 pixels of height.
        for (class_5348 l : font.method_27527().method_27498(body, textW, class_2583.field_24360))
            bodyLines.add(l.getString());
        int titleH = (titleLines.size() - 1) * TITLE_STEP + Math.round(TITLE_U);
        // Card height stacks padding, title, gap, body, gap, button row and padding. With a
        // two-line title and two body lines it is 10 + 28 + 10 + 20 + 10 + H + 10 = 88 +
        // PlateButton.H.
        cardH = PAD + titleH + GAP + bodyLines.size() * 10 + GAP + PlateButton.H + PAD;
        // Integer centring within the field. If the card is larger than the field, the offset goes
        // negative and the card overflows on both sides.
        cardX = (fieldW - cardW) / 2;
        cardY = (fieldH - cardH) / 2;

        int buttonsY = cardY + cardH - PAD - PlateButton.H;
        // Centres the link's 12-pixel box (H plus its underline row) inside the button row's
        // height, then nudges it down by 1 pixel.
        int linkY = buttonsY + (PlateButton.H - (Link.H + 1)) / 2 + 1;
        int right = cardX + cardW - PAD;
        // Справа налево: «Отмена», «Всё равно 4K», главная «Сохранить в 1440p».
        cancel.place(font, right - cancel.measure(font), linkY);
        // Depends on cancel.x, which was just written by cancel.place, so the three placements
        // must stay in this right-to-left order.
        force.place(font, cancel.x - PAD - force.measure(font), linkY);
        int sw = save.measureWidth(font);
        // The main button sits PAD to the left of the force link, so force must already be placed.
        save.setBounds(force.x - PAD - sw, buttonsY, sw, PlateButton.H);
    }

    /** Y первой строки тела: сразу после реальной высоты заголовка. */
    private int bodyY() {
        // Repeats the title-height formula from layout so the body starts right under the last
        // title line. Both must change together.
        return cardY + PAD + (titleLines.size() - 1) * TITLE_STEP
                + Math.round(TITLE_U) + GAP;
    }

    void render(class_332 g, class_327 font, int fieldW, int fieldH, boolean compact, int mx, int my) {
        layout(font, fieldW, fieldH, compact);
        // The matrix push here is paired with the pop at the end of render. The z translation
        // lifts everything drawn between them above the field's content.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0f, 0f, Z);
        // Dims the whole field, not just the card, so the modal state is visible.
        g.method_25294(0, 0, fieldW, fieldH, 0x9E080503);
        g.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, VssDraw.opaque(0xF0201510));
        VssDraw.border(g, cardX, cardY, cardW, cardH, 1, 0xFF533B2A);
        for (int i = 0; i < titleLines.size(); i++)
            DaldelinTokens.draw(g, font, DaldelinTokens.serif(titleLines.get(i)),
                    cardX + PAD, cardY + PAD + i * TITLE_STEP, titleScale, 0xFFE8E2D8);
        int y = bodyY();
        for (String l : bodyLines) {
            g.method_25303(font, l, cardX + PAD, y, 0xFFCFC5B8);
            y += 10;
        }
        save.render(g, font, mx, my);
        force.render(g, font, mx, my);
        cancel.render(g, font, mx, my);
        g.method_51448().method_22909();
    }

    /** Перенос serif-заголовка по словам: строка растёт, пока её ширина в serif-шрифте
     *  не превысит доступную. */
    private static List<String> wrapSerif(class_327 font, String s, int maxW, float scale) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so two spaces in a row yield an empty word and a doubled space
        // in the output.
        for (String word : s.split(" ")) {
            // The first word of a line is always accepted, even when it alone is wider than maxW.
            // A long word therefore overflows instead of producing an empty line.
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty()
                    && DaldelinTokens.width(font, DaldelinTokens.serif(next), scale) > maxW) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    boolean mouseClicked(int mx, int my) {
        // Нажатие запоминается, исход рождается на отпускании (mouseReleased).
        if (save.mouseClicked(mx, my) || force.mouseClicked(mx, my)) return true;
        cancel.mouseClicked(mx, my);
        return true; // модальное: даже промах не уходит на поле под окном
    }

    boolean mouseReleased(int mx, int my) {
        // Every control gets the release, but each fires only if it was armed and the pointer is
        // still over it. Releasing elsewhere simply disarms it.
        save.mouseReleased(mx, my);
        force.mouseReleased(mx, my);
        cancel.mouseReleased(mx, my);
        return true;
    }

    boolean keyPressed(int keyCode) {
        // Enter или Enter цифрового блока — «Сохранить в 1440p»; Esc — «Отмена».
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) save.press();
        else if (keyCode == GLFW.GLFW_KEY_ESCAPE) cancel.press();
        return true; // окно проглатывает все клавиши
    }

    /** Кликабельная текстовая ссылка с подчёркиванием. */
    private static final class Link {
        static final int H = 11;
        private final String label;
        private final Runnable onPress;
        private int x, y, w;
        private boolean pressed;

        Link(String label, Runnable onPress) {
            this.label = label;
            this.onPress = onPress;
        }

        int measure(class_327 font) { return font.method_1727(label); }

        void place(class_327 font, int x, int y) {
            this.x = x;
            this.y = y;
            this.w = measure(font);
        }

        boolean hovered(int mx, int my) {
            // Half-open hit box, w wide and H tall, from the position set by the last place call.
            return mx >= x && mx < x + w && my >= y && my < y + H;
        }

        void render(class_332 g, class_327 font, int mx, int my) {
            boolean hover = hovered(mx, my);
            int top = y + (pressed && hover ? 1 : 0); // нажатая ссылка сдвигается на 1px вниз
            g.method_25303(font, label, x, top, hover ? 0xFFFFF6E8 : 0xFFCFC5B8);
            // Подчёркивание под текстом.
            g.method_25294(x, top + H - 2, x + w, top + H - 1, 0x47E8E2D8);
        }

        boolean mouseClicked(int mx, int my) {
            if (!hovered(mx, my)) return false;
            pressed = true;
            return true;
        }

        void mouseReleased(int mx, int my) {
            // The armed flag is cleared before firing, so a release never fires twice and a
            // release without a prior press does nothing.
            boolean was = pressed;
            pressed = false;
            if (was && hovered(mx, my)) press();
        }

        void press() { onPress.run(); }

        void dump(LayoutDump d, String id, String parent, class_327 font) {
            // Records the bounds from the last place call, with the label as 8-point vanilla-font
            // text.
            d.add(id, parent, x, y, w, H).text(label, LayoutDump.Font.VANILLA, 8f);
        }
    }

    /** Текстовое описание окна для отладки. */
    String describe() {
        // Reports the raw needed and free megabytes alongside the chosen texts, independent of
        // layout.
        return "vram=" + check.verdict() + " need=" + check.needMb()
                + " free=" + check.freeMb() + " title='" + title + "' body='" + body + "'";
    }

    void dump(LayoutDump d, class_327 font) {
        // Geometry comes from the most recent layout, so this reflects the last rendered frame.
        d.add("vram", null, cardX, cardY, cardW, cardH).popup();
        for (int i = 0; i < titleLines.size(); i++) {
            String t = titleLines.get(i);
            // Each title line's width is measured in the serif font at the title scale and
            // rounded, and the line height is taken as the rounded title size.
            d.add("vram.title." + i, "vram", cardX + PAD, cardY + PAD + i * TITLE_STEP,
                            Math.round(DaldelinTokens.width(font, DaldelinTokens.serif(t), titleScale)),
                            Math.round(TITLE_U))
                    .text(t, LayoutDump.Font.FENRIS, TITLE_U);
        }
        int y = bodyY();
        for (int i = 0; i < bodyLines.size(); i++)
            d.vanilla("vram.body." + i, "vram", font, bodyLines.get(i), cardX + PAD, y + i * 10);
        save.dump(d, "vram.save1440", "vram", font);
        force.dump(d, "vram.force4k", "vram", font);
        cancel.dump(d, "vram.cancel", "vram", font);
    }
}
