// Stand-in for Paper's API: org.bukkit.event.entity.EntityDamageByEntityEvent (added for the objective trackers).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * An entity took damage from another entity. Like Bukkit's, it has no handler list of its own:
 * it is fired through {@link EntityDamageEvent}'s.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The attacker: an entity, or the projectile that hit. */
    public Entity getDamager() {
        return damager;
    }
}
