// Stand-in for the ShadowCrazyChest API: com.shadow.crazychest.api.event.CrateOpenEvent (the first of
// the two names SuiteEventBridge tries), fired when a player opens a crate with a key.
package com.shadow.crazychest.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player opens a crate; cancelling it keeps the key. */
public class CrateOpenEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String crate;
    private boolean cancelled;

    public CrateOpenEvent(Player player, String crate) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = player;
        this.crate = crate;
    }

    public Player player() {
        return player;
    }

    public String crate() {
        return crate;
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
