// Stand-in for Minecraft 1.21 (host, not served by any registry): the client's world (ClientWorld).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The world the client plays in, as its server connection describes it. */
public class class_638 extends class_1937 {
    private final class_634 networkHandler;
    private final class_2338 spawnPos;
    /**
     * The same effects serve every dimension here; Minecraft picks them from the world's dimension
     * type.
     */
    private final class_5294 effects = new class_5294(class_5294.class_5401.field_25640);

    public class_638(class_634 networkHandler, class_5321<class_1937> key, class_2338 spawnPos, long timeOfDay) {
        super(key, timeOfDay);
        this.networkHandler = networkHandler;
        this.spawnPos = spawnPos;
    }

    /** The world spawn. */
    public class_2338 getSpawnPos() {
        return spawnPos;
    }

    /** getDimensionEffects. */
    public class_5294 method_28103() {
        return effects;
    }

    /** Adds an entity to the world. */
    public void addEntity(class_1297 entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /** Removes an entity from the world. */
    public void removeEntity(class_1297 entity) {
        if (entities.remove(entity)) {
            entity.markRemoved();
        }
    }

    /** getPlayers. */
    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e instanceof class_742 p) {
                out.add(p);
            }
        }
        return out;
    }

    /** getPlayerByUuid. */
    public class_1657 method_18470(UUID id) {
        for (class_1297 e : entities) {
            if (e instanceof class_1657 p && p.method_5667().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** disconnect: closes the connection to the server. */
    public void method_8525() {
        networkHandler.method_48296().method_10747(class_2561.method_48322("multiplayer.status.quitting", "Quitting"));
    }
}
