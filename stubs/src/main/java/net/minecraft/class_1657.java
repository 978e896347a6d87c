// Stand-in for Minecraft 1.21 (host, not served by any registry): a player (PlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player: a living entity with a profile, whose UUID is the profile's. */
public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world, 0.6f, 1.8f, 1.62f);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getGameProfile. */
    public GameProfile method_7334() {
        return profile;
    }

    /** sendMessage(text, overlay): players other than the local one have nowhere to show it. */
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
