package ignis.votivess.ui.saving;

import ignis.votivess.DaldelinSS;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.widgets.DangerButton;
import ignis.votivess.ui.widgets.PlateButton;

import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Плашка «запись сохраняется»: ждёт, пока ReplayMod допишет запись, и затем отдаёт выход.
 *
 * <p>Выйти можно двумя путями: дождаться записи или выйти сразу. Esc отменяет выход.</p>
 *
 * <p><b>Источник.</b> Все вопросы к ReplayMod идут через {@link Source}; сбой источника
 * считается готовностью записи.</p>
 *
 * <p>Всё рисуется через {@link VssLayout}.</p>
 */
public final class ExitWaitScreen extends class_437 implements VssScreen {

    /** Вопросы к ReplayMod. Прогресс, счётчик и фаза спрашиваются на каждом кадре. */
    public interface Source {
        /** Прогресс 0..1; отрицательное значение — прогресс неизвестен. */
        float progress();

        /** Готова ли запись. */
        boolean done();

        /** Сколько слепков в записи. */
        default int snapshots() {
            return 0;
        }

        /** Подпись текущей фазы; {@code null} — текст по умолчанию. */
        default String stage() {
            return null;
        }
    }

    private static final int COL_W = 320;
    private static final int Y_TITLE = 190;
    /** Минимальный отступ заголовка от верха экрана. */
    private static final int TOP_MIN = 16;
    private static final int Y_TEXT = 212;
    private static final int Y_BAR = 252;
    private static final int Y_STAGE = 258;
    private static final int Y_BUTTONS = 280;
    private static final int Y_NOTE = 310;
    /** Толщина полосы прогресса. */
    private static final int BAR_H = 2;
    private static final int GAP = 12;
    private static final float TITLE_U = 13f;

    /** Ширина бегунка, когда прогресс неизвестен. */
    private static final int RUN_W = COL_W / 5;
    /** Пробег бегунка в одну сторону. */
    private static final long RUN_MS = 1400L;

    private static final String STAGE_DEFAULT = SaveStages.LINE_SAVE;

    /** Подпись под кнопками. */
    private static final String NOTE_NOW =
            "Выйти сейчас — запись допишется при следующем запуске";

    private final PlateButton waitButton =
            new PlateButton(DaldelinTokens.serif("Выйти, когда запишется"), this::waitAndExit);
    private final DangerButton nowButton =
            new DangerButton(class_2561.method_43470("Выйти сейчас"), this::releaseNow);

    private Runnable onDone;
    private Source source;

    /** {@code true}, как только выход отдан или отменён. */
    private boolean released;

    private ExitWaitScreen(Runnable onDone, Source source) {
        super(class_2561.method_43470("Запись сохраняется"));
        this.onDone = onDone;
        this.source = source;
    }

    /**
     * То же, что {@link #open(Runnable, Source)} без источника: плашка не снимается сама,
     * а «Выйти, когда запишется» выходит сразу.
     */
    public static void open(Runnable onDone) {
        open(onDone, null);
    }

    public static void open(Runnable onDone, Source source) {
        class_310 mc = class_310.method_1551();
        // With no client there is nothing to show, so the exit runs at once.
        if (mc == null) {
            run(onDone);
            return;
        }
        // Screen changes must happen on the client thread, so calls from other threads are
        // re-posted there.
        if (!mc.method_18854()) {
            mc.execute(() -> open(onDone, source));
            return;
        }
        // Плашка уже открыта: новый выход заменяет прежний, источник — только если передан.
        if (mc.field_1755 instanceof ExitWaitScreen existing) {
            existing.onDone = onDone;
            if (source != null) {
                existing.source = source;
            }
            return;
        }
        mc.method_1507(new ExitWaitScreen(onDone, source));
    }

    @Override
    public void method_25393() {
        // With no source nothing can report readiness, so the screen only closes through a button
        // or Esc.
        if (released || source == null) {
            return;
        }
        // Дождались — выходим сами.
        if (doneSafe()) {
            releaseNow();
        }
    }

    /** Пока запись не готова, кнопка гаснет и выход ждёт готовности; «сейчас» остаётся отдельно. */
    private void waitAndExit() {
        // With no source the wait would never end, so waiting means exiting now.
        if (source == null || doneSafe()) {
            releaseNow();
            return;
        }
        // The button stays disabled; the tick releases the exit once done() turns true.
        waitButton.setEnabled(false);
    }

    private boolean doneSafe() {
        try {
            return source.done();
        } catch (Throwable t) {
            // Сбой источника считаем готовностью, иначе ждать пришлось бы вечно.
            DaldelinSS.LOG.warn(
                    "DaldelinSS: источник прогресса выхода упал — ждать больше нечего", t);
            return true;
        }
    }

    /** Отдаёт выход; только один раз. */
    private void releaseNow() {
        // Guards against a double exit: the tick, Enter and both buttons can all reach this
        // method.
        if (released) {
            return;
        }
        // Set before running onDone so a re-entrant call from inside the callback returns early.
        released = true;
        waitButton.setEnabled(false);
        nowButton.setEnabled(false);
        run(onDone);
    }

    /**
     * Esc — отказ от выхода: ожидание снимается, возвращаемся в игру, а без мира — в главное
     * меню.
     */
    private void stay() {
        // Marks the screen released so that a later tick cannot fire the exit; onDone is dropped
        // for the same reason.
        released = true;
        onDone = null;
        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        if (mc == null) {
            return;
        }
        // Passing null closes the screen back to the world; with no world loaded there is nothing
        // to return to, so the title screen opens instead.
        mc.method_1507(mc.field_1687 == null ? new class_442() : null);
    }

    private static void run(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (Throwable t) {
            // Сбой выхода только логируем.
            DaldelinSS.LOG.error("DaldelinSS: выход после сохранения записи упал", t);
        }
    }

    // ---------------------------------------------------------------- пауза и Esc

    /** Esc не закрывает плашку сам — его разбирает {@link #method_25404(int, int, int)}. */
    @Override
    public boolean method_25422() {
        return false;
    }

    /** Игру плашка на паузу не ставит. */
    @Override
    public boolean method_25421() {
        return false;
    }

    // ---------------------------------------------------------------- ввод

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // After release Esc is still swallowed so it cannot close the screen in the middle of
            // the exit.
            if (!released) {
                stay();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter — мягкий путь: дождаться записи, а не обрывать её.
            waitButton.press();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // Coordinates are converted to layout units first, because the buttons are laid out in
        // VssLayout space.
        return waitButton.mouseClicked(mx, my)
                || nowButton.mouseClicked(mx, my)
                || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.method_25406(mouseX, mouseY, button);
        }
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);
        // Non-short-circuit OR so both buttons receive the release and can clear their pressed
        // state.
        boolean taken = waitButton.mouseReleased(mx, my) | nowButton.mouseReleased(mx, my);
        return taken || super.method_25406(mouseX, mouseY, button);
    }

    // ---------------------------------------------------------------- отрисовка

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Непрозрачный фон на весь экран.
        ctx.method_25294(0, 0, field_22789, field_22790, DaldelinTokens.BG);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int w = VssLayout.width();
        int h = VssLayout.height();
        int colX = (w - COL_W) / 2;
        int cx = w / 2;
        // Centres a 540-unit layout vertically, but never lets the title rise above TOP_MIN; on
        // short screens dy goes negative down to 16 - 190 = -174.
        int dy = Math.max(TOP_MIN - Y_TITLE, (h - 540) / 2);
        int mx = VssLayout.toU(mouseX);
        int my = VssLayout.toU(mouseY);

        VssLayout.push(ctx);

        // Заголовок — serif.
        DaldelinTokens.drawCentered(ctx, field_22793,
                DaldelinTokens.serif("Запись сохраняется"), cx, dy + Y_TITLE,
                DaldelinTokens.serifScale(TITLE_U), DaldelinTokens.INK);

        int y = dy + Y_TEXT;
        List<class_5481> lines =
                field_22793.method_1728(class_2561.method_43470(bodyText()), COL_W);
        for (class_5481 line : lines) {
            ctx.method_35720(field_22793, line, colX, y, DaldelinTokens.INK2);
            y += 10;
        }

        // Полоса прогресса, а пока прогресс неизвестен — бегунок.
        drawBar(ctx, colX, dy + Y_BAR);
        ctx.method_27535(field_22793, class_2561.method_43470(stageText()),
                colX, dy + Y_STAGE, DaldelinTokens.INK_OFF);

        layoutButtons(colX, dy + Y_BUTTONS);
        waitButton.render(ctx, field_22793, mx, my);
        nowButton.render(ctx, field_22793, mx, my);

        DaldelinTokens.drawCentered(
                ctx, field_22793, class_2561.method_43470(NOTE_NOW), cx, dy + Y_NOTE,
                1.0F, DaldelinTokens.INK_OFF);

        VssLayout.pop(ctx);
    }

    private void drawBar(class_332 ctx, int x, int y) {
        ctx.method_25294(x, y, x + COL_W, y + BAR_H, 0x29E8E2D8);
        float p = progress();
        if (p >= 0f) {
            // Values above 1 are clamped to a full bar; a fill that rounds to 0 draws nothing over
            // the track.
            int fill = Math.round(COL_W * Math.min(1f, p));
            if (fill > 0) {
                ctx.method_25294(x, y, x + fill, y + BAR_H, DaldelinTokens.ACCENT);
            }
            return;
        }
        // Прогресс неизвестен — бегунок ходит туда-сюда, показывая, что ожидание идёт.
        long phase = class_156.method_658() % (2 * RUN_MS);
        // Triangle wave over one period of 2*RUN_MS: t rises 0→1 in the first 1400 ms and falls
        // back 1→0 in the next, so the runner bounces between the column edges. Example: phase
        // 2100 gives t = 2 - 1.5 = 0.5.
        float t = phase < RUN_MS ? phase / (float) RUN_MS : 2f - phase / (float) RUN_MS;
        // The runner travels only COL_W - RUN_W = 256 units, so its right edge never passes the
        // column at t = 1.
        int left = x + Math.round((COL_W - RUN_W) * t);
        ctx.method_25294(left, y, left + RUN_W, y + BAR_H, DaldelinTokens.ACCENT);
    }

    private void layoutButtons(int colX, int y) {
        int waitW = waitButton.measureWidth(field_22793);
        int nowW = nowButton.measureWidth(field_22793);
        int total = waitW + GAP + nowW;
        // The pair is centred in the column; if the labels are wider than COL_W, x moves left of
        // colX.
        int x = colX + (COL_W - total) / 2;
        // The wait button is 22 tall and the danger button 18 tall at y + 2, so their centres line
        // up.
        waitButton.setBounds(x, y, waitW, PlateButton.H);
        nowButton.setBounds(x + waitW + GAP, y + 2, nowW, DangerButton.H);
    }

    private float progress() {
        if (source == null) {
            return -1f;
        }
        try {
            return source.progress();
        } catch (Throwable t) {
            // A failing progress query shows the running indicator instead of breaking rendering.
            return -1f;
        }
    }

    private String bodyText() {
        int n = 0;
        if (source != null) {
            try {
                n = source.snapshots();
            } catch (Throwable ignored) {
                // Сбой счётчика не ломает текст.
            }
        }
        // A zero or failed count falls back to wording without a number.
        String head = n > 0
                ? "В записи " + n + " " + snapshotWord(n) + "."
                : "В записи есть слепки.";
        return head + " Игра закроется сама, как только ReplayMod допишет запись.";
    }

    private String stageText() {
        if (source != null) {
            try {
                String stage = source.stage();
                // A null or blank stage falls back to the default caption.
                return stage == null || stage.isBlank() ? STAGE_DEFAULT : stage;
            } catch (Throwable t) {
                return STAGE_DEFAULT;
            }
        }
        return STAGE_DEFAULT;
    }

    /** Форма слова «слепок» для числа {@code n}. */
    private static String snapshotWord(int n) {
        // Numbers ending in 11..14 always take the genitive plural, whatever their last digit, so
        // 11 and 112 give "слепков" and not "слепок" or "слепка".
        int tail = n % 100;
        if (tail >= 11 && tail <= 14) {
            return "слепков";
        }
        // Otherwise the last digit decides: 21 gives "слепок", 23 gives "слепка", 25 and 0 give
        // "слепков".
        return switch (n % 10) {
            case 1 -> "слепок";
            case 2, 3, 4 -> "слепка";
            default -> "слепков";
        };
    }
}
