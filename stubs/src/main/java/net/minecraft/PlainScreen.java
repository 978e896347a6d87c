// Stand-in for Minecraft 1.21 (host, not served by any registry): what the game's plain message
// screens (progress, message, death, world loading) share: a title in the middle, no Esc.
package net.minecraft;

/** A plain screen that shows its title. */
abstract class PlainScreen extends class_437 {
    PlainScreen(class_2561 title) {
        super(title);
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
