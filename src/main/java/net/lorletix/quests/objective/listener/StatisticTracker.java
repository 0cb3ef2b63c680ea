package net.lorletix.quests.objective.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.objective.ObjectiveTypes;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;

/**
 * Minutes played, the vanilla experience level and jumps.
 *
 * <p>Playtime is measured by a check every minute: the time each player has been online since the
 * last whole minute counted is turned into whole minutes, and the rest waits for the next check.
 * The ObjectiveBus drops minutes of AFK players. The same check reports every player's level,
 * so a quest handed out after the level was reached still sees it.
 */
public final class StatisticTracker implements TrackerModule {

    private static final long MINUTE_MILLIS = 60_000L;
    private static final long MINUTE_TICKS = 1_200L;

    private final QuestsCore core;
    private final Set<String> types;
    /** Per player: the moment up to which online time has been counted. */
    private final Map<UUID, Long> countedUntil = new ConcurrentHashMap<>();

    public StatisticTracker(QuestsCore core) {
        this.core = core;
        this.types = core.objectiveTypes().ofTracker(ObjectiveTypes.T_STATISTIC);
        // One timer for the server's life; a check with no quest needing it does nothing.
        core.scheduler().globalTimer(this::everyMinute, MINUTE_TICKS, MINUTE_TICKS);
    }

    @Override
    public String id() {
        return "statistic";
    }

    @Override
    public Set<String> types() {
        return types;
    }

    // ---------------------------------------------------------------- playtime and level

    private void everyMinute() {
        boolean playtime = core.quests() != null && core.quests().anyQuestUses("playtime");
        boolean level = core.quests() != null && core.quests().anyQuestUses("vanilla_level");
        if (!playtime) countedUntil.clear();
        if (!playtime && !level) return;
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            long minutes = playtime ? minutesFor(player.getUniqueId(), now) : 0;
            if (minutes <= 0 && !level) continue;
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) return;
                if (minutes > 0) core.objectives().fire(player, "playtime", minutes);
                if (level) core.objectives().fire(player, "vanilla_level", player.getLevel());
            });
        }
        // Players who left while the tracker was not listening for quits.
        countedUntil.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    }

    /** Whole minutes online since the last count; the rest is kept for the next check. */
    private long minutesFor(UUID player, long now) {
        Long since = countedUntil.putIfAbsent(player, now);
        if (since == null) return 0;
        long minutes = (now - since) / MINUTE_MILLIS;
        if (minutes > 0) countedUntil.put(player, since + minutes * MINUTE_MILLIS);
        return minutes;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        countedUntil.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        countedUntil.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLevel(PlayerLevelChangeEvent event) {
        // A level is a state, not an increment: the quest keeps the highest level reported.
        core.objectives().fire(event.getPlayer(), "vanilla_level", event.getNewLevel());
    }

    // ---------------------------------------------------------------- jumps

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStatistic(PlayerStatisticIncrementEvent event) {
        if (event.getStatistic() != Statistic.JUMP) return;
        core.objectives().fire(event.getPlayer(), "jump", event.getNewValue() - event.getPreviousValue());
    }
}
