// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): the world render context.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9779;

import org.joml.Matrix4f;

/** What the world renderer hands to {@link WorldRenderEvents} listeners for the frame being drawn. */
public interface WorldRenderContext {
    /** The projection matrix of this frame. */
    Matrix4f projectionMatrix();

    /** The view (camera rotation) matrix of this frame. */
    Matrix4f positionMatrix();

    class_4184 camera();

    class_638 world();

    class_9779 tickCounter();
}
