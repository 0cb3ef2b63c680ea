// Stand-in for the ShadowGames API: net.lorletix.games.api.event.GameMatchEndEvent, fired when a match
// ends. Accessors as ShadowQuests's SuiteEventBridge reads them (the winner is a player name).
package net.lorletix.games.api.event;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A match of a game ended; the winner's name, or null for none. */
public class GameMatchEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String game;
    private final String winner;

    public GameMatchEndEvent(String game, String winner) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.game = game;
        this.winner = winner;
    }

    public String game() {
        return game;
    }

    public String winner() {
        return winner;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
