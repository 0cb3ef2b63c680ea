// Part of the stand-in server (not Paper's API): a living entity.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Health (20 by default), damage and death, the killing player, potion effects. A mob that dies is
 * removed from its world.
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    /**
     * One maximum for every type, with no attribute behind it as on the server.
     */
    private static final double MAX_HEALTH = 20.0;

    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile double health = MAX_HEALTH;
    private volatile boolean dead;
    private volatile Player lastDamager;
    private volatile Player killer;

    public StandInLivingEntity(StandInServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    protected StandInLivingEntity(StandInServer server, UUID id, EntityType type, Location location) {
        super(server, id, type, location);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > MAX_HEALTH) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + MAX_HEALTH);
        }
        health = value;
        if (value == 0) {
            die();
        } else {
            dead = false;
        }
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        if (dead || isRemoved() || amount <= 0) {
            return;
        }
        if (source instanceof Player player) {
            lastDamager = player;
        }
        // The raw amount is subtracted, with no armor, events or invulnerability ticks; e.g. 20
        // minus 25 floors at 0 and kills.
        health = Math.max(0, health - amount);
        if (health == 0) {
            die();
        }
    }

    private void die() {
        if (dead) {
            return;
        }
        dead = true;
        if (killer == null) {
            killer = lastDamager;
        }
        onDeath();
    }

    /** After death: a mob leaves its world (a player stays, dead, until healed). */
    protected void onDeath() {
        remove();
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Effects never expire here, and an existing one of the same type is always replaced.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }
}
