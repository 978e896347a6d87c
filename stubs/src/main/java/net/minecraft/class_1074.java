// Stand-in for Minecraft 1.21 (host, not served by any registry): I18n.
package net.minecraft;

/** Translation lookups through the current language. */
public final class class_1074 {
    private class_1074() {
    }

    /** hasTranslation. */
    public static boolean method_4663(String key) {
        return class_2477.method_10517().method_4678(key);
    }
}
