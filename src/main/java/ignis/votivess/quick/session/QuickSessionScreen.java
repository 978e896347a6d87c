package ignis.votivess.quick.session;

import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.ui.VssScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Базовый экран сеанса быстрого кадра: фон и общие правила экрана.
 */
public abstract class QuickSessionScreen extends class_437 implements VssScreen {

    /** «Вуаль» сеанса поверх мира. */
    public static final int VEIL = 0xC70A0705; // #0A0705, ~78%

    /** Затемнение поверх размытого фона, когда сеанс вне сети. */
    public static final int OFFLINE_DIM = 0xB8080503; // #080503, ~72%

    protected final QuickSession session;

    protected QuickSessionScreen(QuickSession session, class_2561 title) {
        super(title);
        this.session = session;
    }

    public QuickSession session() {
        return session;
    }

    /** Применить несохранённые правки в проект. По умолчанию — ничего. */
    protected void commitEdits() {}

    /** Вызывается, когда сеанс закрыт. По умолчанию — ничего. */
    protected void onSessionClosed() {}

    /** При удалении экрана сообщает об этом сеансу. */
    @Override
    public final void method_25432() {
        // The session is told after the base removal runs; the method is final so subclasses
        // cannot skip this notice.
        super.method_25432();
        session.screenRemoved(this);
    }

    /** Игра под экраном не ставится на паузу. */
    @Override
    public final boolean method_25421() {
        // Returning false keeps the world running under the session screen.
        return false;
    }

    @Override
    public final boolean method_25422() {
        return false;
    }

    /** Закрытие экрана закрывает сеанс. */
    @Override
    public void method_25419() {
        // Goes through the session instead of closing the screen directly, so closing always
        // records the BACK reason.
        session.close(QuickSession.Reason.BACK);
    }

    /**
     * Фон: вне сети — размытый мир с затемнением, иначе — вуаль сеанса.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (session.offline()) {
            // Offline draws the blurred world and then dims it; the early return stops the veil
            // from being drawn on top.
            method_57728(context, delta);
            context.method_25294(0, 0, field_22789, field_22790, OFFLINE_DIM);
            return;
        }
        context.method_25294(0, 0, field_22789, field_22790, VEIL);
    }

    /** Клавиша быстрого кадра, нажатая с Shift. */
    protected static boolean isQuickKey(int keyCode, int scanCode, int modifiers) {
        // Requires Shift and a bound snapshot key; with no key set this is always false.
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 && SnapshotKey.key != null && SnapshotKey.key.method_1417(keyCode, scanCode);
    }
}
