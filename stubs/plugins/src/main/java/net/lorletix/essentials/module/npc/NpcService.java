// Stand-in for the ShadowEssentials hub API: net.lorletix.essentials.module.npc.NpcService, the NPC
// module's service (reached as core().service(NpcService.class)). of(Entity) is what NpcBridge reflects.
package net.lorletix.essentials.module.npc;

import java.util.Collection;

import org.bukkit.entity.Entity;

/** The hub's NPCs: each an id bound to an entity. */
public interface NpcService {

    /** The NPC this entity is, or null. */
    Npc of(Entity entity);

    /** Makes the entity the NPC with this id (replacing an NPC of the same id). */
    Npc create(String id, Entity entity);

    /** Removes the NPC with this id; false if there was none. */
    boolean remove(String id);

    /** The NPC with this id, or null. */
    Npc byId(String id);

    Collection<Npc> all();
}
