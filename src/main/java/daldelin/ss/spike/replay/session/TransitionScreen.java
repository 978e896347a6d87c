package daldelin.ss.spike.replay.session;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Непрозрачный переходный экран между кусками: заголовок, стадия с таймером
 * и подсказка про отмену по Esc.
 */
public final class TransitionScreen extends class_437 {

    // Палитра экрана (ARGB).
    private static final int BG = 0xFF0E0D0C;
    private static final int ACCENT = 0xFFE8823C;
    private static final int INK = 0xFFE9E2D6;
    private static final int INK_OFF = 0xFF8C857A;

    /**
     * Time is measured from creation, so updating the title on an open transition does not restart
     * the timer.
     */
    private final long startNanos = System.nanoTime();
    private String titleLine = "DaldelinSS";
    private String stage = "";

    TransitionScreen() {
        super(class_2561.method_43470("DaldelinSS"));
    }

    void setTitleLine(String title) {
        // Null text is stored as an empty string so rendering never concatenates "null".
        this.titleLine = title == null ? "" : title;
    }

    void setStage(String stage) {
        this.stage = stage == null ? "" : stage;
    }

    double seconds() {
        return (System.nanoTime() - startNanos) / 1_000_000_000.0;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The first fill covers the whole screen, which makes the screen opaque with no separate
        // background.
        context.method_25294(0, 0, this.field_22789, this.field_22790, BG);
        int cy = this.field_22790 / 2;
        // The title sits 18 px above the vertical centre, the stage line on it, and the hint 24 px
        // above the bottom.
        context.method_25300(this.field_22793, "§l" + titleLine, this.field_22789 / 2, cy - 18, ACCENT);
        context.method_25300(this.field_22793,
                stage + String.format(Locale.ROOT, "  ·  %.1f \u0441", seconds()),
                this.field_22789 / 2, cy, INK);
        context.method_25300(this.field_22793, "Esc — отмена",
                this.field_22789 / 2, this.field_22790 - 24, INK_OFF);
    }

    /** Фон не рисуется отдельно — экран целиком закрашивается в {@link #method_25394}. */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // no-op: переходный экран самодостаточен
    }

    /** Esc отменяет сессию. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The key is consumed so the screen does not also close itself.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            ReplaySession.abortFromScreen();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
