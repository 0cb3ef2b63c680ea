// Stand-in for the ShadowBattlePass plug-in's pass: net.lorletix.battlepass.api.ShadowBattlePassAPI in memory.
package standin.plugins.battlepass;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.api.ShadowBattlePassAPI;
import net.lorletix.battlepass.api.event.QuestCompleteEvent;

import org.bukkit.entity.Player;

/**
 * Pass XP per player; the tier is XP / XP-per-tier (1000 unless set), capped at the last tier (100).
 * A tier added is XP-per-tier points.
 */
public final class MemoryBattlePass implements ShadowBattlePassAPI {

    public static final int MAX_TIER = 100;

    private final Map<UUID, Long> xp = new ConcurrentHashMap<>();
    private volatile long xpPerTier = 1000;

    @Override
    public void addXp(UUID player, long amount, String source) {
        if (player != null && amount > 0) {
            xp.merge(player, amount, Long::sum);
        }
    }

    @Override
    public void addTiers(UUID player, int tiers, String source) {
        if (tiers > 0) {
            addXp(player, tiers * xpPerTier, source);
        }
    }

    @Override
    public int tier(UUID player) {
        return (int) Math.min(MAX_TIER, xp(player) / xpPerTier);
    }

    /** Stand-in: the pass XP of a player. */
    public long xp(UUID player) {
        return player == null ? 0 : xp.getOrDefault(player, 0L);
    }

    /** Stand-in: how many XP make one tier (at least 1). */
    public void setXpPerTier(long points) {
        this.xpPerTier = Math.max(1, points);
    }

    /**
     * Stand-in: the player completes the pass quest {@code questId}: QuestCompleteEvent fires and,
     * unless cancelled, the quest's {@code rewardXp} go to the pass. Returns whether it counted.
     */
    public boolean completeQuest(Player player, String questId, long rewardXp) {
        QuestCompleteEvent event = new QuestCompleteEvent(player, questId);
        if (!event.callEvent()) {
            return false;
        }
        addXp(player.getUniqueId(), rewardXp, "quest:" + questId);
        return true;
    }
}
