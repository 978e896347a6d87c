/*
 * Scans a shader pack, either a folder or a zip archive, for the first GLSL source line that
 * declares an array and initialises it with an array constructor. scan picks the folder or zip
 * walker. Each walker collects files with shader extensions under a shaders folder, sorts them by
 * name and passes each file's bytes to find, which tests the file line by line against
 * GLOBAL_ARRAY. A one-slot int array carries the count of files read back to scan.
 */
package ignis.votivess.compat.iris;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Статический разбор GLSL-исходников шейдерпака: ищет строку с объявлением
 * массива, инициализированного конструктором массива (вида
 * {@code vec3 a[] = vec3[](...)}). Пак с такой строкой помечается как не для Mac.
 */
public final class MacScan {
    private MacScan() {}

    /** Найденное совпадение: файл, номер строки и текст строки. */
    public record Hit(String file, int line, String text) {}

    /**
     * blocked is true exactly when hit is non-null; files counts only the files read before the
     * first hit stops the scan.
     */
    public record Result(boolean blocked, Hit hit, int files, long ms) {}

    /**
     * Сканировать пак (папку шейдерпака или {@code .zip}) до первого совпадения.
     */
    public static Result scan(Path pack) throws IOException {
        long t0 = System.nanoTime();
        // One-slot counter, so the walkers can count files while still returning the hit.
        int[] files = {0};
        // Anything that is not a directory is opened as a zip, so a plain non-zip file makes
        // ZipFile throw IOException to the caller.
        Hit hit = Files.isDirectory(pack) ? scanDir(pack, files) : scanZip(pack, files);
        return new Result(hit != null, hit, files[0], (System.nanoTime() - t0) / 1_000_000);
    }

    private static Hit scanDir(Path pack, int[] files) throws IOException {
        Path shaders = pack.resolve("shaders");
        // A folder without a shaders subfolder gives no hit and zero files.
        if (!Files.isDirectory(shaders)) return null;
        List<Path> list = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(shaders)) {
            // Sorting fixes the order of files, because Files.walk does not guarantee one, so the
            // reported hit is the same on every run.
            walk.filter(path -> Files.isRegularFile(path) && shaderFile(path.getFileName().toString()))
                .sorted().forEach(list::add);
        }
        for (Path p : list) {
            files[0]++;
            // Paths are made relative to the pack and use forward slashes, so names look like zip
            // entry names, e.g. shaders/final.fsh.
            Hit h = find(pack.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            if (h != null) return h;
        }
        return null;
    }

    private static Hit scanZip(Path pack, int[] files) throws IOException {
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            List<ZipEntry> list = new ArrayList<>();
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName().replace('\\', '/');
                // Entries count under a top-level shaders/ folder or a nested one such as
                // pack/shaders/x.fsh.
                if (!e.isDirectory() && shaderFile(name) && (name.startsWith("shaders/") || name.contains("/shaders/")))
                    list.add(e);
            }
            list.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (ZipEntry e : list) {
                files[0]++;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(e)) { bytes = in.readAllBytes(); }
                Hit h = find(e.getName(), bytes);
                if (h != null) return h;
            }
        }
        return null;
    }

    /** Первая строка файла, подходящая под {@link #GLOBAL_ARRAY}, или null. */
    static Hit find(String file, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1); // однобайтовая кодировка: любые байты читаются без ошибок
        int line = 0;
        // The <= bound still checks the text after the last newline; an empty file is read as one
        // empty line.
        for (int from = 0; from <= text.length(); ) {
            int to = text.indexOf('\n', from);
            if (to < 0) to = text.length();
            line++;
            String src = text.substring(from, to);
            if (GLOBAL_ARRAY.matcher(src).find()) {
                String t = src.strip();
                // Lines longer than 120 characters are cut to 120 plus an ellipsis.
                return new Hit(file, line, t.length() > 120 ? t.substring(0, 120) + "…" : t);
            }
            from = to + 1;
        }
        return null;
    }

    /**
     * The pattern is anchored at the start of the line, and the size is optional: "const vec3 a[2]
     * = vec3[](" matches. A declaration split across lines is missed.
     */
    static final java.util.regex.Pattern GLOBAL_ARRAY = java.util.regex.Pattern.compile(
        "^\\s*(const\\s+)?(vec[234]|ivec[234]|float|int|mat[234])\\s+\\w+\\s*\\[\\s*\\d*\\s*\\]"
            + "\\s*=\\s*(vec[234]|ivec[234]|float|int|mat[234])\\s*\\[");

    private static final String[] EXT = {".glsl", ".fsh", ".vsh", ".gsh", ".csh"};

    /**
     * The lowercase check makes FINAL.FSH count as a shader file.
     */
    private static boolean shaderFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String e : EXT) if (n.endsWith(e)) return true;
        return false;
    }

}
