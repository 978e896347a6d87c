// Stand-in for Minecraft 1.21 (host, not served by any registry): the in-game HUD (InGameHud).
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/** The in-game overlay: the chat lines, the action-bar message, then the mods' HUD callbacks. */
public class class_329 {
    /** How long an action-bar message stays, in milliseconds (three seconds, 60 ticks). */
    private static final long OVERLAY_MS = 3000L;

    private final class_310 client;
    private final class_338 chatHud;
    private class_2561 overlayMessage;
    private long overlayUntilMs;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
    }

    /** getChatHud. */
    public class_338 method_1743() {
        return chatHud;
    }

    /** setOverlayMessage(message, tinted): the action-bar line above the hotbar. */
    public void method_1758(class_2561 message, boolean tinted) {
        // The tinted flag is ignored here; in Minecraft it makes the action-bar text cycle through
        // colours.
        overlayMessage = message;
        overlayUntilMs = System.currentTimeMillis() + OVERLAY_MS;
    }

    /** render(context, tickCounter). */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        renderChat(context);
        renderOverlayMessage(context);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    private void renderChat(class_332 context) {
        chatHud.render(context);
    }

    private void renderOverlayMessage(class_332 context) {
        if (overlayMessage == null || System.currentTimeMillis() > overlayUntilMs) {
            overlayMessage = null;
            return;
        }
        class_327 font = client.field_1772;
        class_1041 window = client.method_22683();
        int x = (window.method_4486() - font.method_27525(overlayMessage)) / 2;
        int y = window.method_4502() - 68;
        context.method_27535(font, overlayMessage, x, y, 0xFFFFFFFF);
    }
}
