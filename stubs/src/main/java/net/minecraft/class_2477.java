// Stand-in for Minecraft 1.21 (host, not served by any registry): the current language (Language).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translations read from every {@code assets/<namespace>/lang/<code>.json} on the classpath:
 * en_us first, then the language chosen in the options on top. A missing key stands for itself.
 */
public class class_2477 {
    private static final Logger LOG = LoggerFactory.getLogger("Language");
    private static volatile class_2477 instance;
    private static volatile String loadedCode;

    private final Map<String, String> map;

    private class_2477(Map<String, String> map) {
        this.map = map;
    }

    /** getInstance: loads the translations for the options' language on first use or after a change. */
    public static class_2477 method_10517() {
        // The game's getInstance only returns the instance its language manager last set, while
        // this stub builds one itself from the options' language code and rereads the classpath
        // whenever that code differs from the one last loaded.
        String code = class_315.currentLanguage();
        class_2477 l = instance;
        if (l == null || !code.equals(loadedCode)) {
            synchronized (class_2477.class) {
                if (instance == null || !code.equals(loadedCode)) {
                    Map<String, String> m = new HashMap<>();
                    load("en_us", m);
                    if (!"en_us".equals(code)) load(code, m);
                    instance = new class_2477(m);
                    loadedCode = code;
                }
                l = instance;
            }
        }
        return l;
    }

    /** get: the translation, or the key itself. */
    public String method_4679(String key) {
        return map.getOrDefault(key, key);
    }

    /** hasTranslation. */
    public boolean method_4678(String key) {
        return map.containsKey(key);
    }

    /** reorder: the text as ordered text, left to right. */
    public class_5481 method_30934(class_5348 text) {
        // The game reorders right-to-left languages here, while this stub keeps the text's own
        // order for every language.
        return class_5481.of(text);
    }

    private static void load(String code, Map<String, String> into) {
        String file = "lang/" + code + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = class_2477.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String ns : namespaces(root)) {
                    URL u = cl.getResource("assets/" + ns + "/" + file);
                    if (u == null) continue;
                    try (InputStream in = u.openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                            // Values are stored as written, while the game's loader also turns
                            // numeric format tokens such as %d into %s.
                            into.put(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (RuntimeException e) {
                        LOG.warn("Bad language file {}: {}", u, e.toString());
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Language files not listed: {}", e.toString());
        }
    }

    /** The namespace folders under one classpath {@code assets} root (a folder or a jar). */
    private static Iterable<String> namespaces(URL root) throws IOException {
        Set<String> out = new TreeSet<>();
        if ("file".equals(root.getProtocol())) {
            Path dir = Path.of(URI.create(root.toString()));
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection c = (JarURLConnection) root.openConnection();
            c.setUseCaches(false);
            try (JarFile jar = c.getJarFile()) {
                Enumeration<JarEntry> en = jar.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    if (n.startsWith("assets/") && n.indexOf('/', 7) > 7) out.add(n.substring(7, n.indexOf('/', 7)));
                }
            }
        }
        return out;
    }
}
