// Stand-in for Minecraft 1.21 (host, not served by any registry): a rotation axis (RotationAxis).
package net.minecraft;

import org.joml.Quaternionf;

/** Makes rotations about one axis. */
@FunctionalInterface
public interface class_7833 {
    /** POSITIVE_Z. */
    class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad);

    /** rotation: the quaternion for an angle in radians. */
    Quaternionf rotation(float rad);
}
