// Stand-in for MythicMobs: io.lumine.mythic.core.mobs.ActiveMob, a live custom mob; getType() is what
// ShadowQuests's MobsBridge reflects.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;

import java.util.UUID;

import org.bukkit.entity.Entity;

/** An entity that is a custom mob of some type. */
public final class ActiveMob {

    private final Entity entity;
    private final MythicMob type;

    public ActiveMob(Entity entity, MythicMob type) {
        this.entity = entity;
        this.type = type;
    }

    public MythicMob getType() {
        return type;
    }

    public Entity getEntity() {
        return entity;
    }

    public UUID getUniqueId() {
        return entity.getUniqueId();
    }
}
