// Stand-in for Paper's API: org.bukkit.entity.Sheep (added for the objective trackers).
package org.bukkit.entity;

/** A sheep. */
public interface Sheep extends Animals {
}
