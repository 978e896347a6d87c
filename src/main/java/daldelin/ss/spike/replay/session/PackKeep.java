package daldelin.ss.spike.replay.session;

import com.replaymod.replay.ReplayModReplay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.SpikeMetrics;

/**
 * Держит серверные паки записи загруженными, пока идёт реплей: пропускает их удаление
 * и повторную загрузку того же пака (по sha1).
 */
public final class PackKeep {

    private static final Pattern SHA1 = Pattern.compile("^[0-9a-f]{40}$");
    /** Уже загруженные паки записи: id → sha1. */
    private static final Map<UUID, String> loaded = new HashMap<>();

    private PackKeep() {}

    /** Разрешать ли очистку ресурс-паков при отключении; false — ждёт переход и паки загружены. */
    public static boolean allowClearOnDisconnect() {
        // Clearing is held back only while a move to the next piece is pending and pack-record
        // entries exist; with nothing loaded there is nothing to keep.
        if (ReplaySession.hasPending() && !loaded.isEmpty()) {
            SpikeMetrics.note("replay.pack.keep",
                    "выгрузка серверных паков пропущена (переход к куску), паков "
                            + loaded.size());
            return false;
        }
        return true;
    }

    /** Очистка набора загруженных паков: забываем состав. */
    public static void onCleared() {
        // The previous contents are logged before clearing so the trace shows what was dropped.
        log("clear/removeAll (было " + loaded + ")");
        loaded.clear();
    }

    /** Удаление пака ({@code id == null} — удаление всех).
     * true — пропустить вызов: в реплее паки записи остаются на месте.
     */
    public static boolean skipRemove(UUID id) {
        boolean inReplay = ReplayModReplay.instance.getReplayHandler() != null;
        log((id == null ? "removeAll" : "remove " + id)
                + (inReplay ? " — в реплее, пропуск" : "")
                + " (загружено " + loaded + ")");
        // While a replay handler exists and packs are tracked, both single and bulk removals are
        // skipped and the map stays unchanged.
        if (inReplay && !loaded.isEmpty()) {
            SpikeMetrics.note("replay.pack.keep",
                    "удаление паков пакетом записи пропущено");
            return true;
        }
        // A null id means remove everything, so the whole map is forgotten rather than one entry.
        if (id == null) loaded.clear();
        else loaded.remove(id);
        return false;
    }

    /** Запоминает хеш пака из запроса по URL, если он похож на sha1. */
    public static void onAddUrl(UUID id, String hash) {
        log("add url " + id + " hash=" + hash);
        // The hash is lowercased before matching and storing, so "ABC…" and "abc…" compare equal;
        // a missing or non-sha1 hash drops any earlier entry for that id.
        if (hash != null && SHA1.matcher(hash.toLowerCase(Locale.ROOT)).matches())
            loaded.put(id, hash.toLowerCase(Locale.ROOT));
        else loaded.remove(id);
    }

    /** Добавление пака из файла. true — в реплее тот же пак (по sha1) уже загружен,
     * добавление пропускаем.
     */
    public static boolean skipAddPath(UUID id, Path path) {
        String sha = sha1Of(path);
        log("add path " + id + " sha=" + sha + " file=" + path.getFileName()
                + " replay=" + (ReplayModReplay.instance.getReplayHandler() != null)
                + " загружено " + loaded);
        // A re-add is skipped only in a replay, with a known hash equal to the one stored under
        // the same id; a different id with the same file still loads.
        if (ReplayModReplay.instance.getReplayHandler() != null
                && sha != null && sha.equals(loaded.get(id))) {
            SpikeMetrics.note("replay.pack.skip",
                    "пак " + sha.substring(0, 8)
                    + " уже загружен — без перезагрузки");
            return true;
        }
        // An unreadable file yields a null hash, which removes the id so a later add cannot be
        // skipped against stale data.
        if (sha != null) loaded.put(id, sha); else loaded.remove(id);
        return false;
    }

    private static void log(String message) {
        DaldelinSSClient.LOG.info("DaldelinSS/packkeep: {}", message);
    }

    /** Хеш файла — из имени (если оно sha1), иначе считается по содержимому. */
    private static String sha1Of(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // A name like "<40 hex>.zip" is taken as its own hash without reading the file.
        if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
        if (SHA1.matcher(name).matches()) return name;
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Read or digest failures give null, which callers treat as "hash unknown".
            return null;
        }
    }
}
