// Stand-in for Paper's API: org.bukkit.event.entity.EntityBreedEvent (added for the objective trackers).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Two animals bred. */
public class EntityBreedEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final LivingEntity mother;
    private final LivingEntity father;
    private final LivingEntity breeder;
    private boolean cancelled;

    /** Stand-in constructor: the child, its parents and who fed them (may be null). */
    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(child);
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
    }

    /** The child. */
    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public LivingEntity getMother() {
        return mother;
    }

    public LivingEntity getFather() {
        return father;
    }

    /** Who made them breed, or null. */
    public LivingEntity getBreeder() {
        return breeder;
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
