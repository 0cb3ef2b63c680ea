// Stand-in for Paper's API: org.bukkit.entity.Monster.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends LivingEntity {
}
