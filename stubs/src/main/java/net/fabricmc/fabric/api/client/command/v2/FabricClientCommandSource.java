// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): the client command source.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Who runs a client command: the local client, answering in its chat. */
public interface FabricClientCommandSource {
    /** Shows {@code message} in the chat. */
    void sendFeedback(class_2561 message);

    /** Shows {@code message} in the chat, in red. */
    void sendError(class_2561 message);

    class_310 getClient();
}
