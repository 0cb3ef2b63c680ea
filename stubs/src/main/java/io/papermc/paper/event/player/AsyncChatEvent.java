// Stand-in for Paper's API: io.papermc.paper.event.player.AsyncChatEvent.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * A player sent a chat line. Fired off the main thread; if not cancelled, the message goes to
 * every viewer.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message,
            Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** The audiences that will receive the message (mutable). */
    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    public Component originalMessage() {
        return originalMessage;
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
