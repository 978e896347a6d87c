/*
 * Holds back a game stop while a ReplayMod recording that contains snapshots still has to be
 * saved. The stop hook calls onScheduleStop, and returning true holds the stop. On a hold it
 * clears the window-close flag and queues main-thread work that disconnects and opens
 * ExitWaitScreen, with a SaveProgress as its data source and stopNow as its exit action.
 * SaveProgress reads SaveTracker each time it is polled. stopNow sets the shared bypass flag so
 * that the repeated stop request passes through.
 */
package ignis.votivess.capture;

import com.replaymod.recording.packet.PacketListener;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.VersionGate;
import ignis.votivess.store.save.RecordingDiscard;
import ignis.votivess.ui.saving.ExitEstimate;
import ignis.votivess.ui.saving.ExitWaitScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ExitInterceptor {

  /**
   * done() allows this long after the disconnect for SaveTracker to see the listener go inactive.
   * For example, if it still has not been seen 5,001 ms after the disconnect, done() returns true
   * anyway.
   */
  private static final long SAVE_START_GRACE_MS = 5_000;

  /**
   * Once stopNow sets this, no shown code clears it, so every later onScheduleStop returns false.
   */
  private static volatile boolean bypass;
  /**
   * Compared with field_1755 so that repeated stop requests do not open a second wait screen.
   */
  private static class_437 waitScreen;

  private ExitInterceptor() {
  }

  private static final class SaveProgress implements ExitWaitScreen.Source {

    private final PacketListener listener;
    private final int snapsAtHold;
    /**
     * Starts at construction time and is reset on the main thread after the disconnect steps. It
     * is volatile because done() may be polled from elsewhere.
     */
    private volatile long disconnectedAtMs = System.currentTimeMillis();
    /**
     * Stays -1 until either source gives a value, and from then on it only grows.
     */
    private float shown = -1f;

    private SaveProgress(PacketListener listener) {
      this.listener = listener;
      this.snapsAtHold = listener == null ? 0 : SnapshotService.snapsFor(listener);
    }

    /**
     * Показанный процент никогда не убывает; -1, пока оценки нет.
     */
    public float progress() {
      SaveTracker.Saving saving = SaveTracker.lastWithSnapshots();
      if (saving == null) {
        return this.shown;
      }
      float est = ExitEstimate.progress(
          saving.recordingBytes(),
          System.currentTimeMillis() - saving.startedMs()
      );
      float gui = saving.guiProgress();
      // With est 0.4 and gui 0.6 the result is 0.6. With est -1 and gui 0.3 it is 0.3. With est -1
      // and gui 0 it is -1, meaning no estimate.
      float best = est >= 0 ? Math.max(est, gui) : (gui > 0 ? gui : -1f);
      if (best >= 0) {
        // With shown at 0.5 and best at 0.4, 0.5 is kept, so the bar never moves back.
        this.shown = Math.max(this.shown, best);
      }
      return this.shown;
    }

    public boolean done() {
      // While the held listener has not yet been seen inactive, only the grace timeout can end the
      // wait.
      if (this.listener != null && !SaveTracker.inactiveSeen(this.listener)) {
        return System.currentTimeMillis() - this.disconnectedAtMs > SAVE_START_GRACE_MS;
      }
      return !SaveTracker.activeWithSnapshots();
    }

    public int snapshots() {
      SaveTracker.Saving saving = SaveTracker.lastWithSnapshots();
      // Falls back to the count taken at hold time when no save is being tracked.
      return saving != null ? saving.snapshots() : this.snapsAtHold;
    }

    public String stage() {
      SaveTracker.Saving saving = SaveTracker.lastWithSnapshots();
      if (saving == null) {
        return null;
      }
      if (saving.guiProgress() > 0f) {
        return "Ещё немного…";
      }
      return ExitEstimate.stage(
          saving.recordingBytes(),
          System.currentTimeMillis() - saving.startedMs()
      );
    }
  }

  public static boolean onScheduleStop() {
    if (bypass || !VersionGate.full()) {
      return false;
    }
    class_310 mc = class_310.method_1551();
    if (!shouldHold(mc)) {
      return false;
    }

    try {
      // отменяем закрытие окна, пока запись сохраняется
      GLFW.glfwSetWindowShouldClose(mc.method_22683().method_4490(), false);
    } catch (Throwable t) {
      DaldelinSS.LOG.warn("DaldelinSS: glfwSetWindowShouldClose — {}", t.toString());
    }
    // The screen is already ours, so the method keeps holding without doing the setup again.
    if (waitScreen != null && mc.field_1755 == waitScreen) {
      return true;
    }

    // The listener is captured now, before the queued disconnect runs.
    final SaveProgress progress = new SaveProgress(RecordingProbe.listener());
    mc.method_18858(() -> {
      try {
        if (mc.field_1687 != null) {
          RecordingDiscard.request(progress.listener);
          mc.field_1687.method_8525();
          mc.method_18099();
        }
        // Set after the disconnect steps, so the grace period counts from there.
        progress.disconnectedAtMs = System.currentTimeMillis();
        ExitWaitScreen.open(ExitInterceptor::stopNow, progress);
        waitScreen = mc.field_1755;
      } catch (Throwable err) {
        DaldelinSS.LOG.error("DaldelinSS: экран ожидания записи не открылся — выходим как обычно", err);
        // If the screen fails to open, stopping now keeps the exit from hanging.
        stopNow();
      }
    });
    return true;
  }

  /**
   * Holds when a save with snapshots is already running. It also holds when field_1687 is set,
   * method_1542 is false, a listener exists and the current recording has at least one snapshot.
   */
  private static boolean shouldHold(class_310 mc) {
    if (SaveTracker.activeWithSnapshots()) {
      return true;
    }
    return mc.field_1687 != null
        && !mc.method_1542()
        && RecordingProbe.listener() != null
        && SnapshotService.snapsInCurrentRecording() > 0;
  }

  public static boolean bypass() {
    return bypass;
  }

  /**
   * Разрешаем выход и снова останавливаем игру.
   */
  public static void stopNow() {
    // bypass must be set before method_1592, so that the stop it triggers gets false from
    // onScheduleStop.
    bypass = true;
    waitScreen = null;
    class_310.method_1551().method_1592();
  }
}
