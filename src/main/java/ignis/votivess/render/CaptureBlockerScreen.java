package ignis.votivess.render;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Экран-блокер на время захвата: стоит текущим экраном, пока {@link CaptureJob} рисует кадры,
 * глотает клавиши и клики и сам ничего не рисует.
 */
public final class CaptureBlockerScreen extends class_437 {

    public CaptureBlockerScreen() {
        // The blocker has an empty title.
        super(class_2561.method_43473());
    }

    /** Esc захват не прерывает. */
    @Override
    public boolean method_25422() {
        return false;
    }

    /** Игру блокер на паузу не ставит. */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Every key press is reported as handled, so nothing reacts to input during a capture.
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Every click is reported as handled, for the same reason.
        return true;
    }

    /** Без фона: в кадр блокер не попадает. */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws nothing, so the frames captured behind this screen show only the world.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
