package daldelin.ss.spike.iris;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.prelaunch.CrashState;
import daldelin.ss.prelaunch.MiniJson;

/**
 * Запись плана смены Iris-пака в {@code state.json}: пак игрока и
 * {@code iris.pendingPack} — пак, смена на который ещё не завершена.
 * По этой записи после сбоя процесса можно вернуть пак игрока.
 */
final class CrashGuard {
    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");

    private CrashGuard() {}

    /**
     * Сохраняет план смены пака и возвращает пак игрока, записанный в {@code state.json}.
     *
     * @param cfgPlayer пак/состояние шейдеров, считанные из конфигурации
     * @param pending   пак, на который идёт смена (может быть {@code null})
     */
    static CrashState.Player begin(CrashState.Player cfgPlayer, String pending) throws IOException {
        Map<String, Object> root = readOrNew();
        CrashState.IrisPart part = CrashState.iris(root);
        CrashState.Player player = cfgPlayer;
        if (part != null) {
            // A null stored pack and a null config pack count as equal, so with shaders in the
            // same on/off state no menu change is assumed.
            boolean cfgDiffers = !Objects.equals(part.player().pack(), cfgPlayer.pack())
                    || part.player().enabled() != cfgPlayer.enabled();
            // An unfinished pendingPack means the config may still hold the test pack, so the
            // earlier stored player pack wins over the config.
            if (part.pendingPack() == null && cfgDiffers) {
                // Незавершённой смены нет, а конфиг отличается — пак сменён в меню Iris, берётся конфиг.
                LOG.info("DaldelinSS: пак игрока сменён в меню Iris ({} → {}) — state.json обновлён",
                        part.player().describe(), cfgPlayer.describe());
            } else {
                // Пак игрока — из прошлой записи (возможно, прерванная смена).
                player = part.player();
            }
        }
        // The iris section is rebuilt whole on every call, so any stale keys under it are dropped
        // and pendingPack is always written, even as null.
        Map<String, Object> iris = new LinkedHashMap<>();
        iris.put("playerPack", player.pack());
        iris.put("playerEnabled", player.enabled());
        iris.put("pendingPack", pending);
        root.put("iris", iris);
        CrashState.write(root);
        return player;
    }

    /** Снимает отметку незавершённой смены пака ({@code iris.pendingPack}). */
    static void clearPending() throws IOException {
        Map<String, Object> root = CrashState.read();
        // With no state.json or no iris section there is nothing to clear, and the file is not
        // created.
        Map<String, Object> iris = MiniJson.obj(root == null ? null : root.get("iris"));
        if (iris == null) return;
        iris.put("pendingPack", null);
        CrashState.write(root);
    }

    /** Удаляет {@code state.json}: защищать больше нечего. */
    static void end() throws IOException {
        CrashState.delete();
    }

    /** Текущий план из state.json или {@code null}, если его нет или прочитать не удалось. */
    static CrashState.IrisPart current() {
        try {
            return CrashState.iris(CrashState.read());
        } catch (Exception e) {
            return null;
        }
    }

    /** Валидная запись из state.json или свежий корень. */
    private static Map<String, Object> readOrNew() throws IOException {
        Map<String, Object> root;
        try {
            root = CrashState.read();
        } catch (IllegalArgumentException e) {
            LOG.warn("DaldelinSS: state.json битый, пишу заново: {}", e.getMessage());
            root = null;
        }
        if (root == null) {
            root = new LinkedHashMap<>();
            // A fresh root gets format version 1 and its creation time in milliseconds.
            root.put("v", 1);
            root.put("since", System.currentTimeMillis());
        }
        return root;
    }
}
