// Stand-in for Paper's API: org.bukkit.entity.Animals.
package org.bukkit.entity;

/** A passive animal. */
public interface Animals extends LivingEntity {
}
