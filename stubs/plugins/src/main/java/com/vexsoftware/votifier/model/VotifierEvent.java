// Stand-in for Votifier's API: com.vexsoftware.votifier.model.VotifierEvent, fired when a vote arrives.
// getVote() is what ShadowQuests's SuiteEventBridge reads.
package com.vexsoftware.votifier.model;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A vote was received. */
public class VotifierEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Vote vote;

    public VotifierEvent(Vote vote) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.vote = vote;
    }

    public Vote getVote() {
        return vote;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
