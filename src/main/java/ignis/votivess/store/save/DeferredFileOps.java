package ignis.votivess.store.save;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Перенос и удаление выхода окном имени ReplayMod, пока выход режется: операция откладывается,
 * запоминается в индексе ({@code outputs[k].deferred}) и выполняется {@link #flush} после нарезки —
 * или при следующем запуске.
 */
public final class DeferredFileOps {

    private static final String MOVE = "move";
    private static final String DELETE = "delete";

    private DeferredFileOps() {
    }

    /** {@code true} — выход занят нарезкой, перенос отложен и файл остаётся на месте. */
    public static synchronized boolean deferMove(Path source, Path target) {
        // The state is recorded as RENAMED at once, even though the file stays at source until
        // flush.
        return defer(source, new OutputRef.Deferred(MOVE, target), FullState.RENAMED);
    }

    /** Перенос выполнен самим ReplayMod: записывает итоговый путь выхода. */
    public static synchronized void moved(Path source, Path target) {
        OutputRef ref = SaveWatcher.ref(source);
        if (ref == null) {
            return;
        }
        // ReplayMod has already moved the file, so the new path is written straight to the index
        // and nothing is deferred.
        ref.fullState = FullState.RENAMED;
        SaveIndex.fullState(ref, target);
    }

    /** {@code true} — выход занят нарезкой, удаление отложено. */
    public static synchronized boolean deferDelete(Path path) {
        return defer(path, new OutputRef.Deferred(DELETE, null), FullState.DELETED);
    }

    /** Удаление выполнено самим ReplayMod. */
    public static synchronized void deleted(Path path) {
        OutputRef ref = SaveWatcher.ref(path);
        if (ref == null) {
            return;
        }
        ref.fullState = FullState.DELETED;
        SaveIndex.fullState(ref, null);
    }

    private static boolean defer(Path path, OutputRef.Deferred op, String fullState) {
        OutputRef ref = SaveWatcher.ref(path);
        // Without a tracked output, or when slicing is not running, nothing is deferred. The
        // caller then does the operation itself.
        if (ref == null || !SaveWatcher.busy(path)) {
            return false;
        }
        // Operations pile up in the order they arrive, and flush replays them in that same order.
        ref.defer(op);
        ref.fullState = fullState;
        SaveIndex.deferred(ref);
        DaldelinSS.LOG.info("DaldelinSS save: {} {} отложено до конца нарезки", ref, op.op());
        return true;
    }

    /**
     * Выполняет отложенные операции выхода: из памяти, а после перезапуска — из индекса. При сбое
     * операции остаются и повторяются следующим вызовом.
     */
    public static synchronized void flush(String base, int k) {
        OutputRef ref = SaveWatcher.ref(base, k);
        Path current;
        List<OutputRef.Deferred> ops;
        if (ref != null) {
            current = ref.output;
            // The in-memory record wins. After a restart, the index's "orig" path is the starting
            // point instead.
            ops = ref.deferred();
        } else {
            JsonObject out = SaveIndex.output(SnapshotIndex.readIndex(base), k);
            current = SaveIndex.abs(SaveIndex.str(out, "orig"));
            ops = fromIndex(SaveIndex.array(out, "deferred"));
        }
        if (ops.isEmpty()) {
            return;
        }
        Path finalPath = null;
        try {
            for (OutputRef.Deferred op : ops) {
                // A move with no target and any unknown op name are skipped.
                if (MOVE.equals(op.op()) && op.to() != null) {
                    // The file may already be at the target when an earlier flush moved it and
                    // then failed before clearing.
                    if (current != null && Files.exists(current)) {
                        // Files.move without options fails if the target already exists. That
                        // aborts the whole flush, and it is retried later.
                        Files.move(current, op.to());
                    }
                    current = op.to();
                    finalPath = current;
                } else if (DELETE.equals(op.op())) {
                    if (current != null) {
                        // deleteIfExists tolerates a file that an earlier, failed flush has
                        // already removed.
                        Files.deleteIfExists(current);
                    }
                    current = null;
                    finalPath = null;
                }
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.error("DaldelinSS save: отложенные операции {}#{} не выполнены — повторю позже", base, k, e);
            // On failure the list stays in memory and in the index, so the next call replays every
            // operation from the first.
            return;
        }
        // The list is cleared only after every operation has succeeded.
        if (ref != null) {
            ref.clearDeferred();
        }
        // finalPath is null when the last operation was a delete.
        SaveIndex.cleared(base, k, finalPath);
        DaldelinSS.LOG.info("DaldelinSS save: отложенные операции {}#{} выполнены ({})", base, k, ops.size());
    }

    /** {@code true}, пока у выхода есть невыполненные отложенные операции — файл ещё на диске. */
    public static synchronized boolean pending(String base, int k) {
        OutputRef ref = SaveWatcher.ref(base, k);
        if (ref != null) {
            return !ref.deferred().isEmpty();
        }
        // With no in-memory record, the index is read from disk on every call.
        JsonArray ops = SaveIndex.array(SaveIndex.output(SnapshotIndex.readIndex(base), k), "deferred");
        return ops != null && !ops.isEmpty();
    }

    private static List<OutputRef.Deferred> fromIndex(JsonArray arr) {
        List<OutputRef.Deferred> ops = new ArrayList<>();
        if (arr == null) {
            return ops;
        }
        for (JsonElement el : arr) {
            if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                ops.add(new OutputRef.Deferred(SaveIndex.str(o, "op"), SaveIndex.abs(SaveIndex.str(o, "to"))));
            }
        }
        return ops;
    }
}
