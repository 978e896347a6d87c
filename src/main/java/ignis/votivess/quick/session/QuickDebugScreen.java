/*
 * Draws a debug view of the current quick frame over the session background and maps keys onto
 * session actions. The constructor registers a log listener whose counts feed the footer text.
 * Each render pass reads the session's day, current frame and texture view afresh, fits a 16:9 box
 * to the screen, then letterboxes the texture inside it. Keys close the session, select a frame or
 * nudge the crop through the session; nudgeCrop is static and returns a status string.
 */
package ignis.votivess.quick.session;

import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Отладочный экран сеанса быстрого кадра. Включается только при {@code SpikeGate.enabled()} и {@code -Dvotivess.quick.debug=true}.
 */
public final class QuickDebugScreen extends QuickSessionScreen {

    /** Строк LogTail, полученных после открытия экрана. */
    private int tailLines;
    /** Из них заменённых строк. */
    private int tailChanged;

    public QuickDebugScreen(QuickSession session) {
        super(session, class_2561.method_43470("DaldelinSS · быстрый кадр (отладка)"));
        // The initial delta is skipped, so the counters cover only LogTail lines that arrive after
        // this screen is built.
        session.setLogListener(delta -> {
            if (!delta.initial()) {
                tailLines += delta.added().size();
                tailChanged += delta.changed().size();
            }
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        QuickDay day = session.day();
        QuickDay.Frame f = session.frame();
        int x = 16;
        int y = 28;
        // The box keeps 16 px side margins, 28 px above and 48 px below, with floors of 160×90.
        int w = Math.max(160, field_22789 - 32);
        int h = Math.max(90, field_22790 - 28 - 48);
        // Shrinks the longer side with integer math to make the box 16:9; for example, w=640 and
        // h=300 give 5760 > 4800, so w becomes 533.
        if (w * 9 > h * 16) {
            w = h * 16 / 9;
        } else {
            h = w * 9 / 16;
        }
        ctx.method_51433(field_22793, "DaldelinSS · быстрый кадр (отладка)", 16, 6, 0xFFE8823C, false);
        if (f != null) {
            // The frame index is shown 1-based.
            String info = String.format(Locale.ROOT,
                    "кадр %d из %d · %s №%d · %s · %d×%d · глубина %s · проект %s", session.index() + 1, day.size(), f.base(), f.n(),
                    f.state(), f.w(), f.h(), f.depth() ? "да" : "нет", session.projectReady() ? "готов" : "открывается");
            ctx.method_51433(field_22793, info, 16, 16, 0xFFD8CCB4, false);

            QuickTexture.View v = session.textures().view(f);
            // The first fill is larger by one pixel on each side, so it shows as a border around
            // the dark fill.
            ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF3A2E22);
            ctx.method_25294(x, y, x + w, y + h, 0xFF120E0A);
            if (v != null) {
                // пропорции полного кадра для letterbox
                int fw = v.full() ? v.w() : 16;
                int fh = v.full() ? v.h() : 9;
                // Fits to width first, then to height if too tall; Math.max(1, …) guards against a
                // zero size. For a 533×300 box and a 1000×1000 frame, dh=533 exceeds 300, so the
                // image is drawn at 300×300 and offset 116 px.
                int dw = w, dh = w * fh / Math.max(1, fw);
                if (dh > h) {
                    dh = h;
                    dw = h * fw / Math.max(1, fh);
                }
                int dx = x + (w - dw) / 2, dy = y + (h - dh) / 2;
                // The whole texture, from 0,0 to its full size, is stretched into dw×dh.
                ctx.method_25293(v.id(), dx, dy, dw, dh, 0, 0, v.w(), v.h(), v.w(), v.h());
                if (!v.full()) {
                    ctx.method_51433(field_22793, f.pending() ? "проявляется…" : "миниатюра", dx + 4, dy + 4, 0xFFFFFFFF, true);
                }
            } else {
                // Shows the failure text if the frame failed or its texture is broken; otherwise
                // shows an ellipsis while it loads.
                boolean failed = f.failed() || session.textures().broken(f);
                ctx.method_51433(field_22793, failed ? "Быстрый кадр не открылся" : "…", x + 8, y + 8, 0xFFE06050, false);
            }
        }
        String keys = "1–9 кадр · ←/→ соседний · C правка (сдвиг обрезки) · Esc / Shift+F7 — в игру · LogTail +" + tailLines
                + (tailChanged > 0 ? " (замен " + tailChanged + ")" : "");
        ctx.method_51433(field_22793, keys, 16, field_22790 - 14, 0xFFA89A80, false);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Shift plus the quick key is checked first, so it closes the session with its own reason.
        if (isQuickKey(keyCode, scanCode, modifiers)) {
            session.close(QuickSession.Reason.SHIFT_F7);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            session.close(QuickSession.Reason.ESC);
            return true;
        }
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            // Keys 1–9 map to indexes 0–8; range checks, like those for ←/→, are left to
            // session.select.
            session.select(keyCode - GLFW.GLFW_KEY_1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            session.select(session.index() - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            session.select(session.index() + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_C) {
            // The returned status string is not used here.
            nudgeCrop(session);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Сдвигает обрезку текущего кадра по x на +0.01 (от 0.95 и выше — обратно к 0.05) и применяет её к проекту.
     * Возвращает короткий статус.
     */
    public static String nudgeCrop(QuickSession session) {
        if (session == null) {
            return "нет сеанса";
        }
        ProjectStore p = session.project();
        QuickDay.Frame f = session.frame();
        if (p == null || f == null) {
            return "проект не готов";
        }
        ProjectState s = p.state();
        ProjectState.Vec2 c = s.crop(f.n());
        // A frame with no crop starts from the centre, 0.5. At 0.95 or above x wraps to 0.05;
        // otherwise it rises by 0.01.
        double x = c == null ? 0.5 : c.x();
        x = x >= 0.95 ? 0.05 : x + 0.01;
        // Rounding to three decimals keeps repeated +0.01 steps from drifting, so 0.5 becomes
        // exactly 0.51.
        x = Math.round(x * 1000.0) / 1000.0;
        // The y value is kept, or set to 0.5 when there is no crop. The new state goes through
        // ProjectStore.apply tagged "quick.crop".
        p.apply(s.withCrop(f.n(), new ProjectState.Vec2(x, c == null ? 0.5 : c.y())), "quick.crop");
        return f.base() + " №" + f.n() + " crop.x=" + x;
    }
}
