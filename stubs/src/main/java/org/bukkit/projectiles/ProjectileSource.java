// Stand-in for Paper's API: org.bukkit.projectiles.ProjectileSource (added for the objective trackers).
package org.bukkit.projectiles;

/** Something that can launch projectiles: a living entity or a block. */
public interface ProjectileSource {
}
