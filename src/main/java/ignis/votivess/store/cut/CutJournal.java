package ignis.votivess.store.cut;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.save.DeferredFileOps;
import ignis.votivess.store.save.SaveWatcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Журнал нарезки по выходам записи. Хранится в индексе записи и читается и
 * пишется через {@link SnapshotIndex}; этот класс даёт типизированный
 * read-modify-write поверх {@code editOutputs}.
 */
public final class CutJournal {

    /** Код отказа нарезки из-за нехватки места; рядом пишется {@code needBytes}. */
    public static final String NO_SPACE = "NO_SPACE";

    private CutJournal() {
    }

    /** Шаги нарезки одного выхода. */
    public enum Step {
        LINKED, PLANNED, APPLYING, APPLIED, FINALIZED, VERIFIED, CLEANED, FAILED
    }

    /** Строка {@code snaps[]} индекса. */
    public record SnapRow(int n, String marker, Integer t, long wall, String dim, String logSid,
                          JsonObject cam, String thumb) {
    }

    /** Окно куска и привязка его точек — {@code pieces[]} внутри {@code cut}. */
    public record PieceRow(String id, String file, String src, int from, int to,
                           List<PieceSnap> snaps, long bytes, boolean verified) {
        /** Сдвиг начала куска, не меньше 1. */
        public int shift() {
            // A from of 0 or below is raised to 1.
            return Math.max(1, from);
        }
    }

    /** Привязка точки к куску: {@code n} в записи и {@code at} внутри куска. */
    public record PieceSnap(int n, int at) {
    }

    /**
     * Выход со своим состоянием нарезки — {@code outputs[]} в индексе.
     *
     * @param step        {@code null} — нарезка выхода ещё не начиналась
     * @param failedAt    шаг, на котором случился сбой, или {@code null}
     * @param error       причина последнего сбоя или {@code null}
     */
    public record Out(int k, String name, String orig, String link, String finalPath,
                      String fullState, int deferred, Step step, Step failedAt,
                      String raw, double progress, int attempts, String error,
                      List<PieceRow> pieces, long needBytes) {

        /** Шаг, с которого реально продолжать — {@code null} трактуется как {@link Step#LINKED}. */
        public Step resumeFrom() {
            if (step == null) return Step.LINKED;
            // A FAILED output resumes from failedAt, unless failedAt is missing or is itself
            // FAILED; then it falls back to LINKED so a retry never resumes "from FAILED".
            return step != Step.FAILED ? step : (failedAt != null && failedAt != Step.FAILED ? failedAt : Step.LINKED);
        }
    }

    /** Снимок записи вместе с её выходами. */
    public record Rec(String base, String sid, String state, long startWall, JsonObject server,
                      List<SnapRow> snaps, List<Out> outs) {

        public Out out(int k) {
            for (Out o : outs) if (o.k() == k) return o;
            return null;
        }
    }

    /** Запись, выход и шаг, с которого его продолжать. */
    public record Ref(String base, int k, Step step) {
    }

    // -----------------------------------------------------------------------------
    // Чтение
    // -----------------------------------------------------------------------------

    /** Запись целиком; {@code null}, если журнала нет или он не читается. */
    public static Rec read(String base) {
        JsonObject doc = SnapshotIndex.readIndex(base);
        return doc == null ? null : toRec(base, doc);
    }

    /** Выходы записи; пустой список, если журнала нет. */
    public static List<Out> outs(String base) {
        Rec rec = read(base);
        return rec == null ? List.of() : rec.outs();
    }

    /** Один выход; {@code null}, если записи или выхода нет. */
    public static Out out(String base, int k) {
        Rec rec = read(base);
        return rec == null ? null : rec.out(k);
    }

    /** Шаг выхода; {@code null} — записи, выхода или шага ещё нет. */
    public static Step step(String base, int k) {
        Out o = out(base, k);
        return o == null ? null : o.step();
    }

    /**
     * Выходы с начатой и не законченной нарезкой: шаг записан и это не
     * {@link Step#CLEANED}.
     */
    public static List<Ref> unfinished() {
        List<Ref> refs = new ArrayList<>();
        Path dir = SsPaths.indexDir();
        if (!Files.isDirectory(dir)) return refs;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // The glob guarantees the ".json" suffix, so cutting five characters gives the
                // record base, e.g. "a1.json" gives "a1".
                String base = name.substring(0, name.length() - ".json".length());
                JsonObject doc = CutFiles.readJson(file);
                if (doc == null) continue;
                for (JsonElement el : arr(doc, "outputs")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    JsonObject cut = obj(o, "cut");
                    // Шага нет — нарезка этого выхода не начиналась.
                    if (stepOf(str(cut, "step")) == null) continue;
                    Out out = toOut(o);
                    // CLEANED is the only step treated as done; FAILED and VERIFIED outputs are
                    // still listed for resumption.
                    if (out.step() == Step.CLEANED) continue;
                    refs.add(new Ref(base, out.k(), out.resumeFrom()));
                }
            }
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS cut: папка индексов {} не прочитана", dir, e);
        }
        return Collections.unmodifiableList(refs);
    }

    /** Все куски выхода сверены и лежат на диске. */
    public static boolean piecesReady(Out out) {
        // An output with no pieces is never ready, even though nothing is missing.
        if (out == null || out.pieces().isEmpty()) return false;
        for (PieceRow piece : out.pieces()) {
            // A piece is ready only if it is verified, has a file recorded, and that file still
            // exists as a regular file.
            if (!piece.verified() || piece.file() == null) return false;
            Path file = CutFiles.resolve(piece.file());
            if (file == null || !Files.isRegularFile(file)) return false;
        }
        return true;
    }

    public static boolean piecesReady(String base, int k) {
        return piecesReady(out(base, k));
    }

    /** Разбор имени шага; незнакомое имя пишется в лог и даёт {@code null}. */
    public static Step stepOf(String name) {
        if (name == null) return null;
        try {
            return Step.valueOf(name);
        } catch (IllegalArgumentException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: незнакомый шаг «{}» в журнале", name);
            return null;
        }
    }

    // -----------------------------------------------------------------------------
    // Запись
    // -----------------------------------------------------------------------------

    /** Переводит выход на новый шаг; любой шаг, кроме FAILED, сбрасывает сведения о сбое. */
    public static boolean step(String base, int k, Step step) {
        return edit(base, k, cut -> {
            cut.addProperty("step", step.name());
            // Moving forward clears the previous failure so resumeFrom and readers no longer see a
            // stale error or failedAt; FAILED leaves them for fail to fill in.
            if (step != Step.FAILED) {
                cut.add("error", JsonNull.INSTANCE);
                cut.remove("failedAt");
                cut.remove("needBytes");
            }
        });
    }

    /** Путь исходника; {@code null} стирает его. */
    public static void raw(String base, int k, Path raw) {
        edit(base, k, cut -> {
            if (raw == null) cut.add("raw", JsonNull.INSTANCE);
            else cut.addProperty("raw", CutFiles.store(raw));
        });
    }

    /** Раскладка кусков — основа продолжения со шага {@code PLANNED}. */
    public static void plan(String base, int k, List<CutPlanner.Window> windows) {
        edit(base, k, cut -> {
            JsonArray pieces = new JsonArray();
            for (CutPlanner.Window w : windows) {
                JsonObject p = new JsonObject();
                p.addProperty("id", w.pieceName());
                // file and src start as null and bytes as 0 with verified false; later steps fill
                // them per piece.
                p.add("file", JsonNull.INSTANCE);
                p.add("src", JsonNull.INSTANCE);
                JsonArray window = new JsonArray();
                window.add(w.from());
                // The window is stored as a two-element array [from, to]; toOut reads a missing
                // end as 0.
                window.add(w.to());
                p.add("window", window);
                JsonArray snaps = new JsonArray();
                for (CutPlanner.SnapAt s : w.snaps()) {
                    JsonObject so = new JsonObject();
                    so.addProperty("n", s.snap().n());
                    so.addProperty("at", s.at());
                    snaps.add(so);
                }
                p.add("snaps", snaps);
                p.addProperty("bytes", 0);
                p.addProperty("verified", false);
                pieces.add(p);
            }
            cut.add("pieces", pieces);
        });
    }

    /** Записывает пути выходных файлов кусков в {@code src}, по порядку кусков. */
    public static void applied(String base, int k, List<Path> outputs) {
        edit(base, k, cut -> {
            JsonArray pieces = arr(cut, "pieces");
            // Only the shorter of the two lists is walked; extra pieces keep src null and extra
            // paths are dropped.
            for (int i = 0; i < pieces.size() && i < outputs.size(); i++) {
                if (pieces.get(i).isJsonObject()) {
                    pieces.get(i).getAsJsonObject().addProperty("src", CutFiles.store(outputs.get(i)));
                }
            }
        });
    }

    /** Записывает файл куска и его размер. */
    public static void pieceFile(String base, int k, int index, Path file, long bytes) {
        edit(base, k, cut -> {
            JsonObject p = piece(cut, index);
            if (p == null) return;
            p.addProperty("file", CutFiles.store(file));
            p.addProperty("bytes", bytes);
        });
    }

    public static void pieceVerified(String base, int k, int index, boolean verified) {
        edit(base, k, cut -> {
            JsonObject p = piece(cut, index);
            if (p == null) return;
            p.addProperty("verified", verified);
        });
    }

    /** Доля продвижения, округлённая до сотых. */
    public static void progress(String base, int k, float progress) {
        // Rounds to hundredths, e.g. 0.4567 becomes 46 then 0.46; stored as a double so the value
        // is written without float noise.
        edit(base, k, cut -> cut.addProperty("progress", Math.round(progress * 100f) / 100.0));
    }

    /** Записывает причину сбоя <em>внутри продолжения</em> — выход при этом остаётся в своём шаге. */
    public static void trouble(String base, int k, String error) {
        // Only error changes; the step stays the same, unlike fail, which moves the output to
        // FAILED.
        edit(base, k, cut -> cut.addProperty("error", error));
        DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — {} (повтор будет)", base, k, error);
    }

    /**
     * Фиксирует окончательный сбой и освобождает выход.
     *
     * <p>{@code failedAt} — шаг, на котором случился сбой: с него продолжается повтор.</p>
     */
    public static void fail(String base, int k, String error) {
        // The failed step is read from the journal before the failure is written; if the output
        // has no step yet, failedAt is not written.
        fail(base, k, step(base, k), error);
    }

    public static void fail(String base, int k, Step at, String error) {
        fail(base, k, at, error, 0L);
    }

    /** Сбой из-за нехватки места: код {@link #NO_SPACE} и {@code needBytes} не меньше 1. */
    public static void failNoSpace(String base, int k, Step at, long needBytes) {
        // Clamping to at least 1 keeps the NO_SPACE code paired with a needBytes key, since zero
        // would remove the key in the private fail.
        fail(base, k, at, NO_SPACE, Math.max(1L, needBytes));
    }

    private static void fail(String base, int k, Step at, String error, long needBytes) {
        // Уже нарезанный выход в FAILED не переводится.
        if (at == Step.CLEANED || step(base, k) == Step.CLEANED) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} уже нарезан — отказ «{}» пропущен", base, k, error);
            return;
        }
        edit(base, k, cut -> {
            cut.addProperty("step", Step.FAILED.name());
            // failedAt is only written for a real step; passing null or FAILED keeps whatever
            // failedAt was stored before, so a repeated failure does not lose the original step.
            if (at != null && at != Step.FAILED) cut.addProperty("failedAt", at.name());
            cut.addProperty("error", error);
            // Zero means "not a space failure"; removing the key keeps an old needBytes from a
            // previous NO_SPACE failure from sticking to a new error.
            if (needBytes > 0) cut.addProperty("needBytes", needBytes);
            else cut.remove("needBytes");
        });
        DaldelinSS.LOG.error("DaldelinSS cut: {} выход {} — {}", base, k, error);
        // Release and flush run only after the FAILED step is recorded, so deferred file
        // operations never run while the journal still shows an active step.
        releaseAndFlush(base, k);
    }

    /**
     * Снимает «занято» с выхода и выполняет его отложенные файловые операции;
     * сбои обоих шагов только пишутся в лог.
     */
    static void releaseAndFlush(String base, int k) {
        try {
            SaveWatcher.release(base, k);
        } catch (Throwable t) {
            // Release and flush are separate try blocks so a failure to release still lets the
            // deferred operations run.
            DaldelinSS.LOG.error("DaldelinSS cut: «занято» с выхода {} записи {} не снят", k, base, t);
        }
        try {
            DeferredFileOps.flush(base, k);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS cut: отложенные операции {} выхода {} не выполнены", base, k, t);
        }
    }

    /** Учитывает повторную попытку. Возвращает номер текущей. */
    public static int attempt(String base, int k) {
        // A one-element array carries the new count out of the lambda, since captured locals must
        // be effectively final. If the edit is not applied, 0 is returned.
        int[] attempt = new int[1];
        edit(base, k, cut -> {
            // A missing or non-numeric attempts counts as 0, so the first call returns 1.
            attempt[0] = (int) num(cut, "attempts", 0) + 1;
            cut.addProperty("attempts", attempt[0]);
        });
        return attempt[0];
    }

    public static void resetAttempts(String base, int k) {
        edit(base, k, cut -> cut.addProperty("attempts", 0));
    }

    /**
     * Откатывает нарезку, прерванную на шаге {@code APPLYING}: убирает недописанные
     * куски, возвращает исходник из {@code raw/} и переводит выход на {@code PLANNED}.
     *
     * @return {@code true}, если откат не нужен или удался; {@code false} — выхода
     *         в журнале нет или откат сорвался (причина уходит в {@code error} выхода)
     */
    public static boolean recoverApplying(String base, int k) {
        // Reads the index file directly rather than through SnapshotIndex.readIndex, so the
        // rollback decision uses what is on disk.
        Out out = fromDisk(base, k);
        if (out == null) return false;
        // Only an output that would resume from APPLYING needs rollback; every other step counts
        // as success without touching files.
        if (out.resumeFrom() != Step.APPLYING) return true;
        Path link = CutFiles.resolve(out.link());
        if (link == null) {
            // Ссылки в журнале нет — путь строится по sid записи.
            link = defaultLink(base, k);
            if (link == null) {
                troubleAsync(base, k, "ни ссылки, ни sid в индексе — откат APPLYING невозможен");
                return false;
            }
            DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — ссылки в журнале нет, беру {}", base, k, link);
        }
        return recoverApplying(base, k, link, CutFiles.resolve(out.raw()));
    }

    /**
     * Сам откат по известным путям ссылки и исходника, без чтения журнала.
     *
     * @param raw путь исходника в {@code raw/} или {@code null}
     */
    static boolean recoverApplying(String base, int k, Path link, Path raw) {
        try {
            // Исходник был перенесён, если он лежит в raw/.
            boolean inputMoved = raw != null && Files.exists(raw);
            CutFiles.dropPartialOutputs(link, inputMoved);

            // The move back happens before the journal edit; if it throws, the step stays APPLYING
            // and the next recovery tries again.
            if (inputMoved) CutFiles.moveBack(raw, link);
            // The journal update is asynchronous, so on return the step may not yet read PLANNED.
            editAsync(base, k, cut -> {
                // raw is cleared only when the file was actually moved back; otherwise the stored
                // path is kept as it was.
                if (inputMoved) cut.add("raw", JsonNull.INSTANCE);
                cut.addProperty("step", Step.PLANNED.name());
                cut.add("error", JsonNull.INSTANCE);
                cut.remove("failedAt");
                cut.remove("needBytes");
            });

            DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — APPLYING отменён ({}), шаг PLANNED",
                    base, k, inputMoved ? "вход возвращён из raw/" : "вход остался на месте");
            return true;
        } catch (Exception e) {
            DaldelinSS.LOG.error("DaldelinSS cut: {} выход {} — откат APPLYING не удался", base, k, e);
            troubleAsync(base, k, "откат прерванной нарезки не удался: " + CutFiles.reason(e));
            return false;
        }
    }

    /** Путь ссылки по sid записи — {@code vss-{sid}-{k}.mcpr} в рабочей папке. */
    private static Path defaultLink(String base, int k) {
        JsonObject doc = CutFiles.readJson(CutFiles.indexFile(base));
        // Without a recording sid no default link can be built, and the caller gives up on
        // rollback.
        String sid = str(obj(doc, "recording"), "sid");
        if (sid == null) return null;
        try {
            return SsPaths.workDir().resolve("vss-" + sid + "-" + k + ".mcpr");
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: папка .work недоступна: {}", CutFiles.reason(e));
            return null;
        }
    }

    /** Выход, прочитанный прямо из файла индекса; {@code null}, если его нет. */
    private static Out fromDisk(String base, int k) {
        JsonObject doc = CutFiles.readJson(CutFiles.indexFile(base));
        if (doc == null) return null;
        for (JsonElement el : arr(doc, "outputs")) {
            if (el.isJsonObject() && (int) num(el.getAsJsonObject(), "k", -1) == k) {
                return toOut(el.getAsJsonObject());
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------
    // Разбор
    // -----------------------------------------------------------------------------

    private static Rec toRec(String base, JsonObject doc) {
        JsonObject rec = obj(doc, "recording");
        List<SnapRow> snaps = new ArrayList<>();
        for (JsonElement el : arr(doc, "snaps")) {
            if (!el.isJsonObject()) continue;
            JsonObject s = el.getAsJsonObject();
            snaps.add(new SnapRow((int) num(s, "n", 0), str(s, "marker"),
                    s.has("t") && s.get("t").isJsonPrimitive() ? (int) num(s, "t", 0) : null,
                    (long) num(s, "wall", 0), str(s, "dim"), str(s, "logSid"),
                    obj(s, "cam"), str(s, "thumb")));
        }
        List<Out> outs = new ArrayList<>();
        for (JsonElement el : arr(doc, "outputs")) {
            if (el.isJsonObject()) outs.add(toOut(el.getAsJsonObject()));
        }
        // A base stored in the recording block takes priority over the file name passed in.
        return new Rec(str(rec, "base") != null ? str(rec, "base") : base, str(rec, "sid"),
                str(rec, "state"), (long) num(rec, "startWall", 0), obj(rec, "server"),
                Collections.unmodifiableList(snaps), Collections.unmodifiableList(outs));
    }

    private static Out toOut(JsonObject o) {
        JsonObject cut = obj(o, "cut");
        List<PieceRow> pieces = new ArrayList<>();
        for (JsonElement el : arr(cut, "pieces")) {
            if (!el.isJsonObject()) continue;
            JsonObject p = el.getAsJsonObject();
            JsonArray window = arr(p, "window");
            List<PieceSnap> snaps = new ArrayList<>();
            for (JsonElement se : arr(p, "snaps")) {
                if (!se.isJsonObject()) continue;
                JsonObject s = se.getAsJsonObject();
                snaps.add(new PieceSnap((int) num(s, "n", 0), (int) num(s, "at", 0)));
            }
            pieces.add(new PieceRow(str(p, "id"), str(p, "file"), str(p, "src"),
                    window.size() > 0 ? window.get(0).getAsInt() : 0,
                    window.size() > 1 ? window.get(1).getAsInt() : 0,
                    Collections.unmodifiableList(snaps), (long) num(p, "bytes", 0),
                    p.has("verified") && p.get("verified").isJsonPrimitive()
                            && p.get("verified").getAsBoolean()));
        }
        return new Out((int) num(o, "k", 0), str(o, "name"), str(o, "orig"), str(o, "link"),
                str(o, "final"), str(o, "fullState"), arr(o, "deferred").size(),
                stepOf(str(cut, "step")), stepOf(str(cut, "failedAt")), str(cut, "raw"),
                num(cut, "progress", 0), (int) num(cut, "attempts", 0), str(cut, "error"),
                Collections.unmodifiableList(pieces), (long) num(cut, "needBytes", 0));
    }

    // -----------------------------------------------------------------------------
    // Запись снимка через editOutputs
    // -----------------------------------------------------------------------------

    /**
     * Меняет блок {@code cut} выхода {@code k} через {@link SnapshotIndex#editOutputs}.
     * Недостающие строка выхода и блок {@code cut} создаются с начальными значениями.
     */
    private static boolean edit(String base, int k, java.util.function.Consumer<JsonObject> work) {
        // The patch always reports true, so written reflects only whether SnapshotIndex stored the
        // document.
        boolean written = SnapshotIndex.editOutputs(base, outputs -> patch(base, k, outputs, work));
        if (!written) {
            DaldelinSS.LOG.warn("DaldelinSS cut: журнал {} выхода {} не записан — повтор после сбоя будет неточным",
                    base, k);
        }
        return written;
    }

    /** То же через {@link SnapshotIndex#editOutputsAsync}, без ожидания записи. */
    private static void editAsync(String base, int k, java.util.function.Consumer<JsonObject> work) {
        SnapshotIndex.editOutputsAsync(base, outputs -> patch(base, k, outputs, work));
    }

    /** Находит строку выхода {@code k} и применяет правку к её блоку {@code cut}, создавая недостающее. */
    private static boolean patch(String base, int k, com.google.gson.JsonArray outputs,
                                 java.util.function.Consumer<JsonObject> work) {
        JsonObject entry = null;
        for (JsonElement el : outputs) {
            if (el.isJsonObject() && (int) num(el.getAsJsonObject(), "k", -1) == k) {
                entry = el.getAsJsonObject();
                break;
            }
        }
        // A missing output row is created with just k, so edits are never lost even if the index
        // lacks the output.
        if (entry == null) {
            DaldelinSS.LOG.warn("DaldelinSS cut: в индексе {} нет выхода {} — завожу строку журнала", base, k);
            entry = new JsonObject();
            entry.addProperty("k", k);
            outputs.add(entry);
        }
        JsonObject cut = obj(entry, "cut");
        // A new cut block gets progress, error and attempts defaults, so readers see the same
        // fields as on a fresh output.
        if (cut == null) {
            cut = new JsonObject();
            cut.addProperty("progress", 0.0);
            cut.add("error", JsonNull.INSTANCE);
            cut.addProperty("attempts", 0);
            entry.add("cut", cut);
        }
        work.accept(cut);
        return true;
    }

    private static void troubleAsync(String base, int k, String error) {
        editAsync(base, k, cut -> cut.addProperty("error", error));
        DaldelinSS.LOG.error("DaldelinSS cut: {} выход {} — {}", base, k, error);
    }

    private static JsonObject piece(JsonObject cut, int index) {
        JsonArray pieces = arr(cut, "pieces");
        // An out-of-range or non-object index is logged and skipped; the caller's edit then
        // changes nothing.
        if (index < 0 || index >= pieces.size() || !pieces.get(index).isJsonObject()) {
            DaldelinSS.LOG.warn("DaldelinSS cut: куска №{} нет в журнале", index);
            return null;
        }
        return pieces.get(index).getAsJsonObject();
    }

    // -----------------------------------------------------------------------------
    // Чтение полей JSON
    // -----------------------------------------------------------------------------

    static JsonObject obj(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        // Returns an empty array rather than null, so callers can loop without null checks; writes
        // to it are not saved.
        if (o == null) return new JsonArray();
        JsonElement el = o.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    static double num(JsonObject o, String key, double def) {
        if (o == null) return def;
        JsonElement el = o.get(key);
        // A missing key, a non-primitive value, or a non-numeric string all give the default.
        if (el == null || !el.isJsonPrimitive()) return def;
        try {
            return el.getAsDouble();
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
