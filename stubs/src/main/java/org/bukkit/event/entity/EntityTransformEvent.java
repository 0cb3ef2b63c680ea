// Stand-in for Paper's API: org.bukkit.event.entity.EntityTransformEvent (added for the objective trackers).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity turns into another (a zombie villager cured, a villager struck...). */
public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity converted;
    private final TransformReason reason;
    private boolean cancelled;

    /** Stand-in constructor: the original, what it becomes and why. */
    public EntityTransformEvent(Entity original, Entity converted, TransformReason reason) {
        super(original);
        this.converted = converted;
        this.reason = reason;
    }

    public Entity getTransformedEntity() {
        return converted;
    }

    public TransformReason getTransformReason() {
        return reason;
    }

    /** Why the entity transforms. */
    public enum TransformReason {
        CURED,
        FROZEN,
        INFECTION,
        DROWNED,
        SHEARED,
        LIGHTNING,
        SPLIT,
        PIGLIN_ZOMBIFIED,
        METAMORPHOSIS,
        UNKNOWN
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
