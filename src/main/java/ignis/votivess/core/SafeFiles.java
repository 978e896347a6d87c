package ignis.votivess.core;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** Замена файла: атомарный move, где он не поддерживается — обычный; временные отказы — повтор с паузами.
 *  replace — для фоновых записей, replaceNow — с короткими паузами.
 *  classify — вид ошибки записи (место/занят/прочее). */
public final class SafeFiles {
  private SafeFiles() {}

  /**
   * Up to five retries, at most 770 ms of sleeping in total.
   */
  private static final long[] BACKGROUND_PAUSES = {20, 50, 100, 200, 400};

  /**
   * Two short retries, 40 ms in total, so a user action is not held up.
   */
  private static final long[] NOW_PAUSES = {20, 20};

  /** Вид ошибки записи для сообщений. */
  public enum Fault {
    /** Диск заполнен. */
    SPACE("нет места на диске", "disk"),
    /** Файл занят другим процессом. */
    BUSY("файл занят другой программой (антивирус?)", "write"),
    /** Всё прочее — подробности в логе. */
    WRITE("ошибка записи, подробности в логе", "write");

    private final String tail;
    private final String why;

    Fault(String tail, String why) {
      this.tail = tail;
      this.why = why;
    }

    /** Хвост фразы для сообщения. */
    public String tail() {
      return tail;
    }

    /** Короткий код причины. */
    public String why() {
      return why;
    }
  }

  /** Для фоновых записей. */
  public static void replace(Path from, Path to) throws IOException {
    replace(from, to, BACKGROUND_PAUSES);
  }

  /** Для действий пользователя: короткие паузы. */
  public static void replaceNow(Path from, Path to) throws IOException {
    replace(from, to, NOW_PAUSES);
  }

  private static void replace(Path from, Path to, long[] pauses) throws IOException {
    // The loop ends only by returning or throwing; attempt indexes pauses, so there are
    // pauses.length + 1 tries.
    for (int attempt = 0;; attempt++) {
      try {
        moveOnce(from, to);
        return;
      } catch (FileSystemException e) {
        // Неповторяемые ошибки и исчерпанные попытки — наружу.
        if (!retryable(e) || attempt >= pauses.length) {
          throw e;
        }
        try {
          // A pause of 20 ms before the second try, 50 ms before the third, and so on.
          Thread.sleep(pauses[attempt]);
        } catch (InterruptedException ie) {
          // Restores the interrupt flag and gives up with the original move error.
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  private static void moveOnce(Path from, Path to) throws IOException {
    try {
      Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static boolean retryable(FileSystemException e) {
    // These describe a fixed state of paths that waiting cannot change; any other file system
    // error, such as a lock, is retried.
    return !(e instanceof NoSuchFileException
        || e instanceof FileAlreadyExistsException
        || e instanceof DirectoryNotEmptyException
        || e instanceof NotDirectoryException);
  }

  /** Сначала проверяет место на диске, затем текст ошибок по цепочке причин. */
  public static Fault classify(Throwable e, Path dir, long needBytes) {
    // A real lack of space wins over any message text.
    if (lowSpace(dir, needBytes)) {
      return Fault.SPACE;
    }
    Throwable t = e;
    Fault byText = null;
    while (t != null) {
      String text = osText(t);
      if (text.contains("not enough space")
          || text.contains("no space left")
          || text.contains("disk full")
          || text.contains("недостаточно места")
          || text.contains("диск заполнен")) {
        return Fault.SPACE;
      }
      // SPACE глубже в цепочке важнее BUSY — ищем дальше.
      if (byText == null && busy(t, text)) {
        byText = Fault.BUSY;
      }
      // Guards against an exception that names itself as its cause.
      if (t.getCause() == t) {
        break;
      }
      t = t.getCause();
    }
    return byText != null ? byText : Fault.WRITE;
  }

  private static String osText(Throwable t) {
    // getReason gives the OS text without the file names, so a path containing a keyword cannot
    // match.
    String s = t instanceof FileSystemException fse ? fse.getReason() : t.getMessage();
    return s == null ? "" : s.toLowerCase(Locale.ROOT);
  }

  /** Признаки занятого файла: отказ в доступе или текст ошибки ОС. */
  private static boolean busy(Throwable t, String text) {
    // AccessDeniedException counts as busy, so a true permission error is also reported as a busy
    // file.
    if (t instanceof AccessDeniedException) {
      return true;
    }
    return text.contains("another process")
        || text.contains("used by")
        || text.contains("другим процессом")
        || text.contains("занят")
        || text.contains("access is denied")
        || text.contains("отказано в доступе");
  }

  /** Уперлись ли мы именно в место на ЭТОМ диске. */
  private static boolean lowSpace(Path dir, long needBytes) {
    try {
      Path p = dir == null ? null : dir.toAbsolutePath();
      // Climbs to the nearest existing ancestor, since the target directory may not exist yet.
      while (p != null && !Files.exists(p)) {
        p = p.getParent();
      }
      if (p == null) {
        return false;
      }
      return Files.getFileStore(p).getUsableSpace() < Math.max(1, needBytes);
    } catch (IOException | RuntimeException e) {
      return false; // проверить не удалось — нехваткой места не считаем
    }
  }
}
