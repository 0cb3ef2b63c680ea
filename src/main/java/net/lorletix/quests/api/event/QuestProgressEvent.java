/*
 * Progress event that carries the objective's index, its current count and its goal, along with a
 * ratio derived from the two.
 */
package net.lorletix.quests.api.event;

import org.bukkit.entity.Player;

/** Fired when a player's progress on an objective changes; carries no group id. */
public final class QuestProgressEvent extends QuestEvent {

    private final int objectiveIndex;
    private final long current;
    private final long goal;

    public QuestProgressEvent(Player player, String questId, int objectiveIndex, long current, long goal) {
        super(player, questId, null);
        this.objectiveIndex = objectiveIndex;
        this.current = current;
        this.goal = goal;
    }

    public int objectiveIndex() {
        return objectiveIndex;
    }

    public long current() {
        return current;
    }

    public long goal() {
        return goal;
    }

    /**
     * A goal of zero or less yields 0, which avoids dividing by zero. Otherwise the ratio is
     * capped at 1, so 3 of 12 gives 0.25 and 15 of 10 gives 1.0.
     */
    public double ratio() {
        return goal <= 0 ? 0D : Math.min(1D, (double) current / (double) goal);
    }
}
