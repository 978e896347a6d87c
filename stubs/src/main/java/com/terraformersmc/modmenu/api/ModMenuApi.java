// Stand-in for Mod Menu 11 for Minecraft 1.21 (host, not served by any registry): the "modmenu" entrypoint.
package com.terraformersmc.modmenu.api;

/** A mod's Mod Menu entrypoint: offers its config screen. */
public interface ModMenuApi {
    /** The factory of the mod's config screen; by default the mod has none (the factory gives null). */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
