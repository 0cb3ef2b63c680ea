// Stand-in for Paper's API: org.bukkit.event.raid.RaidFinishEvent (added for the objective trackers).
package org.bukkit.event.raid;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A raid was won. */
public class RaidFinishEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Player> winners;

    /** Stand-in constructor: the heroes of the village. */
    public RaidFinishEvent(List<Player> winners) {
        this.winners = winners;
    }

    public List<Player> getWinners() {
        return winners;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
