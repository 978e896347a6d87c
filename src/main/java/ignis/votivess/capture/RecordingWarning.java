/*
 * Gives a one-time action-bar hint after a join when ReplayMod is not recording, so snapshots
 * would be only quick frames. register arms a pending flag on join and disarms it on disconnect.
 * tick, polled repeatedly, acts once at least 5 s after the join, then on the IO thread enforces a
 * 24-hour limit through warn.txt and requires existing snapshots. The message is posted back
 * through method_18858.
 */
package ignis.votivess.capture;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

public final class RecordingWarning {

  private static final String NO_RECORDING =
      "§7Запись ReplayMod выключена — %s снимет только быстрый кадр";
  private static final String NOT_STARTED =
      "§7Запись ReplayMod не началась — %s снимет только быстрый кадр";
  /**
   * Written by the connection callbacks and read by tick.
   */
  private static long joinedAtMs;
  private static boolean pending;

  private RecordingWarning() {
  }

  public static void register() {
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
      joinedAtMs = System.currentTimeMillis();
      pending = true;
    });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> pending = false);
  }

  public static void tick() {
    if (!pending) {
      return;
    }
    if (System.currentTimeMillis() - joinedAtMs < 5_000) {
      return;
    }
    // Cleared before the remaining checks, so a failed check skips the hint for the rest of this
    // connection.
    pending = false;
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.method_1542()) {
      return;
    }
    if (!BetaGate.allowed()) {
      return;
    }
    if (RecordingProbe.broken()) {
      return;
    }

    String text;
    if (RecordingProbe.listener() == null) {
      text = NO_RECORDING.formatted(SnapshotKey.label());
    } else if (Boolean.TRUE.equals(RecordingProbe.stopped())) {
      text = NOT_STARTED.formatted(SnapshotKey.label());
    } else {
      return;
    }

    // не чаще раза в сутки и только если снимки уже есть; файл читаем вне главного потока
    SsThreads.run(SsThreads.io(), "предупреждение §3.2.5", () -> {
      long now = System.currentTimeMillis();
      // 86,400,000 ms is 24 hours. If the last hint was 23 hours ago, the method returns without
      // one.
      if (now - lastWarnedMs() < 86_400_000L) {
        return;
      }
      if (!SnapshotIndex.hasAnySnapshots()) {
        return;
      }
      // The timestamp is written before the message is posted, so a hint dropped by the recheck
      // below still counts toward the daily limit.
      writeLastWarned(now);
      mc.method_18858(() -> {
        // Rechecked on the main thread because the connection may have changed while the IO task
        // ran.
        if (mc.field_1687 != null && !mc.method_1542()) {
          Feedback.actionBar(text);
        }
      });
    });
  }

  private static Path file() {
    return SsPaths.root().resolve("warn.txt");
  }

  /**
   * A missing or unparseable file gives 0, which makes the hint due.
   */
  private static long lastWarnedMs() {
    try {
      Path path = file();
      if (!Files.isRegularFile(path)) {
        return 0L;
      }
      return Long.parseLong(Files.readString(path, StandardCharsets.UTF_8).trim());
    } catch (IOException | RuntimeException e) {
      return 0L;
    }
  }

  private static void writeLastWarned(long nowMs) {
    Path path = file();
    try {
      SsPaths.ensure(path.getParent());
      // The value goes into warn.txt.tmp first and is then moved over warn.txt. If this fails it
      // is only logged, so the next join may hint again.
      Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
      Files.writeString(tmp, Long.toString(nowMs), StandardCharsets.UTF_8);
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      DaldelinSS.LOG.warn("DaldelinSS: {} не записан — {}", path, e.toString());
    }
  }
}
