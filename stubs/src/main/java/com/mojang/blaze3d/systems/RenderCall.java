// Stand-in for Minecraft 1.21 (host, not served by any registry): Blaze3D RenderCall.
package com.mojang.blaze3d.systems;

/** Work queued for the render thread. */
@FunctionalInterface
public interface RenderCall {
    void execute();
}
