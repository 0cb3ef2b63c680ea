/*
 * Routes the quest command to a sub-action picked by its first argument: opening the quests or
 * chains menu, listing or describing quests, starting, abandoning and claiming them, choosing a
 * message language and, for admins, managing the licence. Each action reads its arguments by index
 * from the CommandCtx and calls services reached through the shared core. All output goes through
 * message keys rather than literal text. Quest-id arguments go through one resolver that throws a
 * context failure for a missing id, an unknown id or a hidden quest the player has not unlocked.
 * Tab completion offers the same action names, then quest ids, language tags or licence
 * sub-actions as the second argument.
 */
package net.lorletix.quests.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.command.CommandCtx;
import net.lorletix.quests.core.command.ShadowCommand;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.gui.ChainsMenu;
import net.lorletix.quests.gui.QuestsMenu;
import net.lorletix.quests.license.LicenseKey;
import net.lorletix.quests.license.LicenseService;
import net.lorletix.quests.license.Limits;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;
import net.lorletix.quests.quest.QuestProgress;
import net.lorletix.quests.quest.QuestService;
import net.lorletix.quests.reward.Reward;

import org.bukkit.entity.Player;

public final class QuestCommand extends ShadowCommand {

    /**
     * Registers the main name with two aliases and the base permission; the license action checks
     * a further admin permission of its own.
     */
    public QuestCommand(QuestsCore core) {
        super(core, "shadowquests");
        aliases("quest", "sq");
        permission("shadowquests.use");
        description("Your quests");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The action is read lowercased with an empty default, so a bare command falls into the ""
        // case and opens the menu, and "LIST" behaves like "list".
        String action = ctx.lower(0, "");
        switch (action) {
            case "" -> open(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "start" -> start(ctx);
            case "abandon" -> abandon(ctx);
            case "claim" -> claim(ctx);
            case "chains" -> chains(ctx);
            case "lang" -> language(ctx);
            case "license" -> license(ctx);
            case "help", "?" -> ctx.msg("command.help");
            default -> ctx.msg("command.unknown-action", "action", action);
        }
    }

    /**
     * Assignment runs before the menu is built, so the menu shows the player's current set of
     * quests.
     */
    private void open(CommandCtx ctx) {
        Player player = ctx.player();
        core.quests().ensureAssigned(player);
        new QuestsMenu(core, player, null).open();
    }

    /**
     * Assigns quests first so the list is never empty only because assignment has not run yet.
     */
    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        core.quests().ensureAssigned(player);
        List<Quest> quests = core.quests().active(player);
        if (quests.isEmpty()) {
            ctx.msg("quest.none");
            return;
        }
        ctx.msg("quest.list-header", "count", String.valueOf(quests.size()));
        for (Quest quest : quests) {
            QuestProgress progress = core.quests().progressOf(player, quest);
            // A quest with no progress record counts as 0 progress and the active state. A
            // completed quest is shown as claimed or claimable depending on its claimed flag.
            double ratio = progress == null ? 0.0 : progress.ratio(quest);
            String state = progress != null && progress.completed()
                    ? (progress.claimed() ? "quest.state-claimed" : "quest.state-claimable") : "quest.state-active";
            ctx.msg("quest.list-line",
                    "quest", core.messages().plain(core.messages().parse(quest.display())),
                    "id", quest.id(),
                    "percent", String.valueOf(NumberUtil.percent(ratio)),
                    "bar", core.notifications().bar(ratio),
                    "state", core.messages().plain(core.messages().render(player, state)));
        }
    }

    /**
     * The quest is resolved before assignment, so a bad id fails without touching the player's
     * quests. The progress passed to each objective line may be null, and the rewards header is
     * sent only when the quest has rewards.
     */
    private void info(CommandCtx ctx) {
        Player player = ctx.player();
        Quest quest = quest(ctx, 1);
        core.quests().ensureAssigned(player);
        QuestProgress progress = core.quests().progressOf(player, quest);
        ctx.msg("quest.info-header", "quest", core.messages().plain(core.messages().parse(quest.display())));
        for (String line : quest.description()) {
            ctx.raw(line);
        }
        for (Objective objective : quest.objectives()) {
            ctx.raw(core.notifications().line(player, quest, progress, objective));
        }
        if (!quest.rewards().isEmpty()) {
            ctx.msg("quest.rewards-header");
            for (Reward reward : quest.rewards()) {
                ctx.msg("quest.reward-line", "reward", core.rewards().describe(player, reward));
            }
        }
        ctx.msg("quest.info-open", "id", quest.id());
    }

    /**
     * A successful start sends nothing from here; only a non-OK result is reported, with its
     * reason rendered for the sender.
     */
    private void start(CommandCtx ctx) {
        Player player = ctx.player();
        Quest quest = quest(ctx, 1);
        QuestService.StartResult result = core.quests().start(player, quest.id());
        String title = core.messages().plain(core.messages().parse(quest.display()));
        if (result != QuestService.StartResult.OK) {
            ctx.msg("quest.start-failed", "quest", title, "reason", result.text(core.messages(), ctx.sender()));
        }
    }

    /**
     * The title is computed once and captured by both callbacks. The abandon runs only when the
     * player confirms, and its boolean result chooses between the success and failure messages.
     */
    private void abandon(CommandCtx ctx) {
        Player player = ctx.player();
        Quest quest = quest(ctx, 1);
        String title = core.messages().plain(core.messages().parse(quest.display()));
        core.prompts().ask(player, "quest.abandon-confirm",
                () -> {
                    if (core.quests().abandon(player, quest.id())) {
                        core.messages().send(player, "quest.abandoned", "quest", title);
                    } else {
                        core.messages().send(player, "quest.abandon-failed", "quest", title);
                    }
                },
                () -> core.messages().send(player, "quest.abandon-cancelled"),
                "quest", title);
    }

    /**
     * Without a quest id every claimable quest is claimed and the count is reported, or "nothing
     * to claim" when the count is 0. With an id, OK sends nothing here and other results map to
     * their own keys; the fallback passes the title, not the raw id, as the "id" value.
     */
    private void claim(CommandCtx ctx) {
        Player player = ctx.player();
        if (!ctx.has(1)) {
            int claimed = core.quests().claimAll(player);
            if (claimed > 0) {
                ctx.msg("quest.claimed-many", "count", String.valueOf(claimed));
            } else {
                ctx.msg("quest.nothing-to-claim");
            }
            return;
        }
        Quest quest = quest(ctx, 1);
        QuestService.ClaimResult result = core.quests().claim(player, quest.id());
        String title = core.messages().plain(core.messages().parse(quest.display()));
        switch (result) {
            case OK -> {
            }
            case NO_SPACE -> ctx.msg("quest.no-space");
            case ALREADY -> ctx.msg("quest.already-claimed");
            case NOT_DONE -> ctx.msg("quest.not-done");
            default -> ctx.msg("quest.unknown", "id", title);
        }
    }

    private void chains(CommandCtx ctx) {
        new ChainsMenu(core, ctx.player()).open();
    }

    /**
     * With no argument the available tags are listed. "auto" is checked first, case-insensitively,
     * and clears the forced language by passing null, so a tag spelled "auto" can never be picked.
     * Otherwise the first tag matching case-insensitively is stored in its own spelling: if a tag
     * is "en_US", typing "EN_US" stores "en_US".
     */
    private void language(CommandCtx ctx) {
        Player player = ctx.player();
        List<String> tags = core.messages().languageTags();
        if (!ctx.has(1)) {
            ctx.msg("command.language-list", "languages", String.join(", ", tags));
            return;
        }
        String wanted = ctx.str(1);
        if (wanted.equalsIgnoreCase("auto")) {
            core.messages().force(player.getUniqueId(), null);
            ctx.msg("command.language-auto");
            return;
        }
        for (String tag : tags) {
            if (tag.equalsIgnoreCase(wanted)) {
                core.messages().force(player.getUniqueId(), tag);
                ctx.msg("command.language-set", "language", tag);
                return;
            }
        }
        ctx.msg("command.language-unknown", "language", wanted, "languages", String.join(", ", tags));
    }

    /**
     * The admin permission is required before any sub-action runs. A missing or unrecognised
     * sub-action falls through to the status report. Activate takes ctx.rest(2) rather than
     * str(2), the remainder from the third argument on.
     */
    private void license(CommandCtx ctx) {
        ctx.require("shadowquests.admin.license");
        String what = ctx.lower(1, "");
        switch (what) {
            case "claim" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.claim-usage");
                    return;
                }
                core.licenses().claim(ctx.sender(), ctx.str(2));
            }
            case "activate", "set" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.activate-usage");
                    return;
                }
                LicenseKey.Result result = core.licenses().activate(ctx.rest(2));
                if (result.ok()) {
                    ctx.msg("license.activate-ok", "licence", core.licenses().summary(ctx.sender(), result.license()));
                    ctx.msg("license.tier", "tier", core.licenses().tierName(ctx.sender()));
                } else {
                    ctx.msg("license.activate-failed", "reason", core.licenses().reasonText(ctx.sender(), result.status()));
                }
            }
            case "refresh" -> {
                core.licenses().reload();
                ctx.msg("license.refreshed", "tier", core.licenses().tierName(ctx.sender()));
            }
            default -> status(ctx);
        }
    }

    /**
     * The quest limit is shown as the localised "unlimited" word or as the number. The remaining
     * grace days are added only while the licence service is in the GRACE state.
     */
    private void status(CommandCtx ctx) {
        Limits limits = core.licenses().limits();
        ctx.msg("license.status-header");
        ctx.msg("license.status-tier",
                "tier", core.licenses().tierName(ctx.sender()),
                "state", core.licenses().stateName(ctx.sender()),
                "reason", core.messages().plain(core.messages().render(ctx.sender(), core.licenses().reasonKey())));
        ctx.msg("license.status-licence", "licence", core.licenses().describe(ctx.sender()));
        ctx.msg("license.status-key", "key", core.licenses().maskedKey());
        ctx.msg("license.status-fingerprint", "fingerprint", core.licenses().fingerprint());
        ctx.msg("license.status-limits",
                "quests", limits.unlimited() ? core.messages().plain(ctx.sender(), "license.unlimited") : String.valueOf(limits.maxQuests()),
                "cycles", yesNo(ctx, limits.cycles()),
                "mysql", yesNo(ctx, limits.mysql()),
                "network", yesNo(ctx, limits.network()));
        if (core.licenses().state() == LicenseService.State.GRACE) {
            ctx.msg("license.status-grace", "days", String.valueOf(core.licenses().graceDaysLeft()));
        }
    }

    /**
     * Renders the yes or no word in the sender's language and strips formatting so it fits inside
     * another message.
     */
    private String yesNo(CommandCtx ctx, boolean value) {
        return core.messages().plain(core.messages().render(ctx.sender(), value ? "common.yes-word" : "common.no-word"));
    }

    /**
     * Checks run in order: missing id, then unknown id, then hidden and not visible. Each check
     * throws, so a caller always gets a non-null quest.
     */
    private Quest quest(CommandCtx ctx, int index) {
        String id = ctx.str(index);
        if (id == null) {
            throw ctx.fail("quest.usage-id", "label", core.messages().label());
        }
        Quest quest = core.quests().quest(id);
        if (quest == null) {
            throw ctx.fail("quest.unknown", "id", id);
        }
        // Hidden quests the player cannot see yet are reported as unknown.
        Player player = ctx.playerOrNull();
        // Without a player, for example from the console, hidden quests are resolved like any
        // other.
        if (player != null && quest.hidden() && !visible(player, quest)) {
            throw ctx.fail("quest.unknown", "id", id);
        }
        return quest;
    }

    /**
     * Every required quest must be completed. If the quest has requirements and all are met, it is
     * visible. With no requirements, it is visible only when the player already has progress on
     * it. For example, a hidden quest with no requirements and no progress returns false, so it is
     * reported as unknown.
     */
    private boolean visible(Player player, Quest quest) {
        for (String required : quest.requires()) {
            if (!core.quests().hasCompleted(player.getUniqueId(), required)) {
                return false;
            }
        }
        return !quest.requires().isEmpty() || core.quests().progressOf(player, quest) != null;
    }

    /**
     * The first argument offers the fixed action names, with "license" added only for holders of
     * the admin permission; "?" is accepted by run but not offered here. The partial text is not
     * used for filtering in this method.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> actions = new ArrayList<>(List.of("list", "info", "start", "abandon", "claim", "chains", "lang", "help"));
            if (ctx.permission("shadowquests.admin.license")) {
                actions.add("license");
            }
            return actions;
        }
        String action = ctx.lower(0, "");
        if (index == 1) {
            switch (action) {
                // A sender that is not a player gets every quest id, hidden ones included. A
                // player gets their active quests first, then the non-hidden quests not yet
                // listed, so a hidden quest shows up only while it is active and each id appears
                // once.
                case "info", "start", "abandon", "claim" -> {
                    List<String> ids = new ArrayList<>();
                    Player player = ctx.playerOrNull();
                    if (player == null) {
                        for (Quest quest : core.quests().allQuests()) {
                            ids.add(quest.id());
                        }
                        return ids;
                    }
                    for (Quest quest : core.quests().active(player)) {
                        ids.add(quest.id());
                    }
                    for (Quest quest : core.quests().allQuests()) {
                        if (!quest.hidden() && !ids.contains(quest.id())) {
                            ids.add(quest.id());
                        }
                    }
                    return ids;
                }
                case "lang" -> {
                    List<String> tags = new ArrayList<>(core.messages().languageTags());
                    tags.add("auto");
                    return tags;
                }
                case "license" -> {
                    return List.of("claim", "activate", "refresh");
                }
                default -> {
                    return List.of();
                }
            }
        }
        return List.of();
    }

    /**
     * Collects group ids in the order the quest service returns its groups.
     */
    List<String> groupIds() {
        List<String> ids = new ArrayList<>();
        for (QuestGroup group : core.quests().groups()) {
            ids.add(group.id());
        }
        return ids;
    }
}
