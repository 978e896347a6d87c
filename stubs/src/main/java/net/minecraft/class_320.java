// Stand-in for Minecraft 1.21 (host, not served by any registry): the player's session (Session).
package net.minecraft;

import java.util.UUID;

/** Who is playing: the name and, when known, the account id. */
public class class_320 {
    private final String username;
    private final UUID uuid;

    public class_320(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    /** getUsername. */
    public String method_1676() {
        return username;
    }

    /** getUuidOrNull. */
    public UUID method_44717() {
        return uuid;
    }
}
