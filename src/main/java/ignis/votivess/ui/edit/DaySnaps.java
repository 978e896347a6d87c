/*
 * Collects, on the IO executor, the snapshot entries recorded for one day and hands the sorted
 * result to a callback on the client thread. It scans the index directory's JSON files and keeps
 * those whose base name QuickDay maps to the requested day. Each kept file's snaps array yields
 * SnapRefs holding the file's base name, the number, the wall time and an optional log session id.
 */
package ignis.votivess.ui.edit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.session.QuickDay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.class_310;

final class DaySnaps {
    private DaySnaps() {}

    /**
     * A base name with the nr_ prefix marks a snapshot as having no record.
     */
    static boolean noRecord(SnapRef s) {
        return s.base().startsWith("nr_");
    }

    static void load(LocalDate day, Consumer<List<SnapRef>> onMain) {
        ExecutorService io = SsThreads.io();
        // Without an IO executor the load is skipped and onMain is never called.
        if (io == null) {
            return;
        }
        SsThreads.run(io, "слепки дня " + day, () -> {
            List<SnapRef> out = new ArrayList<>();
            Path dir = SsPaths.indexDir();
            if (Files.isDirectory(dir)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
                    for (Path file : ds) {
                        String name = file.getFileName().toString();
                        // The *.json glob guarantees the suffix, so stripping its five characters
                        // leaves the base name.
                        String base = name.substring(0, name.length() - ".json".length());
                        if (!day.equals(QuickDay.dayOf(base))) {
                            continue;
                        }
                        read(file, base, out);
                    }
                } catch (IOException e) {
                    DaldelinSS.LOG.warn("DaldelinSS edit: индексы за {} не прочитаны: {}", day, e.toString());
                }
            }
            // Sorting by wall time, then base name, then number gives a stable order even when
            // wall times tie.
            out.sort(Comparator.comparingLong(SnapRef::wall)
                    .thenComparing(SnapRef::base)
                    .thenComparingInt(SnapRef::n));
            // The callback runs on the client thread and receives an unmodifiable copy of the
            // list.
            class_310.method_1551().method_18858(() -> onMain.accept(List.copyOf(out)));
        });
    }

    /**
     * Entries without a positive n and wall are skipped, and logSid becomes null when it is absent
     * or blank. If the file fails to read or parse, the error is logged at debug level, the rest
     * of that file is skipped, and refs already added from it stay in out.
     */
    private static void read(Path file, String base, List<SnapRef> out) {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return;
            }
            JsonElement snaps = root.getAsJsonObject().get("snaps");
            if (snaps == null || !snaps.isJsonArray()) {
                return;
            }
            for (JsonElement el : snaps.getAsJsonArray()) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject s = el.getAsJsonObject();
                int n = s.has("n") && s.get("n").isJsonPrimitive() ? s.get("n").getAsInt() : 0;
                long wall = s.has("wall") && s.get("wall").isJsonPrimitive() ? s.get("wall").getAsLong() : 0L;
                JsonElement ls = s.get("logSid");
                String logSid = ls != null && ls.isJsonPrimitive() && !ls.getAsString().isBlank() ? ls.getAsString() : null;
                if (n > 0 && wall > 0L) {
                    out.add(new SnapRef(base, n, wall, logSid));
                }
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS edit: {} не разобран: {}", file.getFileName(), e.toString());
        }
    }
}
