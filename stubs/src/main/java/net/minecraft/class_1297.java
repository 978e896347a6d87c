// Stand-in for Minecraft 1.21 (host, not served by any registry): an entity (Entity).
package net.minecraft;

import java.util.UUID;

/**
 * An entity in a world: feet position, yaw and pitch in degrees (yaw 0 faces +Z, pitch 90
 * looks down), the previous tick's values for interpolation, and a box from its size.
 */
public abstract class class_1297 {
    final class_1937 world;
    private final float width;
    private final float height;
    private final float eyeHeight;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private double prevX, prevY, prevZ;
    private float yaw, pitch;
    private float prevYaw, prevPitch;
    private class_238 box;
    private boolean removed;

    protected class_1297(class_1937 world, float width, float height, float eyeHeight) {
        this.world = world;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.box = boxAt(0, 0, 0);
    }

    /** getX. */
    public double method_23317() {
        return x;
    }

    /** getY. */
    public double method_23318() {
        return y;
    }

    /** getZ. */
    public double method_23321() {
        return z;
    }

    /** getYaw. */
    public float method_36454() {
        return yaw;
    }

    /** getPitch. */
    public float method_36455() {
        return pitch;
    }

    /** setYaw. */
    public void method_36456(float yaw) {
        // Non-finite angles are stored as given here; Minecraft logs an error and keeps the old
        // angle.
        this.yaw = yaw;
    }

    /** setPitch. */
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** getHeadYaw: the stand-in's entities turn their head with the body. */
    public float method_5791() {
        return yaw;
    }

    /** refreshPositionAndAngles: a teleport, so the previous tick's values are set too. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_36456(yaw);
        method_36457(pitch);
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
        this.x = this.prevX = x;
        this.y = this.prevY = y;
        this.z = this.prevZ = z;
        this.box = boxAt(x, y, z);
    }

    /** getCameraPosVec: the eye position interpolated between the last tick and now. */
    public class_243 method_5836(float tickDelta) {
        class_243 p = lerpedPos(tickDelta);
        return p.method_1031(0.0, eyeHeight, 0.0);
    }

    /** getStandingEyeHeight. */
    public float method_5751() {
        return eyeHeight;
    }

    /** getBoundingBox. */
    public class_238 method_5829() {
        return box;
    }

    /** getTargetingMargin: how much a pick ray's box is grown around this entity. */
    public float method_5871() {
        return 0.0f;
    }

    /** isSpectator: the stand-in world has no spectator mode. */
    public boolean method_7325() {
        return false;
    }

    /** isAlive. */
    public boolean method_5805() {
        return !removed;
    }

    /** getUuid. */
    public UUID method_5667() {
        return uuid;
    }

    /** Marks the entity as gone from its world. */
    void markRemoved() {
        removed = true;
    }

    /** tick: keeps this tick's position and angles as the interpolation start. */
    public void method_5773() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        prevPitch = pitch;
    }

    /** Feet position interpolated between the last tick and now. */
    class_243 lerpedPos(float delta) {
        return new class_243(prevX + (x - prevX) * delta, prevY + (y - prevY) * delta, prevZ + (z - prevZ) * delta);
    }

    float lerpedYaw(float delta) {
        return prevYaw + (yaw - prevYaw) * delta;
    }

    float lerpedPitch(float delta) {
        return prevPitch + (pitch - prevPitch) * delta;
    }

    private class_238 boxAt(double x, double y, double z) {
        double r = width / 2.0;
        return new class_238(x - r, y, z - r, x + r, y + height, z + r);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " @ " + x + ", " + y + ", " + z + "]";
    }
}
