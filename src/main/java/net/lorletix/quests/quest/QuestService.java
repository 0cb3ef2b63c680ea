package net.lorletix.quests.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.api.event.QuestCompleteEvent;
import net.lorletix.quests.api.event.QuestProgressEvent;
import net.lorletix.quests.api.event.QuestStartEvent;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.storage.Schema;
import net.lorletix.quests.core.text.MessageService;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.objective.ObjectiveType;
import net.lorletix.quests.reward.Reward;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Loads the quest groups and keeps every player's quest state.
 *
 * <p>Player data is <b>loaded lazily</b>, only for who plays; progress goes
 * through a per-player <b>index from objective type to (quest, objective)</b>;
 * and <b>counter changes are coalesced in memory and written in batches</b>
 * when flushed.
 */
public final class QuestService {

    private final QuestsCore core;

    /** One objective of one quest that an objective type feeds. */
    private record Hook(String questId, int objectiveIndex) {}

    private final Map<String, QuestGroup> groups = new LinkedHashMap<>();
    private final Map<String, Quest> byId = new ConcurrentHashMap<>();

    /** Per-player state, loaded on demand. */
    private static final class Holder {
        /** the cycle of each group, group-id -> cycle key. */
        final Map<String, String> cycles = new ConcurrentHashMap<>();
        /** the active quests of each group, group-id -> quest ids. */
        final Map<String, List<String>> assigned = new ConcurrentHashMap<>();
        /** one progress per quest *and cycle*: "quest@cycle" -> progress. */
        final Map<String, QuestProgress> progress = new ConcurrentHashMap<>();
        /** the index: objective type -> who to notify when it happens. */
        final Map<String, List<Hook>> index = new ConcurrentHashMap<>();
        /** how many times that quest was done, quest-id -> count (the "repeat" limit). */
        final Map<String, Integer> completions = new ConcurrentHashMap<>();
        /** the quests ever completed, in any cycle: what requirements are checked against. */
        final Set<String> everDone = ConcurrentHashMap.newKeySet();
        volatile boolean loaded;
    }

    private final Map<UUID, Holder> players = new ConcurrentHashMap<>();
    /** the data of who has just left: kept until the flush ends, so a login in
     *  between does not read the database and lose progress. */
    private final Map<UUID, Holder> saving = new ConcurrentHashMap<>();

    /** every objective type in use by some loaded quest: the only ones tracked. */
    private final Set<String> usedTypes = ConcurrentHashMap.newKeySet();

    /** how many quests the licence limit did not load. */
    private int skippedByLimit;

    public QuestService(QuestsCore core) {
        this.core = core;
    }

    /** Reloads every quests/*.yml: new ones are added, edited ones replaced. */
    public void load() {
        groups.clear();
        byId.clear();
        usedTypes.clear();
        skippedByLimit = 0;

        int loaded = 0;
        for (ConfigFile file : core.configs().inFolder("quests")) {
            QuestGroup group = QuestGroup.parse(core, file);
            if (group == null) continue;

            if (groups.containsKey(group.id())) {
                core.logger().warning("[quest] two files declare the group '" + group.id() + "'. Only "
                        + groups.get(group.id()).fileId() + " is used.");
                continue;
            }
            groups.put(group.id(), group);

            /* the ceiling on how many quests are loaded: the extra ones are
             * removed from their group in memory only, the files are not touched. */
            List<String> tooMany = new ArrayList<>();
            // The quests are iterated over a copy. The ones over the ceiling are removed from the
            // group after the loop, so assign and topUp never see them.
            for (Quest quest : new ArrayList<>(group.quests().values())) {
                // Only quests actually indexed count toward the ceiling. A duplicate id does not
                // use up a slot.
                if (!core.licenses().limits().allowsAnotherQuest(loaded)) {
                    tooMany.add(quest.id());
                    continue;
                }
                if (byId.putIfAbsent(quest.id(), quest) != null) {
                    core.logger().warning("[quest] the id '" + quest.id()
                            + "' appears in more than one group. Ids must be unique.");
                    group.remove(quest.id());
                    continue;
                }
                loaded++;
                for (Objective objective : quest.objectives()) usedTypes.add(objective.type().id());
                // A quest with an NPC set needs talk_npc tracked even without such an objective.
                if (quest.npc() != null && !quest.npc().isBlank()) usedTypes.add("talk_npc");
            }
            for (String questId : tooMany) {
                group.remove(questId);
                skippedByLimit++;
            }
        }

        if (skippedByLimit > 0) {
            core.logger().info("[free] " + skippedByLimit + " quests beyond the ceiling of "
                    + core.licenses().limits().maxQuests() + " were not loaded. The files were not"
                    + " touched: with a Premium licence they come back by themselves.");
        }

        warnMissingBundles();

        /* only the counters that someone is collecting. */
        core.trackers().sync(usedTypes);

        /* rebuild the index without losing who has already progressed. */
        flush();
        players.clear();
        reassignEveryone();
    }

    private void reassignEveryone() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player is reassigned on that player's own scheduler, checking again that they
            // are still online when the task runs.
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) ensureAssigned(player);
            });
        }
    }

    /** Whether some loaded quest needs this objective type. */
    public boolean anyQuestUses(String typeId) {
        return typeId != null && usedTypes.contains(typeId);
    }

    /** The objective types in use by loaded quests. */
    public Set<String> usedTypes() {
        return usedTypes;
    }

    public Collection<QuestGroup> groups() { return groups.values(); }

    /** The groups that THIS player can see: active conditions included. */
    public List<QuestGroup> visibleGroups(Player player) {
        List<QuestGroup> result = new ArrayList<>();
        for (QuestGroup group : groups.values()) {
            // The location is passed as null, so the group's conditions are evaluated without one.
            // Groups are shown by ascending order().
            if (!Conditions.all(core, group.conditions(), player, null)) continue;
            result.add(group);
        }
        result.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return result;
    }

    public QuestGroup group(String id) { return groups.get(id); }
    public Quest quest(String id) { return byId.get(id); }

    public Collection<Quest> allQuests() { return byId.values(); }
    public int questCount() { return byId.size(); }

    /** Quests beyond the free ceiling: counted, not deleted. */
    public int skippedByLimit() { return skippedByLimit; }

    /** A granted bundle that rewards.yml does not have: that grant does nothing. */
    public record MissingBundle(String where, String owner, String bundle) {}

    /** Every missing bundle, found where it is used: a quest or a group
     *  granting it, or a bundle nesting it. {@link #load()} warns about it. */
    public List<MissingBundle> missingBundles() {
        List<MissingBundle> out = new ArrayList<>();
        for (Quest quest : byId.values()) {
            for (String id : core.rewards().missingBundles(quest.rewards()))
                out.add(new MissingBundle("quest", quest.id(), id));
        }
        for (QuestGroup group : groups.values()) {
            List<Reward> named = new ArrayList<>();
            for (String line : group.completionRewards()) {
                if (line == null
                        || !line.trim().toLowerCase(Locale.ROOT).matches("(bundle|preset|pack)\\s*:.*")) continue;
                Reward reward = Reward.parse(core, line, group.id() + " completion");
                if (reward != null) named.add(reward);
            }
            for (String id : core.rewards().missingBundles(named))
                out.add(new MissingBundle("group", group.id(), id));
        }
        /* a bundle nesting another that is not in the file: listed as "bundle". */
        core.rewards().missingInsideBundles().forEach((bundle, ids) -> {
            for (String id : ids) out.add(new MissingBundle("bundle", bundle, id));
        });
        return out;
    }

    /** Warns once per load which bundles are missing, and which quests,
     *  groups or bundles name them. */
    private void warnMissingBundles() {
        // The TreeMap sorts the warnings by bundle name.
        Map<String, List<String>> users = new TreeMap<>();
        for (MissingBundle missing : missingBundles()) {
            String who = switch (missing.where()) {
                case "group" -> "group " + missing.owner();
                case "bundle" -> "bundle " + missing.owner();
                default -> missing.owner();
            };
            users.computeIfAbsent(missing.bundle(), ignored -> new ArrayList<>()).add(who);
        }
        for (var entry : users.entrySet()) {
            List<String> who = entry.getValue();
            // At most 8 names are listed. Example: 11 users print the first 8, then "and 3 more".
            String names = who.size() <= 8
                    ? String.join(", ", who)
                    : String.join(", ", who.subList(0, 8)) + " and " + (who.size() - 8) + " more";
            core.logger().warning("[reward] rewards.yml has no bundle '" + entry.getKey()
                    + "', named by " + names + ": that reward is never given. Add the bundle to"
                    + " rewards.yml (the shipped file, with every bundle, is .defaults/rewards.yml)"
                    + " or change the reward. /sqa check lists them again.");
        }
    }

    /** The cycle key of this group now. */
    public String cycleOf(QuestGroup group) {
        /* outside Premium a repeating group does not rotate: it stays on the
         * "once" cycle and keeps its progress. */
        if (group.repeats() && !core.licenses().limits().cycles()) {
            // add returns true only the first time for a group id, so the notice is logged once
            // per group for the life of this service.
            if (cycleWarned.add(group.id())) {
                core.logger().info("[free] the group '" + group.id() + "' is " + group.period()
                        + ", but automatic cycles are a Premium feature: its quests stay assigned"
                        + " and do not reset by themselves.");
            }
            // "once" is also the cycle used when a quest has no group or the player has no holder.
            return "once";
        }
        return core.cycles().keyOf(group.period());
    }

    /** Groups already warned about the above: the log says it once per group. */
    private final Set<String> cycleWarned =
            ConcurrentHashMap.newKeySet();

    /** When this group's cycle ends, or 0 when it does not rotate. */
    public long cycleEnd(QuestGroup group) {
        // 0 means the cycle has no end, matching the fixed "once" cycle above.
        if (group.repeats() && !core.licenses().limits().cycles()) return 0L;
        return core.cycles().endOf(group.period());
    }

    // ---------------------------------------------------------------- players

    private Holder holder(UUID player) {
        /* a player that re-joined WHILE their old disconnection was still being
         * saved: their data is still in memory, not yet flushed. Reading the
         * database instead would miss that progress, so take the data back. */
        Holder inFlight = saving.remove(player);
        // The holder goes back into players before anything else reads it. The counters it still
        // has pending are flushed later from there, not lost.
        if (inFlight != null) {
            players.put(player, inFlight);
            return inFlight;
        }

        // computeIfAbsent runs the database load at most once per player while the holder is
        // absent. loaded is set only after all three queries have filled it.
        return players.computeIfAbsent(player, uuid -> {
            Holder created = new Holder();
            loadFromDatabase(uuid, created);
            created.loaded = true;
            return created;
        });
    }

    private void loadFromDatabase(UUID player, Holder holder) {
        String uuid = player.toString();

        core.database().query(
                "SELECT pool, cycle, quests FROM " + core.database().tActive + " WHERE uuid = ?",
                rows -> {
                    holder.cycles.put(rows.getString(1), rows.getString(2));
                    holder.assigned.put(rows.getString(1), splitIds(rows.getString(3)));
                    return null;
                }, uuid);

        core.database().query(
                "SELECT quest, cycle, state, assigned_at, done_at, claimed_at, completions FROM "
                        + core.database().tQuests + " WHERE uuid = ?",
                rows -> {
                    String questId = rows.getString(1);
                    Quest quest = byId.get(questId);
                    // An unknown quest still gets a progress object, with one counter slot. Its
                    // row is kept in memory and can still be flushed.
                    int size = quest == null ? 1 : quest.objectives().size();

                    QuestProgress progress = new QuestProgress(questId, rows.getString(2), size);
                    progress.state(rows.getInt(3));
                    progress.assignedAt(rows.getLong(4));
                    progress.doneAt(rows.getLong(5));
                    progress.claimedAt(rows.getLong(6));
                    progress.completions(rows.getInt(7));
                    progress.clean(); //just read: it is already in the database

                    holder.progress.put(key(questId, progress.cycle()), progress);

                    /* tally the completions rather than a flag: each row carries the running
                     * total, so the highest per quest is how many times it was done. */
                    // A parked or abandoned row (state 3) is done only if it was completed before.
                    // A group bonus marker is no quest done.
                    if (!questId.startsWith("__group__")
                            && (progress.completed() || progress.completions() > 0)) {
                        holder.everDone.add(questId);
                        // A done row with a completions column of 0 still counts as one
                        // completion. Rows from later cycles carry the earlier ones.
                        holder.completions.merge(questId, Math.max(1, rows.getInt(7)), Math::max);
                    }
                    return null;
                }, uuid);

        core.database().query(
                "SELECT quest, cycle, obj, amount FROM " + core.database().tProgress + " WHERE uuid = ?",
                rows -> {
                    // Counter rows are matched only against progress created by the previous
                    // query. A counter row with no quest row for the same quest and cycle is
                    // ignored.
                    QuestProgress progress = holder.progress.get(key(rows.getString(1), rows.getString(2)));
                    if (progress != null) progress.load(rows.getInt(3), rows.getLong(4));
                    return null;
                }, uuid);

        // Loading is followed by clean() so the counters just read are not pending. flushPlayer
        // writes pending values as increments and would add them to the database a second time.
        for (QuestProgress progress : holder.progress.values()) progress.clean();
    }

    private static List<String> splitIds(String raw) {
        List<String> result = new ArrayList<>();
        // null or blank gives an empty list. For example, "a, ,b" gives [a, b].
        if (raw == null || raw.isBlank()) return result;
        for (String piece : raw.split(",")) {
            String trimmed = piece.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    /** Key of the progress: a quest *in a cycle*, not the quest alone. */
    private static String key(String questId, String cycle) {
        // Example: quest "q1" in cycle "once" is stored under "q1@once". The same quest in another
        // cycle has its own progress.
        return questId + "@" + cycle;
    }

    /** The cycle that governs this quest for that player: the one stored for its pool. */
    public String cycleOf(Player player, Quest quest) {
        if (player == null || quest == null) return "once";
        Holder holder = players.get(player.getUniqueId());
        return holder == null ? "once" : cycleFor(holder, quest);
    }

    /** The cycle that governs this quest for that player: the one stored for its pool. */
    private String cycleFor(Holder holder, Quest quest) {
        // The cycle stored for the pool wins over the current one. Until ensureAssigned rolls the
        // group, a player keeps progressing in the old cycle.
        String stored = holder.cycles.get(quest.groupId());
        if (stored != null) return stored;
        QuestGroup group = groups.get(quest.groupId());
        return group == null ? "once" : cycleOf(group);
    }

    // -------------------------------------------------------------- assigning

    /** Brings the active quests of this player up to date with the groups. */
    public void ensureAssigned(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        Holder holder = holder(uuid);
        boolean changed = false;

        for (QuestGroup group : visibleGroups(player)) {
            if (!group.autoAssign()) continue;

            String cycle = cycleOf(group);
            String stored = holder.cycles.get(group.id());
            List<String> current = holder.assigned.get(group.id());

            /* groups that hand out everything, and non-repeating sequential ones,
             * grow as more quests become eligible within the same cycle. */
            boolean growing = group.all() || (group.sequential() && !group.repeats());

            // The group is already rolled for this cycle and holds quests, so only growing groups
            // get topped up. A changed cycle or an empty list goes to a full assign.
            if (cycle.equals(stored) && current != null && !current.isEmpty()) {
                if (growing && topUp(player, group, cycle, holder, current)) changed = true;
                continue;
            }

            // The new-cycle message is sent only when a different cycle was stored before. The
            // first assignment to a player is silent.
            assign(player, group, cycle, holder, stored != null && !cycle.equals(stored));
            changed = true;
        }

        // An empty index is rebuilt even without changes, which covers a holder just reloaded from
        // the database.
        if (changed || holder.index.isEmpty()) rebuildIndex(uuid, holder);
    }

    /** Adds the quests that became eligible to a group already assigned in
     *  this cycle, up to the group's size. Returns false when nothing was
     *  added. Never removes anything: that is the reset's job. */
    private boolean topUp(Player player, QuestGroup group, String cycle, Holder holder,
                          List<String> current) {
        UUID uuid = player.getUniqueId();

        /* what is running right now: a slot still held by a quest nobody has
         * finished, so the group honours its `size` through progression. */
        List<String> active = new ArrayList<>(current);
        // Only assigned quests that are not yet completed count against size. Completed ones stay
        // in the list but free their slot.
        int running = 0;
        for (String id : active) {
            QuestProgress already = holder.progress.get(key(id, cycle));
            if (already != null && already.completed()) continue;
            running++;
        }

        List<Quest> added = new ArrayList<>();
        for (Quest candidate : group.quests().values()) {
            // Groups with all() ignore size and take every eligible quest.
            if (!group.all() && running >= group.size()) break;
            if (active.contains(candidate.id())) continue;
            /* only the quest that was actually loaded can be assigned. */
            if (byId.get(candidate.id()) != candidate) continue;
            if (candidate.hidden() && !unlockedByChain(uuid, candidate)) continue;
            if (!meetsRequirements(uuid, candidate)) continue;
            if (!Conditions.all(core, candidate.conditions(), player, null)) continue;
            if (exhausted(holder, candidate)) continue;
            /* a sequential group skips quests already completed. */
            if (group.sequential() && hasCompleted(uuid, candidate.id())) continue;
            active.add(candidate.id());
            added.add(candidate);
            running++;
        }
        if (added.isEmpty()) return false;

        holder.assigned.put(group.id(), active);
        for (Quest quest : added) {
            // computeIfAbsent keeps any progress already held for this quest and cycle. Counters
            // survive a reassignment within the same cycle.
            holder.progress.computeIfAbsent(key(quest.id(), cycle), id -> {
                QuestProgress progress = new QuestProgress(quest.id(), cycle, quest.objectives().size());
                progress.completions(holder.completions.getOrDefault(quest.id(), 0));
                // State 3 is the same state abandon() sets. A quest that does not start by itself
                // waits for start(), which resumes it from there.
                if (!quest.autoStart()) progress.state(QuestProgress.ABANDONED);
                progress.touch();
                return progress;
            });
        }
        saveAssignment(uuid, group.id(), cycle, active);
        return true;
    }

    private void assign(Player player, QuestGroup group, String cycle, Holder holder, boolean announce) {
        /* who is eligible right now: quest chain, requirements, conditions, and
         * not having used up their attempts. */
        List<Quest> candidates = new ArrayList<>();
        for (Quest quest : group.quests().values()) {
            if (quest.hidden() && !unlockedByChain(player.getUniqueId(), quest)) continue;
            if (!meetsRequirements(player.getUniqueId(), quest)) continue;
            if (!Conditions.all(core, quest.conditions(), player, null)) continue;
            /* already used up the attempts it had: out of this cycle. A quest
             * with no limit is never excluded here. */
            if (exhausted(holder, quest)) continue;
            candidates.add(quest);
        }

        List<String> chosen = new ArrayList<>();
        // Without all(), at most size quests are handed out, or fewer when fewer are eligible.
        int wanted = group.all() ? candidates.size() : Math.min(group.size(), candidates.size());

        if (group.sequential()) {
            for (Quest quest : candidates) {
                if (chosen.size() >= wanted) break;
                /* sequential: the first eligible quests, in order, not yet completed. */
                if (hasCompleted(player.getUniqueId(), quest.id())) continue;
                chosen.add(quest.id());
            }
        } else if (group.all()) {
            for (Quest quest : candidates) chosen.add(quest.id());
        } else {
            /* weighted draw without replacement, seeded per player, cycle and group. */
            chosen.addAll(drawWeighted(candidates, wanted, player.getUniqueId(), cycle, group.id()));
        }

        // The cycle is stored before saving, so cycleFor reads this cycle for the group's quests
        // from now on.
        holder.cycles.put(group.id(), cycle);
        holder.assigned.put(group.id(), chosen);

        for (String questId : chosen) {
            Quest quest = byId.get(questId);
            if (quest == null) continue;
            holder.progress.computeIfAbsent(key(questId, cycle), id -> {
                QuestProgress progress = new QuestProgress(questId, cycle, quest.objectives().size());
                progress.completions(holder.completions.getOrDefault(questId, 0));
                if (!quest.autoStart()) progress.state(QuestProgress.ABANDONED);
                progress.touch();
                return progress;
            });
        }

        saveAssignment(player.getUniqueId(), group.id(), cycle, chosen);

        if (announce && core.settings().announceReset())
            core.messages().send(player, "quest.new-cycle", "group",
                    core.messages().plain(core.messages().parse(group.display())),
                    "count", String.valueOf(chosen.size()));
    }

    /** Per group, an extra value mixed into the draw seed: {@link #resetCycle}
     *  replaces it so the next draw differs from the previous one. */
    private final Map<String, Long> rerolls = new ConcurrentHashMap<>();

    /**
     * Draws {@code wanted} quests from {@code candidates}, each weighted by its
     * {@code weight:}, without replacement.
     *
     * <p>The stream is seeded from the player, the cycle, the group and its
     * reroll value, so the same inputs always draw the same quests.
     */
    private List<String> drawWeighted(List<Quest> candidates, int wanted, UUID player,
                                      String cycle, String groupId) {
        List<Quest> pool = new ArrayList<>(candidates);
        List<String> chosen = new ArrayList<>();

        // The seed mixes player, cycle and group hashes with the reroll value. The same player,
        // cycle and group always draw the same quests until resetCycle stores a new reroll.
        // Reassigning the group therefore redraws identically.
        long seed = player.hashCode() * 31L + cycle.hashCode() * 17L + groupId.hashCode()
                + rerolls.getOrDefault(groupId, 0L);
        Random random = new Random(seed);

        // The draw stops early when the pool runs dry, so fewer than wanted can be chosen.
        while (chosen.size() < wanted && !pool.isEmpty()) {
            double total = 0.0;
            // A negative weight counts as zero, both in the total and in the walk below.
            for (Quest quest : pool) total += Math.max(0.0, quest.weight());

            if (total <= 0.0) {
                /* nothing weighs anything: falls back to uniform rather than
                 * handing out nothing at all. */
                chosen.add(pool.remove(random.nextInt(pool.size())).id());
                continue;
            }

            // The target lands in [0, total). The walk subtracts weights until it crosses zero.
            // With weights 3 and 1, total 4: a target of 2.5 picks the first quest, and 3.5 goes
            // on to the second. If rounding never reaches zero, nothing is taken and the while
            // loop draws again.
            double target = random.nextDouble() * total;
            for (int i = 0; i < pool.size(); i++) {
                target -= Math.max(0.0, pool.get(i).weight());
                if (target <= 0.0) {
                    chosen.add(pool.remove(i).id());
                    break;
                }
            }
        }
        return chosen;
    }

    private boolean meetsRequirements(UUID player, Quest quest) {
        for (String required : quest.requires()) {
            if (!hasCompleted(player, required)) return false;
        }
        return true;
    }

    private boolean unlockedByChain(UUID player, Quest quest) {
        /* a hidden quest is unlocked only through its requirements, all completed */
        if (quest.requires().isEmpty()) return false;
        return meetsRequirements(player, quest);
    }

    /**
     * Whether this quest has used up the completions it was configured with.
     * A limit of zero or less means it never runs out.
     */
    private boolean exhausted(Holder holder, Quest quest) {
        if (quest.maxCompletions() <= 0) return false;
        return holder.completions.getOrDefault(quest.id(), 0) >= quest.maxCompletions();
    }

    private void rebuildIndex(UUID player, Holder holder) {
        /* built aside first, then copied into the player's index. */
        Map<String, List<Hook>> fresh = new ConcurrentHashMap<>();

        for (var entry : holder.assigned.entrySet()) {
            // The key is built with the cycle stored for the group. Progress held under another
            // cycle is not found and gets no hooks.
            String cycle = holder.cycles.get(entry.getKey());
            for (String questId : entry.getValue()) {
                Quest quest = byId.get(questId);
                if (quest == null) continue;
                QuestProgress progress = holder.progress.get(key(questId, cycle));
                // Only quests in an active state get hooks. Completed, claimed or parked quests
                // receive no events until something rebuilds the index.
                if (progress == null || !progress.active()) continue;

                for (Objective objective : quest.objectives())
                    fresh.computeIfAbsent(objective.type().id(), id -> new ArrayList<>())
                            .add(new Hook(questId, objective.index()));
            }
        }

        holder.index.clear();
        holder.index.putAll(fresh);
    }

    // --------------------------------------------------------------- progress

    /**
     * The hot path: something happened, whoever cares is notified.
     *
     * @param amount      how much happened
     * @param onlyIf      an extra filter on the objective, or null
     */
    public void progress(Player player, ObjectiveType type, long amount, Predicate<Objective> onlyIf) {
        if (player == null || type == null || amount == 0) return;

        // players.get, not holder(): the hot path never triggers a database load.
        Holder holder = players.get(player.getUniqueId());
        /* an event of a player whose data is not loaded does no work at all. */
        if (holder == null) return;

        List<Hook> hooks = holder.index.get(type.id());
        if (hooks == null || hooks.isEmpty()) return; //nothing waiting for this, and that is normal

        /* completed quests are collected and handled after the loop. */
        List<Quest> finished = null;

        // The iteration runs over the list fetched above. rebuildIndex puts new lists into the
        // index rather than changing this one, so the loop is not disturbed by it.
        for (Hook hook : hooks) {
            Quest quest = byId.get(hook.questId());
            if (quest == null) continue;

            QuestProgress progress = holder.progress.get(key(quest.id(), cycleFor(holder, quest)));
            if (progress == null || !progress.active()) continue;

            Objective objective = quest.objective(hook.objectiveIndex());
            // Objectives already at their goal are skipped before the expiry check. A quest whose
            // counting has finished does not get reset by its timer.
            if (objective == null || progress.counter(objective.index()) >= objective.goal())
                continue;

            /* the time window ran out: this quest starts over from scratch, with
             * everything it had counted already forfeit. */
            if (expired(quest, progress)) {
                resetExpired(player, quest, progress);
                continue;
            }

            if (onlyIf != null && !onlyIf.test(objective)) continue;

            /* absolute types report a level: raise() only climbs to it, never adds. */
            long now;
            long before = progress.counter(objective.index());
            if (objective.type().absolute()) {
                progress.raise(objective.index(), amount);
                now = progress.counter(objective.index());
            } else {
                now = progress.add(objective.index(), amount);
            }
            // No event, notification or completion check when the value did not move. For example,
            // an absolute type reporting a level below the one already reached.
            if (now == before) continue;

            Bukkit.getPluginManager().callEvent(new QuestProgressEvent(
                    player, quest.id(), objective.index(), Math.min(now, objective.goal()), objective.goal()));

            core.notifications().questProgress(player, quest, objective, Math.min(now, objective.goal()));

            // State 1 marks completed. Completions and everDone are updated here at once, so
            // meetsRequirements and exhausted see the completion before the next assignment.
            if (progress.satisfies(quest)) {
                progress.state(QuestProgress.COMPLETED);
                progress.countCompletion();
                holder.completions.merge(quest.id(), 1, Integer::sum);
                holder.everDone.add(quest.id());
                if (finished == null) finished = new ArrayList<>(2);
                finished.add(quest);
            }
        }

        // Completions are handled after the loop, so every quest this event finished is already
        // marked done. onCompleted re-enters progress() for quest_complete, and
        // checkGroupCompletion needs all of them completed.
        if (finished != null) {
            for (Quest quest : finished) onCompleted(player, quest);
            /* it is no longer active: drop it from the index. */
            rebuildIndex(player.getUniqueId(), holder);
        }
    }

    /** Whether this quest's time ran out for this cycle. */
    private boolean expired(Quest quest, QuestProgress progress) {
        if (quest.timeLimitMillis() <= 0) return false;
        // Strictly greater: a quest is still in time exactly at its limit. Its window starts at
        // assignedAt.
        return System.currentTimeMillis() - progress.assignedAt() > quest.timeLimitMillis();
    }

    /** Forfeits everything a timed-out quest had counted and starts it over. */
    private void resetExpired(Player player, Quest quest, QuestProgress progress) {
        progress.clearCounters();
        // The window starts over from now, so the next event does not expire it again at once.
        progress.assignedAt(System.currentTimeMillis());
        String uuid = player.getUniqueId().toString();
        String questId = quest.id();
        String cycle = progress.cycle();
        core.scheduler().async(() -> core.database().update(
                "DELETE FROM " + core.database().tProgress + " WHERE uuid = ? AND quest = ? AND cycle = ?",
                uuid, questId, cycle));
        /* the items it had turned in are refunded. */
        core.deliveries().refund(player, questId, cycle);
        core.messages().send(player, "quest.expired", "quest",
                core.messages().plain(core.messages().parse(quest.display())));
    }

    /** How far this player is on this quest in its current cycle. */
    public QuestProgress progressOf(Player player, Quest quest) {
        if (player == null || quest == null) return null;
        Holder holder = holder(player.getUniqueId());
        return holder.progress.get(key(quest.id(), cycleFor(holder, quest)));
    }

    private void onCompleted(Player player, Quest quest) {
        Bukkit.getPluginManager().callEvent(new QuestCompleteEvent(player, quest.id(), quest.groupId()));
        core.notifications().questComplete(player, quest);

        /* completing quests can finish other quests too. */
        ObjectiveType done = core.objectiveTypes().get("quest_complete");
        if (done != null) {
            // Completing a quest feeds quest_complete objectives, filtered by this quest's id.
            // This recursive call can complete further quests.
            progress(player, done, 1, obj -> obj.matchesName(core, player, player.getLocation(), quest.id()));
        }

        /* a quest finishing unlocks others NOW, not when the player next joins. */
        if (!quest.unlocks().isEmpty()) {
            // Delays are in server ticks (20 per second). The auto-claim below at 10 ticks runs
            // before this reassignment at 20.
            core.scheduler().entityLater(player, () -> {
                if (player.isOnline()) ensureAssigned(player);
            }, 20L);
        }

        /* auto-claim: claimed shortly after completion, without a click. */
        if (quest.autoClaim()) {
            core.scheduler().entityLater(player, () -> claim(player, quest.id()), 10L);
        }

        checkGroupCompletion(player, quest.groupId());
    }

    /** If every active quest of this group is complete, fires the completion rewards, once per cycle. */
    private void checkGroupCompletion(Player player, String groupId) {
        QuestGroup group = groups.get(groupId);
        if (group == null || group.completionRewards().isEmpty()) return;

        Holder holder = holder(player.getUniqueId());
        // The stored cycle is preferred, matching the keys under which this player's progress was
        // created.
        String cycle = holder.cycles.getOrDefault(groupId, cycleOf(group));
        List<String> assigned = holder.assigned.getOrDefault(groupId, List.of());
        if (assigned.isEmpty()) return;

        for (String questId : assigned) {
            QuestProgress progress = holder.progress.get(key(questId, cycle));
            if (progress == null || !progress.completed()) return;
        }

        /* a marker progress records that the group bonus was given in this cycle. */
        String marker = "__group__" + groupId;
        // The marker is a progress entry keyed "__group__<id>@<cycle>". Its presence means the
        // bonus was given in this cycle. resetCycle deletes it with the group's quests.
        if (holder.progress.containsKey(key(marker, cycle))) return; //already given in this cycle

        QuestProgress done = new QuestProgress(marker, cycle, 1);
        done.state(QuestProgress.CLAIMED);
        holder.progress.put(key(marker, cycle), done);
        saveStateSoon(player.getUniqueId(), done);

        List<Reward> rewards = new ArrayList<>();
        for (String line : group.completionRewards()) {
            Reward reward = Reward.parse(core, line, group.id() + " completion");
            if (reward != null) rewards.add(reward);
        }
        core.rewards().grant(player, rewards, "group:" + groupId);
        core.messages().send(player, "quest.group-complete", "group",
                core.messages().plain(core.messages().parse(group.display())));
    }

    // --------------------------------------------------------- start / abandon

    /** Why a quest can or cannot be started: precise, because "no" with no reason is useless to a player. */
    public enum StartResult {
        OK, UNKNOWN, ALREADY, LOCKED, EXHAUSTED;

        /** The player-facing explanation, in the viewer's language. */
        public String text(MessageService messages, CommandSender viewer) {
            // The message key is built from the constant name, for example
            // "quest.start-reason.exhausted".
            return messages.plain(viewer, "quest.start-reason." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Starts a quest by hand, or resumes an abandoned one. */
    public StartResult start(Player player, String questId) {
        Quest quest = byId.get(questId);
        if (quest == null) return StartResult.UNKNOWN;

        UUID uuid = player.getUniqueId();
        Holder holder = holder(uuid);

        /* these mirror the gates of assign(), deliberately: an eligibility rule
         * added there and not here is a quest that can be started by hand
         * but would never be assigned. */
        if (exhausted(holder, quest)) return StartResult.EXHAUSTED;
        if (!meetsRequirements(uuid, quest)) return StartResult.LOCKED;
        if (quest.hidden() && !unlockedByChain(uuid, quest)) return StartResult.LOCKED;
        if (!Conditions.all(core, quest.conditions(), player, player.getLocation()))
            return StartResult.LOCKED;

        // A group whose cycle has turned is rolled first, so the stored cycle below is not
        // replaced while the old cycle's quests are still assigned.
        ensureAssigned(player);
        QuestGroup group = groups.get(quest.groupId());
        String cycle = group == null ? "once" : cycleOf(group);

        QuestProgress progress = holder.progress.get(key(questId, cycle));
        if (progress != null && progress.active()) return StartResult.ALREADY;
        // A completed quest can only restart if it is repeatable and, below, already claimed.
        if (progress != null && progress.completed() && !quest.repeatable()) return StartResult.ALREADY;

        /* a completed quest must be claimed before it can start again. */
        if (progress != null && progress.completed() && !progress.claimed()) return StartResult.ALREADY;

        /* an abandoned quest resumes on its own counters. */
        QuestProgress fresh;
        if (progress != null && progress.abandoned()) {
            fresh = progress;
            /* the time limit restarts only when nothing has been counted yet. */
            boolean anything = false;
            // Example: counters 0 and 0 restart the timer, while 0 and 4 keep the original
            // assignedAt, so abandoning does not buy extra time.
            for (int i = 0; i < fresh.size(); i++) anything |= fresh.counter(i) > 0;
            if (!anything) fresh.assignedAt(System.currentTimeMillis());
            fresh.state(QuestProgress.ACTIVE);
        } else {
            fresh = new QuestProgress(questId, cycle, quest.objectives().size());
            fresh.completions(holder.completions.getOrDefault(questId, 0));
            fresh.touch();
            holder.progress.put(key(questId, cycle), fresh);
            // A repeat attempt replaces the old progress in memory. The counter rows of the same
            // quest and cycle are deleted, since flushPlayer only adds to or raises them.
            if (progress != null) {
                /* a new attempt starts from clean counters for this cycle. */
                String uuidText = uuid.toString();
                core.scheduler().async(() -> core.database().update(
                        "DELETE FROM " + core.database().tProgress
                                + " WHERE uuid = ? AND quest = ? AND cycle = ?",
                        uuidText, questId, cycle));
            }
        }

        List<String> assigned = new ArrayList<>(holder.assigned.getOrDefault(quest.groupId(), List.of()));
        if (!assigned.contains(questId)) assigned.add(questId);
        holder.assigned.put(quest.groupId(), assigned);
        holder.cycles.put(quest.groupId(), cycle);

        saveAssignment(uuid, quest.groupId(), cycle, assigned);
        saveStateSoon(uuid, fresh);
        rebuildIndex(uuid, holder);

        Bukkit.getPluginManager().callEvent(new QuestStartEvent(player, questId, quest.groupId()));
        core.notifications().questStarted(player, quest);
        return StartResult.OK;
    }

    /** Whether this quest is done for now: out of completions, or completed
     *  this cycle and not yet startable again. */
    public boolean doneForNow(Player player, Quest quest) {
        if (player == null || quest == null) return false;
        Holder holder = holder(player.getUniqueId());
        if (exhausted(holder, quest)) return true;
        QuestGroup group = groups.get(quest.groupId());
        String cycle = group == null ? "once" : cycleOf(group);
        QuestProgress progress = holder.progress.get(key(quest.id(), cycle));
        // Completed counts as done for now unless the quest is repeatable and its reward has been
        // claimed.
        return progress != null && progress.completed()
                && !(quest.repeatable() && progress.claimed());
    }

    /** Lets an active quest go. Returns false if it was not active. */
    public boolean abandon(Player player, String questId) {
        Quest quest = byId.get(questId);
        if (quest == null) return false;

        Holder holder = holder(player.getUniqueId());
        String cycle = cycleFor(holder, quest);
        QuestProgress progress = holder.progress.get(key(questId, cycle));
        if (progress == null || !progress.active()) return false;

        // State 3 leaves the progress in place, so start() can resume it on its counters.
        progress.state(QuestProgress.ABANDONED);

        /* with refunds on, the items already turned in stop counting too. */
        if (core.settings().refundDeliveries()) {
            for (Objective objective : quest.objectives()) {
                if (!"item_deliver".equals(objective.type().id())) continue;
                long delivered = progress.counter(objective.index());
                // Adding the negative of the delivered amount brings that counter back to 0.
                if (delivered > 0) progress.add(objective.index(), -delivered);
            }
        }

        saveStateSoon(player.getUniqueId(), progress);
        rebuildIndex(player.getUniqueId(), holder);
        /* the delivered materials come back too. */
        core.deliveries().refund(player, questId, cycle);
        return true;
    }

    // ----------------------------------------------------------------- claim

    /** The outcome of {@link #claim}: precise on purpose, because a silent refusal is useless to a player. */
    public enum ClaimResult { OK, UNKNOWN, NOT_DONE, ALREADY, NO_SPACE }

    /** Claims the reward of one quest. Refuses, for a reason, if it is not done. */
    public ClaimResult claim(Player player, String questId) {
        if (player == null) return ClaimResult.UNKNOWN; //without a player there is no cycle to read
        Quest quest = byId.get(questId);
        if (quest == null) return ClaimResult.UNKNOWN;

        Holder holder = holder(player.getUniqueId());
        String cycle = cycleFor(holder, quest);
        QuestProgress progress = holder.progress.get(key(questId, cycle));

        if (progress == null) return ClaimResult.UNKNOWN;
        if (!progress.completed()) return ClaimResult.NOT_DONE;
        if (progress.claimed()) return ClaimResult.ALREADY;

        /* the full inventory gets a clear answer up here, never a silent drop. */
        if (!core.rewards().fits(player, quest.rewards())) return ClaimResult.NO_SPACE;

        /* marked claimed first, THEN the rewards are granted. */
        progress.state(QuestProgress.CLAIMED);
        saveStateSoon(player.getUniqueId(), progress);

        if (!quest.rewards().isEmpty()) {
            core.rewards().grant(player, quest.rewards(), "quest:" + questId);
        }
        core.notifications().questClaimed(player, quest);
        core.branding().afterClaim(player);

        /* the materials already turned in are cleared along with their quest. */
        core.deliveries().clear(player.getUniqueId(), questId, cycle);

        return ClaimResult.OK;
    }

    /** Claims everything that can be claimed, returns how many were claimed. */
    public int claimAll(Player player) {
        if (player == null) return 0;
        int claimed = 0;
        for (Quest quest : active(player))
            if (claim(player, quest.id()) == ClaimResult.OK) claimed++;
        return claimed;
    }

    // ---------------------------------------------------------------- queries

    /** The active quests of this player across every visible group. */
    public List<Quest> active(Player player) {
        List<Quest> result = new ArrayList<>();
        if (player == null) return result;

        Holder holder = holder(player.getUniqueId());
        for (QuestGroup group : visibleGroups(player)) {
            for (String questId : holder.assigned.getOrDefault(group.id(), List.of())) {
                Quest quest = byId.get(questId);
                if (quest != null) result.add(quest);
            }
        }
        return result;
    }

    public List<Quest> active(Player player, String groupId) {
        List<Quest> result = new ArrayList<>();
        if (player == null) return result;
        Holder holder = holder(player.getUniqueId());
        for (String questId : holder.assigned.getOrDefault(groupId, List.of())) {
            Quest quest = byId.get(questId);
            if (quest != null) result.add(quest);
        }
        return result;
    }

    /** Whether this player has ever finished this quest, in any cycle. Works for offline players too. */
    public boolean hasCompleted(UUID player, String questId) {
        if (player == null || questId == null) return false;

        Holder holder = players.get(player);
        if (holder == null) holder = saving.get(player);
        // Only a fully loaded holder answers from memory, whether it is live or waiting in saving.
        // Otherwise one COUNT query answers, without loading the player.
        if (holder != null && holder.loaded)
            return holder.everDone.contains(questId);

        /* a player never loaded: one query, no heap for them. */
        return core.database().count(
                "SELECT COUNT(*) FROM " + core.database().tQuests
                        + " WHERE uuid = ? AND quest = ? AND (state IN (1, 2) OR completions > 0)",
                player.toString(), questId) > 0;
    }

    /** How many quest completions the player has ever made, across all cycles. */
    public int completedEver(UUID player) {
        if (player == null) return 0;
        Holder holder = players.get(player);
        if (holder == null) holder = saving.get(player);
        if (holder != null && holder.loaded) {
            int total = 0;
            for (int done : holder.completions.values()) total += done;
            return total;
        }
        // The database fallback counts quest rows, one per quest and cycle done as loading reads
        // them (group bonus markers aside), while memory sums the completions column.
        return (int) core.database().count(
                "SELECT COUNT(*) FROM " + core.database().tQuests
                        + " WHERE uuid = ? AND (state IN (1, 2) OR completions > 0) AND LOCATE(?, quest) <> 1",
                player.toString(), "__group__");
    }

    public int completedCount(Player player) {
        int done = 0;
        for (Quest quest : active(player)) {
            QuestProgress progress = progressOf(player, quest);
            if (progress != null && progress.completed()) done++;
        }
        return done;
    }

    /** Completed quests whose reward has not been claimed yet: i.e. the quests that need attention. */
    public int claimableCount(Player player) {
        int count = 0;
        for (Quest quest : active(player)) {
            QuestProgress progress = progressOf(player, quest);
            if (progress != null && progress.completed() && !progress.claimed()) count++;
        }
        return count;
    }

    /** Chains, by id: the quests of each, sorted by step. */
    public Map<String, List<Quest>> chains() {
        Map<String, List<Quest>> result = new LinkedHashMap<>();
        for (Quest quest : byId.values()) {
            if (quest.chain() == null) continue;
            result.computeIfAbsent(quest.chain(), id -> new ArrayList<>()).add(quest);
        }
        for (List<Quest> steps : result.values())
            steps.sort((a, b) -> Integer.compare(a.chainStep(), b.chainStep()));
        return result;
    }

    /** Why this player cannot take this quest yet: the first condition not met. */
    public Condition firstUnmet(Player player, Quest quest) {
        return Conditions.firstUnmet(core, quest.conditions(), player, player.getLocation());
    }

    // --------------------------------------------------------------- storage

    private void saveAssignment(UUID player, String groupId, String cycle, List<String> quests) {
        // Quest ids are stored comma-separated. splitIds reads them back, dropping blanks, so an
        // empty list is saved as "".
        String joined = String.join(",", quests);
        String uuid = player.toString();
        // The time is taken when the call is made, not when the async write runs.
        long now = System.currentTimeMillis();
        core.scheduler().async(() -> core.database().update(
                "INSERT INTO " + core.database().tActive
                        + " (uuid, pool, cycle, quests, rolled_at) VALUES (?,?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE quests = VALUES(quests), rolled_at = VALUES(rolled_at)",
                uuid, groupId, cycle, joined, now));
    }

    private void saveStateSoon(UUID player, QuestProgress progress) {
        core.scheduler().async(() -> saveState(player, progress));
    }

    private void saveState(UUID player, QuestProgress progress) {
        core.database().update(
                "INSERT INTO " + core.database().tQuests
                        + " (uuid, quest, cycle, state, assigned_at, done_at, claimed_at, completions)"
                        + " VALUES (?,?,?,?,?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE state = VALUES(state), assigned_at = VALUES(assigned_at),"
                        + " done_at = VALUES(done_at),"
                        + " claimed_at = VALUES(claimed_at), completions = VALUES(completions)",
                player.toString(), progress.questId(), progress.cycle(), progress.state(),
                progress.assignedAt(), progress.doneAt(), progress.claimedAt(), progress.completions());
    }

    /** Persists the pending changes of every loaded player. */
    public void flush() {
        for (var entry : players.entrySet()) flushPlayer(entry.getKey(), entry.getValue());
    }

    private void flushPlayer(UUID player, Holder holder) {
        String uuid = player.toString();
        List<Object[]> increments = new ArrayList<>();
        List<Object[]> levels = new ArrayList<>();

        for (QuestProgress progress : holder.progress.values()) {
            if (!progress.dirty()) continue;

            for (int i = 0; i < progress.size(); i++) {
                boolean level = progress.isLevelWrite(i);
                // takePending hands back what piled up since the last flush. For counters that
                // add, that is only the difference, so 0 means nothing to write. A level write is
                // sent even at 0, because it stores the value itself.
                long value = progress.takePending(i);
                if (value == 0 && !level) continue;

                if (level) {
                    /* a step reached is written as it is: it is not part of anything.
                     * Adding it would double the step on every flush. */
                    levels.add(new Object[]{uuid, progress.questId(), progress.cycle(), i, value});
                } else {
                    increments.add(new Object[]{uuid, progress.questId(), progress.cycle(), i, value});
                }
            }
            // The quest row is written for every dirty progress, even when no counter changed, so
            // state changes such as completed or claimed reach the database.
            saveState(player, progress);
            progress.clean();
        }

        if (!increments.isEmpty())
            core.database().batch(Schema.increment(core.database()), increments);

        if (!levels.isEmpty())
            core.database().batch(Schema.raise(core.database()), levels);
    }

    /**
     * Releases a player's data and returns what to run to SAVE it, or {@code null}
     * if there is nothing in memory to save.
     *
     * <p>Removing the holder and flushing it are NOT one step: the player may
     * join again before the write is done. While the write is in flight the
     * data goes into {@link #saving}: a login in that window finds it there and
     * keeps it, instead of reading a database that is a flush behind. The
     * returned task writes it and lets go.
     */
    public Runnable detach(UUID player) {
        Holder holder = players.remove(player);
        if (holder == null) return null;
        // The holder is parked in saving before the flush task runs. holder() takes it back from
        // there on a login in that window, instead of reading rows a flush behind.
        saving.put(player, holder);
        return () -> {
            try {
                flushPlayer(player, holder);
            } finally {
                // The two-argument remove drops the entry only while it still maps to this holder.
                // If the player rejoined, took the holder back and left again, a newer holder sits
                // there and is kept.
                saving.remove(player, holder); //never a login that arrived after us
            }
        };
    }

    /** Persists and releases one player. */
    public void unload(UUID player) {
        Runnable save = detach(player);
        if (save != null) save.run();
    }

    /** How many players have quest data in memory. */
    public int trackedPlayers() {
        return players.size();
    }

    // --------------------------------------------------- admin operations

    /** Resets all the quests of one player, in memory and in the database. */
    public void reset(UUID player) {
        String uuid = player.toString();
        players.remove(player);
        // The in-flight holder is dropped as well, so a login during the deletes cannot take old
        // progress back.
        saving.remove(player); //a login racing this and reading the deleted rows
        var online = Bukkit.getPlayer(player);

        core.scheduler().async(() -> {
            core.database().update("DELETE FROM " + core.database().tProgress + " WHERE uuid = ?", uuid);
            core.database().update("DELETE FROM " + core.database().tQuests + " WHERE uuid = ?", uuid);
            core.database().update("DELETE FROM " + core.database().tActive + " WHERE uuid = ?", uuid);

            if (online == null) return;
            /* on the player's thread: forgetting the holder makes it reload from
             * the emptied database, then the quests are assigned again. */
            core.scheduler().entity(online, () -> {
                // The holder is forgotten again here, because one may have been loaded before the
                // deletes finished.
                players.remove(player);
                if (online.isOnline()) ensureAssigned(online);
            });
        });
    }

    /** Resets every quest of a group for EVERYONE, in memory and in the database. */
    public void resetCycle(String groupId) {
        QuestGroup group = groups.get(groupId);
        if (group == null) return;

        String cycle = cycleOf(group);
        var ids = new ArrayList<>(group.quests().keySet());
        ids.add("__group__" + group.id()); //the bonus given on completing the whole pool too
        /* the quests with deliveries, refunded to every online player afterwards. */
        var deliveries = new ArrayList<Quest>();
        for (Quest quest : group.quests().values()) {
            if (core.deliveries().hasDelivery(quest)) deliveries.add(quest);
        }

        /* a new seed for the weighted draw, so the new cycle does not draw the
         * same quests as before the reset. */
        rerolls.put(group.id(), ThreadLocalRandom.current().nextLong());
        core.scheduler().async(() -> {
            /* pending changes are written first, so the deletes below remove them too. */
            flush();

            core.database().update("DELETE FROM " + core.database().tActive
                    + " WHERE pool = ?", group.id());
            for (String questId : ids) {
                core.database().update("DELETE FROM " + core.database().tProgress
                        + " WHERE quest = ? AND cycle = ?", questId, cycle);
                core.database().update("DELETE FROM " + core.database().tQuests
                        + " WHERE quest = ? AND cycle = ?", questId, cycle);
            }

            core.scheduler().global(() -> {
                /* the database was just wiped: what players still hold in memory
                 * for this cycle must go too. */
                for (Holder holder : players.values()) {
                    // Only the entries of this group's quests and marker in this cycle are
                    // removed. Other progress stays and is flushed before the holders are dropped.
                    for (String questId : ids) holder.progress.remove(key(questId, cycle));
                }
                // Remaining pending changes are written before players is cleared. Each player
                // then reloads from the database on reassignment.
                flush();
                players
                        .clear();

                for (Player player : Bukkit.getOnlinePlayers()) {
                    core.scheduler().entity(player, () -> {
                        if (!player.isOnline()) return;
                        for (var quest : deliveries) {
                            core.deliveries().refund(player, quest.id(), cycle);
                        }
                        ensureAssigned(player);
                    });
                }
            });
        });
    }

    /**
     * Deletes claimed quests older than {@code keepDays}. Returns how many progress rows were removed.
     *
     * <p>Removes only quests that are COMPLETED AND CLAIMED and older than the
     * cutoff: anything in progress is never touched.
     */
    public int purge(int keepDays) {
        if (keepDays <= 0) return 0;
        // One day is 86,400,000 ms. For example, keepDays = 30 puts the cutoff 2,592,000,000 ms
        // before now. The long literal keeps the product from overflowing int.
        long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;

        // Progress rows are deleted first, because their EXISTS test needs the quest rows that the
        // second statement removes.
        int removed = core.database().update(
                "DELETE FROM " + core.database().tProgress + " WHERE EXISTS (SELECT 1 FROM "
                        + core.database().tQuests + " q WHERE q.uuid = " + core.database().tProgress + ".uuid"
                        + " AND q.quest = " + core.database().tProgress + ".quest"
                        + " AND q.cycle = " + core.database().tProgress + ".cycle"
                        + " AND q.state = 2 AND q.claimed_at > 0 AND q.claimed_at < ?)", cutoff);

        core.database().update(
                "DELETE FROM " + core.database().tQuests
                        + " WHERE state = 2 AND claimed_at > 0 AND claimed_at < ?", cutoff);
        return removed;
    }

    /** Persists, forgets the loaded player data and assigns everyone online again. */
    public void onRemoteReload() {
        //snapshot who is online, so offline players' data can be dropped after the flush
        Set<UUID> online = new LinkedHashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.add(p.getUniqueId());
        }

        // Pending counters are written before any holder is dropped. The two removals together
        // forget every loaded player, and reassignEveryone loads the online ones again.
        flush();
        players.keySet()
                .removeIf(uuid -> !online.contains(uuid));
        for (Player player : Bukkit.getOnlinePlayers()) players.remove(player.getUniqueId());
        reassignEveryone();
    }
}
