// Stand-in for Paper's API: org.bukkit.entity.ArmorStand (added for the objective trackers).
package org.bukkit.entity;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {
}
