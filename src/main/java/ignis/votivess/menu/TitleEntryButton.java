package ignis.votivess.menu;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * Кнопка «СС-ки» на титульном экране. Свой класс, чтобы {@link TitleEntry} и {@link MenuStand}
 * находили её среди кнопок экрана.
 */
public final class TitleEntryButton extends class_4185 {

    /**
     * Only the type is new; the arguments pass straight to the base button, so a check by class is
     * what tells this button apart.
     */
    public TitleEntryButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, w, h, message, onPress, class_4185.field_40754);
    }
}
