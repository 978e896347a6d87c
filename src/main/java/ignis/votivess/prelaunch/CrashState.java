package ignis.votivess.prelaunch;

import ignis.votivess.core.SafeFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Файл состояния {@code state.json}, конфиг погоды и {@code iris.properties}:
 * чтение, атомарная запись и разбор.
 */
public final class CrashState {

    public static final String OFF = "(off)";

    /** Заголовок, с которым записывается {@code iris.properties}. */
    public static final String IRIS_PROPERTIES_COMMENT =
        "This file stores configuration options for Iris, such as the currently active shaderpack";

    private CrashState() {}

    /**
     * @param pack имя пака ({@code shaderPack}); null — без пака
     * @param enabled включены ли шейдеры
     */
    public record Player(String pack, boolean enabled) {
        /** Описание для лога. */
        public String describe() {
            return (pack == null ? "без пака" : "«" + pack + "»") + (enabled ? "" : " (шейдеры выкл)");
        }
    }

    /** Раздел iris: пак игрока и ожидающий пак. */
    public record IrisPart(Player player, String pendingPack) {}

    public static Path file()            { return FabricLoader.getInstance().getGameDir().resolve("votivess").resolve("state.json"); }
    public static Path weatherConfig()   { return FabricLoader.getInstance().getConfigDir().resolve("votiveweather.json"); }
    public static Path irisProperties()  { return FabricLoader.getInstance().getConfigDir().resolve("iris.properties"); }

    /** {@code null}, если файла нет. Битый — {@link IllegalArgumentException}. */
    public static Map<String, Object> read() throws IOException {
        return readJson(file());
    }

    public static IrisPart iris(Map<String, Object> s) {
        var sec = MiniJson.obj(s == null ? null : s.get("iris"));
        return sec == null || !sec.containsKey("playerPack") ? null
            : new IrisPart(new Player(MiniJson.str(sec, "playerPack"),
                                      MiniJson.bool(sec, "playerEnabled", true)),
                           MiniJson.str(sec, "pendingPack"));
    }

    /** {@code mc.perspective}; null, если записи нет. */
    public static String perspective(Map<String, Object> s) {
        return MiniJson.str(MiniJson.obj(s == null ? null : s.get("mc")), "perspective");
    }

    /** {@code weather.windSounds}; null, если записи нет. */
    public static Boolean windSounds(Map<String, Object> s) {
        var sec = MiniJson.obj(s == null ? null : s.get("weather"));
        Object v = sec == null ? null : sec.get("windSounds");
        return v instanceof Boolean b ? b : null;
    }

    /** {@code "windSounds": true/false}. */
    private static final Pattern WIND =
        Pattern.compile("(\"windSounds\"\\s*:\\s*)(true|false)");

    /** {@code windSounds} из сырого текста конфига. */
    public static Boolean windSoundsIn(String json) {
        var m = WIND.matcher(json);
        // Only the first windSounds match in the text is used, even if nested objects repeat the
        // key.
        return m.find() ? Boolean.valueOf(m.group(2)) : null;
    }

    /**
     * Текст конфига с заменённым значением {@code windSounds}. {@code null} —
     * поля нет или значение уже такое.
     */
    public static String withWindSounds(String json, boolean windSounds) {
        var m = WIND.matcher(json);
        // Only the value text is replaced, leaving formatting and other fields of the config
        // untouched.
        return m.find() && Boolean.parseBoolean(m.group(2)) != windSounds
            ? json.substring(0, m.start(2)) + windSounds + json.substring(m.end(2))
            : null;
    }

    public static void write(Map<String, Object> s) throws IOException {
        writeJson(file(), s);
    }

    public static void delete() throws IOException {
        Files.deleteIfExists(file());
    }

    /**
     * JSON-объект из файла. {@code null}, если файла нет; не UTF-8 или не
     * объект — {@link IllegalArgumentException}.
     */
    public static Map<String, Object> readJson(Path f) throws IOException {
        String src;
        try { src = Files.readString(f, StandardCharsets.UTF_8); }
        catch (NoSuchFileException e) { return null; }
        catch (CharacterCodingException e) { throw new IllegalArgumentException("не UTF-8: " + f); }
        Map<String, Object> root = MiniJson.obj(MiniJson.parse(src));
        if (root == null) throw new IllegalArgumentException("не JSON-объект: " + f);
        return root;
    }

    public static void writeJson(Path out, Object root) throws IOException {
        writeAtomic(out, MiniJson.write(root).getBytes(StandardCharsets.UTF_8));
    }

    /** Запись через {@code .tmp} с fsync и заменой целевого файла. */
    public static void writeAtomic(Path out, byte[] bytes) throws IOException {
        Path dir = out.getParent();
        Files.createDirectories(dir);
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");

        try (FileChannel ch = FileChannel.open(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        ) {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            while (buf.hasRemaining()) ch.write(buf);
            // Data is forced to disk before the rename so a crash cannot leave the target holding
            // a partial file.
            ch.force(true);
        }
        move(tmp, out);
    }

    public static void move(Path from, Path to) throws IOException {
        SafeFiles.replaceNow(from, to);
    }

    /** {@code null}, если файла ещё нет. */
    public static Properties readIrisProperties() throws IOException {
        Path f = irisProperties();
        if (!Files.exists(f)) return null;
        var p = new Properties();
        try (InputStream in = Files.newInputStream(f)) { p.load(in); }
        return p;
    }

    /** Запись {@code iris.properties} через временный файл. */
    public static void writeIrisProperties(Properties p) throws IOException {
        Path f = irisProperties();
        // A distinct .votivess.tmp suffix keeps this temporary file apart from any other .tmp
        // beside iris.properties.
        Path tmp = f.resolveSibling(f.getFileName() + ".votivess.tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) { p.store(out, IRIS_PROPERTIES_COMMENT); }
        move(tmp, f);
    }

    /**
     * Пак игрока из {@code iris.properties}. Пустой пак и {@code (internal)} —
     * без пака; шейдеры выключены только при {@code enableShaders=false}.
     */
    public static Player diskPlayer(Properties p) {
        if (p == null) return new Player(null, true);
        String pack = p.getProperty("shaderPack");
        if (pack != null && (pack.isEmpty() || pack.equals("(internal)"))) pack = null;
        // Any value other than the exact string "false", including a missing key, counts as
        // enabled.
        boolean enabled = !"false".equals(p.getProperty("enableShaders"));
        return new Player(pack, enabled);
    }
}
