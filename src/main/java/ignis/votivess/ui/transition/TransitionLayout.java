package ignis.votivess.ui.transition;

/**
 * Раскладка оверлей-стенда в юнитах виртуального холста.
 *
 * <p>Миниатюра держит пропорцию 16:9: её высота растёт с экраном, но не выше
 * {@link #THUMB_MAX_H}, а ширина следует из высоты. Под миниатюрой колонкой идут
 * заголовок, дата, бар, этап и ошибка; кнопка отмены стоит у нижнего края экрана.
 */
record TransitionLayout(
    int w, int h,
    int thumbX, int thumbY, int thumbW, int thumbH,
    int titleY, int dateY,
    int barX, int barY,
    int stageY, int errY, int cancelY
) {

    /** Наибольшая высота миниатюры; ширина берётся из 16:9. */
    static final int THUMB_MAX_H = 180;

    static final int BAR_W = 200;
    static final int BAR_H = 2;

    /** Раскладка под экран {@code w×h} в юнитах холста. */
    static TransitionLayout of(final int w, final int h) {
        // 180 units are kept for the column and cancel button. Example: h = 400 gives thumbH = 180
        // and thumbW = 320; h = 250 gives 70 and 124; h ≤ 180 gives zero.
        int thumbH = Math.max(0, Math.min(THUMB_MAX_H, h - 180));
        int thumbW = Math.round(thumbH * 16F / 9F);
        // Блок «миниатюра + колонка под ней» центрируется по вертикали с запасом 100 под колонку.
        int top = Math.max(0, (h - 100 - thumbH) / 2);
        // Отступы колонки считаются от нижнего края миниатюры.
        int bottom = top + thumbH;
        int cx = w / 2;
        return new TransitionLayout(
            w, h,
            cx - thumbW / 2, top, thumbW, thumbH,
            bottom + 12,
            bottom + 28,
            cx - BAR_W / 2, bottom + 46,
            bottom + 54,
            bottom + 74,
            // Отмена — у нижнего края экрана.
            h - 40
        );
    }

    int cx() {
        return w / 2;
    }
}
