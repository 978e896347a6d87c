package ignis.votivess.store.cut;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.replaymod.core.ReplayMod;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.TestHooks;
import ignis.votivess.store.rescue.RescueFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Файловые операции вокруг распила.
 */
final class CutFiles {

    static final String MCPR = ".mcpr";

    private CutFiles() {
    }

    /**
     * Путь для записи в индекс: внутри gameDir — относительный, иначе абсолютный; разделители всегда {@code /}.
     */
    static String store(Path p) {
        if (p == null) {
            return null;
        }
        Path abs = p.toAbsolutePath().normalize();
        try {
            Path game = SsPaths.gameDir().toAbsolutePath().normalize();
            // A path outside gameDir, or one for which gameDir throws, is stored as an absolute
            // path; resolve gives it back unchanged.
            if (abs.startsWith(game)) {
                return game.relativize(abs).toString().replace('\\', '/');
            }
        } catch (RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS cut: путь {} не свести к gameDir: {}", p, reason(e));
        }
        return abs.toString().replace('\\', '/');
    }

    /** Обратное к {@link #store}: абсолютный путь — как есть, относительный — от gameDir. */
    static Path resolve(String stored) {
        // A blank or unparsable entry gives null instead of gameDir itself, so a caller never acts
        // on the whole game folder.
        if (stored == null || stored.isBlank()) {
            return null;
        }
        try {
            Path p = Path.of(stored);
            return (p.isAbsolute() ? p : SsPaths.gameDir().resolve(p)).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: путь «{}» из индекса не разобран: {}", stored, reason(e));
            return null;
        }
    }

    /** Файл индекса для {@code base}: всё, кроме ASCII-букв, цифр и {@code _-.}, заменяется на {@code _}. */
    static Path indexFile(String base) {
        StringBuilder sb = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // The c < 0x80 check keeps non-ASCII letters out; for example "улет 2" becomes
            // "_____2".
            boolean ok = c == '_' || c == '-' || c == '.' || (c < 0x80 && Character.isLetterOrDigit(c));
            sb.append(ok ? c : '_');
        }
        return SsPaths.indexFile(sb.toString());
    }

    /** Содержимое файла как JSON-объект; нет файла, ошибка чтения или не объект — {@code null}. */
    static JsonObject readJson(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} не прочитан: {}", file, reason(e));
            return null;
        }
    }

    /** Имя файла без {@code .mcpr}. */
    static String baseName(Path file) {
        String name = file.getFileName().toString();
        return name.endsWith(MCPR) ? name.substring(0, name.length() - MCPR.length()) : name;
    }

    /**
     * Первый свободный путь в {@code rawFolder} под именем {@code link}: сначала то же имя, затем
     * {@code name.1.mcpr}, {@code name.2.mcpr}…
     */
    static Path expectedRawPath(Path rawFolder, Path link) {
        String name = baseName(link);
        Path input = rawFolder.resolve(link.getFileName().toString());
        int i = 1;
        // If link is already named "name.1.mcpr", the next try is "name.1.1.mcpr", because the
        // suffix goes on the base name.
        while (Files.exists(input)) {
            input = input.resolveSibling(name + "." + i + MCPR);
            i++;
        }
        return input;
    }

    /**
     * Убирает частичные выходы прошлой попытки рядом с {@code link}. При {@code withInput} под маску попадает и
     * сам {@code <base>.mcpr} с его {@code .tmp}/{@code .cache}; иначе — только {@code <base>_N.mcpr*} и
     * {@code <base>.mcpr.tmp}. Файлы, уже помеченные как хлам, пропускаются.
     */
    static void dropPartialOutputs(Path link, boolean withInput) throws IOException {
        Path work = link.getParent();
        if (work == null || !Files.isDirectory(work)) {
            return;
        }
        String stem = Pattern.quote(baseName(link));
        // Маска прижата к СВОЕМУ стему целиком: чужой ролик с длинным общим префиксом в каталоге записи
        // («улет» рядом с «улет 2.mcpr») под неё не попадёт.
        Pattern mask = Pattern.compile(withInput
                ? "^" + stem + "(_\\d+)?\\.mcpr(\\.tmp|\\.cache)?$"
                : "^" + stem + "(_\\d+\\.mcpr(\\.tmp|\\.cache)?|\\.mcpr\\.tmp)$");
        // Matches are collected first and deleted after the directory stream is closed, so the
        // listing is not changed while it is being read.
        List<Path> doomed = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(work)) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                if (!RescueFiles.isJunk(name) && mask.matcher(name).matches()) {
                    doomed.add(p);
                }
            }
        }
        for (Path p : doomed) {
            drop(p);
            DaldelinSS.LOG.info("DaldelinSS cut: убран частичный выход {}", p.getFileName());
        }
    }

    /**
     * В потоке распила удаляет сразу, в остальных потоках — уносит через {@link RescueFiles#junk}.
     */
    private static void drop(Path path) throws IOException {
        // Only the thread named exactly "votivess-cut" deletes directly; a rename of that thread
        // sends every removal to junk.
        if (Thread.currentThread().getName().equals("votivess-cut")) {
            deleteRecursively(path);
        } else {
            RescueFiles.junk(path);
        }
    }

    /**
     * Возвращает {@code raw} на место {@code link}, заменяя то, что там лежит.
     */
    static void moveBack(Path raw, Path link) throws IOException {
        Files.createDirectories(link.getParent());
        // REPLACE_EXISTING overwrites whatever sits at link, so an earlier output there is lost.
        Files.move(raw, link, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Ставит на месте {@code link} жёсткую ссылку на {@code source}; если файловая система её не даёт — копию.
     */
    static void linkOrCopy(Path source, Path link) throws IOException {
        Files.createDirectories(link.getParent());
        // Files.createLink fails if the target exists, so the old entry is removed first; if the
        // copy also fails, link stays missing.
        Files.deleteIfExists(link);
        try {
            // The test hook forces the same path as a file system without hard links, so the copy
            // branch can be exercised.
            if (TestHooks.noHardLinks()) {
                throw new FileSystemException(link.toString(), null, "стенд: жёсткие ссылки выключены");
            }
            Files.createLink(link, source);
        } catch (UnsupportedOperationException | FileSystemException e) {
            DaldelinSS.LOG.info("DaldelinSS cut: жёсткая ссылка не вышла ({}) — копирую {}",
                    reason(e), source.getFileName());
            Files.copy(source, link, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Первое свободное {@code name.mcpr}, потом {@code name (1).mcpr}, {@code (2)}…
     */
    static Path freeName(Path dir, String name) {
        Path p = dir.resolve(name + MCPR);
        int i = 1;
        while (Files.exists(p)) {
            // The counter only grows, so the first gap is found; for example with "a.mcpr" and "a
            // (1).mcpr" present, the result is "a (2).mcpr".
            p = dir.resolve(name + " (" + i + ")" + MCPR);
            i++;
        }
        return p;
    }

    /**
     * Удаляет кэш Replay Mod для ролика; ошибки только пишутся в лог.
     */
    static void deleteCacheQuietly(Path replay) {
        if (replay == null) {
            return;
        }
        try {
            Path cache = ReplayMod.instance.folders.getCachePathForReplay(replay);
            deleteRecursively(cache);
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS cut: кэш {} не удалён: {}", replay, reason(e));
        }
    }

    static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        if (!Files.isDirectory(path)) {
            Files.deleteIfExists(path);
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before parents, so each directory is already empty when
            // it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** Удаляет каталог, если он пуст; непустой не трогает. */
    static void deleteIfEmpty(Path dir) {
        // If dir is missing, Files.list throws, and that is only logged.
        try (Stream<Path> s = Files.list(dir)) {
            if (s.findFirst().isEmpty()) {
                Files.deleteIfExists(dir);
            }
        } catch (IOException e) {
            DaldelinSS.LOG.debug("DaldelinSS cut: {} не убрана: {}", dir, reason(e));
        }
    }

    /** Причина для лога: имя класса исключения и его сообщение, если есть. */
    static String reason(Throwable t) {
        String msg = t.getMessage();
        return t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
    }
}
