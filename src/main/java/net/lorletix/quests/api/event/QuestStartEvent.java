package net.lorletix.quests.api.event;

import org.bukkit.entity.Player;

/** Fired when a player starts a quest. */
public final class QuestStartEvent extends QuestEvent {
    /**
     * Shares QuestEvent's handler list with the other quest events.
     */
    public QuestStartEvent(Player player, String questId, String groupId) {
        super(player, questId, groupId);
    }
}
