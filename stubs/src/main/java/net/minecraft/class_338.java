// Stand-in for Minecraft 1.21 (host, not served by any registry): the chat lines of the in-game HUD (ChatHud).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The chat messages: logged when added, and drawn bottom-left by the HUD for ten seconds each. */
public class class_338 {
    private static final Logger LOG = LoggerFactory.getLogger("ChatHud");
    private static final long VISIBLE_MS = 10_000L;
    private static final int MAX_LINES = 100;
    private static final int SHOWN_LINES = 10;

    private final class_310 client;
    private final List<Line> lines = new ArrayList<>();

    private record Line(class_2561 text, long addedMs) {
    }

    public class_338(class_310 client) {
        this.client = client;
    }

    /** addMessage. */
    public void method_1812(class_2561 message) {
        LOG.info("[CHAT] {}", message.getString());
        synchronized (lines) {
            lines.add(0, new Line(message, System.currentTimeMillis()));
            if (lines.size() > MAX_LINES) {
                lines.remove(lines.size() - 1);
            }
        }
    }

    /** Draws the recent lines above the chat input, newest lowest. */
    void render(class_332 context) {
        long now = System.currentTimeMillis();
        int y = client.method_22683().method_4502() - 40;
        synchronized (lines) {
            for (int i = 0; i < Math.min(SHOWN_LINES, lines.size()); i++) {
                Line line = lines.get(i);
                // Lines vanish at once after ten seconds, where Minecraft fades them out over the
                // last second.
                if (now - line.addedMs() > VISIBLE_MS) {
                    break;
                }
                context.method_25294(0, y - 1, 320, y + 8, 0x80000000);
                context.method_27535(client.field_1772, line.text(), 2, y, 0xFFFFFFFF);
                y -= 9;
            }
        }
    }
}
