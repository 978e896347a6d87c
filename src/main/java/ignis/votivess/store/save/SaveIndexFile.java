/*
 * Reads a recording's index.json header and returns its recording.sid with the size of its snaps
 * array, or null when the file is missing, unreadable, not a JSON object, lacks a non-blank sid,
 * or has no snaps. The base name passes through safe before the index path is built.
 */
package ignis.votivess.store.save;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Заголовок {@code index.json} записи: {@code recording.sid} и число слепков в {@code snaps}.
 *
 * <p>{@code null} — индекса нет, он не разобран, {@code sid} пуст или слепков нет.
 */
record SaveIndexFile(String sid, int snaps) {

    static SaveIndexFile read(String base) {
        if (base == null || base.isBlank()) {
            return null;
        }
        // The index file is looked up under the sanitized name, so "my rec/1" is looked up as
        // "my_rec_1".
        Path file = SsPaths.indexFile(safe(base));
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // Gson reports malformed JSON with a RuntimeException, which the catch below turns
            // into null.
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject o = root.getAsJsonObject();
            String sid = null;
            JsonElement rec = o.get("recording");
            if (rec != null && rec.isJsonObject()) {
                JsonElement sidEl = rec.getAsJsonObject().get("sid");
                if (sidEl != null && sidEl.isJsonPrimitive()) {
                    sid = sidEl.getAsString();
                }
            }
            if (sid == null || sid.isBlank()) {
                return null;
            }
            JsonElement snaps = o.get("snaps");
            // A missing or non-array snaps counts as zero, so the method returns null.
            int count = snaps != null && snaps.isJsonArray() ? snaps.getAsJsonArray().size() : 0;
            return count > 0 ? new SaveIndexFile(sid, count) : null;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS save: индекс {} не прочитан — нарезки не будет", file.getFileName(), e);
            return null;
        }
    }

    /** Имя для файла индекса: {@code [A-Za-z0-9._-]} остаются, прочее — в {@code _}. */
    private static String safe(String base) {
        StringBuilder sb = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            boolean ok = c == '_' || c == '-' || c == '.'
                    || (c < 0x80 && Character.isLetterOrDigit(c));
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }
}
