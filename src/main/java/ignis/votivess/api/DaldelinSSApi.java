/*
 * Static queries for a pause screen. replayActive reports whether the workshop is open or still
 * switching, and pauseNote picks a warning about the recording state and fills in the snapshot key
 * label. VERSION carries the API version number.
 */
package ignis.votivess.api;

import ignis.votivess.capture.RecordingProbe;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.workshop.PauseEntry;
import ignis.votivess.workshop.Workshop;

import net.minecraft.class_310;

/** Внешний API DaldelinSS для паузы. */
public final class DaldelinSSApi {
    public static final int VERSION = 2;
    private static final String NOTE_OFF = "Запись выключена — %s снимет только быстрый кадр";
    private static final String NOTE_STOPPED = "Запись остановлена — %s снимет только быстрый кадр";
    private static final String NOTE_PAUSED = "Запись на паузе — %s снимет только быстрый кадр";

    private DaldelinSSApi() {}

    /** Воркшоп открыт или находится в переходе. */
    public static boolean replayActive() {
        // True during any transition other than NONE, so it holds while the workshop is opening or
        // closing as well as while it is open.
        return Workshop.active() || Workshop.transition() != Workshop.Transition.NONE;
    }

    /**
     * Замечание к паузе о состоянии записи; %s заменяется названием клавиши снимка.
     *
     * null — сказать нечего. Любая ошибка тоже даёт null.
     */
    public static String pauseNote() {
        try {
            if (!PauseEntry.betaAtPause()) {
                return null;
            }
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1687 == null || mc.method_1542()) {
                return null;
            }
            if (RecordingProbe.broken() || RecordingProbe.inReplay()) {
                return null;
            }
            String note;
            // Checks run in order: no listener gives OFF, stopped gives STOPPED, paused gives
            // PAUSED, and anything else gives null. Boolean.TRUE.equals treats a null probe result
            // as false.
            if (RecordingProbe.listener() == null) {
                note = DaldelinSSApi.NOTE_OFF;
            } else if (Boolean.TRUE.equals(RecordingProbe.stopped())) {
                note = DaldelinSSApi.NOTE_STOPPED;
            } else {
                if (!Boolean.TRUE.equals(RecordingProbe.paused())) {
                    return null;
                }
                note = DaldelinSSApi.NOTE_PAUSED;
            }
            // Only the template is formatted: with a label of F7, NOTE_PAUSED becomes "Запись на
            // паузе — F7 снимет только быстрый кадр".
            return note.formatted(SnapshotKey.label());
        } catch (Throwable t) {
            return null;
        }
    }
}
