// Stand-in for Paper's API: org.bukkit.event.player.PlayerFishEvent (added for the objective trackers).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A fishing rod event: cast, bite, catch... */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final State state;
    private boolean cancelled;

    /** Stand-in constructor: what was caught (an Item for a fish, or null) and the state. */
    public PlayerFishEvent(Player player, Entity entity, State state) {
        super(player);
        this.entity = entity;
        this.state = state;
    }

    /** The caught entity: an Item when a fish or treasure was caught. */
    public Entity getCaught() {
        return entity;
    }

    public State getState() {
        return state;
    }

    /** What happened with the rod. */
    public enum State {
        FISHING,
        CAUGHT_FISH,
        CAUGHT_ENTITY,
        IN_GROUND,
        FAILED_ATTEMPT,
        REEL_IN,
        BITE,
        LURED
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
