// Stand-in for Minecraft 1.21 (host, not served by any registry): the game menu (GameMenuScreen).
package net.minecraft;

/** The pause menu: Back to Game, and Disconnect, which leaves the server for the title. */
public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_48322(showMenu ? "menu.game" : "menu.paused", showMenu ? "Game Menu" : "Game Paused"));
        this.showMenu = showMenu;
    }

    /** shouldShowMenu. */
    public boolean method_53558() {
        return showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) return;
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 24 - 16;
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.returnToGame", "Back to Game"),
                b -> field_22787.method_1507(null)).method_46434(x, y, 204, 20).method_46431());
        // Only two buttons; Minecraft's menu also has advancements, statistics, options and more.
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.disconnect", "Disconnect"), b -> {
            b.field_22763 = false;
            if (field_22787.field_1687 != null) field_22787.field_1687.method_8525();
            field_22787.method_18099();
        }).method_46434(x, field_22790 / 4 + 120 - 16, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, field_22785.getString(), field_22789 / 2, showMenu ? 40 : 10, 0xFFFFFFFF);
    }
}
