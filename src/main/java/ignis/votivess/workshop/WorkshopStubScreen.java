/*
 * Placeholder session screen that shows the session state as text, relying on its base for pause,
 * Esc and removal handling.
 */
package ignis.votivess.workshop;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Заглушка экрана сеанса: показывает состояние сеанса текстом.
 */
final class WorkshopStubScreen extends WorkshopSessionScreen {

    WorkshopStubScreen(WorkshopSession session) {
        super(session, class_2561.method_43470("DaldelinSS"));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // describe() is called on every render, so the text follows session changes without any
        // refresh.
        ctx.method_25303(this.field_22793, session.describe(), 8, 8, 0xFF9C958B);
    }
}
