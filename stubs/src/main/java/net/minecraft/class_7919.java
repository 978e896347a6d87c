// Stand-in for Minecraft 1.21 (host, not served by any registry): a tooltip (Tooltip).
package net.minecraft;

import java.util.List;

/** A widget's hover text. */
public class class_7919 {
    private final class_2561 content;

    private class_7919(class_2561 content) {
        this.content = content;
    }

    /** of. */
    public static class_7919 method_47407(class_2561 content) {
        return new class_7919(content);
    }

    /** getLines: wrapped to 170 pixels. */
    public List<class_5481> method_47405(class_310 client) {
        return client.field_1772.method_1728(content, 170);
    }
}
