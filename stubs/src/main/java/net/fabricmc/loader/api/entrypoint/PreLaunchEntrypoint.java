// Stand-in for Fabric Loader 0.16 (host, not served by any registry): the "preLaunch" entrypoint.
package net.fabricmc.loader.api.entrypoint;

/** A mod's "preLaunch" entrypoint, run before the game's classes are loaded and before any mixin applies. */
@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
