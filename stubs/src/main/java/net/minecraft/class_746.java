// Stand-in for Minecraft 1.21 (host, not served by any registry): the local player (ClientPlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The player this client plays as; its messages go to the HUD. */
public class class_746 extends class_742 {
    private final class_310 client;

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(world, profile);
        this.client = client;
    }

    /** sendMessage(text, overlay): to the action bar when overlay, else to the chat. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            client.field_1705.method_1758(message, false);
        } else {
            client.field_1705.method_1743().method_1812(message);
        }
    }
}
