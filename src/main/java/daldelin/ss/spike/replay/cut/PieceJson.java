package daldelin.ss.spike.replay.cut;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Формат {@code votivess.json} внутри кусков и общие помощники для JSON нарезки,
 * включая каталог {@code pieces.json}.
 */
public final class PieceJson {

  /** Имя записи с информацией о куске внутри .mcpr. */
  public static final String ENTRY = "votivess.json";

  /** Значение поля {@code cutter} в {@code votivess.json}. */
  public static final String CUTTER = "votivess-spike";

  /**
   * HTML escaping is off so that characters such as '<' and '=' are written as they are.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private PieceJson() {}

  /** Слепок, прочитанный из {@code votivess.json}. */
  public record SnapInfo(String sid, int n, int at, CutPlanner.Pose pose) {

    /** Имя метки слепка {@code votivess:<sid>:<n>}. */
    public String markerName() {
      return CutPlanner.SNAP_PREFIX + sid + ":" + n;
    }
  }

  /** Содержимое {@code votivess.json} для куска. */
  public static JsonObject pieceInfo(String base, String sid, CutPlanner.Window w) {
    JsonObject o = new JsonObject();
    o.addProperty("v", 1);
    o.addProperty("base", base);
    o.addProperty("sid", sid);
    // k is always 0 in pieces produced here.
    o.addProperty("k", 0);
    o.addProperty("piece", w.pieceName());
    o.addProperty("srcFromMs", w.from());        // границы куска в исходной записи
    o.addProperty("srcToMs", w.to());
    o.add("snaps", snapsJson(w));
    o.addProperty("cutter", CUTTER);
    return o;
  }

  /** Слепки окна. Общий для {@code votivess.json} и {@code pieces.json}. */
  public static JsonArray snapsJson(CutPlanner.Window w) {
    JsonArray snaps = new JsonArray();
    for (CutPlanner.SnapAt s : w.snaps()) {
      JsonObject so = new JsonObject();
      so.addProperty("sid", s.snap().sid());
      so.addProperty("n", s.snap().n());
      so.addProperty("at", s.at());
      // Each snap stores both at and t; at is the value the cutter checks against the marker time.
      so.addProperty("t", s.t());
      so.add("cam", poseJson(s.snap().pose()));
      snaps.add(so);
    }
    return snaps;
  }

  /** Положение камеры или {@code JsonNull}, если его нет. */
  public static JsonElement poseJson(CutPlanner.Pose p) {
    if (p == null) {
      return JsonNull.INSTANCE;
    }
    JsonObject c = new JsonObject();
    c.addProperty("x", p.x());
    c.addProperty("y", p.y());
    c.addProperty("z", p.z());
    c.addProperty("yaw", p.yaw());
    c.addProperty("pitch", p.pitch());
    return c;
  }

  /** Читает слепки; sid по умолчанию берётся из корня объекта. */
  public static List<SnapInfo> readSnaps(JsonObject info) {
    List<SnapInfo> out = new ArrayList<>();
    String defaultSid = str(info, "sid", "");
    // A missing or non-array snaps field gives an empty list rather than an error.
    JsonArray arr = (info.has("snaps") && info.get("snaps").isJsonArray()) ? info.getAsJsonArray("snaps") : new JsonArray();
    for (JsonElement e : arr) {
      // Entries that are not objects are skipped, so one bad element does not drop the others.
      if (!e.isJsonObject()) {
        continue;
      }
      JsonObject so = e.getAsJsonObject();
      CutPlanner.Pose pose = null;
      if (so.has("cam") && so.get("cam").isJsonObject()) {
        JsonObject c = so.getAsJsonObject("cam");
        pose = CutPlanner.Pose.ofMarker(num(c, "x"), num(c, "y"), num(c, "z"),
            (float) num(c, "yaw"), (float) num(c, "pitch"));
      }
      // Missing or non-numeric n and at read as 0, and fractions are truncated by the int cast.
      out.add(new SnapInfo(str(so, "sid", defaultSid), (int) num(so, "n"), (int) num(so, "at"), pose));
    }
    return out;
  }

  /** Читает JSON-объект из потока; ошибки разбора превращаются в {@link IOException}. */
  public static JsonObject parse(InputStream in) throws IOException {
    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      JsonElement e = JsonParser.parseReader(r);
      if (!e.isJsonObject()) {
        throw new IOException("не JSON-объект");
      }
      return e.getAsJsonObject();
    } catch (RuntimeException e) {
      throw new IOException("битый JSON: " + e.getMessage(), e);
    }
  }

  /** Читает JSON-объект из файла через {@link #parse(InputStream)}. */
  public static JsonObject read(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      return parse(in);
    }
  }

  public static byte[] bytes(JsonObject o) {
    return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
  }

  /** Атомарная запись рядом и перемещение. */
  public static void writeAtomic(Path file, JsonObject o) throws IOException {
    // The temporary file sits in the same folder so that the move can be atomic on that file
    // system.
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.write(tmp, bytes(o));
    try {
      Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // запасной путь для ФС без атомарного переноса
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public static String str(JsonObject o, String key, String def) {
    return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
  }

  public static double num(JsonObject o, String key) {
    try {
      return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0.0;
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }
}
