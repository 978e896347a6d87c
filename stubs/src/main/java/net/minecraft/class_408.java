// Stand-in for Minecraft 1.21 (host, not served by any registry): the chat screen (ChatScreen).
package net.minecraft;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

import org.lwjgl.glfw.GLFW;

/**
 * The chat input at the bottom of the window. Enter sends the line: a {@code /} line runs a client
 * command when one is registered under its first word, else goes to the server as a command; other
 * lines are chat messages.
 */
public class class_408 extends class_437 {
    /** chatField. */
    protected class_342 field_2382;
    private final String originalChatText;

    public class_408(String originalChatText) {
        super(class_2561.method_48322("chat_screen.title", "Chat screen"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12,
                class_2561.method_48322("chat.editBox", "chat"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_25395(field_2382);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // No chat history and no space collapsing here; Minecraft records the line and
            // normalizes its spaces.
            String line = field_2382.method_1882().trim();
            field_22787.method_1507(null);
            if (!line.isEmpty()) sendMessage(line);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void sendMessage(String line) {
        class_634 handler = field_22787.method_1562();
        if (line.startsWith("/")) {
            if (ClientCommandManager.executeCommand(line)) return;
            if (handler != null) handler.method_45730(line.substring(1));
        } else if (handler != null) {
            handler.method_45729(line);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        field_2382.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
