// Stand-in for MythicMobs: io.lumine.mythic.core.mobs.MobExecutor, the mob manager; its
// getMythicMobInstance(Entity) is what ShadowQuests's MobsBridge reflects.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** The active custom mobs, by entity UUID, and the mob types by internal name. */
public final class MobExecutor {

    private final Map<String, MythicMob> types = new ConcurrentHashMap<>();
    private final Map<UUID, ActiveMob> active = new ConcurrentHashMap<>();

    /** The custom mob this entity is, or null for a vanilla one. */
    public ActiveMob getMythicMobInstance(Entity entity) {
        return entity == null ? null : active.get(entity.getUniqueId());
    }

    public boolean isMythicMob(Entity entity) {
        return getMythicMobInstance(entity) != null;
    }

    /** The mob type with this internal name (created on first use). */
    public MythicMob getMythicMob(String internalName) {
        return types.computeIfAbsent(internalName, MythicMob::new);
    }

    /** Stand-in: marks an existing entity as a mob of the given type. */
    public ActiveMob register(Entity entity, String internalName) {
        ActiveMob mob = new ActiveMob(entity, getMythicMob(internalName));
        active.put(entity.getUniqueId(), mob);
        return mob;
    }

    /** Spawns an entity of {@code base} type at the location as a mob of the given type. */
    public ActiveMob spawnMob(String internalName, EntityType base, Location at) {
        return register(at.getWorld().spawnEntity(at, base), internalName);
    }
}
