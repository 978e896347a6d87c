package ignis.votivess.prelaunch;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Запись {@code state.json}: состояние, которое нужно восстановить, если
 * игра упадёт посреди сессии.
 */
public final class CrashGuard {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/crashguard");

    private CrashGuard() {}

    /** Начало сессии без снимка звуков ветра. */
    public static synchronized void begin(CrashState.Player irisPlayer, String perspective) throws IOException {
        begin(irisPlayer, perspective, null);
    }

    /**
     * Начало сессии: записать пак игрока, перспективу и звуки ветра.
     * Перспектива и звуки ветра пишутся, только если их ещё нет в файле.
     */
    public static synchronized void begin(CrashState.Player irisPlayer, String perspective, Boolean windSounds) throws IOException {
        var s = readOrNew();
        if (windSounds != null && CrashState.windSounds(s) == null) {
            // An existing weather section is kept and only windSounds is added, preserving its
            // other fields.
            var w = MiniJson.obj(s.get("weather"));
            if (w == null) w = new LinkedHashMap<String, Object>();
            w.put("windSounds", windSounds);
            s.put("weather", w);
        }
        // Раздел iris пересобирается целиком; ожидающий пак сохраняется.
        if (irisPlayer != null) {
            var cur = CrashState.iris(s);
            var p   = playerOf(cur, irisPlayer);
            var part = new LinkedHashMap<String, Object>();
            part.put("playerPack",    p.pack());
            part.put("playerEnabled", p.enabled());
            // pendingPack is carried over from the file, since a restart mid-switch must still
            // know the pack being applied.
            part.put("pendingPack",   cur == null ? null : cur.pendingPack());
            s.put("iris", part);
        }
        // Perspective is written only once per session so the value from before the crash is not
        // overwritten.
        if (perspective != null && CrashState.perspective(s) == null) {
            var mc = MiniJson.obj(s.get("mc"));
            if (mc == null) mc = new LinkedHashMap<String, Object>();
            mc.put("perspective", perspective);
            s.put("mc", mc);
        }
        CrashState.write(s);
    }

    /**
     * Записать пак, который сейчас будет включён, вместе с паком игрока.
     * Возвращает пак игрока, который записан в файл.
     */
    public static synchronized CrashState.Player writePending(CrashState.Player cfgPlayer, String pending) throws IOException {
        var s = readOrNew();
        var p = playerOf(CrashState.iris(s), cfgPlayer);
        var sec = new LinkedHashMap<String, Object>();
        sec.put("playerPack",    p.pack());
        sec.put("playerEnabled", p.enabled());
        sec.put("pendingPack",   pending);
        s.put("iris", sec);
        CrashState.write(s);
        return p;
    }

    /** Сбросить ожидающий пак; без файла или раздела iris — ничего. */
    public static synchronized void clearPending() throws IOException {
        var s = CrashState.read();
        var cur = MiniJson.obj(s == null ? null : s.get("iris"));
        if (cur == null) return;
        // The section object belongs to s, so setting the key in place updates what is written
        // back.
        cur.put("pendingPack", null);
        CrashState.write(s);
    }

    /** Сессия закрыта чисто: файл удаляется. */
    public static synchronized void end() throws IOException {
        CrashState.delete();
    }

    /** Раздел iris из файла; null — нет файла, раздела или файл не прочитан. */
    public static synchronized CrashState.IrisPart current() {
        // Any read error, including a broken file, gives null so startup code never fails here.
        try { return CrashState.iris(CrashState.read()); } catch (Exception e) { return null; }
    }

    /** Записанная перспектива; null — нет файла, записи или файл не прочитан. */
    public static synchronized String perspective() {
        try { return CrashState.perspective(CrashState.read()); } catch (Exception e) { return null; }
    }

    /**
     * Пак игрока для записи. Если ожидающего пака нет, а конфиг Iris отличается
     * от файла, — пак сменили в меню Iris, берётся конфиг; иначе — файл.
     */
    private static CrashState.Player playerOf(CrashState.IrisPart irisPart, CrashState.Player cfgPlayer) {
        if (irisPart == null) return cfgPlayer;
        boolean stale = !Objects.equals(irisPart.player().pack(), cfgPlayer.pack())
            || irisPart.player().enabled() != cfgPlayer.enabled();
        // A differing config with a pending pack means the switch itself caused the difference, so
        // the file's player pack is kept.
        if (irisPart.pendingPack() == null && stale) {
            LOG.info("DaldelinSS: пак игрока сменён в меню Iris ({} → {}) — state.json обновлён",
                irisPart.player().describe(), cfgPlayer.describe());
            return cfgPlayer;
        }
        return irisPart.player();
    }

    private static Map<String, Object> readOrNew() throws IOException {
        Map<String, Object> s;
        try { s = CrashState.read(); }
        catch (IllegalArgumentException e) {
            // Битый файл не мешает: начинаем запись заново.
            LOG.warn("DaldelinSS: state.json битый, пишу заново: {}", e.getMessage());
            s = null;
        }
        if (s == null) {
            s = new LinkedHashMap<>();
            // A fresh file starts with format version 1 and the current time as session start.
            s.put("v", 1);
            s.put("since", System.currentTimeMillis());
        }
        return s;
    }
}
