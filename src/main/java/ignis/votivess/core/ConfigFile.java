/*
 * Keeps one shared JSON config per path, where each caller changes only its own section and leaves
 * the others as loaded. of returns one instance per normalized absolute path, so all callers of a
 * file share its lock. update loads under that lock, applies the edit, writes pretty JSON to a
 * sibling .tmp file and swaps it in through SafeFiles.replace. A missing file loads as an empty
 * object; an unparsable one is renamed to .broken and also loads as empty.
 */
package ignis.votivess.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Общий JSON-конфиг: каждая подсистема правит свою секцию, остальные не трогает.
 */
public final class ConfigFile {
  private static final Gson GSON = new GsonBuilder()
      .setPrettyPrinting().disableHtmlEscaping().create();

  private static final Map<Path, ConfigFile> FILES = new ConcurrentHashMap<>();

  private final Path file;
  /** Свой замок на файл: чтение и запись не пересекаются. */
  private final Object lock = new Object();

  private ConfigFile(Path file) {
    this.file = file;
  }

  /** Один экземпляр на нормализованный абсолютный путь. */
  public static ConfigFile of(Path file) {
    // computeIfAbsent creates at most one instance per key, so "a/../b.json" and "b.json" resolved
    // from the same directory share one instance and lock.
    return FILES.computeIfAbsent(file.toAbsolutePath().normalize(), ConfigFile::new);
  }

  public Path path() {
    return file;
  }

  /** Под замком, чтобы не читать файл посреди update. */
  public JsonObject read() {
    synchronized (lock) {
      try {
        return load();
      } catch (IOException e) {
        DaldelinSS.LOG.error("DaldelinSS: {} не прочитан", file, e);
        return new JsonObject();
      }
    }
  }

  /** true — записано; false — файл не прочитан или запись не вышла. */
  public boolean update(Consumer<JsonObject> edit) {
    synchronized (lock) {
      JsonObject o;
      try {
        o = load();
      } catch (IOException e) {
        // Не пишем вслепую: иначе неразобранные чужие секции уйдут в стёртый файл.
        DaldelinSS.LOG.error("DaldelinSS: {} не прочитан — не пишу, чтобы не стереть чужие ключи", file, e);
        return false;
      }
      // The edit changes o in place; if it throws, the file stays untouched, the exception
      // propagates, and the lock is released on the way out.
      edit.accept(o);
      // For config.json the temp file is config.json.tmp in the same directory, so the final move
      // stays on one file system.
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      try {
        Files.createDirectories(file.getParent());
        Files.writeString(tmp, GSON.toJson(o), StandardCharsets.UTF_8);
        SafeFiles.replace(tmp, file);
        return true;
      } catch (IOException e) {
        DaldelinSS.LOG.error("DaldelinSS: {} не записан ({})", file,
            SafeFiles.classify(e, file.getParent(), 0L).tail(), e);
        try {
          // Removes any partial temp file; a failure here is ignored because the write error is
          // already logged.
          Files.deleteIfExists(tmp);
        } catch (IOException ignored) {
        }
        return false;
      }
    }
  }

  /**
   * Returns the live object under key, so changes made inside update are saved; a missing or
   * non-object value is replaced, e.g. {"a":5} becomes {"a":{}}.
   */
  public static JsonObject section(JsonObject o, String key) {
    JsonElement e = o.get(key);
    if (e != null && e.isJsonObject()) return e.getAsJsonObject();
    JsonObject s = new JsonObject();
    o.add(key, s);
    return s;
  }

  /** Нет файла — пустой объект. Битый уезжает в .broken. */
  private JsonObject load() throws IOException {
    String json;
    try {
      json = Files.readString(file, StandardCharsets.UTF_8);
    } catch (NoSuchFileException e) {
      return new JsonObject();
    }
    try {
      JsonElement root = JsonParser.parseString(json);
      // A valid array or primitive at the root is treated as broken too.
      if (!root.isJsonObject()) throw new IllegalStateException("в корне не объект");
      return root.getAsJsonObject();
    } catch (RuntimeException e) {
      DaldelinSS.LOG.error("DaldelinSS: {} битый ({}), беру пустой", file, e.toString());
      // REPLACE_EXISTING keeps only the latest broken copy; the next successful update writes a
      // fresh file where the moved one was.
      moveBrokenAside();
      return new JsonObject();
    }
  }

  private void moveBrokenAside() {
    try {
      Path to = file.resolveSibling(file.getFileName() + ".broken");
      Files.move(file, to, StandardCopyOption.REPLACE_EXISTING);
      DaldelinSS.LOG.warn("DaldelinSS: битый конфиг сохранён как {}", to.getFileName());
    } catch (IOException e) {
      DaldelinSS.LOG.error("DaldelinSS: битый конфиг не переименован", e);
    }
  }
}
