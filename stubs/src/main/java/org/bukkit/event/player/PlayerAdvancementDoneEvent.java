// Stand-in for Paper's API: org.bukkit.event.player.PlayerAdvancementDoneEvent (added for the objective trackers).
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player completed an advancement. */
public class PlayerAdvancementDoneEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Advancement advancement;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) {
        super(who);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
