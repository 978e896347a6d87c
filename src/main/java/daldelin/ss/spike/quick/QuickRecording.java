/*
 * Reads ReplayMod recording state and names capture sessions. Public ReplayMod accessors give the
 * replay and recording handlers, while private fields (the GUI controls, start time, paused time,
 * output path) are reached by reflection and looked up once on first use. Every accessor catches
 * Throwable and returns null, false or a fallback, so callers keep working without ReplayMod or
 * when a field is missing. Session objects, kept in a weak map, carry a base file name, a random
 * id and a shot counter per recording key.
 */
package daldelin.ss.spike.quick;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.gui.GuiRecordingControls;
import com.replaymod.recording.handler.ConnectionEventHandler;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replay.ReplayModReplay;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

// Состояние записи ReplayMod, часть которого доступна только рефлексией по закрытым полям.
final class QuickRecording {

    private QuickRecording() {}

    private static Field guiControlsField;
    private static Field startTimeField;
    private static Field pausedTimeField;
    private static Field outputPathField;
    /**
     * Set before the lookups, so a failed field is not retried; it stays null for the rest of the
     * run.
     */
    private static boolean resolved;

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        guiControlsField = field(ConnectionEventHandler.class, "guiControls");
        startTimeField = field(PacketListener.class, "startTime");
        pausedTimeField = field(PacketListener.class, "timePassedWhilePaused");
        outputPathField = field(PacketListener.class, "outputPath");
    }

    private static Field field(Class<?> owner, String name) {
        try {
            // getDeclaredField finds only fields declared on that exact class, not inherited ones.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            QuickSpike.LOG.warn("DaldelinSS quick: нет поля {}.{}: {}", owner.getSimpleName(), name, t.toString());
            return null;
        }
    }

    // Открыт ли сейчас просмотр реплея.
    static boolean inReplay() {
        try {
            ReplayModReplay replay = ReplayModReplay.instance;
            // Catching Throwable also covers ReplayMod classes being absent, which makes this
            // return false.
            return replay != null && replay.getReplayHandler() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // Живой слушатель записи. null — ReplayMod нет или запись не ведётся.
    static PacketListener listener() {
        try {
            ReplayModRecording rec = ReplayModRecording.instance;
            if (rec == null || rec.getConnectionEventHandler() == null) {
                return null;
            }
            return rec.getConnectionEventHandler().getPacketListener();
        } catch (Throwable t) {
            return null;
        }
    }

    // Панель управления записью. null — ReplayMod нет, запись не ведётся или поле не нашлось.
    static GuiRecordingControls controls() {
        resolve();
        try {
            ReplayModRecording rec = ReplayModRecording.instance;
            if (rec == null || guiControlsField == null) {
                return null;
            }
            ConnectionEventHandler h = rec.getConnectionEventHandler();
            // A null handler or an unreadable field yields null and is never an error.
            return h == null ? null : (GuiRecordingControls) guiControlsField.get(h);
        } catch (Throwable t) {
            return null;
        }
    }

    // Позиция на ленте записи в мс: большее из getCurrentDuration() и расчёта по времени начала
    // за вычетом пауз, зажатое в диапазон int.
    static int markerTime(PacketListener pl) {
        long t = pl.getCurrentDuration();
        resolve();
        try {
            if (startTimeField != null && pausedTimeField != null) {
                long start = startTimeField.getLong(pl);
                long paused = pausedTimeField.getLong(pl);
                // The larger of the two estimates wins. Example: getCurrentDuration 5000 ms and
                // now−start−paused 5030 ms give 5030.
                t = Math.max(t, System.currentTimeMillis() - start - paused);
            }
        } catch (Throwable ignored) {
        }
        // A negative value becomes 0, and values above Integer.MAX_VALUE are capped before the int
        // cast.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, t));
    }

    // ---- Сеанс именования ----
    //
    // Сеанс на одну запись: базовое имя — имя файла записи без .mcpr (или дата, если его не достать),
    // плюс случайный идентификатор и счётчик снимков.
    static final class Session {
        final String base;
        final String sid;
        int lastN;

        Session(String base) {
            this.base = base;
            // Eight lowercase hex digits from a random int, zero-padded.
            this.sid = String.format("%08x", ThreadLocalRandom.current().nextInt());
        }
    }

    /**
     * Weak keys let a session disappear once its key object is no longer referenced elsewhere.
     */
    private static final Map<Object, Session> SESSIONS = new WeakHashMap<>();

    static Session session(Object key, PacketListener pl) {
        // The first call per key fixes the base name; later calls return the same session and
        // counter.
        return SESSIONS.computeIfAbsent(key, k -> new Session(baseName(pl)));
    }

    private static String baseName(PacketListener pl) {
        if (pl != null) {
            resolve();
            try {
                if (outputPathField != null) {
                    Path p = (Path) outputPathField.get(pl);
                    String name = p.getFileName().toString();
                    // Example: "rec_a.mcpr" becomes "rec_a"; a name without that suffix is kept as
                    // is.
                    return name.endsWith(".mcpr") ? name.substring(0, name.length() - ".mcpr".length()) : name;
                }
            } catch (Throwable ignored) {
            }
        }
        // Fallback base name from the current local time when the output path cannot be read.
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
    }
}
