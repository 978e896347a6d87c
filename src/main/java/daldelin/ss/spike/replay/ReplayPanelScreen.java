/*
 * Panel screen whose buttons and hotkeys forward to ReplaySession: next piece, a chosen snapshot,
 * camera mode, and closing the replay. Every action goes through run, which closes the panel and
 * queues the work on the client thread, logging any throwable and reporting it through ReplayChat.
 * The snapshot number is held in snapN, which starts from the session's first snapshot and is
 * changed by the minus and plus buttons. Rendering draws a dark scrim, the title, the snapshot
 * list and the session status wrapped below the buttons.
 */
package daldelin.ss.spike.replay;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.replay.session.ReplaySession;

/**
 * F12-панель replay-спайка: кнопки поверх {@link ReplaySession} — те же действия,
 * что и у клавиш панели (N, 1..9, V, Del).
 */
final class ReplayPanelScreen extends class_437 {
    /**
     * Colors are ARGB; the scrim's alpha of 0xB0 leaves the world partly visible behind the panel.
     */
    private static final int SCRIM = 0xB0080503;
    private static final int ACCENT = 0xFFE8823C;
    private static final int INK = 0xFFE6DCCB;
    private static final int INK_OFF = 0xFF8C8173;
    private static final int BW = 150;
    private static final int BH = 20;

    /**
     * Defaults to 1 when the session reports no snapshots; otherwise the constructor replaces it
     * with the first listed number.
     */
    private int snapN = 1;

    ReplayPanelScreen() {
        super(class_2561.method_43470("DaldelinSS · реплей (спайк)"));
        List<Integer> snaps = ReplaySession.snapNumbers();
        if (!snaps.isEmpty()) {
            snapN = snaps.get(0);
        }
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 40;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Следующий кусок  [N]"),
                b -> run(ReplaySession::requestNext)).method_46434(cx - BW / 2, y, BW, BH).method_46431());
        y += 24;
        // The snapshot row splits BW: a 20-wide minus button, a label BW - 44 = 106 wide starting
        // 22 in, and a 20-wide plus button, leaving 2-pixel gaps.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> stepSnap(-1))
                .method_46434(cx - BW / 2, y, 20, BH).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Слепок №" + snapN + "  [1…9]"),
                b -> runSnap(snapN)).method_46434(cx - BW / 2 + 22, y, BW - 44, BH).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> stepSnap(1))
                .method_46434(cx + BW / 2 - 20, y, 20, BH).method_46431());
        y += 24;
        // The label reflects the camera mode only at the time the widgets are built.
        String cam = ReplaySession.isHoldView()
                ? "Камера: «Твой вид»  [V]" : "Камера: свободная  [V]";
        this.method_37063(class_4185.method_46430(class_2561.method_43470(cam), b -> toggleView())
                .method_46434(cx - BW / 2, y, BW, BH).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть реплей  [Del]"),
                b -> run(ReplaySession::requestClose)).method_46434(cx - BW / 2, y, BW, BH).method_46431());
    }

    private void stepSnap(int d) {
        // Clamped below at 1 but not above, so it can exceed the snapshots that exist; from 1, a
        // step of -1 gives max(1, 0) = 1.
        snapN = Math.max(1, snapN + d);
        this.method_41843();
    }

    private void runSnap(int n) {
        run(() -> ReplaySession.requestSnap(n));
    }

    private void toggleView() {
        // The target value is read before the panel closes, so the queued task sets the opposite
        // of the mode shown on the button.
        boolean on = !ReplaySession.isHoldView();
        run(() -> ReplaySession.setHoldView(on));
    }

    /** Закрываем экран и выполняем действие на клиентском потоке; ошибки — в лог и в чат. */
    private void run(Runnable action) {
        class_310 mc = class_310.method_1551();
        // The panel is closed first; the action itself runs later, on the client thread, with no
        // screen open.
        this.method_25419();
        mc.method_18858(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                DaldelinSSClient.LOG.error("DaldelinSS: действие панели replay упало", t);
                ReplayChat.warn("действие панели упало: " + t);
            }
        });
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Горячие клавиши панели: N, 1..9, V, Del.
        if (keyCode == GLFW.GLFW_KEY_N) {
            run(ReplaySession::requestNext);
            return true;
        }
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            // Digit key codes are consecutive, so subtracting GLFW_KEY_0 gives the digit: key 1
            // maps to 1, key 9 to 9.
            runSnap(keyCode - GLFW.GLFW_KEY_0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_V) {
            toggleView();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            run(ReplaySession::requestClose);
            return true;
        }
        // Повторное нажатие клавиши панели закрывает панель.
        if (ReplaySpike.panelKey != null && ReplaySpike.panelKey.method_1417(keyCode, scanCode)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, SCRIM);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int top = this.field_22790 / 2 - 40;
        ctx.method_25300(this.field_22793, "§lDaldelinSS · реплей", cx, top - 34, ACCENT);

        List<Integer> snaps = ReplaySession.snapNumbers();
        String snapsLine = snaps.isEmpty() ? "слепков в куске нет" : "слепки в куске: " + snaps;
        ctx.method_25300(this.field_22793, snapsLine, cx, top - 20, INK_OFF);

        // статус реплея — под кнопками
        int y = top + 4 * 24 + 8;
        // Wrap width is the screen width minus 32, capped at 420; a 300-wide screen gives 268.
        List<class_5481> lines = this.field_22793.method_1728(
                class_2561.method_43470(ReplaySession.status()), Math.min(this.field_22789 - 32, 420));
        for (class_5481 line : lines) {
            ctx.method_35719(this.field_22793, line, cx, y, INK);
            y += 10;
        }
        ctx.method_25300(this.field_22793,
                "F12 / Esc — закрыть панель", cx, this.field_22790 - 16, INK_OFF);
    }

    /** Панель не ставит игру на паузу. */
    @Override
    public boolean method_25421() {
        // Returning false leaves the game running while the panel is open.
        return false;
    }
}
