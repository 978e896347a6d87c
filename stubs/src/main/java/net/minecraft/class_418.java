// Stand-in for Minecraft 1.21 (host, not served by any registry): the death screen (DeathScreen).
package net.minecraft;

/** A plain screen that shows its title. */
public class class_418 extends class_437 {
    public class_418(class_2561 message) {
        super(class_2561.method_48322("deathScreen.title", "You Died!"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, field_22785.getString(), field_22789 / 2, 70, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
