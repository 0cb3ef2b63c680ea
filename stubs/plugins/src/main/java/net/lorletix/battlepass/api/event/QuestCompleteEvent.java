// Stand-in for the ShadowBattlePass API: net.lorletix.battlepass.api.event.QuestCompleteEvent, fired
// when a player completes one of the pass's own quests. Accessors as BattlePassBridge reads them.
package net.lorletix.battlepass.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A pass quest completed; cancelling it withholds the quest's pass reward. */
public class QuestCompleteEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String questId;
    private boolean cancelled;

    public QuestCompleteEvent(Player player, String questId) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = player;
        this.questId = questId;
    }

    public Player player() {
        return player;
    }

    public String questId() {
        return questId;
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
