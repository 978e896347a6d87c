// Stand-in for Minecraft 1.21 (host, not served by any registry): a living entity (LivingEntity).
package net.minecraft;

/** An entity with health. */
public abstract class class_1309 extends class_1297 {
    private float health = 20.0f;

    protected class_1309(class_1937 world, float width, float height, float eyeHeight) {
        super(world, width, height, eyeHeight);
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0f;
    }

    /** isDead. */
    public boolean method_29504() {
        return health <= 0.0f;
    }

    /** isSleeping: the stand-in world has no beds. */
    public boolean method_6113() {
        return false;
    }
}
