// Stand-in for Paper's API: org.bukkit.entity.Zombie (added for the objective trackers).
package org.bukkit.entity;

/** A zombie. */
public interface Zombie extends Monster {
}
