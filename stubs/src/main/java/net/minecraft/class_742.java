// Stand-in for Minecraft 1.21 (host, not served by any registry): a player seen by the client (AbstractClientPlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player in the client world. */
public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
