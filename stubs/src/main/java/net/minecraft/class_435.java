// Stand-in for Minecraft 1.21 (host, not served by any registry): the message screen (MessageScreen).
package net.minecraft;

public class class_435 extends PlainScreen {
    public class_435(class_2561 title) {
        super(title);
    }
}
