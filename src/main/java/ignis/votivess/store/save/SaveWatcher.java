package ignis.votivess.store.save;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.TestHooks;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.ui.title.TitleProgress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Принимает выходы записи из окна имени: занимает их, готовит ссылку на выход в {@code .work} и
 * отдаёт запись в нарезку ({@link PieceCutter}).
 */
public final class SaveWatcher {

    /** Состояние ссылки на выход в {@code .work}. */
    public enum LinkState {
        /** Ссылка или копия готова. */
        READY,
        /** Копия идёт, ссылки пока нет. */
        COPYING,
        /** Копию сделать не удалось. */
        FAILED,
        /** Выход нам не известен. */
        UNKNOWN
    }

    private SaveWatcher() {
    }

    /** {@code <base>_<k>} — имя выхода с номером. */
    private static final Pattern OUTPUT_SUFFIX = Pattern.compile("^(.+)_(\\d+)$");

    private static final String MCPR = ".mcpr";

    /**
     * Keys are always normalized absolute paths, so the same file given in different forms is
     * tracked once.
     */
    private static final Set<Path> BUSY = ConcurrentHashMap.newKeySet();

    private static final Map<Path, OutputRef> BY_PATH = new ConcurrentHashMap<>();
    private static final Map<String, OutputRef> BY_KEY = new ConcurrentHashMap<>(); // key(base, k)

    /** {@code true}, если выход занят нарезкой. */
    public static boolean busy(Path output) {
        return output != null && BUSY.contains(norm(output));
    }

    /** Снимает с выхода занятость нарезкой. */
    public static void release(Path output) {
        if (output == null) {
            return;
        }
        if (BUSY.remove(norm(output))) {
            DaldelinSS.LOG.info("DaldelinSS save: {} освобождён нарезкой", output.getFileName());
        } else {
            DaldelinSS.LOG.debug("DaldelinSS save: {} и не был занят — освобождать нечего", output.getFileName());
        }
    }

    /** То же по {@code base} и {@code k}. */
    public static void release(String base, int k) {
        OutputRef ref = ref(base, k);
        if (ref == null) {
            DaldelinSS.LOG.debug("DaldelinSS save: выход {}#{} нам незнаком — освобождать нечего", base, k);
            return;
        }
        release(ref.output);
    }

    /** Состояние ссылки выхода; {@code UNKNOWN} — выход нам не известен. */
    public static LinkState linkState(String base, int k) {
        OutputRef ref = ref(base, k);
        return ref == null ? LinkState.UNKNOWN : ref.linkState;
    }

    /** Путь к ссылке или {@code null}, если выход не известен. */
    public static Path link(String base, int k) {
        OutputRef ref = ref(base, k);
        return ref == null ? null : ref.link;
    }

    /** Путь к выходу или {@code null}, если выход не известен. */
    public static Path output(String base, int k) {
        OutputRef ref = ref(base, k);
        return ref == null ? null : ref.output;
    }

    /**
     * Для каждого выхода, у записи которого есть индекс со слепками, готовит ссылку и нарезку; прогресс
     * запускается один раз на запись.
     */
    public static void onRenameDialog(List<Path> outputs) {
        Path work = null;
        // A null entry is stored too, so a record without a usable index is not read again in this
        // batch.
        Map<String, SaveIndexFile> heads = new HashMap<>(); // индекс каждой записи читается один раз
        Set<String> started = new LinkedHashSet<>();
        int taken = 0;
        for (Path output : outputs) {
            if (output == null) {
                continue;
            }
            Known known = known(output, heads);
            if (known == null) {
                DaldelinSS.LOG.debug("DaldelinSS save: у выхода {} нет индекса со слепками — пропускаю",
                        output.getFileName());
                continue;
            }
            // The work directory is created only once something needs it; if it fails, the whole
            // batch is dropped, including outputs already prepared.
            if (work == null) {
                try {
                    work = SsPaths.ensure(SsPaths.workDir());
                } catch (IOException | RuntimeException e) {
                    DaldelinSS.LOG.error("DaldelinSS save: рабочая папка .work не создана — нарезки не будет", e);
                    return;
                }
            }
            // Outputs with the same base share one progress start through the set below.
            prepare(known.base(), known.head().sid(), known.k(), output, work);
            started.add(known.base());
            taken++;
        }
        for (String base : started) {
            TitleProgress.start(base); // один overlay на запись, не на выход
            DaldelinSS.LOG.info("DaldelinSS save: запись {} ({}) уходит в нарезку", base,
                    SaveText.snapshots(heads.get(base).snaps()));
        }
        if (taken == 0) {
            DaldelinSS.LOG.debug("DaldelinSS save: в окне имени нет записей со слепками");
        }
    }

    /** Выход, опознанный по индексу: запись, номер {@code k} (0 — без суффикса) и заголовок индекса. */
    private record Known(String base, int k, SaveIndexFile head) {
    }

    private static Known known(Path output, Map<String, SaveIndexFile> heads) {
        Path fileName = output.getFileName();
        if (fileName == null) {
            return null;
        }
        String name = fileName.toString();
        if (!name.endsWith(MCPR)) {
            return null;
        }
        String stem = name.substring(0, name.length() - MCPR.length());
        // The whole stem is tried first, so a record whose own name ends in _digits is taken as k
        // 0, not split into base and number.
        SaveIndexFile whole = head(stem, heads);
        if (whole != null) {
            return new Known(stem, 0, whole);
        }
        Matcher m = OUTPUT_SUFFIX.matcher(stem);
        if (m.matches()) {
            // The greedy group takes everything up to the last underscore: a_b_3 gives base a_b
            // and k 3.
            SaveIndexFile cut = head(m.group(1), heads);
            if (cut == null) {
                return null;
            }
            try {
                return new Known(m.group(1), Integer.parseInt(m.group(2)), cut);
            } catch (NumberFormatException e) { // число может не влезть в int
                return null;
            }
        }
        return null;
    }

    /** Заголовок индекса записи; на пачку выходов читается один раз, отсутствие тоже запоминается. */
    private static SaveIndexFile head(String base, Map<String, SaveIndexFile> heads) {
        if (heads.containsKey(base)) {
            return heads.get(base);
        }
        SaveIndexFile head = SaveIndexFile.read(base);
        heads.put(base, head);
        return head;
    }

    /**
     * Занимает выход, пишет заголовок в индекс, делает жёсткую ссылку (или копию в фоне) и отдаёт выход
     * в нарезку.
     */
    private static void prepare(String base, String sid, int k, Path raw, Path work) {
        Path output = norm(raw);
        // The link name uses sid and k, so two outputs of one record get different links.
        Path link = work.resolve("vss-" + sid + "-" + k + MCPR);
        OutputRef ref = new OutputRef(base, k, output, link);
        // The output is marked busy and registered before the index and link work, so queries made
        // during that work already find it.
        BUSY.add(output);
        BY_PATH.put(output, ref);
        BY_KEY.put(key(base, k), ref);
        SaveIndex.header(ref);
        // A hard link costs no copy but needs the same file system; otherwise a background copy
        // runs and the state stays COPYING until it ends.
        if (hardLink(output, link)) {
            ref.linkState = LinkState.READY;
        } else {
            // жёсткая ссылка не вышла — копируем в фоне
            ref.linkState = LinkState.COPYING;
            SsThreads.run(SsThreads.io(), "копия записи " + ref, () -> copy(ref));
        }
        // The cut is queued while a copy may still be running; the cutter must check linkState.
        PieceCutter.submit(base, k);
    }

    private static boolean hardLink(Path output, Path link) {
        if (TestHooks.noHardLinks()) {
            return false; // тестовый режим без жёстких ссылок (см. TestHooks)
        }
        try {
            // An old file at the link name would make createLink fail, so it is removed first.
            Files.deleteIfExists(link);
            Files.createLink(link, output);
            return true;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.info("DaldelinSS save: жёсткая ссылка {} не вышла ({}) — копирую", link.getFileName(), e.toString());
            return false;
        }
    }

    /** Копирует выход во временный {@code .part} и переносит его на место ссылки. */
    private static void copy(OutputRef ref) {
        // Copying into .part and then moving keeps a half-written file from ever sitting at the
        // link path.
        Path part = ref.link.resolveSibling(ref.link.getFileName() + ".part");
        try {
            Files.copy(ref.output, part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, ref.link, StandardCopyOption.REPLACE_EXISTING);
            ref.linkState = LinkState.READY;
            DaldelinSS.LOG.info("DaldelinSS save: копия {} готова", ref.link.getFileName());
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.error("DaldelinSS save: копия записи {} не сделана", ref, e);
            try {
                Files.deleteIfExists(part);
            } catch (IOException e1) { // недокопированный .part остаётся
            }
            failed(ref);
        }
    }

    private static void failed(OutputRef ref) {
        ref.linkState = LinkState.FAILED;
    }

    /** Выходы, так и не получившие имени, помечаются как {@code kept}. */
    static void onClientStopping() {
        // Only outputs still waiting for a name change; the others keep their fullState.
        for (OutputRef ref : BY_KEY.values()) {
            if (!FullState.PENDING_NAME.equals(ref.fullState)) {
                continue;
            }
            ref.fullState = FullState.KEPT;
            SaveIndex.fullState(ref, null);
        }
    }

    static OutputRef ref(String base, int k) {
        return base == null ? null : BY_KEY.get(key(base, k));
    }

    static OutputRef ref(Path output) {
        return output == null ? null : BY_PATH.get(norm(output));
    }

    private static String key(String base, int k) {
        // The # separator keeps base and k apart in the key, e.g. rec#2.
        return base + "#" + k;
    }

    static Path norm(Path path) {
        return path.toAbsolutePath().normalize();
    }
}
