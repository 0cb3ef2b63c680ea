package net.lorletix.quests.quest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.core.util.Ids;
import net.lorletix.quests.core.util.ItemSpec;
import net.lorletix.quests.objective.Objective;
import net.lorletix.quests.reward.Reward;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One quest of a group file, read from {@code quests.<id>}. Immutable and shared: services
 * compare quests by identity, and the editor changes a copy through {@link Builder}.
 *
 * <p>The keys, all optional except {@code objectives}:
 *
 * <pre>
 * mine_stone:
 *   display: "&lt;gray&gt;Stone breaker"
 *   description: ["Break some stone."]
 *   icon: STONE                       # a material, an item line or an item section
 *   objectives:                       # one-line form or map form, see Objective
 *     - "block_break stone 64"
 *   rewards:                          # one-line form or map form, see Reward
 *     - "money: 100"
 *   conditions: ["level: >=5"]
 *   require-all: true                 # all objectives (true) or any one of them (false)
 *   time-limit: 2h                    # from when the quest is assigned; none by default
 *   repeat: 3                         # most completions ever; 0 = no limit
 *   repeatable: false                 # may start again once completed and claimed
 *   chain: miner
 *   chain-step: 1
 *   requires: [other_quest]           # completed before this one is offered
 *   unlocks: [next_quest]             # offered again at once after completion
 *   npc: guide                        # the NPC that offers it
 *   hidden: false                     # not shown until everything in requires is done
 *   weight: 1                         # chance in a group's random draw
 *   auto-start: true                  # false = waits for the player to start it
 *   auto-claim: false                 # default: quests.auto-claim in config.yml
 * </pre>
 */
public final class Quest {

    private final String id;
    private final String groupId;
    private final String display;
    private final List<String> description;
    private final ItemSpec icon;
    private final Material fallbackIcon;
    private final List<Objective> objectives;
    private final List<Reward> rewards;
    private final List<Condition> conditions;
    private final boolean requireAll;
    private final long timeLimitMillis;
    private final int maxCompletions;
    private final boolean repeatable;
    private final String chain;
    private final int chainStep;
    private final List<String> requires;
    private final List<String> unlocks;
    private final String npc;
    private final boolean hidden;
    private final double weight;
    private final boolean autoStart;
    /** The written auto-claim value; null follows the setting. */
    private final Boolean autoClaimSet;
    /** The {@code quests.auto-claim} setting when this quest was read. */
    private final boolean autoClaimDefault;

    private Quest(Builder b) {
        this.id = b.id;
        this.groupId = b.groupId;
        this.display = b.display != null ? b.display : (b.id == null ? "" : b.id);
        this.description = frozen(b.description);
        this.icon = b.icon;
        this.fallbackIcon = b.fallbackIcon != null ? b.fallbackIcon : Material.BOOK;
        this.objectives = frozen(b.objectives);
        this.rewards = frozen(b.rewards);
        this.conditions = frozen(b.conditions);
        this.requireAll = b.requireAll;
        this.timeLimitMillis = Math.max(0L, b.timeLimitMillis);
        this.maxCompletions = Math.max(0, b.maxCompletions);
        this.repeatable = b.repeatable;
        this.chain = blankToNull(b.chain);
        this.chainStep = b.chainStep;
        this.requires = frozen(b.requires);
        this.unlocks = frozen(b.unlocks);
        this.npc = blankToNull(b.npc);
        this.hidden = b.hidden;
        this.weight = b.weight;
        this.autoStart = b.autoStart;
        this.autoClaimSet = b.autoClaim;
        this.autoClaimDefault = b.autoClaimDefault;
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Reads one quest. Returns null, after a warning naming {@code where}, when the quest cannot
     * work: an id too long to store, or no objective that could be read. Single bad objectives,
     * rewards and conditions are reported by their own parsers and left out.
     */
    public static Quest parse(QuestsCore core, String id, String groupId, ConfigurationSection section,
                              String where) {
        if (section == null || id == null || id.isBlank()) return null;
        if (id.length() > Ids.MAX_ID) {
            core.logger().warning("[quest] " + where + ": the id is longer than " + Ids.MAX_ID
                    + " characters. The quest is skipped.");
            return null;
        }
        Builder b = new Builder();
        b.id = id;
        b.groupId = groupId;
        b.display = section.getString("display", id);
        b.description = textList(section, "description");
        readIcon(core, b, section, where);

        b.objectives = readObjectives(core, section, where);
        if (b.objectives.isEmpty()) {
            core.logger().warning("[quest] " + where + ": no objective could be read"
                    + " (list them under 'objectives:'). The quest is skipped.");
            return null;
        }
        b.rewards = Reward.parseList(core, section.getList("rewards"), where + " -> reward");
        b.conditions = Conditions.parse(core, lines(core, section, "conditions", where), where);
        b.requireAll = section.getBoolean("require-all", true);
        b.timeLimitMillis = readDuration(core, section, "time-limit", where);
        b.maxCompletions = (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                Math.round(number(core, section, "repeat", 0D, where))));
        b.repeatable = section.getBoolean("repeatable", false);
        b.chain = blankToNull(section.getString("chain"));
        b.chainStep = (int) Math.round(number(core, section, "chain-step", 0D, where));
        b.requires = idList(section, "requires");
        b.unlocks = idList(section, "unlocks");
        b.npc = blankToNull(section.getString("npc"));
        b.hidden = section.getBoolean("hidden", false);
        b.weight = number(core, section, "weight", 1D, where);
        b.autoStart = section.getBoolean("auto-start", true);
        b.autoClaim = section.contains("auto-claim") ? section.getBoolean("auto-claim") : null;
        b.autoClaimDefault = core.settings().autoClaim();
        return b.build();
    }

    /**
     * A plain material name sets only the fallback icon; any other item line or item section
     * becomes the custom icon. Missing or unreadable icons leave the book.
     */
    private static void readIcon(QuestsCore core, Builder b, ConfigurationSection section, String where) {
        if (section.isConfigurationSection("icon")) {
            b.icon = ItemSpec.parse(core, section.getConfigurationSection("icon"), where + " -> icon");
            if (b.icon != null) b.fallbackIcon = b.icon.material();
            return;
        }
        String raw = section.getString("icon");
        if (raw == null || raw.isBlank()) return;
        String text = raw.trim();
        if (!text.contains(" ")) {
            Material material = Material.matchMaterial(text.toUpperCase(Locale.ROOT));
            if (material != null) {
                if (material.isAir()) {
                    core.logger().warning("[quest] " + where + ": the icon cannot be " + material.name()
                            + ". Using BOOK.");
                } else {
                    b.fallbackIcon = material;
                }
                return;
            }
        }
        // ItemSpec reports what it cannot read.
        b.icon = ItemSpec.parse(core, text, where + " -> icon");
        if (b.icon != null) b.fallbackIcon = b.icon.material();
    }

    /**
     * Objectives in file order, each in its one-line or map form. Their indexes follow the
     * objectives actually read, so a dropped entry leaves no gap in the counters.
     */
    private static List<Objective> readObjectives(QuestsCore core, ConfigurationSection section, String where) {
        List<Objective> out = new ArrayList<>();
        List<?> raw = section.getList("objectives");
        if (raw == null) {
            if (section.isString("objectives")) {
                raw = List.of(section.getString("objectives"));
            } else {
                if (section.contains("objectives")) {
                    core.logger().warning("[quest] " + where + ": 'objectives' must be a list.");
                }
                return out;
            }
        }
        int number = 0;
        for (Object entry : raw) {
            String context = where + " -> objective #" + (++number);
            Objective objective;
            if (entry instanceof ConfigurationSection child) {
                objective = Objective.parse(core, child, out.size(), context);
            } else if (entry instanceof Map<?, ?> map) {
                ConfigurationSection wrap = new YamlConfiguration().createSection("objective", asStringMap(map));
                objective = Objective.parse(core, wrap, out.size(), context);
            } else if (entry instanceof String line) {
                objective = Objective.parse(core, line, out.size(), context);
            } else {
                core.logger().warning("[quest] " + context + ": '" + entry
                        + "' is neither a line nor a map. It is skipped.");
                continue;
            }
            if (objective != null) out.add(objective);
        }
        return out;
    }

    /** Condition lines. An entry written as a map (an unquoted "key: value") is reported and skipped. */
    private static List<String> lines(QuestsCore core, ConfigurationSection section, String key, String where) {
        List<String> out = new ArrayList<>();
        List<?> raw = section.getList(key);
        if (raw == null) {
            if (section.isString(key)) out.add(section.getString(key));
            return out;
        }
        for (Object entry : raw) {
            if (entry == null) continue;
            if (entry instanceof Map<?, ?> || entry instanceof ConfigurationSection) {
                core.logger().warning("[quest] " + where + ": the condition " + entry
                        + " is not a line. Quote it, as in \"level: >=10\". It is skipped.");
                continue;
            }
            out.add(String.valueOf(entry));
        }
        return out;
    }

    /** A list of text lines, or a single text as one line. */
    private static List<String> textList(ConfigurationSection section, String key) {
        if (section.isString(key)) return new ArrayList<>(List.of(section.getString(key)));
        return new ArrayList<>(section.getStringList(key));
    }

    /** Quest ids as a list, or as one text with commas. Blank entries are dropped. */
    private static List<String> idList(ConfigurationSection section, String key) {
        List<String> raw = section.isString(key)
                ? List.of(section.getString(key).split(","))
                : section.getStringList(key);
        List<String> out = new ArrayList<>();
        for (String entry : raw) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty() && !out.contains(trimmed)) out.add(trimmed);
        }
        return out;
    }

    /** A duration such as 2h30m, or a bare number of seconds; 0 when absent or unreadable. */
    private static long readDuration(QuestsCore core, ConfigurationSection section, String key, String where) {
        Object raw = section.get(key);
        if (raw == null) return 0L;
        Duration parsed = TimeUtil.parse(String.valueOf(raw));
        if (parsed == null) {
            core.logger().warning("[quest] " + where + ": " + key + " '" + raw
                    + "' is not a duration (for example 30m or 2h). The quest has no time limit.");
            return 0L;
        }
        return parsed.toMillis();
    }

    private static double number(QuestsCore core, ConfigurationSection section, String key, double fallback,
                                 String where) {
        Object raw = section.get(key);
        if (raw == null) return fallback;
        if (raw instanceof Number value) return value.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException bad) {
            core.logger().warning("[quest] " + where + ": " + key + " '" + raw
                    + "' is not a number. The default is used.");
            return fallback;
        }
    }

    private static Map<String, Object> asStringMap(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) out.put(String.valueOf(entry.getKey()), entry.getValue());
        return out;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** An unmodifiable copy without null entries. */
    private static <T> List<T> frozen(List<T> list) {
        if (list == null || list.isEmpty()) return List.of();
        List<T> copy = new ArrayList<>(list.size());
        for (T item : list) if (item != null) copy.add(item);
        return Collections.unmodifiableList(copy);
    }

    // ---------------------------------------------------------------- access

    public String id() { return id; }

    /** Id of the group (not of the file) this quest belongs to. */
    public String groupId() { return groupId; }

    /** MiniMessage title. */
    public String display() { return display; }

    public List<String> description() { return description; }

    /** The custom icon, or null when the fallback material is the icon. */
    public ItemSpec icon() { return icon; }

    public Material fallbackIcon() { return fallbackIcon; }

    /** Never empty on a parsed quest; the objective at position i has index i. */
    public List<Objective> objectives() { return objectives; }

    /** The objective with this index, or null. */
    public Objective objective(int index) {
        if (index >= 0 && index < objectives.size() && objectives.get(index).index() == index) {
            return objectives.get(index);
        }
        for (Objective objective : objectives) {
            if (objective.index() == index) return objective;
        }
        return null;
    }

    public List<Reward> rewards() { return rewards; }

    public List<Condition> conditions() { return conditions; }

    /** True: every objective must reach its goal. False: any one is enough. */
    public boolean requireAll() { return requireAll; }

    /** Time allowed from assignment, 0 for no limit. */
    public long timeLimitMillis() { return timeLimitMillis; }

    /** Most completions ever allowed, 0 for no limit. */
    public int maxCompletions() { return maxCompletions; }

    /** Whether the quest may start again once completed and claimed. */
    public boolean repeatable() { return repeatable; }

    public String chain() { return chain; }

    public int chainStep() { return chainStep; }

    /** Quest ids that must have been completed first. */
    public List<String> requires() { return requires; }

    /** Quest ids this one unlocks on completion. */
    public List<String> unlocks() { return unlocks; }

    /** The NPC that offers this quest, or null. */
    public String npc() { return npc; }

    public boolean hidden() { return hidden; }

    /** Chance in a group's weighted draw. */
    public double weight() { return weight; }

    public boolean autoStart() { return autoStart; }

    /** The written value, or the quests.auto-claim setting when the quest does not say. */
    public boolean autoClaim() { return autoClaimSet != null ? autoClaimSet : autoClaimDefault; }

    /** An independent, editable copy. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.id = id;
        b.groupId = groupId;
        b.display = display;
        b.description = new ArrayList<>(description);
        b.icon = icon;
        b.fallbackIcon = fallbackIcon;
        b.objectives = new ArrayList<>(objectives);
        b.rewards = new ArrayList<>(rewards);
        b.conditions = new ArrayList<>(conditions);
        b.requireAll = requireAll;
        b.timeLimitMillis = timeLimitMillis;
        b.maxCompletions = maxCompletions;
        b.repeatable = repeatable;
        b.chain = chain;
        b.chainStep = chainStep;
        b.requires = new ArrayList<>(requires);
        b.unlocks = new ArrayList<>(unlocks);
        b.npc = npc;
        b.hidden = hidden;
        b.weight = weight;
        b.autoStart = autoStart;
        b.autoClaim = autoClaimSet;
        b.autoClaimDefault = autoClaimDefault;
        return b;
    }

    /**
     * The quest as written under {@code quests.<id>}, with the keys {@link #parse} reads. Keys
     * at their default are left out; auto-claim is written only when the quest set it.
     */
    public Map<String, Object> toYaml() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("display", display);
        if (!description.isEmpty()) out.put("description", new ArrayList<>(description));
        out.put("icon", icon != null ? icon.toYaml() : fallbackIcon.name());
        List<Object> objectiveMaps = new ArrayList<>();
        for (Objective objective : objectives) objectiveMaps.add(objective.toMap());
        out.put("objectives", objectiveMaps);
        if (!rewards.isEmpty()) {
            List<Object> rewardMaps = new ArrayList<>();
            for (Reward reward : rewards) rewardMaps.add(reward.toYaml());
            out.put("rewards", rewardMaps);
        }
        if (!conditions.isEmpty()) {
            List<String> raw = new ArrayList<>();
            for (Condition condition : conditions) raw.add(condition.raw());
            out.put("conditions", raw);
        }
        if (!requireAll) out.put("require-all", false);
        if (timeLimitMillis > 0L) out.put("time-limit", durationText(timeLimitMillis));
        if (maxCompletions > 0) out.put("repeat", maxCompletions);
        if (repeatable) out.put("repeatable", true);
        if (chain != null) {
            out.put("chain", chain);
            out.put("chain-step", chainStep);
        }
        if (!requires.isEmpty()) out.put("requires", new ArrayList<>(requires));
        if (!unlocks.isEmpty()) out.put("unlocks", new ArrayList<>(unlocks));
        if (npc != null) out.put("npc", npc);
        if (hidden) out.put("hidden", true);
        if (weight != 1D) out.put("weight", weight);
        if (!autoStart) out.put("auto-start", false);
        if (autoClaimSet != null) out.put("auto-claim", autoClaimSet);
        return out;
    }

    /** Exact duration text TimeUtil.parse reads back, e.g. 90061000 ms gives "1d1h1m1s". */
    private static String durationText(long millis) {
        long[] units = {86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L};
        String[] names = {"d", "h", "m", "s", "ms"};
        StringBuilder sb = new StringBuilder();
        long left = millis;
        for (int i = 0; i < units.length; i++) {
            long count = left / units[i];
            if (count > 0) {
                sb.append(count).append(names[i]);
                left -= count * units[i];
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- builder

    /**
     * Mutable staging copy used by the editor. Lists are never null and may be changed in place;
     * {@link #build()} takes a snapshot.
     */
    public static final class Builder {
        public String id;
        public String groupId;
        public String display;
        public List<String> description = new ArrayList<>();
        /** Custom icon; null shows {@link #fallbackIcon}. */
        public ItemSpec icon;
        public Material fallbackIcon = Material.BOOK;
        /** The objective at position i must have index i. */
        public List<Objective> objectives = new ArrayList<>();
        public List<Reward> rewards = new ArrayList<>();
        public List<Condition> conditions = new ArrayList<>();
        public boolean requireAll = true;
        /** 0 for no limit. */
        public long timeLimitMillis;
        /** 0 for no limit. */
        public int maxCompletions;
        public boolean repeatable;
        public String chain;
        public int chainStep;
        public List<String> requires = new ArrayList<>();
        public List<String> unlocks = new ArrayList<>();
        public String npc;
        public boolean hidden;
        public double weight = 1D;
        public boolean autoStart = true;
        /** Null follows the quests.auto-claim setting. */
        public Boolean autoClaim;
        /** The setting the quest was read with; a new draft assumes the shipped default, off. */
        private boolean autoClaimDefault;

        public Builder() {
        }

        public Quest build() {
            return new Quest(this);
        }
    }
}
