package ignis.votivess.ui.settings;

/**
 * Чистая геометрия экрана настроек — ни мира, ни состояния мыши. Все размеры масштабируются от
 * высоты экрана через {@code k = h / 495} и округляются до целых пикселей.
 */
public record SettingsLayout(
        int w, int h, float k,
        int totalW, int left,
        int navW, int panelX, int panelY, int panelW, int panelH,
        int bar, int navY, int navH, int navGap,
        int rowX, int rowY0, int rowW, int rowH, int rowStep,
        int buttonW, int trackDx, int trackW,
        int footY, int doneY, int doneH, int linkH, int linkGap, int linkWrap,
        int kickerY, int lineY, int line,
        int conflictH
) {
    public static final int FONT_H = 9;

    /** Раскладка для экрана w×h. */
    public static SettingsLayout of(int w, int h) {
        // Everything scales against a 495-pixel design height. For example, h = 990 gives k = 2,
        // totalW = 1360, and navW = 300.
        float k = (float) h / 495f;
        int totalW = Math.round(680 * k);
        // The content block is centred horizontally. If the screen is narrower than totalW, left
        // becomes negative.
        int left = (w - totalW) / 2;
        int navW = Math.round(150 * k);
        int panelX = left + navW + Math.round(12 * k);
        // The panel fills the rest of the width after the nav column and a 12·k gap.
        int panelW = totalW - navW - Math.round(12 * k);
        int panelY = Math.round(88 * k);
        int panelH = Math.round(316 * k);
        int footY = panelY + panelH + Math.round(10 * k);
        int kickerY = Math.round(40 * k);
        // The bar and line thickness never drop below 2 and 1 pixels, even on small screens.
        return new SettingsLayout(w, h, k, totalW, left,
                navW, panelX, panelY, panelW, panelH,
                Math.max(2, Math.round(2 * k)), panelY + Math.round(6 * k), Math.round(32 * k), Math.round(4 * k),
                panelX + Math.round(18 * k), panelY + Math.round(40 * k), panelW - Math.round(36 * k),
                Math.round(26 * k), Math.round(32 * k),
                Math.round(120 * k), Math.round(240 * k), Math.round(170 * k),
                footY, footY - Math.round(3 * k), Math.round(30 * k), Math.round(24 * k), Math.round(10 * k), Math.round(26 * k),
                kickerY, kickerY + Math.round(9 * k) + Math.round(6 * k),
                Math.max(1, Math.round(k)), Math.round(13 * k));
    }

    /** Прямоугольник строки навигации {@code i}: {x,y,w,h}. */
    public int[] nav(int i) {
        // Nav rows are stacked from navY with a step of navH + navGap.
        return new int[]{left, navY + i * (navH + navGap), navW, navH};
    }

    public int[] panel() {
        return new int[]{panelX, panelY, panelW, panelH};
    }

    /** Прямоугольник кнопки, прижатой к правому краю строки панели при {@code y}. */
    public int[] button(int y) {
        return new int[]{rowX + rowW - buttonW, y, buttonW, rowH};
    }

    /** Прямоугольник трека, прижатый к правому краю. */
    public int[] track(int y) {
        // trackDx is measured from the right edge of the row, and it may be larger than trackW.
        return new int[]{rowX + rowW - trackDx, y, trackW, rowH};
    }

    /**
     * Высота шапки «хранилища»: 6·k зазор · строка подписи · 3·k · строка «занято» · 5·k.
     */
    public int storageHead(int lineH) {
        return Math.round(6 * k) + lineH + Math.round(3 * k) + lineH + Math.round(5 * k);
    }

    /** Верх подписи шапки «хранилища»: rowY0 + 6·k. */
    public int storageCaptionY() {
        return rowY0 + Math.round(6 * k);
    }

    public int storageCaptionGap() {
        return Math.round(3 * k);
    }

    public int panelBottom() {
        return panelY + panelH;
    }
}
