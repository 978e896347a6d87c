// Stand-in for Minecraft 1.21 (host, not served by any registry): an armor stand (ArmorStandEntity).
package net.minecraft;

/** An armor stand. */
public class class_1531 extends class_1309 {
    public class_1531(class_1937 world) {
        super(world, 0.5f, 1.975f, 1.7f);
    }
}
