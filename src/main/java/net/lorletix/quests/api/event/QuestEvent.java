/*
 * Base event whose player, quest id and group id are fixed at construction and read through
 * accessors. A single static HandlerList is returned by both getHandlers and getHandlerList.
 */
package net.lorletix.quests.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Base for ShadowQuests events; all subclasses share one handler list. */
public abstract class QuestEvent extends Event {

    /**
     * Because this list is static and lives in the base class, every subclass shares it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String questId;
    private final String groupId;

    protected QuestEvent(Player player, String questId, String groupId) {
        this.player = player;
        this.questId = questId;
        this.groupId = groupId;
    }

    public Player player() {
        return player;
    }

    public String questId() {
        return questId;
    }

    public String groupId() {
        return groupId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
