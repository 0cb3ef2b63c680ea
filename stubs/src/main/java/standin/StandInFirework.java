// Part of the stand-in server (not Paper's API): a launched firework.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;

import standin.item.StandInFireworkMeta;
import standin.item.StandInItemMeta;

/** A firework rocket carrying a copy of its meta, and who launched it. */
public final class StandInFirework extends StandInEntity implements Firework {

    private FireworkMeta meta = new StandInFireworkMeta();
    private volatile ProjectileSource shooter;

    public StandInFirework(StandInServer server, Location location) {
        super(server, EntityType.FIREWORK_ROCKET, location);
    }

    @Override
    public synchronized FireworkMeta getFireworkMeta() {
        return copy(meta);
    }

    @Override
    public synchronized void setFireworkMeta(FireworkMeta meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Meta may not be null");
        }
        this.meta = copy(meta);
    }

    private static FireworkMeta copy(FireworkMeta meta) {
        return meta instanceof StandInItemMeta standIn ? (FireworkMeta) standIn.copy() : meta;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    /** Who launched it (a player, for a crossbow or an elytra boost). */
    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
