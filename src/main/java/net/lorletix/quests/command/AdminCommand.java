/*
 * Administers quests: the first argument selects one private handler, and an unrecognised word is
 * echoed back in an unknown-action message. Handlers that act on an online player check their
 * arguments first, then queue the work through the scheduler for that player and check again that
 * the player is still online before touching quest state, replying to the sender they captured
 * earlier. Both resets wait for a confirm callback from the prompt service before they run. Tab
 * completion follows the same action words by argument position, drawing quest ids, group ids,
 * online names and objective-type ids from the same core services.
 */
package net.lorletix.quests.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.ShadowQuestsPlugin;
import net.lorletix.quests.core.command.CommandCtx;
import net.lorletix.quests.core.command.ShadowCommand;
import net.lorletix.quests.gui.TypesMenu;
import net.lorletix.quests.gui.editor.EditorMenu;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.quest.Quest;
import net.lorletix.quests.quest.QuestGroup;
import net.lorletix.quests.quest.QuestProgress;
import net.lorletix.quests.quest.QuestService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /sqadmin} — the administration surface: editor, reload, info, quest and cycle management. */
public final class AdminCommand extends ShadowCommand {

    /**
     * Used only by the reload action, which hands the whole reload to the plugin.
     */
    private final ShadowQuestsPlugin plugin;

    /**
     * All actions share the single admin permission set here; none of the handlers below checks a
     * permission of its own.
     */
    public AdminCommand(QuestsCore core, ShadowQuestsPlugin plugin) {
        super(core, "sqadmin");
        this.plugin = plugin;
        aliases("sqa", "questadmin");
        permission("shadowquests.admin");
        description("ShadowQuests administration");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The empty default sends a bare command to the help message, just like an explicit help
        // or ?.
        switch (ctx.lower(0, "")) {
            case "", "help", "?" -> ctx.msg("admin.help");
            case "editor" -> editor(ctx);
            case "reload" -> reload(ctx);
            case "info" -> info(ctx);
            case "give" -> give(ctx);
            case "complete" -> complete(ctx);
            case "progress" -> progress(ctx);
            case "reset" -> reset(ctx);
            case "resetcycle" -> resetCycle(ctx);
            case "types" -> types(ctx);
            case "quests" -> quests(ctx);
            case "npc" -> npc(ctx);
            case "check" -> check(ctx);
            default -> ctx.msg("command.unknown-action", "action", ctx.lower(0, ""));
        }
    }

    // ---- editor / reload ------------------------------------------------------------------------

    private void editor(CommandCtx ctx) {
        if (!core.settings().editorEnabled()) {
            ctx.msg("admin.editor-disabled");
            return;
        }
        new EditorMenu(core, ctx.player()).open();
    }

    private void reload(CommandCtx ctx) {
        // The start time is taken before the reload begins, so the reported milliseconds cover
        // everything up to the moment the completion callback runs.
        long started = System.currentTimeMillis();
        // The callback reports to this sender rather than reading it from the context again.
        CommandSender sender = ctx.sender();
        plugin.reloadEverything(() -> {
            core.messages().send(sender, "admin.reloaded",
                    "ms", String.valueOf(System.currentTimeMillis() - started),
                    "quests", String.valueOf(core.quests().questCount()),
                    "groups", String.valueOf(core.quests().groups().size()));
            // The problem list is read inside the callback, so it describes the configuration that
            // was just loaded.
            List<String> problems = core.configs().problems();
            if (!problems.isEmpty()) {
                core.messages().send(sender, "admin.config-problems", "count", String.valueOf(problems.size()));
                for (String problem : problems) {
                    core.messages().send(sender, "admin.config-problem-line", "problem", problem);
                }
            }
        });
    }

    // ---- info / check ---------------------------------------------------------------------------

    /** Map statuses that are internal English tokens over to lang-aware text before display. */
    private static final Map<String, String> STATUS_WORDS = Map.ofEntries(
            Map.entry("absent", "admin.status.absent"),
            Map.entry("none", "admin.status.none"),
            Map.entry("off", "admin.status.turned-off"),
            Map.entry("ShadowEssentials missing", "admin.status.essentials-missing"),
            Map.entry("NPC module off", "admin.status.npc-module-off"),
            Map.entry("hook failed", "admin.status.hook-failed"),
            Map.entry("registered", "admin.status.registered"),
            Map.entry("failed", "admin.status.failed"));

    /** An integration status, rendered where the admin reads it. */
    private String status(CommandCtx ctx, String raw) {
        // A null status stays null, and a status that is not in the table is shown unchanged; for
        // example "off" maps to the turned-off key and is rendered as plain text for this sender.
        String key = raw == null ? null : STATUS_WORDS.get(raw);
        return key == null ? raw : core.messages().plain(ctx.sender(), key);
    }

    private void info(CommandCtx ctx) {
        ctx.msg("admin.info-header", "version", core.version());
        ctx.msg("admin.info-quests", "quests", String.valueOf(core.quests().questCount()),
                "groups", String.valueOf(core.quests().groups().size()),
                "skipped", String.valueOf(core.quests().skippedByLimit()));
        // Local-file storage shows a translated label, while any other database shows its own
        // description.
        ctx.msg("admin.info-storage",
                "storage", core.database().usingLocalFile()
                        ? core.messages().plain(ctx.sender(), "admin.storage-local") : core.database().description(),
                "sync", core.sync().status(ctx.sender()));
        ctx.msg("admin.info-cycles", "cycles", core.cycles().status(ctx.sender()));
        ctx.msg("admin.info-trackers", "trackers", core.trackers().status(ctx.sender()));
        ctx.msg("admin.info-license",
                "tier", core.licenses().tierName(ctx.sender()),
                "licence", core.licenses().describe(ctx.sender()));
        // Each integration status goes through the status translation, so known internal tokens
        // reach the admin as localised text.
        ctx.msg("admin.info-integrations",
                "economy", status(ctx, core.economy().status()),
                "permissions", status(ctx, core.permissions().status()),
                "regions", status(ctx, core.regions().status()),
                "crates", status(ctx, core.crates().status()),
                "skyblock", status(ctx, core.skyblock().status()),
                "pass", status(ctx, core.battlePass().status()),
                "scmd", status(ctx, core.commandBridge().status()),
                "items", status(ctx, core.items().status()),
                "mobs", status(ctx, core.mobs().status()),
                "npc", status(ctx, core.npcs().status()),
                "papi", status(ctx, core.placeholders().status()),
                "events", status(ctx, core.suiteEvents().status()));
        ctx.msg("admin.info-players",
                "tracked", String.valueOf(core.quests().trackedPlayers()),
                "drafts", String.valueOf(core.editor().openDrafts()));
        ctx.msg("admin.info-tasks",
                "timers", String.valueOf(core.scheduler().timerCount()),
                "scheduler", core.scheduler().isFolia() ? "Folia" : "Paper");
    }

    /** Walk the loaded content and report what would fail at runtime. */
    private void check(CommandCtx ctx) {
        // Each entry is a message key followed by placeholder name and value pairs, which is the
        // layout the output loop below splits apart.
        List<Object[]> problems = new ArrayList<>();
        for (String problem : core.configs().problems()) {
            problems.add(new Object[]{"admin.check-line", "problem", problem});
        }
        for (Quest quest : core.quests().allQuests()) {
            // Requirement and unlock ids are only checked for whether they resolve to a loaded
            // quest; a missing target gets one entry per bad id.
            for (String required : quest.requires()) {
                if (core.quests().quest(required) == null) {
                    problems.add(new Object[]{"admin.check.requires-missing", "quest", quest.id(), "required", required});
                }
            }
            for (String unlocked : quest.unlocks()) {
                if (core.quests().quest(unlocked) == null) {
                    problems.add(new Object[]{"admin.check.unlocks-missing", "quest", quest.id(), "unlocked", unlocked});
                }
            }
            // A quest bound to an NPC is reported while the NPC integration is unavailable, and
            // the entry includes the translated reason.
            if (quest.npc() != null && !core.npcs().available()) {
                problems.add(new Object[]{"admin.check.npc-missing", "quest", quest.id(),
                        "status", status(ctx, core.npcs().status())});
            }
            if (quest.rewards().isEmpty()) {
                problems.add(new Object[]{"admin.check.no-rewards", "quest", quest.id()});
            }
            // A hidden quest with an empty requires list is reported under the hidden-unreachable
            // key.
            if (quest.hidden() && quest.requires().isEmpty()) {
                problems.add(new Object[]{"admin.check.hidden-unreachable", "quest", quest.id()});
            }
        }
        for (QuestService.MissingBundle missing : core.quests().missingBundles()) {
            // A bundle missing from a group, from another bundle, or from any other owner gets its
            // own message key, chosen by where().
            String key = switch (missing.where()) {
                case "group" -> "admin.check.group-bundle-missing";
                case "bundle" -> "admin.check.nested-bundle-missing";
                default -> "admin.check.bundle-missing";
            };
            problems.add(new Object[]{key, "owner", missing.owner(), "bundle", missing.bundle()});
        }
        for (QuestGroup group : core.quests().groups()) {
            if (group.count() == 0) {
                problems.add(new Object[]{"admin.check.group-empty", "group", group.id()});
            }
            // A repeating group is reported when the licence limits do not include cycles.
            if (group.repeats() && !core.licenses().limits().cycles()) {
                problems.add(new Object[]{"admin.check.cycles-premium", "group", group.id(), "period", group.period()});
            }
        }
        // With nothing to report, the admin gets a single OK line carrying the quest count instead
        // of a header.
        if (problems.isEmpty()) {
            ctx.msg("admin.check-ok", "quests", String.valueOf(core.quests().questCount()));
            return;
        }
        ctx.msg("admin.check-problems", "count", String.valueOf(problems.size()));
        for (Object[] problem : problems) {
            // The key is taken from slot zero and the rest becomes the placeholders; for example
            // {"admin.check.no-rewards", "quest", "q1"} sends that key with quest=q1.
            ctx.msg((String) problem[0], Arrays.copyOfRange(problem, 1, problem.length));
        }
    }

    // ---- give / complete / progress / reset -----------------------------------------------------

    private void give(CommandCtx ctx) {
        // The player and the quest are resolved before scheduling, so a bad quest id fails the
        // command before any task is queued.
        Player target = ctx.onlinePlayer(1);
        Quest quest = quest(ctx, 2);
        // The task runs through the scheduler tied to the target entity, which is why it checks
        // again whether the player is online.
        core.scheduler().entity(target, () -> {
            if (!target.isOnline()) {
                core.messages().send(ctx.sender(), "admin.player-left", "player", target.getName());
                return;
            }
            // The start result is rendered as text for the sender, so refusals appear in the same
            // reply as a successful start.
            QuestService.StartResult result = core.quests().start(target, quest.id());
            core.messages().send(ctx.sender(), "admin.give",
                    "player", target.getName(), "quest", quest.id(), "result", result.text(core.messages(), ctx.sender()));
        });
    }

    private void complete(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(1);
        Quest quest = quest(ctx, 2);
        core.scheduler().entity(target, () -> {
            if (!target.isOnline()) {
                core.messages().send(ctx.sender(), "admin.player-left", "player", target.getName());
                return;
            }
            // If there is no progress yet, or the quest was abandoned, the quest is started and
            // the progress is read again.
            QuestProgress existing = core.quests().progressOf(target, quest);
            if (existing == null || existing.abandoned()) {
                core.quests().start(target, quest.id());
                existing = core.quests().progressOf(target, quest);
            }
            // Failure is reported only when the quest could not be made active; a quest that is
            // already completed passes through to the objective loop.
            if (existing == null || (!existing.active() && !existing.completed())) {
                core.messages().send(ctx.sender(), "admin.complete-failed", "player", target.getName(), "quest", quest.id());
                return;
            }
            for (Objective objective : quest.objectives()) {
                // For example, a goal of 10 with a counter of 4 leaves 6 missing, while a counter
                // of 10 or more skips that objective.
                long missing = objective.goal() - existing.counter(objective.index());
                if (missing <= 0) {
                    continue;
                }
                // Absolute types take the goal itself as the value, and additive types take only
                // the difference; in the example above the absolute type gets 10 and the additive
                // type gets 6.
                long amount = objective.type().absolute() ? objective.goal() : missing;
                // The identity filter sends this amount only to the matching objective, so other
                // objectives of the same type in any quest are left alone.
                core.quests().progress(target, objective.type(), amount, candidate -> candidate == objective);
            }
            // The success message is sent once the loop ends; the handler does not check the
            // resulting state.
            core.messages().send(ctx.sender(), "admin.completed", "player", target.getName(), "quest", quest.id());
        });
    }

    private void progress(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(1);
        String typeId = ctx.str(2);
        long amount = ctx.amount(3);
        // The objective type is checked before scheduling, so an unknown id fails immediately with
        // the type echoed back.
        ObjectiveType type = core.objectiveTypes().get(typeId);
        if (type == null) {
            throw ctx.fail("admin.unknown-type", "type", typeId);
        }
        // Every argument from the fifth on is joined into one target name, so names with spaces
        // work.
        String name = ctx.has(4) ? ctx.rest(4) : null;
        core.scheduler().entity(target, () -> {
            if (!target.isOnline()) {
                core.messages().send(ctx.sender(), "admin.player-left", "player", target.getName());
                return;
            }
            // Without a name the event is fired generically; with a name it is fired as a named
            // event at the player's current location.
            if (name == null) {
                core.objectives().fire(target, type.id(), amount);
            } else {
                core.objectives().named(target, type.id(), amount, name, target.getLocation());
            }
            core.messages().send(ctx.sender(), "admin.progress-sent",
                    "player", target.getName(), "type", type.id(), "amount", String.valueOf(amount));
        });
    }

    private void reset(CommandCtx ctx) {
        // Offline players are allowed here because a reset only needs the UUID.
        OfflinePlayer target = ctx.anyPlayer(1);
        // A player with no known name is shown by UUID in both the confirmation and the result.
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        // The reset runs only in the confirm callback, and the trailing pair fills the player
        // placeholder in the confirmation message.
        core.prompts().ask(ctx.sender(), "admin.reset-confirm",
                () -> {
                    core.quests().reset(target.getUniqueId());
                    core.messages().send(ctx.sender(), "admin.reset-done", "player", name);
                },
                () -> core.messages().send(ctx.sender(), "admin.reset-cancelled"),
                "player", name);
    }

    private void resetCycle(CommandCtx ctx) {
        // Both a missing argument and an unknown group fail before any prompt is shown.
        String groupId = ctx.str(1);
        if (groupId == null) {
            throw ctx.fail("admin.usage-group");
        }
        QuestGroup group = core.quests().group(groupId);
        if (group == null) {
            throw ctx.fail("admin.unknown-group", "group", groupId);
        }
        core.prompts().ask(ctx.sender(), "admin.resetcycle-confirm",
                () -> {
                    core.quests().resetCycle(group.id());
                    // The cycle reset is published through the sync service after the local reset,
                    // tagged "cycle" with the group id.
                    core.sync().publish("cycle", group.id());
                    core.messages().send(ctx.sender(), "admin.resetcycle-done", "group", group.id());
                },
                () -> core.messages().send(ctx.sender(), "admin.reset-cancelled"),
                "group", group.id());
    }

    // ---- reference viewers ----------------------------------------------------------------------

    private void types(CommandCtx ctx) {
        // Players get the menu; any other sender gets a text listing with one line per category.
        if (ctx.sender() instanceof Player player) {
            new TypesMenu(core, player).open();
            return;
        }
        ctx.msg("admin.types-header", "count", String.valueOf(core.objectiveTypes().size()));
        for (String category : core.objectiveTypes().categories()) {
            List<String> ids = new ArrayList<>();
            for (var type : core.objectiveTypes().inCategory(category)) {
                ids.add(type.id());
            }
            ctx.msg("admin.types-line", "category", category, "types", String.join(", ", ids));
        }
    }

    private void quests(CommandCtx ctx) {
        for (QuestGroup group : core.quests().groups()) {
            ctx.msg("admin.quests-group",
                    "group", group.id(), "period", group.period(), "count", String.valueOf(group.count()),
                    "file", group.fileId());
            for (Quest quest : group.questList()) {
                ctx.msg("admin.quests-line", "id", quest.id(),
                        "objectives", String.valueOf(quest.objectives().size()),
                        "rewards", String.valueOf(quest.rewards().size()));
            }
        }
    }

    private void npc(CommandCtx ctx) {
        // With no sub-action the NPC bindings are listed, and any word other than bind or unbind
        // also falls through to the list.
        String what = ctx.lower(1, "list");
        switch (what) {
            case "bind" -> {
                String npcId = ctx.str(2);
                if (npcId == null) {
                    throw ctx.fail("admin.usage-npc");
                }
                Quest quest = quest(ctx, 3);
                // bind returns false for a binding that already exists, which is reported as
                // already bound instead of as an error.
                if (core.npcs().bind(npcId, quest.id())) {
                    ctx.msg("admin.npc-bound", "npc", npcId, "quest", quest.id());
                } else {
                    ctx.msg("admin.npc-already", "npc", npcId, "quest", quest.id());
                }
            }
            case "unbind" -> {
                String npcId = ctx.str(2);
                if (npcId == null) {
                    throw ctx.fail("admin.usage-npc");
                }
                Quest quest = quest(ctx, 3);
                if (core.npcs().unbind(npcId, quest.id())) {
                    ctx.msg("admin.npc-unbound", "npc", npcId, "quest", quest.id());
                } else {
                    ctx.msg("admin.npc-not-bound", "npc", npcId, "quest", quest.id());
                }
            }
            default -> {
                ctx.msg("admin.npc-header", "status", status(ctx, core.npcs().status()));
                for (Map.Entry<String, List<String>> entry : core.npcs().bindings().entrySet()) {
                    ctx.msg("admin.npc-line", "npc", entry.getKey(), "quests", String.join(", ", entry.getValue()));
                }
            }
        }
    }

    /**
     * Reads the quest id at the given argument index; a missing id throws the usage failure and an
     * unknown id throws quest.unknown, which aborts the calling handler.
     */
    private Quest quest(CommandCtx ctx, int index) {
        String id = ctx.str(index);
        if (id == null) {
            throw ctx.fail("admin.usage-quest");
        }
        Quest quest = core.quests().quest(id);
        if (quest == null) {
            throw ctx.fail("quest.unknown", "id", id);
        }
        return quest;
    }

    /**
     * Suggestions depend on the argument position and, after the first position, on the action
     * word already typed.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            return List.of("editor", "reload", "info", "check", "give", "complete", "progress", "reset",
                    "resetcycle", "types", "quests", "npc", "help");
        }
        String action = ctx.lower(0, "");
        if (index == 1) {
            return switch (action) {
                // Reset suggests only online names, even though the reset handler also accepts
                // offline players.
                case "give", "complete", "progress", "reset" -> onlineNames();
                case "resetcycle" -> groupIds();
                case "npc" -> List.of("list", "bind", "unbind");
                default -> List.of();
            };
        }
        if (index == 2) {
            return switch (action) {
                case "give", "complete" -> questIds();
                case "progress" -> core.objectiveTypes().ids();
                // At position 2, npc suggests only NPC ids that already have bindings.
                case "npc" -> new ArrayList<>(core.npcs().bindings().keySet());
                default -> List.of();
            };
        }
        if (index == 3) {
            return switch (action) {
                case "npc" -> questIds();
                // These fixed sample amounts are only suggestions; the handler accepts any amount.
                case "progress" -> List.of("1", "2", "3", "5", "10", "64");
                default -> List.of();
            };
        }
        // The fifth position of progress completes names for the objective type typed at the third
        // position.
        if (index == 4 && action.equals("progress")) {
            return targetNames(ctx.lower(2, ""));
        }
        return List.of();
    }

    /**
     * Target-name completions for {@code /sqa progress}: the sorted, distinct names configured on every
     * objective of the given type across all loaded quests.
     */
    private List<String> targetNames(String typeId) {
        // An empty type id returns no suggestions without scanning the quests.
        if (typeId.isEmpty()) {
            return List.of();
        }
        // The TreeSet removes duplicate names and sorts them, so a name used by several objectives
        // appears only once.
        TreeSet<String> names = new TreeSet<>();
        for (Quest quest : core.quests().allQuests()) {
            for (Objective objective : quest.objectives()) {
                // Objectives with no type are skipped, and the type id is matched
                // case-insensitively against what the admin typed.
                if (objective.type() == null || !objective.type().id().equalsIgnoreCase(typeId)) {
                    continue;
                }
                names.addAll(objective.names());
            }
        }
        return new ArrayList<>(names);
    }

    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        // Suggests every online player name, unfiltered by the partial text.
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    private List<String> questIds() {
        // Lists ids in the order allQuests returns them, without sorting.
        List<String> ids = new ArrayList<>();
        for (Quest quest : core.quests().allQuests()) {
            ids.add(quest.id());
        }
        return ids;
    }

    private List<String> groupIds() {
        // Lists ids in the order groups returns them.
        List<String> ids = new ArrayList<>();
        for (QuestGroup group : core.quests().groups()) {
            ids.add(group.id());
        }
        return ids;
    }
}
