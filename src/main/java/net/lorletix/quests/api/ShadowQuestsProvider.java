/*
 * Exposes a QuestsCore through the public API. The three progress-pushing methods check their
 * arguments on the calling thread, then queue the update on the player's entity scheduler and
 * check again there that the player is still online. Read, trigger and admin methods call core
 * services directly and turn any exception into a neutral value (false, 0, "UNKNOWN"). Triggers,
 * admin calls and the queued tasks report that exception, while reads swallow it silently. The
 * only state held is the core reference.
 */
package net.lorletix.quests.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.objective.ObjectiveTypes;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;
import net.lorletix.quests.quest.QuestProgress;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The actual provider — every call delegates to the live {@link QuestsCore}. */
public final class ShadowQuestsProvider implements ShadowQuestsAPI {

    /**
     * Returned by apiVersion; it is independent of the plugin version string that version() reads
     * from the core.
     */
    private static final int API_VERSION = 1;

    private final QuestsCore core;

    public ShadowQuestsProvider(QuestsCore core) {
        this.core = core;
    }

    @Override
    public String version() {
        return core.version();
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public void fire(Player player, String type, long amount) {
        // A null player or type, or an amount of zero or less, returns before anything is queued,
        // so fire(p, "kill", 0) does nothing.
        if (player == null || type == null || amount <= 0) return;
        core.scheduler().entity(player, () -> {
            try {
                // The player may log out between queueing and running, so online status is checked
                // inside the task. Exceptions are caught here and reported with the type, so none
                // escape into the scheduler.
                if (player.isOnline()) core.objectives().fire(player, type, amount);
            } catch (Exception ex) {
                core.errors().report(ex, "api fire " + type);
            }
        });
    }

    @Override
    public void fireNamed(Player player, String type, long amount, String name) {
        if (player == null || type == null || amount <= 0) return;
        core.scheduler().entity(player, () -> {
            try {
                // The location is read when the task runs, not when the call was made.
                if (player.isOnline()) core.objectives().named(player, type, amount, name, player.getLocation());
            } catch (Exception ex) {
                core.errors().report(ex, "api fireNamed " + type);
            }
        });
    }

    @Override
    public void custom(Player player, String key, long amount) {
        // Only the player and the amount are checked; the key is passed through as given.
        if (player == null || amount <= 0) return;
        core.scheduler().entity(player, () -> {
            try {
                if (player.isOnline()) core.objectives().custom(player, key, amount);
            } catch (Exception ex) {
                core.errors().report(ex, "api custom " + key);
            }
        });
    }

    @Override
    public boolean hasCompleted(UUID player, String questId) {
        try {
            // Any exception from the core lookup yields false and is not reported.
            return core.quests().hasCompleted(player, questId);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int completedEver(UUID player) {
        try {
            return core.quests().completedEver(player);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public double progressOf(UUID player, String questId) {
        try {
            Quest quest = core.quests().quest(questId);
            // The quest is looked up first, so an unknown quest or a null player gives 0 before
            // any Bukkit player lookup happens.
            if (quest == null || player == null) return 0D;
            Player online = Bukkit.getPlayer(player);
            if (online == null) return 0D; // offline progress not exposed here
            QuestProgress progress = core.quests().progressOf(online, quest);
            // A player with no progress record for this quest gets 0. Otherwise the value is
            // whatever the progress record computes for this quest.
            return progress == null ? 0D : progress.ratio(quest);
        } catch (Exception ex) {
            return 0D;
        }
    }

    @Override
    public List<String> questIds() {
        // A new list is built on each call, so callers may modify it freely.
        List<String> out = new ArrayList<>();
        for (Quest quest : core.quests().allQuests()) out.add(quest.id());
        return out;
    }

    @Override
    public List<String> groupIds() {
        List<String> out = new ArrayList<>();
        for (QuestGroup group : core.quests().groups()) out.add(group.id());
        return out;
    }

    @Override
    public List<String> objectiveTypeIds() {
        // Unlike the two lists above, this one is the core's list returned as is.
        return core.objectiveTypes().ids();
    }

    @Override
    public boolean premium() {
        return core.licenses().isPremium();
    }

    @Override
    public String start(Player player, String questId) {
        try {
            // The result is the name() of whatever the core's start returns. Exceptions are
            // reported and become "UNKNOWN".
            return core.quests().start(player, questId).name();
        } catch (Exception ex) {
            core.errors().report(ex, "api start " + questId);
            return "UNKNOWN";
        }
    }

    @Override
    public String claim(Player player, String questId) {
        try {
            return core.quests().claim(player, questId).name();
        } catch (Exception ex) {
            core.errors().report(ex, "api claim " + questId);
            return "UNKNOWN";
        }
    }

    @Override
    public void reset(UUID player) {
        try {
            core.quests().reset(player);
        } catch (Exception ex) {
            core.errors().report(ex, "api reset");
        }
    }

    @Override
    public boolean registerObjectiveType(String id, String filter, String unit, String category) {
        // A null or blank id is rejected before any work and without an error report.
        if (id == null || id.isBlank()) return false;
        try {
            ObjectiveType.Filter parsed;
            try {
                // The filter is trimmed and upper-cased with Locale.ROOT, so " name " matches
                // NAME. Null also means NAME, and any string that is not a constant throws
                // IllegalArgumentException, which is caught below to fall back to NAME.
                parsed = ObjectiveType.Filter.valueOf(
                        filter == null ? "NAME" : filter.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException bad) {
                parsed = ObjectiveType.Filter.NAME;
            }
            // The id is trimmed and lower-cased, so " Shop_Deposit " registers as "shop_deposit".
            // A null or blank unit or category becomes "times" or "other". The icon is always
            // NETHER_STAR, and the remaining arguments are fixed.
            boolean added = core.objectiveTypes().register(new ObjectiveTypes.Simple(
                    id.trim().toLowerCase(Locale.ROOT), parsed,
                    unit == null || unit.isBlank() ? "times" : unit,
                    category == null || category.isBlank() ? "other" : category,
                    Material.NETHER_STAR, List.of(), false, false, false, null));
            // The log line shows the id as passed in, not the normalized form.
            if (added) core.logger().info("API: registered the objective type '" + id + "'.");
            return added;
        } catch (Exception ex) {
            core.errors().report(ex, "api registerObjectiveType " + id);
            return false;
        }
    }
}
