// Stand-in for Minecraft 1.21 (host, not served by any registry): a dimension's sky effects (DimensionEffects).
package net.minecraft;

/** How a dimension's sky is drawn. */
public class class_5294 {
    /** SkyType. */
    public enum class_5401 {
        /** NORMAL: the overworld sky with sun and moon. */
        field_25640
    }

    /**
     * Minecraft's SkyType also has NONE and END.
     */
    private final class_5401 skyType;

    class_5294(class_5401 skyType) {
        this.skyType = skyType;
    }

    /** getSkyType. */
    public class_5401 method_29992() {
        return skyType;
    }
}
