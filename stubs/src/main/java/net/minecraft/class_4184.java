// Stand-in for Minecraft 1.21 (host, not served by any registry): the render camera (Camera).
package net.minecraft;

import org.joml.Quaternionf;

/**
 * Where the frame is seen from: the focused entity's eye (interpolated within the tick), or behind
 * / in front of it in third person. The eye height eases towards the entity's each tick.
 */
public class class_4184 {
    /** How far the third-person camera stands from the eye, before it is pulled in by blocks. */
    private static final double THIRD_PERSON_DISTANCE = 4.0;

    private class_1297 focusedEntity;
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;
    private final Quaternionf rotation = new Quaternionf();
    /** cameraY: the eye height now. */
    private float field_18721;
    /** lastCameraY: the eye height at the previous tick. */
    private float field_18722;

    /** update(area, focusedEntity, thirdPerson, inverseView, tickDelta). */
    public void method_19321(class_1937 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        if (focused != focusedEntity) {
            field_18721 = field_18722 = focused.method_5751();
        }
        this.focusedEntity = focused;
        float yaw = focused.lerpedYaw(tickDelta);
        float pitch = focused.lerpedPitch(tickDelta);
        if (inverseView) {
            yaw += 180.0f;
            pitch = -pitch;
        }
        setRotation(yaw, pitch);
        class_243 feet = focused.lerpedPos(tickDelta);
        pos = feet.method_1031(0.0, field_18722 + (field_18721 - field_18722) * tickDelta, 0.0);
        if (thirdPerson) {
            // Minecraft multiplies this distance by a living entity's scale; this stub keeps it at
            // four.
            class_243 back = forward().method_1021(-THIRD_PERSON_DISTANCE);
            // One ray from the eye; Minecraft casts eight, offset 0.1 around it, keeping the
            // nearest hit.
            class_3965 hit = area.method_17742(new class_3959(pos, pos.method_1019(back),
                    class_3959.class_3960.field_17559, class_3959.class_242.field_1348, class_3726.method_16194()));
            double dist = hit.method_17783() == class_239.class_240.field_1332
                    ? Math.max(0.0, hit.method_17784().method_1022(pos) - 0.1) : THIRD_PERSON_DISTANCE;
            pos = pos.method_1019(back.method_1029().method_1021(dist));
        }
    }

    /** updateEyeHeight: once a tick, eases the eye height halfway towards the entity's. */
    public void method_19317() {
        if (focusedEntity != null) {
            field_18722 = field_18721;
            field_18721 += (focusedEntity.method_5751() - field_18721) * 0.5f;
        }
    }

    private void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        // Looking along -Z in view space: turn to face +Z at yaw 0, then tilt down for positive pitch.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0.0f);
    }

    private class_243 forward() {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /** getPos. */
    public class_243 method_19326() {
        return pos;
    }

    /** getYaw. */
    public float method_19330() {
        return yaw;
    }

    /** getPitch. */
    public float method_19329() {
        return pitch;
    }

    /** getRotation: turns view space (looking along -Z, +Y up) into world directions. */
    public Quaternionf method_23767() {
        return rotation;
    }

    /** getFocusedEntity. */
    public class_1297 method_19331() {
        return focusedEntity;
    }
}
