// Stand-in for Minecraft 1.21 (host, not served by any registry): the death screen (DeathScreen).
package net.minecraft;

public class class_418 extends PlainScreen {
    public class_418(class_2561 message) {
        // The message is dropped; Minecraft shows it.
        super(class_2561.method_48322("deathScreen.title", "You Died!"));
    }
}
