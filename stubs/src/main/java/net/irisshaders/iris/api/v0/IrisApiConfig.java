// Stand-in for Iris 1.8 for Minecraft 1.21 (host, not served by any registry): the API's config access.
package net.irisshaders.iris.api.v0;

import java.io.IOException;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Changing the shader setting from another mod. */
public final class IrisApiConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("Iris");

    IrisApiConfig() {
    }

    /**
     * Turns shaders on or off with the pack named in the config, saves the config and reloads: the
     * pack is read again and, with a world loaded, its pipeline built at once.
     */
    public void setShadersEnabledAndApply(boolean enabled) {
        IrisConfig config = Iris.getIrisConfig();
        config.setShadersEnabled(enabled);
        try {
            config.save();
        } catch (IOException e) {
            LOGGER.error("Failed to save the Iris config", e);
        }
        Iris.reload();
    }
}
