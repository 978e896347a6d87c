// Stand-in for Fabric Loader 0.16 (host, not served by any registry): the "client" entrypoint.
package net.fabricmc.api;

/** A mod's "client" entrypoint, run once when the client starts. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
