// Stand-in for Minecraft 1.21 (host, not served by any registry): the message screen (MessageScreen).
package net.minecraft;

/** A plain screen that shows its title. */
public class class_435 extends class_437 {
    public class_435(class_2561 title) {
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
