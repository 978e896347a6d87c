/*
 * Cuts a replay into several .mcpr pieces on one background thread and reports progress through
 * chat, logs and metrics. submit claims the BUSY flag and queues run on the single-thread
 * executor. run copies the fixture into a work folder and gathers snapshots, either from votivess
 * markers or from the seconds passed by the command. It then gets a plan of windows from
 * CutPlanner and holds that plan in CutContext while MarkerProcessor.apply runs. The outputs are
 * paired with windows by index, renamed, given the piece JSON entry, reopened for checks and
 * cleaned up, and the catalog is written last. onDone gets the cut folder on success and null on
 * failure.
 */
package daldelin.ss.spike.replay.cut;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.replaymod.core.ReplayMod;
import com.replaymod.editor.gui.MarkerProcessor;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.SpikeMetrics;
import daldelin.ss.spike.replay.ReplayChat;
import daldelin.ss.spike.replay.ReplayPaths;

/**
 * Нарезчик записи на куски, по одному куску на окно плана.
 *
 * <p>Слепки берутся из меток <code>votivess:*</code> записи или из секунд, переданных командой.
 * Саму нарезку делает {@link MarkerProcessor} ReplayMod по плану из {@link CutContext}. Каждый кусок
 * получает запись {@link PieceJson#ENTRY}, затем проверяется, а рядом пишется каталог
 * <code>pieces.json</code> с замерами времени.
 */
public final class PieceCutter {

  /** Метка слепка: {@code votivess:<sid>:<n>}. */
  private static final Pattern SNAP_MARKER = Pattern.compile("^votivess:([0-9A-Za-z_-]+):(\\d+)$");

  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  /** Однопоточный фоновый исполнитель нарезки. */
  private static final ExecutorService CUT = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "votivess-cut");
    // Daemon, so a cut still in progress does not keep the JVM from exiting.
    t.setDaemon(true);
    return t;
  });

  /**
   * True from a successful submit until the task's finally block. It is the only thing that turns
   * extra submits away; without it the executor would just queue them.
   */
  private static final AtomicBoolean BUSY = new AtomicBoolean();

  private PieceCutter() {}

  public static boolean busy() {
    return BUSY.get();
  }

  /** Запускает нарезку фикстуры в фоне; false, если нарезка уже идёт. */
  public static boolean submit(Path fixture, List<Integer> snapTimes, Consumer<Path> onDone) {
    // The compare-and-set claims the flag atomically. A caller who arrives while a cut is running
    // gets false, and nothing is queued.
    if (!BUSY.compareAndSet(false, true)) {
      return false;
    }
    CUT.execute(() -> {
        // Stays null when run throws, so onDone receives null on any failure.
        Path result = null;
        try {
          result = run(fixture, snapTimes);

        } catch (Throwable t) {
          // Throwable, not just Exception, is caught so that Errors are also reported and the flag
          // is still cleared in finally.
          String msg = t.getClass().getSimpleName() + ": " + t.getMessage();
          DaldelinSSClient.LOG.error("DaldelinSS: нарезка {} не удалась", fixture, t);
          SpikeMetrics.note("replay.cut.fail", fixture.getFileName() + " — " + msg);
          ReplayChat.warn("нарезка не удалась: " + msg);

        } finally {
          // Cleared before onDone runs, so the listener already sees busy() as false and may
          // submit the next cut.
          BUSY.set(false);
          if (onDone != null) {
            try {
              onDone.accept(result);

            } catch (Throwable ignored) {
              // ошибки слушателя игнорируются
            }
          }
        }
      });
    return true;
  }

  /** Нарезает запись и возвращает папку с кусками. */
  private static Path run(Path fixture, List<Integer> snapTimes) throws IOException {
    if (!Files.isRegularFile(fixture)) {
      throw new IOException("файла нет: " + fixture);
    }
    ReplayMod mod = ReplayMod.instance;
    long tAll = SpikeMetrics.start();

    String base = ReplayPaths.baseName(fixture);
    // The folder is the sanitized base name plus a local timestamp to the second, e.g. base "my
    // run" gives "my_run-<stamp>". Two cuts of the same base within one second resolve to the same
    // folder.
    Path cutDir = ReplayPaths.root().resolve(safe(base) + "-" + LocalDateTime.now().format(STAMP));
    Path work = cutDir.resolve(".work");
    Files.createDirectories(work);

    // Eight hex digits from a random int. %08x prints negatives in two's complement, e.g. -1 gives
    // "ffffffff". The value names the work copy, serves as the sid of command-given snaps and is
    // recorded in the catalog.
    String sid = String.format(Locale.ROOT, "%08x", ThreadLocalRandom.current().nextInt());

    // рабочая копия записи с нейтральным именем
    Path link = work.resolve("vss-" + sid + "-0.mcpr");
    long bytes = Files.size(fixture);
    ReplayChat.say("режу " + fixture.getFileName() + " (" + mb(bytes) + " МБ) → " + cutDir);

    long t = SpikeMetrics.start();
    // apply runs on this copy, so the fixture itself is never handed to it. The copy time is
    // measured apart and left out of the total.
    Files.copy(fixture, link, StandardCopyOption.REPLACE_EXISTING);
    double msCopy = SpikeMetrics.stop("replay.cut.copy", t, mb(bytes) + " МБ");

    // Null until the expected raw path is known, so the catch block deletes only a real candidate.
    Path raw = null;
    try {
      t = SpikeMetrics.start();
      List<CutPlanner.Snap> snaps = new ArrayList<>();
      int duration;
      String source;
      // Opened only to read the duration and markers, and closed again before apply works on the
      // same file.
      try (ReplayFile rf = mod.files.open(link)) {
        ReplayMetaData meta = rf.getMetaData();
        duration = meta.getDuration();
        // An empty list means the markers are the source. Otherwise each given value is used as
        // the snapshot time as is, numbered from 1 in list order, with no camera pose.
        if (snapTimes.isEmpty()) {
          source = "метки votivess:*";
          Optional<Set<Marker>> om = rf.getMarkers();
          // Missing markers count as an empty set and end in the "no markers" IOException below.
          Set<Marker> markers = om.isPresent() ? om.get() : Collections.emptySet();
          for (Marker m : markers) {
            if (m.getName() == null) {
              continue;
            }
            // Only names that match in full count, e.g. "votivess:ab12:3" gives sid "ab12" and n
            // 3, while "votivess:ab12:x" is skipped. A digit run too long for an int makes
            // parseInt throw, and the catch block rethrows that.
            Matcher mm = SNAP_MARKER.matcher(m.getName());
            if (!mm.matches()) {
              continue;
            }
            snaps.add(new CutPlanner.Snap(mm.group(1), Integer.parseInt(mm.group(2)), m.getTime(),
                CutPlanner.Pose.ofMarker(m.getX(), m.getY(), m.getZ(), m.getYaw(), m.getPitch())));
          }
        } else {
          source = "секунды из команды";
          for (int i = 0; i < snapTimes.size(); i++) {
            snaps.add(new CutPlanner.Snap(sid, i + 1, snapTimes.get(i), null));
          }
        }
      }
      if (snaps.isEmpty()) {
        throw new IOException("в записи нет меток votivess:* — укажи секунды слепков через запятую");
      }

      // The plan may hold fewer windows than there are snaps. Reasons for dropped snaps come back
      // in skipped(); they are fatal only when no window is left, and otherwise are just warned
      // about.
      CutPlanner.Plan plan = CutPlanner.plan(snaps, duration);
      SpikeMetrics.stop("replay.cut.scan", t, snaps.size() + " слепков (" + source + "), "
          + plan.windows().size() + " кусков, запись " + secs(duration) + " с");
      if (plan.windows().isEmpty()) {
        throw new IOException("план пуст: " + String.join("; ", plan.skipped()));
      }
      for (String s : plan.skipped()) {
        ReplayChat.warn("без куска: " + s);
      }

      // Must be computed before apply. Afterwards the raw copy itself occupies the first free
      // name, and the search would skip past it.
      raw = expectedRawPath(mod.folders.getRawReplayFolder(), link);

      t = SpikeMetrics.start();
      List<Pair<Path, ReplayMetaData>> outs;
      // The plan stays in CutContext only for this apply call. It is cleared in finally even when
      // apply throws.
      CutContext.set(plan);
      try {
        // прогресс apply пишется в метрики
        outs = MarkerProcessor.apply(link, progressSink(t));
      } finally {
        CutContext.clear();
      }
      double msApply = SpikeMetrics.stop("replay.cut.apply", t, plan.windows().size() + " окон, "
          + "запись " + secs(duration) + " с, " + mb(bytes) + " МБ");

      // без R6 apply возвращает сам link и ничего не режет
      if (!Files.exists(raw) && Files.exists(link) && outs.size() == 1 && outs.get(0).getLeft().equals(link)) {
        raw = null;
        throw new IOException("apply ничего не резал: R6 не применён (ReplayMod не 1.21-2.6.23?)");
      }
      // A count mismatch is fatal because output i is paired with window i.
      if (outs.size() != plan.windows().size()) {
        // выходы сопоставляются с окнами плана по порядку
        throw new IOException("apply дал " + outs.size() + " выходов, в плане "
            + plan.windows().size());
      }

      // ── финализация: имя по окну, votivess.json
      t = SpikeMetrics.start();
      List<Path> pieces = new ArrayList<>();
      // Output i is moved to <pieceName>.mcpr in the cut folder, replacing any file of that name.
      // The cache for its old path is dropped, since the file no longer lives there.
      for (int i = 0; i < outs.size(); i++) {
        CutPlanner.Window w = plan.windows().get(i);
        Path out = outs.get(i).getLeft();
        Path piece = cutDir.resolve(w.pieceName() + ".mcpr");
        Files.move(out, piece, StandardCopyOption.REPLACE_EXISTING);
        deleteCacheQuietly(mod, out);

        // The entry takes the sid of the window's first snap. A window without snaps would throw
        // here.
        String pieceSid = w.snaps().get(0).snap().sid();
        try (ReplayFile rf = mod.files.open(piece)) {
          try (OutputStream os = rf.write(PieceJson.ENTRY)) {
            os.write(PieceJson.bytes(PieceJson.pieceInfo(base, pieceSid, w)));
          }
          rf.save();
        }
        pieces.add(piece);
      }
      double msFinalize = SpikeMetrics.stop("replay.cut.finalize", t, pieces.size() + " кусков");

      // проверка: длительность, votivess.json и метки слепков в каждом куске
      t = SpikeMetrics.start();
      JsonArray catalogPieces = new JsonArray();
      int verified = 0;
      // Each piece is reopened from disk, so the checks read what was actually saved.
      for (int i = 0; i < pieces.size(); i++) {
        CutPlanner.Window w = plan.windows().get(i);
        Path piece = pieces.get(i);
        JsonObject po = new JsonObject();
        po.addProperty("id", w.pieceName());
        po.addProperty("file", piece.getFileName().toString());
        po.addProperty("from", w.from());
        po.addProperty("to", w.to());
        po.add("snaps", PieceJson.snapsJson(w));

        try (ReplayFile rf = mod.files.open(piece)) {
          int dur = rf.getMetaData().getDuration();
          Optional<Set<Marker>> om = rf.getMarkers();
          Set<String> names = new HashSet<>();
          if (om.isPresent()) {
            for (Marker m : om.get()) {
              if (m.getName() != null) {
                // Keys have the form name@time, e.g. "votivess:ab12:3@1500". The same name at two
                // times gives two entries, and the prefix lookup below takes any one of them,
                // since a HashSet has no order.
                names.add(m.getName() + "@" + m.getTime());
              }
            }
          }

          List<String> problems = new ArrayList<>();
          if (dur <= 0) {
            problems.add("duration=" + dur);
          }
          if (!rf.get(PieceJson.ENTRY).isPresent()) {
            problems.add("нет " + PieceJson.ENTRY);
          }
          for (CutPlanner.SnapAt s : w.snaps()) {
            String name = s.snap().markerName();
            String found =
                names.stream().filter(n -> n.startsWith(name + "@")).findFirst().orElse(null);
            if (found == null) {
              problems.add("нет метки " + name);
              continue;
            }
            // The time is parsed after the last '@'. With a planned 1500, a marker at 1501 passes
            // and one at 1502 is reported.
            int markerAt = Integer.parseInt(found.substring(found.lastIndexOf('@') + 1));
            // метка должна стоять там, где её ждёт план, с допуском 1 мс
            if (Math.abs(markerAt - s.at()) > 1) {
              problems.add(name + " в " + markerAt + " мс, план " + s.at());
            }
          }

          po.addProperty("durationMs", dur);
          po.addProperty("bytes", Files.size(piece));
          // A piece that fails the checks is still kept and listed, with verified set to false and
          // its problems attached.
          po.addProperty("verified", problems.isEmpty());
          if (!problems.isEmpty()) {
            po.addProperty("problems", String.join("; ", problems));
            ReplayChat.warn(w.pieceName() + ": " + String.join("; ", problems));
          } else {
            verified++;
          }
        }
        catalogPieces.add(po);
      }
      double msVerify =
          SpikeMetrics.stop("replay.cut.verify", t, verified + "/" + pieces.size() + " кусков в порядке");

      // ── уборка: сырая копия, кэши и пустая рабочая папка
      t = SpikeMetrics.start();
      // The raw copy and the caches of the raw copy and the link are removed. The work folder goes
      // only if nothing is left in it.
      Files.deleteIfExists(raw);
      deleteCacheQuietly(mod, raw);
      deleteCacheQuietly(mod, link);
      deleteIfEmpty(work);
      double msClean = SpikeMetrics.elapsedMs(t);
      SpikeMetrics.recordSilent("replay.cut.clean", msClean, cutDir.getFileName().toString());

      // ── каталог pieces.json с кусками и замерами времени
      JsonObject catalog = new JsonObject();
      catalog.addProperty("v", 1);
      catalog.addProperty("fixture", fixture.toAbsolutePath().toString());
      catalog.addProperty("base", base);
      catalog.addProperty("sid", sid);
      catalog.addProperty("source", source);
      catalog.addProperty("durationMs", duration);
      catalog.addProperty("fixtureBytes", bytes);
      catalog.add("pieces", catalogPieces);
      JsonArray skipped = new JsonArray();
      plan.skipped().forEach(skipped::add);
      catalog.add("skipped", skipped);
      JsonObject ms = new JsonObject();
      ms.addProperty("copy", round(msCopy));
      ms.addProperty("apply", round(msApply));
      ms.addProperty("finalize", round(msFinalize));
      ms.addProperty("verify", round(msVerify));
      ms.addProperty("clean", round(msClean));
      catalog.add("ms", ms);
      // The catalog is written last, so it exists only after every piece has been finalized and
      // checked.
      PieceJson.writeAtomic(cutDir.resolve("pieces.json"), catalog);

      // ── итог: общее время без копирования
      double total = SpikeMetrics.elapsedMs(tAll) - msCopy;
      SpikeMetrics.record("replay.cut", total, base + ": " + snaps.size() + " слепков → "
          + pieces.size() + " кусков, запись " + secs(duration) + " с / " + mb(bytes) + " МБ, apply " + Math.round(msApply)
          + " мс (без копии " + Math.round(msCopy) + " мс)");
      ReplayChat.say("готово: " + pieces.size() + " кусков в " + cutDir.getFileName()
          + " — /vss spike replay open " + pieces.get(0).getFileName().toString().replace(".mcpr", ""));
      return cutDir;

    } catch (IOException | RuntimeException e) {
      // On failure only the raw copy is removed. The cut folder, the work copy and any pieces
      // already moved stay behind, and the error is rethrown to submit.
      if (raw != null) {
        try {
          Files.deleteIfExists(raw);
        } catch (IOException ignored) {
          // не удалось убрать сырую копию; исходная ошибка важнее
        }
      }
        throw e;
      }
    }

  /**
   * Путь, под которым apply сохранит сырую копию входа: первое свободное имя в папке raw,
   * с суффиксом {@code .1}, {@code .2} и т. д., если имя занято.
   */
  static Path expectedRawPath(Path rawFolder, Path path) {
    // The plain file name is tried first, then <baseName>.1.mcpr, .2 and so on, until a name is
    // free.
    String replayName = ReplayPaths.baseName(path);
    Path inputPath = rawFolder.resolve(path.getFileName().toString());
    int i = 1;
    while (Files.exists(inputPath)) {
      inputPath = inputPath.resolveSibling(replayName + "." + i + ".mcpr");
      i++;
    }
    return inputPath;
  }

  // ── прогресс ─────────────────────────────────────────────────────────────

  /** Пишет прогресс apply в метрики шагами не мельче 10 % и при достижении 100 %. */
  private static Consumer<Float> progressSink(long startNanos) {
    // The last reported value sits in a one-element array so the lambda can update it. A null
    // progress counts as 0.
    float[] last = {0f};
    return progress -> {
      float v = progress == null ? 0f : progress;
      // E.g. 0.05 is skipped, 0.12 is recorded and becomes the new baseline, 0.2 is skipped, and
      // 1.0 is always recorded once, even right after 0.95.
      if (v >= last[0] + 0.1f || (v >= 1f && last[0] < 1f)) {
        last[0] = v;
        SpikeMetrics.recordSilent(
            "replay.cut.progress", SpikeMetrics.elapsedMs(startNanos), Math.round(v * 100) + "%");
      }
    };
  }

  // ── уборка ───────────────────────────────────────────────────────────────

  /** Удаляет кэш ReplayMod для записи; ошибки только пишутся в лог. */
  private static void deleteCacheQuietly(ReplayMod mod, Path replay) {
    // Null is accepted so that callers can pass raw or out without checking.
    if (replay == null) {
      return;
    }
    try {
      deleteRecursively(mod.folders.getCachePathForReplay(replay));
    } catch (IOException | RuntimeException e) {
      DaldelinSSClient.LOG.debug("DaldelinSS: кэш {} не удалён: {}", replay, e.toString());
    }
  }

  private static void deleteRecursively(Path dir) throws IOException {
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order puts children ahead of their parents, so every directory is already empty
      // when its turn comes.
      List<Path> all = walk.sorted(Comparator.reverseOrder()).toList();
      for (Path p : all) {
        Files.deleteIfExists(p);
      }
    }
  }

  /** Удаляет папку, если она пуста. */
  private static void deleteIfEmpty(Path dir) {
    // An error while listing, e.g. a folder that is already gone, is ignored.
    try (Stream<Path> s = Files.list(dir)) {
      if (s.findAny().isEmpty()) {
        Files.deleteIfExists(dir);
      }
    } catch (IOException ignored) {
      // оставшаяся папка не мешает
    }
  }

  // ── числа ────────────────────────────────────────────────────────────────

  /** Заменяет символы, недопустимые в имени папки, на '_'. */
  private static String safe(String s) {
    // Digits, Latin and Cyrillic letters, '.', '_' and '-' are kept, e.g. "a b/c" becomes "a_b_c".
    return s.replaceAll("[^0-9A-Za-zА-Яа-яЁё._-]", "_");
  }

  private static String mb(long bytes) {
    // Bytes as MiB with one decimal and a dot as separator, e.g. 1572864 gives "1.5".
    return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
  }

  private static String secs(int ms) {
    // Milliseconds as seconds, e.g. 1500 gives "1.5".
    return String.format(Locale.ROOT, "%.1f", ms / 1000.0);
  }

  private static double round(double ms) {
    // Rounds to one decimal, e.g. 12.34 gives 12.3.
    return Math.round(ms * 10) / 10.0;
  }
}
