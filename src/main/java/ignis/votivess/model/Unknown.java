package ignis.votivess.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * Неизвестные поля JSON-проекта: сохраняются при чтении и записываются
 * обратно, чтобы не терять чужие данные.
 */
public final class Unknown {

    public static final Unknown NONE = new Unknown(new JsonObject());

    private final JsonObject json;

    private Unknown(JsonObject json) { this.json = json; }

    /** Всё, чего {@code known} не знает. Значение — deep-copy. */
    static Unknown of(JsonObject src, Set<String> known) {
        JsonObject out = null;
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            if (known.contains(e.getKey())) continue;
            if (out == null) out = new JsonObject();
            // Values are deep-copied so later edits to the parsed source cannot change the kept
            // fields.
            out.add(e.getKey(), e.getValue().deepCopy());
        }
        // Returns the shared NONE when nothing is unknown, so a project with only known keys
        // allocates nothing.
        return out == null ? NONE : new Unknown(out);
    }

    /** Дописать в {@code out} поля, которых там ещё нет: известные поля побеждают. */
    void writeInto(JsonObject out) {
        for (Map.Entry<String, JsonElement> e : json.entrySet())
            if (!out.has(e.getKey())) out.add(e.getKey(), e.getValue().deepCopy());
    }

    public boolean isEmpty() { return json.size() == 0; }

    public Set<String> keys() { return Set.copyOf(json.keySet()); }

    @Override public boolean equals(Object o) { return this == o || o instanceof Unknown u && json.equals(u.json); }

    @Override public int hashCode() { return json.hashCode(); }

    @Override public String toString() { return json.toString(); }
}
