// Stand-in for Minecraft 1.21 (host, not served by any registry): the sound manager (SoundManager).
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Accepts sounds to play; the stand-in has no audio, so it logs them. */
public class class_1144 {
    private static final Logger LOG = LoggerFactory.getLogger("SoundManager");

    /** play. */
    public void method_4873(class_1113 sound) {
        LOG.info("Sound: {} volume={} pitch={}", sound.method_4775(), sound.method_4781(), sound.method_4782());
    }

    /** stopAll. */
    public void method_4881() {
        LOG.info("Sound: stop all");
    }
}
