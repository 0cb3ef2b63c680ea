// Stand-in for Paper's API: org.bukkit.entity.Vehicle (added for the objective trackers).
package org.bukkit.entity;

/** An entity others can ride: boats, minecarts, horses. */
public interface Vehicle extends Entity {
}
