/*
 * Answers PlaceholderAPI requests under the shadowquests prefix by reading quest state from the
 * core. onRequest checks, in order, server-wide keys that need no player, keys that work from a
 * stored UUID for offline players, and keys that need an online Player; an unmatched key returns
 * null.
 */
package net.lorletix.quests.integration;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestProgress;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Exposes quest status to scoreboards and boards: %shadowquests_active%,
 * %shadowquests_completed%, %shadowquests_done_id%, %shadowquests_progress_id%,
 * %shadowquests_completed_ever%, %shadowquests_reset_daily%…
 */
public final class QuestsExpansion extends PlaceholderExpansion {

    private final QuestsCore core;

    public QuestsExpansion(QuestsCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        return "shadowquests";
    }

    @Override
    public String getAuthor() {
        return "QuestWorks";
    }

    @Override
    public String getVersion() {
        return core.version();
    }

    @Override
    public boolean persist() {
        // Survives /papi reload.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (params == null) return null;
        // Matching uses the lowercased key, but ids are cut from the raw params, so "Done_Mine"
        // checks the quest id "Mine".
        String key = params.toLowerCase(Locale.ROOT);
        // Global (player-independent) values first.
        switch (key) {
            case "total": return String.valueOf(core.quests().questCount());
            case "reset_daily": return core.cycles().remaining("DAILY");
            case "reset_weekly": return core.cycles().remaining("WEEKLY");
            case "reset_monthly": return core.cycles().remaining("MONTHLY");
            default: break;
        }
        // Past this point a player is needed; with none, every remaining key answers an empty
        // string.
        if (offline == null) return "";

        if (key.equals("completed_ever")) {
            return String.valueOf(core.quests().completedEver(offline.getUniqueId()));
        }
        if (key.startsWith("done_")) {
            String id = params.substring("done_".length());
            boolean done = core.quests().hasCompleted(offline.getUniqueId(), id);
            // Renders message keys rather than fixed words, so the answer follows the message
            // files.
            return core.messages().plain(core.messages().render(offline.getPlayer(),
                    done ? "common.yes-word" : "common.no-word"));
        }

        // Offline players get an empty string for every key below, unknown ones included.
        if (!(offline instanceof Player player)) return "";
        return switch (key) {
            case "active" -> String.valueOf(core.quests().active(player).size());
            case "completed" -> String.valueOf(core.quests().completedCount(player));
            case "claimable" -> String.valueOf(core.quests().claimableCount(player));
            default -> {
                if (key.startsWith("progress_")) {
                    Quest quest = core.quests().quest(params.substring("progress_".length()));
                    // An unknown quest, or one with no progress, reads as "0" rather than null.
                    if (quest == null) yield "0";
                    QuestProgress progress = core.quests().progressOf(player, quest);
                    yield progress == null ? "0"
                            : String.valueOf(NumberUtil.percent(progress.ratio(quest)));
                }
                yield null;
            }
        };
    }
}
