/*
 * A pop-up listing keyboard shortcuts, arranged as titled groups of key/description rows in
 * columns. The constructor picks the workshop or quick layout. For quick mode it copies the layout
 * and swaps the fixed snapshot-key row for the configured key. place() sets position and width.
 * render() re-measures columns on every frame and is the only place h is set, so contains() and
 * rect() see height 0 until the first render after opening.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.VssDraw;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Поповер «Клавиши»: подписанные группы сочетаний в двух колонках, пары клавиша/действие. */
final class KeysPopup {
    /**
     * Maximum width; place() shrinks it to fit the field.
     */
    static final int W = 560;

    private static final int PAD = 8, ROW = 12, KEY_PAD = 2, COL_GAP = 8;
    private static final int FOOT_GAP = 6, PAIR_GAP = 12, HEAD_AIR = 4, GROUP_GAP = 10;
    /** Кегль заголовков групп. */
    private static final float HEAD_U = 9f;
    static final String FOOT = "Работают в любой раскладке.";

    /**
     * Each row is {keys, description}. Keys separated by ", " are drawn as separate boxes.
     */
    record Group(String title, String[][] rows) {}

    static final Group TEXT = new Group("ТЕКСТ", new String[][]{
            {"N", "своя реплика"}, {"Shift+ЛКМ", "тащить всю группу"},
            {"Ctrl", "при протяжке — без привязки"}, {"← ↑ → ↓", "сдвинуть, с Shift — крупнее"},
            {"Del", "убрать строку или группу"}, {"Ctrl+Shift+G", "отделить строку от группы"},
            {"Ctrl+C / V", "копировать и вставить стиль"}, {"ПКМ", "меню строки или места"},
            {"Esc", "снять выделение"}});
    static final Group COMMON = new Group("ОБЩЕЕ", new String[][]{
            {"Ctrl+Z", "отменить"}, {"Ctrl+Shift+Z, Ctrl+Y", "вернуть"}, {"1…9", "слепок по номеру"},
            {"Ctrl+Tab", "следующая вкладка"}, {"Ctrl+S, F2", "сохранить кадр"}});
    static final Group CAMERA = new Group("КАМЕРА", new String[][]{
            {"ЛКМ по сцене", "повернуть камеру"}, {"Shift+ЛКМ, СКМ", "сдвинуть камеру"},
            {"колесо", "вперёд / назад"}, {"W, A, S, D", "лететь"},
            {"Space, Shift", "вверх / вниз"}, {"Ctrl", "быстрее"}, {"F", "камера на «Твой вид»"}});
    static final Group EFFECTS = new Group("ЭФФЕКТЫ", new String[][]{
            {"P", "пауза анимации"}, {"стрелка гизмо", "двигать по оси, шаг 1/16"},
            {"Shift, Ctrl", "шаг полблока / без шага"}, {"тянуть X Y Z", "менять координату"}});
    static final Group QUICK_FRAME = new Group("КАДР", new String[][]{
            {"ЛКМ по кадру", "сдвинуть обрезку"}, {"1…9", "слепок по номеру"}});
    static final Group QUICK_COMMON = new Group("ОБЩЕЕ", new String[][]{
            {"Ctrl+Z", "отменить"}, {"Ctrl+Shift+Z, Ctrl+Y", "вернуть"},
            {"Ctrl+Tab", "следующая вкладка"}, {"Ctrl+S, F2", "сохранить кадр"},
            {"Shift+F7", "назад в игру"},
            {"Esc", "ничего не выбрано — назад в игру"}});

    /** Колонки поповера: для мастерской и для быстрого режима. */
    static final Group[][] WORKSHOP = {{TEXT, COMMON}, {CAMERA, EFFECTS}};
    static final Group[][] QUICK = {{TEXT}, {QUICK_FRAME, QUICK_COMMON}};

    private final Group[][] cols;
    private boolean open;
    private int x, y, w = W, h;
    private int colW, bodyH;

    KeysPopup(EditHost.Mode mode) {
        // Every mode except WORKSHOP gets the quick layout.
        cols = mode == EditHost.Mode.WORKSHOP ? WORKSHOP : withSnapshotKey(QUICK);
    }

    /** Вместо фиксированного Shift+F7 показывается настоящая клавиша слепка. */
    private static Group[][] withSnapshotKey(Group[][] cols) {
        String key = "Shift+" + SnapshotKey.label();
        Group[][] out = new Group[cols.length][];
        for (int c = 0; c < cols.length; c++) {
            out[c] = new Group[cols[c].length];
            for (int g = 0; g < cols[c].length; g++) {
                Group src = cols[c][g];
                String[][] rows = new String[src.rows().length][];
                for (int i = 0; i < rows.length; i++) {
                    String[] r = src.rows()[i];
                    // Only a row whose key cell is exactly "Shift+F7" is replaced. Other rows are
                    // shared, while the outer arrays are new, so the static QUICK stays unchanged.
                    rows[i] = "Shift+F7".equals(r[0]) ? new String[]{key, r[1]} : r;
                }
                out[c][g] = new Group(src.title(), rows);
            }
        }
        return out;
    }

    boolean isOpen() { return open; }
    void toggle() { this.open = !open; }
    void close() { this.open = false; }

    /** Правый край - по кнопке, ширина не больше поля; от краёв поля держится 2px. */
    void place(int buttonRight, int toolbarTop, int fieldW, boolean compact) {
        // With fieldW=400: w=396, then x=max(2, min(buttonRight-396, 2))=2. On wider fields the
        // right edge follows the button but stays 2px inside the field.
        w = Math.min(W, fieldW - 4);
        x = Math.max(2, Math.min(buttonRight - w, fieldW - 2 - w));
        y = toolbarTop;
    }

    boolean contains(int mx, int my) {
        return open && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void render(class_332 ctx, class_327 font) {
        if (!open) return;
        measure();
        // Height is padding, the tallest column, the footer gap, a fixed 9 for the footer row, and
        // padding again.
        h = PAD + bodyH + FOOT_GAP + 9 + PAD;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 410.0F);
        // Shadow is offset 3px down and right.
        ctx.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, 0x73000000);
        ctx.method_25294(x, y, x + w, y + h, VssDraw.opaque(DaldelinTokens.LEATHER));
        VssDraw.border(ctx, x, y, w, h, 1, DaldelinTokens.LEATHER_EDGE);
        for (int c = 0; c < cols.length; c++) {
            // Column c starts at x+PAD plus c times the column width and the gap between columns.
            drawColumn(ctx, font, cols[c], x + PAD + c * (colW + PAIR_GAP), y + PAD);
        }
        ctx.method_51433(font, FOOT, x + PAD, y + PAD + bodyH + FOOT_GAP, DaldelinTokens.INK_OFF, false);
        ctx.method_51448().method_22909();
    }

    /** Ширина колонки и высота тела (по самой высокой колонке); пересчёт каждый кадр. */
    private void measure() {
        // Assumes two columns: w=560 gives (560-16-12)/2=266.
        colW = (w - 2 * PAD - PAIR_GAP) / 2;
        int h = 0;
        // The body is as tall as the tallest column. For the workshop layout, TEXT+COMMON =
        // (13+108)+10+(13+60) = 204, beating CAMERA+EFFECTS = 168.
        for (Group[] col : cols) h = Math.max(h, columnHeight(col));
        this.bodyH = h;
    }

    static int columnHeight(Group[] col) {
        int h = 0;
        for (int g = 0; g < col.length; g++) {
            // Example: a group with 9 rows takes 9+4+9*12=121.
            if (g > 0) h += GROUP_GAP;
            // Заголовок группы с отступом, затем ряды.
            h += 9 + HEAD_AIR + col[g].rows().length * ROW;
        }
        return h;
    }

    private void drawColumn(class_332 ctx, class_327 font, Group[] col, int cx, int cy) {
        int gy = cy;
        for (int g = 0; g < col.length; g++) {
            Group grp = col[g];
            if (g > 0) gy += GROUP_GAP;
            DaldelinTokens.draw(ctx, font, DaldelinTokens.colus(DaldelinTokens.spaced(grp.title())),
                    cx, gy, DaldelinTokens.colusScale(HEAD_U), DaldelinTokens.ACCENT);
            gy += 9 + HEAD_AIR;

            // Клавиши - в рамках слева, описание - справа, обрезается многоточием по ширине колонки.
            int keyCol = 0;
            // The widest key cell in the group sets where descriptions start, so they line up
            // within the group.
            for (String[] r : grp.rows()) keyCol = Math.max(keyCol, keysWidth(font, r[0]));
            int descX = cx + keyCol + COL_GAP, descW = colW - keyCol - COL_GAP;
            for (String[] r : grp.rows()) {
                int kx = cx;
                for (String k : r[0].split(", ")) {
                    int kw = font.method_1727(k) + 2 * KEY_PAD;
                    VssDraw.border(ctx, kx, gy, kw, ROW - 1, 1, DaldelinTokens.LEATHER_EDGE);
                    ctx.method_51433(font, k, kx + KEY_PAD, gy + 2, DaldelinTokens.FIELD_INK, false);
                    kx += kw + KEY_PAD + 1;
                }
                // A description that is too wide is cut to fit with its ellipsis. max(0, …) keeps
                // the width from going negative in very narrow columns.
                String d = font.method_1727(r[1]) <= descW ? r[1]
                        : font.method_27523(r[1], Math.max(0, descW - font.method_1727("…"))) + "…";
                ctx.method_51433(font, d, descX, gy + 2, DaldelinTokens.INK2, false);
                gy += ROW;
            }
        }
    }

    private static int keysWidth(class_327 font, String keys) {
        int w = 0;
        // Each key counts as its box plus the same KEY_PAD+1 step drawColumn advances by; the
        // trailing step is removed afterwards.
        for (String k : keys.split(", ")) w += font.method_1727(k) + 2 * KEY_PAD + KEY_PAD + 1;
        // Example: keys 10 and 20 wide give (14+3)+(24+3)-3=41.
        return w - KEY_PAD - 1;
    }

    int[] rect() { return new int[]{x, y, w, h}; }

    /** Состояние для ActionLog: открыт ли и размер. */
    String describe() {
        if (!open) return "keys closed";
        int groups = 0, rows = 0;
        for (Group[] col : cols) {
            groups += col.length;
            for (Group g : col) rows += g.rows().length;
        }
        return "keys open rect=" + x + "," + y + "," + w + "x" + h + " cols=" + cols.length
                + " groups=" + groups + " rows=" + rows;
    }
}
