// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay overlay.
package com.replaymod.replay.gui.overlay;

import com.replaymod.replay.ReplayHandler;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** The replay's timeline along the bottom of the screen: how far in the replay is. */
public class GuiReplayOverlay {
    private final ReplayHandler replayHandler;
    private boolean visible = true;

    public GuiReplayOverlay(ReplayHandler replayHandler) {
        this.replayHandler = replayHandler;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Draws the timeline when visible. */
    public void draw(class_332 context) {
        if (!visible) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486();
        int height = mc.method_22683().method_4502();
        int time = replayHandler.getReplaySender().currentTimeStamp();
        int duration = Math.max(1, replayHandler.getReplayDuration());
        int x0 = 10;
        int x1 = width - 10;
        int y0 = height - 22;
        context.method_25294(x0, y0, x1, y0 + 12, 0xA0000000);
        int done = (int) ((long) (x1 - x0) * Math.min(time, duration) / duration);
        context.method_25294(x0, y0, x0 + done, y0 + 12, 0xA04080FF);
        String text = clock(time) + " / " + clock(duration);
        context.method_51433(font, text, (width - font.method_1727(text)) / 2, y0 + 2, 0xFFFFFFFF, false);
    }

    private static String clock(int ms) {
        int s = ms / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }
}
