/*
 * Reads ReplayMod recording and replay state for the rest of the mod, with each call wrapped so
 * that a failure becomes null, false or a fallback value instead of an exception. note sorts
 * failures: a LinkageError marks the integration broken and is logged only the first time, and any
 * other throwable is logged as a warning. Reads through the mixin accessors happen only when
 * VersionGate.full() is true.
 */
package ignis.votivess.capture;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.gui.GuiRecordingControls;
import com.replaymod.recording.handler.ConnectionEventHandler;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replay.ReplayModReplay;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.VersionGate;
import ignis.votivess.mixin.replaymod.ConnectionEventHandlerAccessor;
import ignis.votivess.mixin.replaymod.PacketListenerAccessor;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_634;

public final class RecordingProbe {

  /**
   * Set on the first LinkageError and never cleared. RecordingWarning checks it before giving
   * hints.
   */
  private static volatile boolean broken;

  private RecordingProbe() {
  }

  public static boolean broken() {
    return broken;
  }

  private static void note(String what, Throwable t) {
    if (t instanceof LinkageError) {
      // Logs only on the transition, so repeated linkage failures do not flood the log.
      if (!broken) {
        DaldelinSS.LOG.error("DaldelinSS: ReplayMod несовместим ({}) — F7 выключен", what, t);
      }
      broken = true;
    } else {
      DaldelinSS.LOG.warn("DaldelinSS: {} — {}", what, t.toString());
    }
  }

  public static boolean inReplay() {
    try {
      ReplayModReplay replay = ReplayModReplay.instance;
      return replay != null && replay.getReplayHandler() != null;
    } catch (Throwable t) {
      note("ReplayModReplay.getReplayHandler", t);
      return false;
    }
  }

  public static PacketListener listener() {
    try {
      ReplayModRecording rec = ReplayModRecording.instance;
      if (rec == null) {
        return null;
      }
      ConnectionEventHandler handler = rec.getConnectionEventHandler();
      return handler == null ? null : handler.getPacketListener();
    } catch (Throwable t) {
      note("ReplayModRecording.getPacketListener", t);
      return null;
    }
  }

  public static boolean connectionOpen() {
    class_634 conn = class_310.method_1551().method_1562();
    return conn != null && conn.method_48296().method_10758();
  }

  /**
   * Three states: null means the controls could not be reached, which is different from false.
   */
  public static Boolean stopped() {
    GuiRecordingControls controls = controls();
    return controls == null ? null : controls.isStopped();
  }

  public static Boolean paused() {
    GuiRecordingControls controls = controls();
    return controls == null ? null : controls.isPaused();
  }

  private static GuiRecordingControls controls() {
    if (!VersionGate.full()) {
      return null;
    }
    try {
      ReplayModRecording rec = ReplayModRecording.instance;
      if (rec == null) {
        return null;
      }
      ConnectionEventHandler handler = rec.getConnectionEventHandler();
      return handler == null ? null : ((ConnectionEventHandlerAccessor) handler).votivess$getGuiControls();
    } catch (Throwable t) {
      note("ConnectionEventHandler.guiControls (R3)", t);
      return null;
    }
  }

  /**
   * Returns a time in milliseconds clamped to the int range. If getCurrentDuration throws,
   * duration stays 0 and only the accessor-based value can raise it.
   */
  public static int markerTime(PacketListener listener) {
    long duration = 0L;
    try {
      duration = listener.getCurrentDuration();
    } catch (Throwable e) {
      note("PacketListener.getCurrentDuration", e);
    }
    // берём большее из длительности записи и времени со старта за вычетом пауз
    if (VersionGate.full()) {
      try {
        PacketListenerAccessor acc = (PacketListenerAccessor) listener;
        // For example, a reported duration of 10,000 and now minus start minus paused time of
        // 12,500 give 12,500.
        duration = Math.max(duration,
            System.currentTimeMillis() - acc.votivess$getStartTime()
                - acc.votivess$getTimePassedWhilePaused());
      } catch (Throwable e) {
        note("PacketListener.startTime (R1)", e);
      }
    }
    // A negative result becomes 0 and anything above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
    return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, duration));
  }

  public static Path outputPath(PacketListener listener) {
    if (listener == null || !VersionGate.full()) {
      return null;
    }
    try {
      return ((PacketListenerAccessor) listener).votivess$getOutputPath();
    } catch (Throwable t) {
      note("PacketListener.outputPath (R1)", t);
      return null;
    }
  }

  /**
   * Unlike the other calls here, this one is not wrapped, so errors reach the caller. The time is
   * returned unchanged, and without the full gate it is not passed to addMarker at all.
   */
  public static int addMarker(PacketListener listener, String name, int time) {
    if (VersionGate.full()) {
      listener.addMarker(name, time);
      return time;
    }
    listener.addMarker(name);
    return time;
  }
}
