// Stand-in for the ShadowEssentials hub API: an NPC as NpcService.of(Entity) returns it; id() is what
// ShadowQuests's NpcBridge reflects.
package net.lorletix.essentials.module.npc;

import org.bukkit.entity.Entity;

/** An NPC: its id and the entity that shows it. */
public record Npc(String id, Entity entity) {
}
