// Stand-in for Mod Menu 11 for Minecraft 1.21 (host, not served by any registry): a config screen factory.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

/** Builds a mod's config screen, to return to {@code parent} when closed. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
