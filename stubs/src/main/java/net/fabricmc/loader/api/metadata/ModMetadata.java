// Stand-in for Fabric Loader 0.16 (host, not served by any registry): a mod's metadata.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's id, display name and version. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;

    /** @param name the display name; {@code null} means the id */
    public ModMetadata(String id, String name, String version) {
        this.id = id;
        this.name = name == null ? id : name;
        this.version = new Version(version);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
