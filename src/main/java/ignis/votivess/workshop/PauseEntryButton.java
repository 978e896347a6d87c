package ignis.votivess.workshop;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * Кнопка «В СС-ки · N» в меню паузы. Свой класс, чтобы {@link PauseEntryStand} находил её даже
 * скрытой.
 */
public final class PauseEntryButton extends class_4185 {

    /**
     * Only passes its arguments on; the class exists so that an instanceof check can find the
     * button.
     */
    public PauseEntryButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, w, h, message, onPress, class_4185.field_40754);
    }
}
