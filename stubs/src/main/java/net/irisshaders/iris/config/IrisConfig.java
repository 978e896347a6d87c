// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the Iris config.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * The shader pack setting, kept in {@code config/iris.properties} as {@code shaderPack} (empty: none)
 * and {@code enableShaders} (only {@code false} turns shaders off).
 */
public class IrisConfig {
    private final Path propertiesPath;
    private String shaderPackName;
    private boolean enableShaders = true;

    public IrisConfig(Path propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    /** Reads the file; a missing file leaves the defaults (no pack, shaders enabled). */
    public void load() throws IOException {
        if (!Files.exists(propertiesPath)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(propertiesPath)) {
            p.load(in);
        }
        setShaderPackName(p.getProperty("shaderPack"));
        enableShaders = !"false".equals(p.getProperty("enableShaders"));
    }

    /** Writes the current values to the file. */
    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("shaderPack", shaderPackName == null ? "" : shaderPackName);
        p.setProperty("enableShaders", Boolean.toString(enableShaders));
        Files.createDirectories(propertiesPath.getParent());
        try (OutputStream out = Files.newOutputStream(propertiesPath)) {
            p.store(out, "This file stores configuration options for Iris");
        }
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    /** @param name the pack's name in {@code shaderpacks/}; {@code null} or empty: none */
    public void setShaderPackName(String name) {
        this.shaderPackName = name == null || name.isEmpty() ? null : name;
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        this.enableShaders = enabled;
    }
}
