// Stand-in for Minecraft 1.21 (host, not served by any registry): the title screen (TitleScreen).
package net.minecraft;

/**
 * The title: Singleplayer (the stand-in has no worlds), Multiplayer (joins the stand-in server),
 * Options (none to show) and Quit Game.
 */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        class_4185 single = method_37063(class_4185.method_46430(
                class_2561.method_48322("menu.singleplayer", "Singleplayer"), b -> { })
                .method_46434(x, y, 200, 20).method_46431());
        // Singleplayer and Options are disabled with empty actions in this stub, unlike Minecraft,
        // where they open world selection and the options screen.
        single.field_22763 = false;
        // Multiplayer connects straight to localhost in this stub; Minecraft opens the server list
        // instead.
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.multiplayer", "Multiplayer"),
                b -> class_412.method_36877(this, field_22787, class_639.method_2950("localhost"),
                        new class_642("Minecraft Server", "localhost", class_642.class_8678.field_45611), false, null))
                .method_46434(x, y + 24, 200, 20).method_46431());
        class_4185 options = method_37063(class_4185.method_46430(
                class_2561.method_48322("menu.options", "Options..."), b -> { })
                .method_46434(x, y + 72 + 12, 98, 20).method_46431());
        options.field_22763 = false;
        method_37063(class_4185.method_46430(class_2561.method_48322("menu.quit", "Quit Game"),
                b -> field_22787.method_1592())
                .method_46434(x + 102, y + 72 + 12, 98, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, 30, 0xFFFFFFFF);
        context.method_25303(field_22793, "Minecraft 1.21 (stand-in)", 2, field_22790 - 10, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
