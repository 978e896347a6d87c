// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's settings registry.
package com.replaymod.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReplayMod's settings, kept in {@code config/replaymod.json} as one flat object of
 * {@code "category.key": value}. Unknown keys in the file are kept.
 */
public class SettingsRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final JsonObject stored;
    private final Map<SettingKey<?>, Object> values = new ConcurrentHashMap<>();

    SettingsRegistry(Path file) {
        this.file = file;
        this.stored = read(file);
    }

    /** The value set in this run, else the one in the file, else the default. */
    public <T> T get(SettingKey<T> key) {
        Object v = values.get(key);
        if (v != null) {
            return key.type().cast(v);
        }
        JsonElement json;
        synchronized (stored) {
            json = stored.get(key.name());
        }
        if (json != null) {
            try {
                T parsed = GSON.fromJson(json, key.type());
                if (parsed != null) {
                    return parsed;
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Setting {} in {} is not a {}: {}", key.name(), file, key.type().getSimpleName(), json);
            }
        }
        return key.defaultValue();
    }

    /** Changes a setting in memory; {@link #save} writes it out. */
    public <T> void set(SettingKey<T> key, T value) {
        values.put(key, value);
    }

    /** Writes every setting to the file. */
    public void save() {
        synchronized (stored) {
            values.forEach((key, value) -> stored.add(key.name(), GSON.toJsonTree(value)));
            try {
                Files.createDirectories(file.getParent());
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
                Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOGGER.error("Settings not saved to {}", file, e);
            }
        }
    }

    private static JsonObject read(Path file) {
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Settings file {} not read, defaults apply: {}", file, e.toString());
        }
        return new JsonObject();
    }

    /** One setting: its name in the file, its type and its default. */
    public record SettingKey<T>(String name, Class<T> type, T defaultValue) {
    }
}
