// Stand-in for Paper's API: org.bukkit.event.entity.CreatureSpawnEvent (added for the objective trackers).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A creature is about to spawn. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    /** Why the creature spawned. */
    public enum SpawnReason {
        /**
         * Paper lists more spawn reasons than these, such as ENDER_PEARL and BEEHIVE, so this stub
         * can never report those.
         */
        NATURAL,
        JOCKEY,
        CHUNK_GEN,
        SPAWNER,
        TRIAL_SPAWNER,
        EGG,
        SPAWNER_EGG,
        BUCKET,
        LIGHTNING,
        BUILD_SNOWMAN,
        BUILD_IRONGOLEM,
        BUILD_WITHER,
        VILLAGE_DEFENSE,
        VILLAGE_INVASION,
        BREEDING,
        SLIME_SPLIT,
        REINFORCEMENTS,
        NETHER_PORTAL,
        DISPENSE_EGG,
        INFECTION,
        CURED,
        DROWNED,
        RAID,
        PATROL,
        COMMAND,
        CUSTOM,
        DEFAULT
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
