package net.lorletix.quests.reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.gui.ChoiceMenu;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages choice rewards: the player picks one sub-reward in a menu.
 *
 * Open choices per player are kept in memory only. deliverPending grants
 * a random sub-reward for every open choice of an online player.
 */
public final class ChoiceService {
    private final QuestsCore core;

    public record Pending(Reward reward, String source) {}

    /** Unsettled choices per player, in the order they were offered. */
    private final Map<UUID, List<Pending>> waiting = new ConcurrentHashMap<>();

    public ChoiceService(QuestsCore core) {
        this.core = core;
    }

    /**
     * Queues a choice reward for the player and opens its menu after a short delay.
     * Does nothing if the reward has no sub-rewards.
     */
    public void offer(Player player, Reward parent, String source) {
        if (player == null || parent == null) return;
        List<Reward> children = parent.children();
        if (children.isEmpty()) return;
        // The choice is queued before the menu opens, so it stays open if the menu is closed
        // without a pick.
        waiting.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(new Pending(parent, source));

        core.scheduler().entityLater(player, () -> new ChoiceMenu(core, player, parent, source).open(), 5L);
    }

    /** Handles a pick: grants that sub-reward and closes this choice. */
    public void choose(Player player, Reward parent, Reward chosen, String source) {
        if (player == null || chosen == null) return;
        remove(player.getUniqueId(), parent);
        core.rewards().grant(player, List.of(chosen), source);
    }

    public List<Pending> pending(UUID player) {
        // This returns the live list, or an immutable empty list when none are open.
        return waiting.getOrDefault(player, List.of());
    }

    public boolean hasPending(UUID player) {
        return !pending(player).isEmpty();
    }

    /** Upon joining, announces open choices and reopens the first one after a delay. */
    public void onJoin(Player player) {
        List<Pending> open = waiting.get(player.getUniqueId());
        if (open == null || open.isEmpty()) return;
        Pending first = open.get(0);
        core.scheduler().entityLater(player, () -> {
            // The count is read when the task runs, but the menu always shows the choice that was
            // first at join.
            core.messages().send(player, "reward.choice-pending", "count", String.valueOf(open.size()));
            new ChoiceMenu(core, player, first.reward(), first.source()).open();
        }, 80L);
    }

    private void remove(UUID player, Reward parent) {
        List<Pending> open = waiting.get(player);
        if (open == null) return;
        for (int i = 0; i < open.size(); i++) {
            // Entries are matched by identity, and only the first match is removed. The same
            // Reward offered twice needs two picks.
            if (open.get(i).reward() == parent) {
                open.remove(i);
                break;
            }
        }
        // Empty lists are dropped, so pendingCount counts players with open choices, not choices.
        if (open.isEmpty()) waiting.remove(player);
    }

    /** Drops all open choices of a player without granting anything. */
    public void forget(UUID player) {
        waiting.remove(player);
    }

    /** Grants a random sub-reward for every open choice of online players, then clears all open choices. */
    public void deliverPending() {
        if (waiting.isEmpty()) return;
        int filled = 0;
        for (Map.Entry<UUID, List<Pending>> entry : waiting.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Choices of offline players get no grant and are still discarded by the clear below.
            if (player == null) continue;
            for (Pending pending : entry.getValue()) {
                Reward random = core.rewards().draw(pending.reward().children());
                // A null draw is skipped and not counted in the log.
                if (random == null) continue;
                core.rewards().grant(player, List.of(random), pending.source());
                filled++;
            }
        }
        waiting.clear();
        if (filled > 0) {
            core.logger().info("Choice rewards: " + filled + " had not been chosen at shutdown and were drawn at random.");
        }
    }

    public int pendingCount() {
        return waiting.size();
    }
}
