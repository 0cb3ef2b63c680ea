// Stand-in for Paper's API: org.bukkit.entity.Boss (added for the objective trackers).
package org.bukkit.entity;

/** A boss mob: the ender dragon or the wither. */
public interface Boss extends Entity {
}
