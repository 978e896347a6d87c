package ignis.votivess.ui.widgets;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.ui.VssLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Слепок раскладки экрана в JSON: шапка (размер кадра, масштаб, режим, поле)
 * и список прямоугольников с текстами.
 */
public final class LayoutDump {

    /** Каким шрифтом рисуется текст узла. */
    public enum Font { VANILLA, COLUS, FENRIS }

    // Роли урезанного текста для Rect#ellipsized.
    public static final String ROLE_INFO = "info";
    /**
     * These role strings go into "text.role" and only when a text has been set on the node.
     */
    public static final String ROLE_SESSION_TAIL = "sessionTail";
    public static final String ROLE_ROW_TEXT = "rowText";
    public static final String ROLE_PLACEHOLDER = "placeholder";
    public static final String ROLE_DROPDOWN = "dropdownField";

    /** Узел дампа: прямоугольник, необязательный текст и слой. */
    public static final class Rect {
        private final String id, parent;
        private final int x, y, w, h;
        private boolean popup;
        private String s;
        private Font font;
        private float size;
        private boolean ellipsized;
        private String role;

        private Rect(String id, String parent, int x, int y, int w, int h) {
            this.id = id; this.parent = parent;
            this.x = x; this.y = y; this.w = w; this.h = h;
        }

        /** Узел во всплывающем слое: {@code "layer":"popup"}. */
        public Rect popup() { this.popup = true; return this; }

        /** Текст узла: строка, шрифт и размер. */
        public Rect text(String s, Font font, float size) {
            // A node counts as text only after this is called; the dump reads s being non-null as
            // having text.
            this.s = s; this.font = font; this.size = size;
            return this;
        }

        /** Урезан ли текст и его роль ({@code role} может быть {@code null}). */
        public Rect ellipsized(boolean cut, String role) {
            // This only takes effect in the JSON if text() was also called, otherwise the flag and
            // role are dropped.
            this.ellipsized = cut; this.role = role;
            return this;
        }
    }

    private final String screen;
    private final int fbW, fbH, s;
    private final int fieldW, fieldH;
    private final VssLayout.Mode mode;
    private final List<Rect> rects = new ArrayList<>();

    private LayoutDump(String screen, int fbW, int fbH, int s,
                       VssLayout.Mode mode, int fieldW, int fieldH) {
        this.screen = screen;
        this.fbW = fbW; this.fbH = fbH;
        this.s = s;
        this.mode = mode;
        this.fieldW = fieldW; this.fieldH = fieldH;
    }

    /** Шапка из живого состояния: {@code fb} движка, поле — {@link VssLayout}. */
    public static LayoutDump of(String screen) {
        class_1041 win = class_310.method_1551().method_22683();
        // The header is read once, when the dump is created; nodes added later do not change it.
        return new LayoutDump(screen, win.method_4489(), win.method_4506(),
                VssLayout.scale(), VssLayout.mode(),
                VssLayout.width(), VssLayout.height());
    }

    public Rect add(String id, String parent, int x, int y, int w, int h) {
        Rect r = new Rect(id, parent, x, y, w, h);
        rects.add(r);
        return r;
    }

    /** Узел ванильного шрифта: высота 8, ширина — ширина строки. */
    public Rect vanilla(String id, String parent, class_327 font, String s, int x, int y) {
        // The width is the string's width in the font passed in, and the height is fixed at 8
        // whatever that font is.
        return add(id, parent, x, y, font.method_1727(s), 8)
                .text(s, Font.VANILLA, 8f);
    }

    /** Дамп в JSON. Шрифт узла только помечается в {@code text.font}. */
    public String json() {
        JsonObject o = new JsonObject();
        o.addProperty("screen", screen);
        o.add("fb", pair(fbW, fbH));
        o.addProperty("S", s);
        o.addProperty("mode", mode.name());
        o.add("field", pair(fieldW, fieldH));

        JsonArray arr = new JsonArray();
        for (Rect r : rects) {
            JsonObject j = new JsonObject();
            j.addProperty("id", r.id);
            if (r.parent == null) j.add("parent", JsonNull.INSTANCE);
            else j.addProperty("parent", r.parent);
            // The "layer" key is written only for popup nodes and is left out for all others.
            if (r.popup) j.addProperty("layer", "popup");
            // x/y уходят как есть, без умножения на масштаб.
            j.addProperty("x", r.x);
            j.addProperty("y", r.y);
            j.addProperty("w", r.w);
            j.addProperty("h", r.h);
            if (r.s != null) {
                JsonObject t = new JsonObject();
                t.addProperty("s", r.s);
                // An enum name in lower case, e.g. "colus".
                t.addProperty("font", r.font.name().toLowerCase(Locale.ROOT));
                // Целый размер уходит int-ом, а не «24.0».
                t.addProperty("size", r.size == Math.rint(r.size)
                        ? (Number) (int) r.size : (Number) r.size);
                // Always written whenever a text exists, even if it is false.
                t.addProperty("ellipsized", r.ellipsized);
                if (r.role != null) t.addProperty("role", r.role);
                j.add("text", t);
            }
            arr.add(j);
        }
        o.add("rects", arr);
        return o.toString();
    }

    private static JsonArray pair(int a, int b) {
        JsonArray p = new JsonArray();
        p.add(a); p.add(b);
        return p;
    }

}
