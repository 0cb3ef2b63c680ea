/*
 * Sends quest notifications through the shared message service: start, completion, claim and a
 * delayed join reminder, plus progress lines throttled per objective in a concurrent map keyed by
 * player, quest and objective index. Progress and objective lines are built from describe,
 * typeName and bar, which stay public so other views render objective text the same way. The
 * throttle map is trimmed by forget when a player quits and by an age sweep once it passes 8192
 * entries.
 */
package net.lorletix.quests.notify;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.text.MessageService;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestProgress;

import org.bukkit.entity.Player;

/** Quest notifications: quest-level events (start / completion / claim) and throttled progress updates.
 *  [#describe] and [#bar] are also used for objective lines outside chat. */
public final class NotificationService {

    private final QuestsCore core;
    /** Throttle: the time of the last sent progress message per `player|quest|objective`. */
    private final Map<String, Long> lastProgress = new ConcurrentHashMap<>();

    public NotificationService(QuestsCore core) {
        this.core = core;
    }

    // ===================== events =====================

    /** A progress line for one objective (time-throttled, except for the final step). */
    public void questProgress(Player player, Quest quest, Objective objective, long counter) {
        // When progress announcements are off, nothing is sent and the throttle map is left
        // untouched.
        if (player == null || !core.settings().announceProgress()) return;
        // A counter at or past the goal bypasses the cooldown, so the final step is always
        // announced.
        boolean complete = counter >= objective.goal();
        // The key starts with the player's UUID string, which forget relies on to drop all of a
        // player's keys by prefix.
        String key = player.getUniqueId() + "|" + quest.id() + "|" + objective.index();
        long now = System.currentTimeMillis();
        if (!complete) {
            Long last = lastProgress.get(key);
            // With a 3000 ms cooldown and a message sent at 10000, a report at 12000 is dropped
            // without refreshing the timestamp, and the next one at 13000 or later goes out.
            if (last != null && (now - last) < core.settings().progressCooldownMillis()) return;
        }
        lastProgress.put(key, now);
        // Once more than 8192 keys exist, entries older than five minutes (300000 ms) are removed;
        // recent keys are kept, so the map can stay above that size.
        if (lastProgress.size() > 8192) lastProgress.entrySet().removeIf(e -> now - e.getValue() > 5 * 60_000L);
        // Current is clamped to the goal, so a counter of 12 against a goal of 10 shows 10/10,
        // while percent and bar receive the raw ratio, 1.2 in that case.
        core.messages().send(player, "quest.progress",
            "quest", core.messages().plain(core.messages().parse(quest.display())),
            "objective", describe(player, objective),
            "current", NumberUtil.format(Math.min(counter, objective.goal()), core.messages().locale(player)),
            "goal", NumberUtil.format(objective.goal(), core.messages().locale(player)),
            "percent", String.valueOf(NumberUtil.percent((double) counter / objective.goal())),
            "bar", bar((double) counter / objective.goal()));
    }

    /** Completion of the whole quest (title/subtitle plus one line). */
    public void questComplete(Player player, Quest quest) {
        if (player == null) return;
        String name = core.messages().plain(core.messages().parse(quest.display()));
        core.messages().send(player, "quest.complete", "quest", name);
        if (core.settings().completeTitle()) {
            core.messages().title(player, "quest.complete-title", "quest.complete-subtitle", 300L, 2000L, 500L, "quest", name);
        }
        MessageService.play(player, core.settings().completeSound());
        // Auto-claimed quests stop here without the claim hint that tells the player the quest id.
        if (quest.autoClaim()) return;
        core.messages().send(player, "quest.claim-hint", "quest", name, "id", quest.id());
    }

    /** Claimed reward. */
    public void questClaimed(Player player, Quest quest) {
        if (player == null) return;
        core.messages().send(player, "quest.claimed", "quest", core.messages().plain(core.messages().parse(quest.display())));
    }

    /** Accepted quest. */
    public void questStarted(Player player, Quest quest) {
        if (player == null) return;
        core.messages().send(player, "quest.started", "quest", core.messages().plain(core.messages().parse(quest.display())));
    }

    /** A hint about completed but unclaimed quests, one delayed message on join. */
    public void onJoin(Player player) {
        if (player == null || !core.settings().announceOnJoin()) return;
        // The claimable count is read when the delayed task runs, not at join time.
        core.scheduler().entityLater(player, () -> {
            int done = core.quests().claimableCount(player);
            if (done <= 0) return;
            core.messages().send(player, "quest.join-claimable", "count", String.valueOf(done));
        }, 60L);
    }

    // ===================== objective descriptions =====================

    /** A readable objective description. */
    public String describe(Player viewer, Objective objective) {
        // An explicit description wins; otherwise the text is assembled from the type name, the
        // unit message and the target.
        if (objective.description() != null) return core.messages().plain(core.messages().parse(objective.description()));
        String unit = core.messages().plain(core.messages().render(viewer, "objective.unit." + objective.type().unit()));
        String target = objective.targetText();
        // An empty target text selects the generic message, which has no target placeholder.
        if (target.isEmpty()) {
            return core.messages().plain(core.messages().render(viewer, "objective.generic",
                "type", typeName(viewer, objective), "unit", unit));
        }
        return core.messages().plain(core.messages().render(viewer, "objective.targeted",
            "type", typeName(viewer, objective), "target", target, "unit", unit));
    }

    /** The localized type name; falls back to the raw id with underscores as spaces. */
    public String typeName(Player viewer, Objective objective) {
        String key = "objective.type." + objective.type().id();
        // For example, a type id break_block with no message key falls back to "break block".
        return core.messages().has(key)
            ? core.messages().plain(core.messages().render(viewer, key))
            : objective.type().id().replace('_', ' ');
    }

    /** A single objective line rendered from the "objective.line" message. */
    public String line(Player viewer, Quest quest, QuestProgress progress, Objective objective) {
        // A missing progress record counts as zero, giving 0/goal and an empty-ratio bar.
        long cur = progress == null ? 0L : progress.counter(objective.index());
        return core.messages().plain(core.messages().render(viewer, "objective.line",
            "objective", describe(viewer, objective),
            "current", NumberUtil.format(Math.min(cur, objective.goal()), core.messages().locale(viewer)),
            "goal", NumberUtil.format(objective.goal(), core.messages().locale(viewer)),
            "percent", String.valueOf(NumberUtil.percent((double) cur / objective.goal())),
            "bar", bar((double) cur / objective.goal())));
    }

    public String bar(double ratio) {
        // Bar length and the full and empty characters all come from settings.
        return NumberUtil.bar(ratio, core.settings().barLength(), core.settings().barFull(), core.settings().barEmpty());
    }

    public void forget(UUID player) {
        // Removes every throttle key that begins with this UUID, matching the key format built in
        // questProgress.
        String prefix = player.toString();
        lastProgress.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
