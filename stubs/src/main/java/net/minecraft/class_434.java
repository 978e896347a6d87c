// Stand-in for Minecraft 1.21 (host, not served by any registry): the world-loading screen (DownloadingTerrainScreen).
package net.minecraft;

public class class_434 extends PlainScreen {
    public class_434() {
        super(class_2561.method_48322("narrator.joining", "Joining world"));
    }
}
