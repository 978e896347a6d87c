// Stand-in for Minecraft 1.21 (host, not served by any registry): the game options (GameOptions).
package net.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The options kept in {@code options.txt} as {@code key:value} lines: the option values and every
 * key binding's key ({@code key_<binding>:<key>}). Lines it does not know are kept when it writes.
 */
public class class_315 {
    private static final Logger LOG = LoggerFactory.getLogger("GameOptions");

    /** keyScreenshot. */
    public final class_304 field_1835 = new class_304("key.screenshot", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F2, "key.categories.misc");
    /** keyFullscreen. */
    public final class_304 field_1836 = new class_304("key.fullscreen", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F11, "key.categories.misc");
    final class_304 keyChat = new class_304("key.chat", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    final class_304 keyCommand = new class_304("key.command", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
    /** allKeys: the vanilla bindings, then the mods' in registration order. */
    public class_304[] field_1839 = {field_1835, field_1836, keyChat, keyCommand};
    /** hudHidden (F1). */
    public boolean field_1842;

    private final File optionsFile;
    private final Map<String, String> loaded = new LinkedHashMap<>();
    private class_5498 perspective = class_5498.field_26664;
    /**
     * Only these few options exist in this stub, and fov, forceUnicodeFont and
     * japaneseGlyphVariants get change callbacks that do nothing, unlike Minecraft's GameOptions,
     * which holds many more options, each with its own handling.
     */
    private final class_7172<Integer> fov = new class_7172<>(70, v -> { });
    private final class_7172<Boolean> fullscreen;
    private final class_7172<Boolean> forceUnicodeFont = new class_7172<>(false, v -> { });
    private final class_7172<Boolean> japaneseGlyphVariants = new class_7172<>(false, v -> { });
    private final class_7172<Integer> guiScale;
    private String language = "en_us";

    public class_315(class_310 client, File optionsDir) {
        this.optionsFile = new File(optionsDir, "options.txt");
        this.fullscreen = new class_7172<>(false, v -> {
            class_1041 w = client.method_22683();
            if (w != null && w.method_4498() != v) w.method_4500();
        });
        this.guiScale = new class_7172<>(0, v -> client.method_15993());
        load();
    }

    /** The language code of the client's options; en_us before there is a client. */
    static String currentLanguage() {
        class_310 c = class_310.method_1551();
        return c == null || c.field_1690 == null ? "en_us" : c.field_1690.language;
    }

    /** The GUI scale option: 0 picks the largest that fits. */
    class_7172<Integer> guiScale() {
        return guiScale;
    }

    /** getFov. */
    public class_7172<Integer> method_41808() {
        return fov;
    }

    /** getFullscreen. */
    public class_7172<Boolean> method_42447() {
        return fullscreen;
    }

    /** getForceUnicodeFont. */
    public class_7172<Boolean> method_42437() {
        return forceUnicodeFont;
    }

    /** getJapaneseGlyphVariants. */
    public class_7172<Boolean> method_57018() {
        return japaneseGlyphVariants;
    }

    /** getPerspective. */
    public class_5498 method_31044() {
        return perspective;
    }

    /** setPerspective. */
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** setKeyCode: rebinds the binding. */
    public void method_1641(class_304 binding, class_3675.class_306 key) {
        binding.method_1422(key);
    }

    /** Adds a binding made after the options (a mod's), with the key saved for it. */
    void addKeyBinding(class_304 binding) {
        for (class_304 k : field_1839) {
            if (k == binding) return;
        }
        List<class_304> all = new ArrayList<>(List.of(field_1839));
        all.add(binding);
        field_1839 = all.toArray(new class_304[0]);
        applySavedKey(binding);
        class_304.method_1426();
    }

    private void applySavedKey(class_304 binding) {
        String saved = loaded.get("key_" + binding.method_1431());
        if (saved != null) {
            binding.method_1422(class_3675.method_15981(saved));
        }
    }

    private void load() {
        if (optionsFile.exists()) {
            try (BufferedReader r = Files.newBufferedReader(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon > 0) loaded.put(line.substring(0, colon), line.substring(colon + 1));
                }
            } catch (IOException e) {
                LOG.error("Failed to load options", e);
            }
        }
        fov.load(intOr("fov", 70));
        guiScale.load(intOr("guiScale", 0));
        forceUnicodeFont.load(Boolean.parseBoolean(loaded.getOrDefault("forceUnicodeFont", "false")));
        japaneseGlyphVariants.load(Boolean.parseBoolean(loaded.getOrDefault("japaneseGlyphVariants", "false")));
        language = loaded.getOrDefault("lang", "en_us");
        for (class_304 k : field_1839) {
            applySavedKey(k);
        }
        class_304.method_1426();
    }

    /** Before the window exists the fullscreen value is only read, not applied. */
    boolean savedFullscreen() {
        return Boolean.parseBoolean(loaded.getOrDefault("fullscreen", "false"));
    }

    private int intOr(String key, int def) {
        try {
            return Integer.parseInt(loaded.getOrDefault(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** write: saves options.txt. */
    public void method_1640() {
        // Saving here only writes options.txt; Minecraft's GameOptions also sends the client
        // settings to the server it is connected to when it writes.
        write();
    }

    private void write() {
        Map<String, String> out = new LinkedHashMap<>(loaded);
        out.put("fov", String.valueOf(fov.method_41753()));
        out.put("fullscreen", String.valueOf(fullscreen.method_41753()));
        out.put("guiScale", String.valueOf(guiScale.method_41753()));
        out.put("forceUnicodeFont", String.valueOf(forceUnicodeFont.method_41753()));
        out.put("japaneseGlyphVariants", String.valueOf(japaneseGlyphVariants.method_41753()));
        out.put("lang", language);
        for (class_304 k : field_1839) {
            out.put("key_" + k.method_1431(), k.method_1428());
        }
        try (PrintWriter w = new PrintWriter(optionsFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : out.entrySet()) {
                w.println(e.getKey() + ":" + e.getValue());
            }
            loaded.clear();
            loaded.putAll(out);
        } catch (IOException e) {
            LOG.error("Failed to save options", e);
        }
    }
}
