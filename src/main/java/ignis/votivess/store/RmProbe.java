package ignis.votivess.store;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replay.ReplayModReplay;

import ignis.votivess.DaldelinSS;

import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * Достаёт из ReplayMod путь и время начала текущей записи через приватные
 * поля {@link PacketListener}. Поля ищутся один раз; если их нет, имя записи
 * строится по времени.
 */
final class RmProbe {
    private static Field outputPathField;
    private static Field startTimeField;
    private static boolean resolved;

    private RmProbe() {}

    /**
     * synchronized, with resolved set up front, so the reflective lookup and its warning happen
     * only once even on failure.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        outputPathField = field("outputPath");
        startTimeField = field("startTime");
    }

    private static Field field(String name) {
        try {
            Field f = PacketListener.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS store: нет поля PacketListener.{} ({}) — имя записи возьму по времени",
                    name, t.toString());
            return null;
        }
    }

    /** Слушатель пакетов текущей записи, или {@code null}, если его не достать. */
    static PacketListener listener() {
        try {
            ReplayModRecording rec = ReplayModRecording.instance;
            if (rec == null || rec.getConnectionEventHandler() == null) return null;
            return rec.getConnectionEventHandler().getPacketListener();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Открыт ли сейчас реплей в ReplayMod. */
    static boolean inReplay() {
        try {
            ReplayModReplay replay = ReplayModReplay.instance;
            return replay != null && replay.getReplayHandler() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** База записи — имя файла без {@code .mcpr}; без поля — штамп времени начала. */
    static String base(PacketListener pl) {
        resolve();
        if (outputPathField != null) {
            try {
                Path p = (Path) outputPathField.get(pl);
                if (p != null && p.getFileName() != null) {
                    String name = p.getFileName().toString();
                    // Example: "2024_a.mcpr" becomes "2024_a"; 5 is the length of ".mcpr".
                    return name.endsWith(".mcpr") ? name.substring(0, name.length() - 5) : name;
                }
            } catch (Throwable ignore) {}
        }
        // Without a path the name is built from the start time, so two recordings started in the
        // same second get the same base.
        return Session.stamp(startWall(pl));
    }

    /** Время начала записи из RM, иначе текущее. */
    static long startWall(PacketListener pl) {
        resolve();
        if (startTimeField != null) {
            try {
                long t = startTimeField.getLong(pl);
                // A zero or negative start time is treated as unknown and replaced with the
                // current time.
                if (t > 0) return t;
            } catch (Throwable ignore) {}
        }
        return System.currentTimeMillis();
    }
}
