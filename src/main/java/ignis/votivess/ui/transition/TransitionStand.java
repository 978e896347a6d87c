/*
 * Registers the autopilot command "tlayout", which reports the geometry of a transition screen
 * either as one text line or as JSON. When no state is given and a TransitionScreen is open,
 * layout uses that screen. Otherwise sample builds a fresh screen in the requested control state,
 * defaulting to "stage". The rectangles come from TransitionScreen.rects at the VssLayout field
 * size, and numbers or json formats them.
 */
package ignis.votivess.ui.transition;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.ui.VssLayout;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Стенд {@code tlayout}: строит плашку перехода в контрольном состоянии и
 * отдаёт её геометрию.
 *
 * <p>Без аргумента состояния берётся плашка, открытая на экране, а если её
 * нет — состояние {@code stage}; с аргументом — одно из
 * {@code stage | error | missing | frame | frameerror}. {@code rects} выбирает
 * JSON вместо строки цифр.</p>
 */
public final class TransitionStand {

    private TransitionStand() {}

    public static void register() {
        // The autopilot passes the text after the command name to layout as args.
        SpikeAutopilot.register("tlayout", TransitionStand::layout);
    }

    private static String layout(String args) {
        boolean json = false;
        String state = null;
        // Tokens are lowercased and split on whitespace, and "rects" may appear in any position.
        // Every other token becomes the state, so the last one wins: "Error rects" gives state
        // "error" with JSON output. Blank args split to [""], which is skipped, so state stays
        // null.
        for (String arg : args.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (arg.isEmpty()) continue;
            if (arg.equals("rects")) json = true;
            else state = arg;
        }

        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        // An explicit state always builds a new sample, even when a transition screen is open.
        TransitionScreen s = state == null && cur instanceof TransitionScreen t
                ? t
                : sample(state == null ? "stage" : state);

        class_327 font = mc.field_1772;
        int w = VssLayout.width();
        int h = VssLayout.height();
        // The same w and h go to both formatters, so the header's field size matches the geometry
        // below it.
        List<TransitionScreen.Rect> rects = s.rects(font, w, h);
        return json ? json(rects, w, h) : numbers(rects, w, h, s);
    }

    /**
     * Sample screens get do-nothing actions, so nothing a sample triggers has any effect.
     */
    private static final TransitionScreen.Actions NOOP = new TransitionScreen.Actions() {
        public void cancel()   {}
        public void retry()    {}
        public void toGallery(){}
        public void forget()   {}
    };

    /** Контрольные состояния плашки. */
    private static TransitionScreen sample(String state) {
        TransitionScreen s = new TransitionScreen(NOOP);
        // The startsWith check puts both "frame" and "frameerror" in FRAME mode. Any other word,
        // including an unknown one, is set to FULL before the switch below rejects it.
        boolean frame = state.startsWith("frame"); // frameerror тоже кадр
        s.setMode(frame ? TransitionScreen.Mode.FRAME : TransitionScreen.Mode.FULL);
        s.setTitle(frame ? "Проявляю слепок №4" : "ПРОЯВЛЯЮ СЛЕПОК 4");
        if (!frame) s.setDateLine("16.09 · сессия 20:41:07 · 20:47:31");
        s.setStage("Загружаю мир и собираю Spooklementary — игра замрёт примерно на 15 с", -1f);
        // В режиме кадра отмены нет.
        s.setCancelable(!frame);
        // An unknown state throws IllegalArgumentException with the usage line as its message, and
        // the partly configured screen is dropped. "error" and "missing" pass different boolean
        // flags to setError.
        switch (state) {
            case "error", "frameerror" -> s.setError(
                    "Запись повреждена — ReplayMod не смог её открыть", false);
            case "missing" -> s.setError("Кусок записи не найден", true);
            case "stage", "frame" -> {}
            default -> throw new IllegalArgumentException(
                    "tlayout [rects] [stage|error|missing|frame|frameerror]");
        }
        return s;
    }

    /** Строка сводки: поле, режим и числа геометрии. */
    private static String numbers(List<TransitionScreen.Rect> rects, int w, int h, TransitionScreen s) {
        StringBuilder sb = new StringBuilder()
                .append("поле ").append(w).append('×').append(h)
                .append(" S=").append(VssLayout.scale())
                .append(" режим ").append(mode())
                .append(" · ").append(s.mode());
        // In FULL mode the extra positions come from a fresh TransitionLayout.of(w, h), not from
        // the screen object.
        if (s.mode() == TransitionScreen.Mode.FULL) {
            TransitionLayout l = TransitionLayout.of(w, h);
            sb.append(" · top ").append(l.thumbY())
              .append(" миниатюра ").append(l.thumbW()).append('×').append(l.thumbH())
              .append(" заголовок ").append(l.titleY())
              .append(" дата ").append(l.dateY())
              .append(" полоса ").append(l.barY())
              .append(" этап ").append(l.stageY())
              .append(" кнопки ").append(l.errY())
              .append(" «ОТМЕНА» ").append(l.cancelY());
        }
        // Each rectangle is appended as " | id x,y w×h", for example " | title 40,12 200×9".
        for (TransitionScreen.Rect r : rects) {
            sb.append(" | ").append(r.id()).append(' ')
              .append(r.x()).append(',').append(r.y()).append(' ')
              .append(r.w()).append('×').append(r.h());
        }
        return sb.toString();
    }

    private static String json(List<TransitionScreen.Rect> rects, int w, int h) {
        class_310 mc = class_310.method_1551();
        JsonObject o = new JsonObject();
        o.addProperty("screen", "transition");
        JsonArray fb = new JsonArray();
        // fb is the window framebuffer size from the engine, which is separate from the field size
        // written below it.
        fb.add(mc.method_22683().method_4489());
        fb.add(mc.method_22683().method_4506());
        o.add("fb", fb);
        o.addProperty("S", VssLayout.scale());
        o.addProperty("mode", mode());
        JsonArray field = new JsonArray();
        field.add(w);
        field.add(h);
        o.add("field", field);

        JsonArray arr = new JsonArray();
        for (TransitionScreen.Rect r : rects) {
            JsonObject j = new JsonObject();
            j.addProperty("id", r.id());
            // parent is written as an explicit JSON null, so every rectangle has the key.
            if (r.parent() == null) j.add("parent", JsonNull.INSTANCE);
            else j.addProperty("parent", r.parent());
            j.addProperty("x", r.x());
            j.addProperty("y", r.y());
            j.addProperty("w", r.w());
            j.addProperty("h", r.h());
            if (r.s() != null) {
                JsonObject t = new JsonObject();
                t.addProperty("s", r.s());
                t.addProperty("font", r.font());
                t.addProperty("size", r.size());
                // Урезание текста здесь не отслеживается.
                t.addProperty("ellipsized", false);
                j.add("text", t);
            }
            arr.add(j);
        }
        o.add("rects", arr);
        return o.toString();
    }

    private static String mode() {
        // If VssLayout.mode() throws a RuntimeException, both output forms show "?" as the mode
        // instead of failing.
        try {
            return VssLayout.mode().name();
        } catch (RuntimeException e) {
            return "?";
        }
    }
}
