package ignis.votivess.frame;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.TestHooks;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_156;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Копирование PNG в системный буфер обмена.
 *
 * <p>Контракт целиком в {@link #copyAsync}: {@code onMain} всегда уйдёт на render-thread —
 * и при успехе, и при отказе.
 */
public final class PngClipboard {

  /** Сколько попыток main тратит на открытие буфера; последняя — окончательная. */
  static final int OPEN_TRIES = 10;
  /** Потолок ожидания внешнего процесса, в секундах. */
  private static final long PROCESS_WAIT_S = 10;

  /** Результат последнего копирования. */
  static volatile Last last;

  private PngClipboard() {}

  record Last(String file, int w, int h, String via, long dibBytes, long pngBytes, double mainMs, int tries,
              boolean ok, String why, double totalMs) {}

  /** Куда уйдёт копия — системный буфер, файл-спайк или {@code fail}. */
  static String target() {
    if (TestHooks.clipboardFail()) {
      return "fail (clipboardFail)";
    }
    if (TestHooks.clipboardFile() != null) {
      return "file " + TestHooks.clipboardFile() + ".dib/.png";
    }
    if (!SpikeGate.enabled()) {
      return "system";
    }
    return TestHooks.clipboardReal()
      ? "system (clipboardReal)" : "closed (стенд: буфер закрыт)";
  }

  /** Скопировать PNG из {@code png} на рабочем потоке с ответом на render-thread. */
  public static void copyAsync(Path png, Consumer<Boolean> onMain) {
    Answer a = new Answer(onMain);
    if (png == null) {
      // A null path is answered at once without touching the io pool. The answer still arrives on
      // the render thread.
      a.done(false, failed(null, "нет файла", a));
      return;
    }
    onIo(a, "буфер обмена: " + png.getFileName(), () -> copy(png, a));
  }

  /** PNG последнего кадра серии в папке скриншотов; нет такого — {@code null}. */
  public static Path lastPng(String base, int n, long wall) {
    return lastPng(SsPaths.screenshotsDir(), FrameExport.baseName(wall, n));
  }

  /** {@link #lastPng} + копирование найденного файла, всё на рабочем потоке. */
  public static void copyLastAsync(String base, int n, long wall, Consumer<Boolean> onMain) {
    Answer a = new Answer(onMain);
    onIo(a, "буфер обмена: последний кадр " + base + "/" + n, () -> {
      Path png = lastPng(base, n, wall);
      if (png == null) {
        a.done(false, failed(null, "у слепка нет PNG в screenshots/ss", a));
        return;
      }
      copy(png, a);
    });
  }

  /** Самый свежий PNG серии по mtime, ничья — по {@code _k}. Файла серии нет → {@code null}. */
  static Path lastPng(Path dir, String stem) {
    if (!Files.isDirectory(dir)) {
      return null;
    }
    // The stem is quoted, so dots and brackets in it match literally. Only an optional "_digits"
    // may follow before ".png".
    Pattern name = Pattern.compile(Pattern.quote(stem) + "(?:_(\\d+))?\\.png");
    Path best = null;
    long bestTime = Long.MIN_VALUE;
    int bestK = -1;
    try (Stream<Path> files = Files.list(dir)) {
      for (Path f : files.toList()) {
        Matcher m = name.matcher(f.getFileName().toString());
        if (!m.matches() || !Files.isRegularFile(f)) {
          continue;
        }
        // A name without a suffix counts as k=1. A suffix too large for int parses to 0, so it
        // loses ties.
        int k = m.group(1) == null ? 1 : parse(m.group(1));
        long t;
        try {
          t = Files.getLastModifiedTime(f).toMillis();
        } catch (IOException e) {
          // A file whose time cannot be read, for example one deleted during the listing, is
          // skipped rather than failing the whole search.
          continue;
        }
        // A newer mtime wins. On equal mtimes the larger suffix wins: for example, x_3.png beats
        // x_2.png and x.png when all three have the same time.
        if (t > bestTime || (t == bestTime && k > bestK)) {
          best = f;
          bestTime = t;
          bestK = k;
        }
      }
    } catch (IOException e) {
      DaldelinSS.LOG.warn("DaldelinSS clip: {} не прочитана: {}", dir, e.toString());
      return null;
    }
    return best;
  }

  private static void copy(Path png, Answer a) {
    String name = png.getFileName().toString();
    try {
      if (TestHooks.clipboardFail()) {
        a.done(false, failed(name, "стенд: -Dvotivess.test.clipboardFail", a));
        return;
      }
      byte[] bytes = Files.readAllBytes(png);
      ClipImage.Size size = ClipImage.size(bytes);
      byte[] dib = ClipImage.dib(bytes);
      boolean windows = class_156.method_668() == class_156.class_158.field_1133;
      // Файл-спайк: вместо буфера данные пишутся в файлы; на Windows — через ту же
      // подготовку памяти, что и для настоящего буфера.
      String hook = TestHooks.clipboardFile();
      if (hook != null) {
        // out[0] is always the DIB and out[1] the PNG. On Windows they are read back from the
        // prepared memory, which checks the same bytes the real clipboard path would hand over.
        byte[][] out = windows
          ? WinClipboard.readBackAndFree(WinClipboard.prepare(dib, bytes))
          : new byte[][]{dib, bytes};
        writeAtomic(Path.of(hook + ".dib"), out[0]);
        writeAtomic(Path.of(hook + ".png"), out[1]);
        a.done(true, record(name, size,
          windows ? "file: CF_DIB+PNG из памяти JNA, буфер не тронут" : "file",
          out[0].length, out[1].length, 0, 0, true, null, a));
        return;
      }
      // На стенде системный буфер трогается только с явным разрешением.
      if (SpikeGate.enabled() && !TestHooks.clipboardReal()) {
        DaldelinSS.LOG.warn("DaldelinSS clip: стенд: буфер закрыт — нет -Dvotivess.test.clipboardFile"
          + " и -Dvotivess.test.clipboardReal (MODULES-STAGE7 §4), {} не скопирован", name);
        a.done(false, failed(name, "стенд: буфер закрыт", a));
        return;
      }
      switch (class_156.method_668()) {
        case field_1133 -> {
          // The memory is prepared on the io thread, so the main thread only has to open the
          // clipboard and place it.
          WinClipboard.Prepared p = WinClipboard.prepare(dib, bytes);
          // В буфер кладётся на главном потоке — там окно GLFW.
          class_310.method_1551().method_18858(() -> putOnMain(new Pending(p, name, size, a, 0, 0)));
        }
        case field_1137 -> {
          String script = "set the clipboard to (read (POSIX file \""
            + appleQuote(png.toAbsolutePath().toString()) + "\") as «class PNGf»)";
          boolean ok = run(new ProcessBuilder("osascript", "-e", script));
          a.done(ok, record(name, size, "osascript «class PNGf»", 0, bytes.length,
            0, 0, ok, ok ? null : "osascript не положил PNG", a));
        }
        case field_1135 -> {
          String via = null;
          boolean ok = false;
          if (System.getenv("WAYLAND_DISPLAY") != null) {
            via = "wl-copy image/png";
            ok = run(new ProcessBuilder("wl-copy", "--type", "image/png").redirectInput(png.toFile()));
          }
          // xclip is tried whenever wl-copy was not tried, could not start, timed out or exited
          // non-zero.
          if (!ok) {
            via = "xclip image/png";
            ok = run(new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png",
              "-i", png.toAbsolutePath().toString()));
          }
          a.done(ok, record(name, size, via, 0, bytes.length,
            0, 0, ok, ok ? null : "нет wl-copy и xclip", a));
        }
        default -> a.done(false, failed(name, "ОС " + class_156.method_668()
          + " не поддерживается", a));
      }
    } catch (IOException | RuntimeException e) {
      DaldelinSS.LOG.warn("DaldelinSS clip: {} не скопирован: {}", name, e.toString());
      a.done(false, failed(name, e.toString(), a));
    }
  }

  /** Запуск процесса с таймаутом. Возвращает «вышло с 0». */
  private static boolean run(ProcessBuilder pb) {
    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD);
    try {
      Process p = pb.start();
      // A process that hangs is destroyed after PROCESS_WAIT_S seconds and counts as a failure, so
      // the io thread is not held indefinitely.
      if (!p.waitFor(PROCESS_WAIT_S, TimeUnit.SECONDS)) {
        p.destroy();
        DaldelinSS.LOG.warn("DaldelinSS clip: {} не ответил за {} с", pb.command().get(0), PROCESS_WAIT_S);
        return false;
      }
      return p.exitValue() == 0;
    } catch (IOException e) {
      // Утилита не запустилась — например, её нет в PATH.
      DaldelinSS.LOG.debug("DaldelinSS clip: {} не запустился: {}", pb.command().get(0), e.toString());
      return false;
    } catch (InterruptedException e) {
      // The interrupt flag is restored, so the pool still sees the interruption after this returns
      // false.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  // --- Windows: класть на main, занятый буфер — повтор на следующем тике ---

  /** Задача, которую main ещё не взял. {@code tries} — попытки уже потраченные. */
  private record Pending(WinClipboard.Prepared p, String name, ClipImage.Size size,
                         Answer a, int tries, double ms) {}

  private static final ArrayDeque<Pending> RETRY = new ArrayDeque<>();
  private static boolean tickerRegistered;

  /** render-thread: одна попытка положить в буфер; занят — задача уходит в очередь повторов. */
  private static void putOnMain(Pending job) {
    WinClipboard.Put r;
    try {
      long hwnd = GLFWNativeWin32.glfwGetWin32Window(class_310.method_1551().method_22683().method_4490());
      if (hwnd == 0) {
        // Every path that gives up on the job must free the prepared memory before answering;
        // otherwise it stays allocated.
        job.p().free();
        job.a().done(false, failed(job.name(), "нет окна Win32 у GLFW", job.a()));
        return;
      }
      // The final flag is set when this attempt would reach OPEN_TRIES. With 10, attempts 1 to 9
      // may come back "busy" and be queued again. Attempt 10 is told it is the last, so its result
      // is reported whatever it is.
      r = WinClipboard.put(job.p(), hwnd, job.tries() + 1 >= OPEN_TRIES);
    } catch (Throwable t) {
      // Любой отказ привязки становится ok=false.
      job.p().free();
      DaldelinSS.LOG.warn("DaldelinSS clip: {} не положен в буфер: {}", job.name(), t.toString());
      job.a().done(false, failed(job.name(), t.toString(), job.a()));
      return;
    }
    double ms = job.ms() + r.mainMs();
    if (WinClipboard.BUSY.equals(r.why())) {
      // The prepared memory is not freed here, because the queued job reuses it. Only the paths
      // that end the job free it or hand it to WinClipboard.put.
      RETRY.add(new Pending(job.p(), job.name(), job.size(), job.a(), job.tries() + 1, ms));
      // The handler is registered once per process. After that, retry() runs at the end of every
      // tick, even when the queue is empty.
      if (!tickerRegistered) {
        // Повторы идут в конце каждого клиентского тика.
        tickerRegistered = true;
        ClientTickEvents.END_CLIENT_TICK.register(c -> retry());
      }
      return;
    }
    if (!r.ok()) {
      DaldelinSS.LOG.warn("DaldelinSS clip: {} не положен в буфер: {}", job.name(), r.why());
    } else if (!r.pngOk()) {
      DaldelinSS.LOG.info("DaldelinSS clip: {} — CF_DIB есть, формат «PNG» система не взяла",
        job.name());
    }
    job.a().done(r.ok(), record(job.name(), job.size(),
      r.pngOk() ? "CF_DIB+PNG" : "CF_DIB", job.p().dibBytes, r.pngOk() ? job.p().pngBytes : 0,
      ms, job.tries() + 1, r.ok(), r.why(), job.a()));
  }

  private static void retry() {
    // The size is taken before the loop. A job that is busy again goes back into RETRY but waits
    // for the next tick, so this loop cannot spin within one tick.
    int n = RETRY.size();
    for (int i = 0; i < n; i++) {
      putOnMain(RETRY.poll());
    }
  }

  // --- ответ ровно один раз, на render-thread ---------------------------

  /** Один ответ на один вызов {@code copyAsync}. */
  private static final class Answer {
    private final Consumer<Boolean> onMain;
    private final AtomicBoolean answered = new AtomicBoolean();
    final long t0 = System.nanoTime();

    Answer(Consumer<Boolean> onMain) {
      this.onMain = onMain;
    }

    /** Повторные ответы игнорируются. */
    void done(boolean ok, Last l) {
      // The compare-and-set lets only the first call through. A later done() from a catch block,
      // after work has already answered, changes neither `last` nor the callback.
      if (!answered.compareAndSet(false, true)) {
        return;
      }
      // `last` is set before the callback is posted, so onMain already sees this copy's result.
      last = l;
      class_310.method_1551().method_18858(() -> {
        try {
          if (onMain != null) {
            onMain.accept(ok);
          }
        } catch (Throwable t) {
          DaldelinSS.LOG.error("DaldelinSS clip: ответ копирования упал", t);
        }
      });
    }
  }

  /** Запуск работы на потоке io; отказ пула тоже даёт ответ. */
  private static void onIo(Answer a, String what, Runnable work) {
    ExecutorService io = SsThreads.io();
    if (io == null) {
      // When there is no pool, the answer is still delivered, so callers never wait for nothing.
      a.done(false, failed(null, "поток io закрыт", a));
      return;
    }
    try {
      io.execute(() -> {
        try {
          work.run();
        } catch (Throwable t) {
          DaldelinSS.LOG.error("DaldelinSS clip: {} упало", what, t);
          a.done(false, failed(null, t.toString(), a));
        }
      });
    } catch (Throwable t) {
      // A rejected submission, for example from a pool that is shutting down, also turns into
      // ok=false.
      a.done(false, failed(null, "поток io не принял задачу: " + t, a));
    }
  }

  private static Last record(String file, ClipImage.Size size, String via, long dib, long png,
                             double mainMs, int tries, boolean ok, String why, Answer a) {
    // totalMs counts from the creation of Answer. It therefore includes the wait for the io pool
    // and any tick retries.
    return new Last(file, size == null ? 0 : size.w(), size == null ? 0 : size.h(),
      via, dib, png, mainMs, tries, ok, why, (System.nanoTime() - a.t0) / 1e6);
  }

  private static Last failed(String file, String why, Answer a) {
    return record(file, null, "-", 0, 0, 0, 0, false, why, a);
  }

  // --- запись в файл -------------------------------------

  /** Атомарная запись через временный файл рядом. */
  private static void writeAtomic(Path file, byte[] data) throws IOException {
    Path parent = file.toAbsolutePath().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    // The temporary file sits in the same directory as the target, so the move stays within one
    // file system. A reader of the target sees either the old contents or the full new ones.
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.write(tmp, data);
    try {
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (java.nio.file.AtomicMoveNotSupportedException e) {
      // Файловая система без атомарного переноса — обычный перенос.
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** POSIX-путь в кавычках AppleScript: бэкслеш и кавычка — с экраном. */
  private static String appleQuote(String s) {
    // The backslash is escaped first; otherwise the backslashes added for quotes would be doubled.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static int parse(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
