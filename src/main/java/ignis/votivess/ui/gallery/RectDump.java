package ignis.votivess.ui.gallery;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Exports every drawn rectangle as JSON. Coordinates are SCREEN space; {@code S} =
 * fb.width / guiScaledWidth converts to the framebuffer frame. Each rect with text carries its
 * own font descriptor (vanilla / colus / fenris).
 */
public final class RectDump {

    /** The draw-layer tag for overlay rects; absent on core rects. */
    public static final String POPUP = "popup";

    /**
     * A rendered text: the drawn string, the font that drew it, the effective render size, and
     * whether it was clipped behind an ellipsis.
     *
     * @param s the drawn string
     * @param font the drawing font ({@code vanilla} / {@code colus} / {@code fenris})
     * @param size the effective render size
     * @param ellipsized whether a width clip elided it
     * @param role an optional role tag, {@code null} when unset and omitted from the dump then
     */
    public record Text(String s, String font, float size, boolean ellipsized, String role) {
        /**
         * Defaults record each font's nominal render size: vanilla 8, colus 9.
         */
        public static Text vanilla(String s) { return new Text(s, "vanilla", 8f, false, null); }
        public static Text colus(String s) { return new Text(s, "colus", 9f, false, null); }
        public static Text fenris(String s, float size) { return new Text(s, "fenris", size, false, null); }
    }

    private final JsonArray rects = new JsonArray();

    /**
     * Record a rect on the untagged (core) draw layer.
     *
     * @param id the stable rect id
     * @param parent the parent rect id, or null when top-level
     * @param x the x in SCREEN space
     * @param y the y in SCREEN space
     * @param w the width
     * @param h the height
     * @param text the rendered text, or null
     */
    public void add(String id, String parent, int x, int y, int w, int h, Text text) {
        add(id, parent, null, x, y, w, h, text, null);
    }

    /**
     * Record a rect with its {@code layer} tag, clipped to {@code clipTo}. A {@code null} layer
     * is the untagged core layer, emitted as no {@code layer} field. A rect partly outside
     * {@code clipTo} is clipped to its edges; a rect wholly outside it is dropped. A {@code null}
     * clip keeps the rect as passed.
     *
     * @param id the stable rect id
     * @param parent the parent rect id, or null when top-level
     * @param layer the draw-layer tag ({@link #POPUP}), or null for the core layer
     * @param x the x in SCREEN space
     * @param y the y in SCREEN space
     * @param w the width
     * @param h the height
     * @param text the rendered text, or null
     * @param clipTo the clip rect {@code {x, y, w, h}}, or null
     */
    public void add(String id, String parent, String layer, int x, int y, int w, int h,
            Text text, int[] clipTo) {
        if (clipTo != null) {
            // Intersects the half-open ranges [x, x+w) with the clip; e.g. x 5, w 20 under a clip
            // of 0..15 gives x 5, w 10.
            int x0 = Math.max(x, clipTo[0]), y0 = Math.max(y, clipTo[1]);
            int x1 = Math.min(x + w, clipTo[0] + clipTo[2]), y1 = Math.min(y + h, clipTo[1] + clipTo[3]);
            // Zero-area intersections are dropped too, so an edge-touching rect leaves no entry.
            if (x1 <= x0 || y1 <= y0) return; // wholly outside the clip — not recorded
            x = x0; y = y0; w = x1 - x0; h = y1 - y0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // parent is always present, as explicit JSON null for top-level rects, so readers can tell
        // it apart from a missing key.
        if (parent == null) o.add("parent", JsonNull.INSTANCE);
        else o.addProperty("parent", parent);
        // core rects emit no layer field; overlay rects tag it
        if (layer != null) o.addProperty("layer", layer);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("w", w);
        o.addProperty("h", h);
        if (text != null) {
            JsonObject t = new JsonObject();
            t.addProperty("s", text.s());
            t.addProperty("font", text.font());
            t.addProperty("size", text.size());
            t.addProperty("ellipsized", text.ellipsized());
            // role is left out entirely when unset instead of written as null.
            if (text.role() != null) t.addProperty("role", text.role());
            o.add("text", t);
        }
        rects.add(o);
    }

    /**
     * The dump as a compact JSON string.
     *
     * @param mode the render mode tag
     * @param fbW the framebuffer width
     * @param fbH the framebuffer height
     * @param s fb.width / guiScaledWidth
     * @param w the field width in SCREEN space
     * @param h the field height in SCREEN space
     * @return the JSON string
     */
    String json(String mode, int fbW, int fbH, int s, int w, int h) {
        // json() always tags the screen "gallery"; other screens call root() with their own tag.
        return root("gallery", mode, fbW, fbH, s, w, h).toString();
    }

    /**
     * The dump as a mutable JSON root, which {@link #json} renders.
     *
     * @param screen the {@code "screen"} tag ({@code "gallery"} for this panel)
     * @param mode the render mode tag
     * @param fbW the framebuffer width
     * @param fbH the framebuffer height
     * @param s fb.width / guiScaledWidth
     * @param w the field width in SCREEN space
     * @param h the field height in SCREEN space
     * @return the root object wrapping {@code rects} (grow the returned object to add fields)
     */
    public JsonObject root(String screen, String mode, int fbW, int fbH, int s, int w, int h) {
        JsonObject root = new JsonObject();
        root.addProperty("screen", screen);
        JsonArray fb = new JsonArray();
        fb.add(fbW);
        fb.add(fbH);
        root.add("fb", fb);
        root.addProperty("S", s);
        root.addProperty("mode", mode);
        JsonArray field = new JsonArray();
        field.add(w);
        field.add(h);
        root.add("field", field);
        // The live rects array is shared, not copied, so later add() calls show up in any root
        // already returned.
        root.add("rects", rects);
        return root;
    }

    public int size() {
        return rects.size();
    }
}
