package ignis.votivess.ui.workshop;

import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.EditorLayout;

/**
 * Раскладка редактора мастерской и отступы вокруг карточки, собранные в одном месте.
 */
final class WorkshopLayout {

    private WorkshopLayout() {}

    static EditorLayout of(int w, int h) {
        // Сначала вариант с флагом true, если он доступен; иначе обычная раскладка.
        VssLayout.Mode mode = VssLayout.modeOf(w, h);
        // The variant with the true flag is tried through StubGuard; a null result falls back to
        // the three-argument layout.
        EditorLayout l = StubGuard.call("edit.EditorLayout.of(…, true)",
                () -> EditorLayout.of(mode, w, h, true), null);
        return l != null ? l : EditorLayout.of(mode, w, h);
    }

    /** Верх блока — чуть ниже начала содержимого. */
    static int blockY(EditorLayout l) {
        // The 3-unit offset matches captionDy, so the block and the caption keep the same spacing.
        return l.contentY() + 3;
    }

    /** Подпись под карточкой. */
    static int captionDy(EditorLayout l) {
        return l.cardH() + 3;
    }

    /** Отступ штриха под карточкой. */
    static int strokeDy(EditorLayout l) {
        return l.cardH() + 14;
    }
}
