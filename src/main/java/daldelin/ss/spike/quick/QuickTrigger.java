package daldelin.ss.spike.quick;

import com.replaymod.recording.gui.GuiRecordingControls;
import com.replaymod.recording.packet.PacketListener;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;

import daldelin.ss.spike.SpikeMetrics;

/**
 * F7 or command: decides whether a quick shot can be taken at all, and arms it.
 */
final class QuickTrigger {

    /** Minimum gap between two shot captures, ms. */
    static final long DEBOUNCE_MS = 600;

    private static long lastFireMs;

    private QuickTrigger() {
    }

    /**
     * Capture one quick shot. {@code fromCommand} lets the shot through in single-player too;
     * inside a replay no shot is taken.
     */
    static void fire(boolean fromCommand) {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        final long nowMs = System.currentTimeMillis();
        final boolean single = mc.method_1542();

        // Single-player is tested after the replay check so that both cases get the same message;
        // the command path only widens single-player, never replays.
        if (QuickRecording.inReplay() || (single && !fromCommand)) {
            // No shots while in a replay; in single-player only the command takes one.
            actionBar("\u00A77Слепки ставятся только на сервере");
            return;
        }
        // The debounce runs before the connection check and before lastFireMs is set, so a
        // rejected or closing-connection attempt does not restart the 600 ms window.
        if (nowMs - lastFireMs < DEBOUNCE_MS) {
            return; // auto-repeat while holding the key, or command spam
        }

        final class_634 netHandler = mc.method_1562();
        // In single-player the listener is always null, so the marker branch below is never
        // reached there.
        final PacketListener listener = single ? null : QuickRecording.listener();
        if (!single && netHandler != null && !netHandler.method_48296().method_10758()) {
            // The connection is already closed: the recording is being saved.
            actionBar("\u00A77Запись уже сохраняется — слепок не сохранён");
            return;
        }
        // Stamped only once the shot is committed to being taken; every later early return is the
        // marker failure below, which still counts toward the debounce.
        lastFireMs = nowMs;

        // ---- recording state: if the main recording is absent, stopped or paused, skip the marker
        String markerMsg = null;
        boolean markerAllowed = false;
        if (single) {
            // Single-player: no recording, only the quick frame.
            markerMsg = "\u00A77Спайк: одиночная игра — только быстрый кадр";
        } else if (listener == null) {
            markerMsg = "\u00A77Запись ReplayMod выключена — сохранён только быстрый кадр";
        } else {
            GuiRecordingControls controls = QuickRecording.controls();
            if (controls != null && controls.isStopped()) {
                markerMsg = "\u00A77Запись ReplayMod остановлена — сохранён только быстрый кадр";
            } else if (controls != null && controls.isPaused()) {
                markerMsg = "\u00A77Запись ReplayMod на паузе — сохранён только быстрый кадр";
            } else {
                markerAllowed = true;
            }
        }

        // ---- id: session keyed by the recording, the connection or the world
        Object serverKey = listener != null ? listener : (netHandler != null ? netHandler : mc.field_1687);
        QuickRecording.Session session = QuickRecording.session(serverKey, listener);
        // n is reserved here but stored into the session only after the marker succeeds; a
        // rejected marker leaves lastN unchanged, so the number is reused next time.
        int n = session.lastN + 1;

        // ---- marker: stamped at the recording's current time
        boolean markerOk = false;
        int markerT = -1;
        if (markerAllowed) {
            markerT = QuickRecording.markerTime(listener);
            try {
                String id = "votivess:" + session.sid + ":" + n;
                // The marker id ties the recording position to this shot's session and number,
                // e.g. "votivess:" + sid + ":3" for the third shot.
                listener.addMarker(id, markerT);
                markerOk = true;
            } catch (RejectedExecutionException e) {
                // The recording had already been closed — the shot is dropped rather than
                // quietly saved without a marker.
                actionBar("\u00A7cСлепок не сохранён: запись уже закрыта");
                return;
            }
        }
        session.lastN = n;

        QuickShot shot = new QuickShot(session.base, session.sid, n, nowMs, markerOk, fromCommand ? "cmd" : "F7");

        QuickGrab.ArmResult result;
        // Any throwable from arm is logged and treated as NO_PBO, so the action bar and the metric
        // line below are still produced.
        try {
            result = QuickGrab.arm(shot);
        } catch (Throwable t) {
            QuickSpike.LOG.error("DaldelinSS quick: arm упал", t);
            result = QuickGrab.ArmResult.NO_PBO;
        }
        switch (result) {
            case OK:
                // On success only a recording-state note is shown, and only when the marker was
                // skipped.
                if (markerMsg != null) {
                    actionBar(markerMsg);
                }
                break;
            case VRAM_LOW:
                markerMsg = "\u00A77Мало видеопамяти — быстрый кадр не снят";
                actionBar(markerMsg);
                break;
            case BUSY:
                markerMsg = "\u00A77Спайк: предыдущий быстрый кадр ещё снимается";
                actionBar(markerMsg);
                break;
            case NO_PBO:
                markerMsg = "\u00A77Спайк: оба набора PBO заняты — быстрый кадр не снят";
                actionBar(markerMsg);
                break;
        }
        // The metric is written for every outcome past the marker step, including shots that arm
        // refused.
        SpikeMetrics.recordSilent("quick.shot", Double.NaN, String.format(Locale.ROOT,
                "%s %s base=%s sid=%s метка=%s%s → %s",
                shot.nn(), shot.source, shot.base, shot.sid,
                markerOk ? "да" : "нет", markerOk ? " t=" + markerT : "", result));
    }

    /**
     * Runs on the calling thread, so it relies on fire being called from the client thread.
     */
    private static void actionBar(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1705 != null) {
            mc.field_1705.method_1758(class_2561.method_43470(text), false);
        }
    }
}
