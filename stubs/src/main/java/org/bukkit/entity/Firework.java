// Stand-in for Paper's API: org.bukkit.entity.Firework.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A launched firework rocket. */
public interface Firework extends Projectile {

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
