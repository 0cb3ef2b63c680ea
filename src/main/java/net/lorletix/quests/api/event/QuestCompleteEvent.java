package net.lorletix.quests.api.event;

import org.bukkit.entity.Player;

/** Fired when a player completes a quest. */
public final class QuestCompleteEvent extends QuestEvent {
    /**
     * Shares QuestEvent's handler list with the other quest events.
     */
    public QuestCompleteEvent(Player player, String questId, String groupId) {
        super(player, questId, groupId);
    }
}
