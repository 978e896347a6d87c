// Stand-in for Minecraft 1.21 (host, not served by any registry): the progress screen (ProgressScreen).
package net.minecraft;

public class class_424 extends PlainScreen {
    public class_424(class_2561 title) {
        super(title);
    }
}
