// Stand-in for Paper's API: org.bukkit.entity.Projectile (added for the objective trackers).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A thrown or shot entity. */
public interface Projectile extends Entity {

    /** Who launched it, or null. */
    ProjectileSource getShooter();
}
