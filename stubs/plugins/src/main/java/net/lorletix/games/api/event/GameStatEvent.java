// Stand-in for the ShadowGames API: net.lorletix.games.api.event.GameStatEvent, fired when a player's
// game statistic grows. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.games.api.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A statistic ("wins", "played", "kills"...) of a player in a game went up by delta. */
public class GameStatEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String game;
    private final String stat;
    private final long delta;

    public GameStatEvent(UUID player, String game, String stat, long delta) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = player;
        this.game = game;
        this.stat = stat;
        this.delta = delta;
    }

    public UUID player() {
        return player;
    }

    public String game() {
        return game;
    }

    public String stat() {
        return stat;
    }

    public long delta() {
        return delta;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
