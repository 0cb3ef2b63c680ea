// Stand-in for Paper's API: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health and potion effects. */
public interface LivingEntity extends Entity, ProjectileSource {

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    /** The player who killed this entity, or null. */
    Player getKiller();

    void setKiller(Player killer);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();
}
