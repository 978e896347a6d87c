// Stand-in for Fabric Loader 0.16 (host, not served by any registry): a mod version.
package net.fabricmc.loader.api;

/** A mod's version as written in its metadata. */
public final class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    /** The version as written, e.g. {@code 1.21-2.6.23}. */
    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public String toString() {
        return friendly;
    }
}
