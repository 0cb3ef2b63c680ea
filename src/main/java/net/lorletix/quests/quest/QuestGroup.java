package net.lorletix.quests.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.text.TimeUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Quest group parsed from one definition file. Group data comes from a
 * "group:" block (or a "pool:" block), the quests from the "quests:" block.
 */
public final class QuestGroup {
    private final String id;
    /** Id of the definition file this group was read from. */
    private final String fileId;
    private final String display;
    private final List<String> description;
    private final String period;
    private final int size;
    private final boolean all;
    private final Material icon;
    private final int order;
    private final boolean autoAssign;
    private final boolean sequential;
    /** Conditions configured for this group. */
    private final List<Condition> conditions;
    /** Rewards configured for completing this group. */
    private final List<String> completionRewards;

    private final Map<String, Quest> quests = new LinkedHashMap<>();

    private QuestGroup(String id, String fileId, String display, List<String> description,
                       String period, int size, boolean all, Material icon, int order, boolean autoAssign,
                       boolean sequential, List<Condition> conditions, List<String> completionRewards) {
        this.id = id;
        this.fileId = fileId;
        this.display = display;
        this.description = description;
        this.period = period;
        this.size = size;
        this.all = all;
        this.icon = icon;
        this.order = order;
        this.autoAssign = autoAssign;
        this.sequential = sequential;
        this.conditions = conditions;
        this.completionRewards = completionRewards;
    }

    /** Parses one group together with its quests. */
    public static QuestGroup parse(QuestsCore core, ConfigFile file) {
        // A "group:" block takes precedence; "pool:" is read only when "group:" is absent.
        ConfigurationSection g = file.section("group");
        // Without a "group:" block, fall back to a "pool:" block.
        if (g == null) {
            g = file.section("pool");
        }
        String where = file.id();

        // Without a group block the id is the file name minus its directory and a lowercase ".yml"
        // suffix, e.g. "daily/mining.yml" gives "mining". Other suffixes such as ".yaml" stay part
        // of the id.
        String id = g == null ? stripExtension(file.id()) : g.getString("id", stripExtension(file.id()));
        String periodRaw = g == null ? "NEVER" : g.getString("period", "NEVER");
        // The warning appears only for a configured block, since without one periodRaw is always
        // "NEVER". The period is normalised either way.
        if (g != null && !TimeUtil.isKnownPeriod(periodRaw)) {
            core.logger().warning("[quest] " + where + ": period '" + periodRaw
                    + "' unknown. Using NEVER (no automatic reset).");
        }
        String period = TimeUtil.normalise(periodRaw);
        // size can be a number or "all"; a missing size also means all.
        Object sizeRaw = g == null ? null : g.get("size");
        // A missing size or "all" in any letter case means all. In that case size is 0 and
        // handoutSize uses the quest count instead.
        boolean all = sizeRaw == null || "all".equalsIgnoreCase(String.valueOf(sizeRaw));
        // Numeric sizes are raised to at least 1, so 0 or -2 become 1. A non-numeric value other
        // than "all" gives Bukkit's default of 3.
        int size = all ? 0 : Math.max(1, g.getInt("size", 3));

        // Unknown or misspelt icon names fall back to BOOK rather than failing the group.
        Material icon = g == null ? Material.BOOK : material(g.getString("icon", "BOOK"), Material.BOOK);

        // Without a group block the display equals the id, order is 0, auto-assign is on,
        // sequential is off, and there are no conditions or rewards.
        QuestGroup group = new QuestGroup(
                id,
                file.id(),
                g == null ? id : g.getString("display", id),
                g == null ? List.of() : g.getStringList("description"),
                period, size, all, icon,
                g == null ? 0 : g.getInt("order", 0),
                g == null || g.getBoolean("auto-assign", true),
                g != null && g.getBoolean("sequential", false),
                Conditions.parse(core, g == null ? List.of() : g.getStringList("conditions"), where),
                g == null ? List.of() : g.getStringList("completion-rewards")
        );

        ConfigurationSection qsec = file.section("quests");
        if (qsec == null) {
            core.logger().warning("[quest] " + where + " has no 'quests:' block.");
            // A group with no quests block is still returned, with an empty quest map.
            return group;
        }
        // Only direct children are read. Non-section entries and quests whose parse returns null
        // are left out. The LinkedHashMap keeps file order.
        for (String qid : qsec.getKeys(false)) {
            ConfigurationSection qs = qsec.getConfigurationSection(qid);
            if (qs == null) continue;
            // Quests receive the group id, not the file id.
            Quest q = Quest.parse(core, qid, id, qs, where + " -> " + qid);
            if (q != null) group.quests.put(qid, q);
        }
        return group;
    }

    private static Material material(String name, Material fallback) {
        Material found = Material.matchMaterial(name.trim());
        return found == null ? fallback : found;
    }

    private static String stripExtension(String fileId) {
        String name = fileId.contains("/") ? fileId.substring(fileId.lastIndexOf('/') + 1) : fileId;
        return name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
    }

    public String id() { return id; }

    /** Id of the definition file. */
    public String fileId() { return fileId; }

    public String display() { return display; }

    public List<String> description() { return description; }

    public String period() { return period; }

    /** Whether the group's period resets automatically. */
    public boolean repeats() { return TimeUtil.repeats(period); }

    public int size() { return size; }

    public boolean all() { return all; }

    public Material icon() { return icon; }

    public int order() { return order; }

    /** Whether quests of this group are assigned automatically. */
    public boolean autoAssign() { return autoAssign; }

    /** Whether the quests of this group are meant to be done in order. */
    public boolean sequential() { return sequential; }

    /** Conditions configured for this group. */
    public List<Condition> conditions() { return conditions; }

    /** Rewards configured for completing this group. */
    public List<String> completionRewards() { return completionRewards; }

    /**
     * This returns the live map, so changes affect the group. questList returns a copy.
     */
    public Map<String, Quest> quests() { return quests; }

    public Quest quest(String questId) { return quests.get(questId); }

    public List<Quest> questList() { return new ArrayList<>(quests.values()); }

    public int count() { return quests.size(); }

    /** Removes a quest from the group. */
    public void remove(String questId) { quests.remove(questId); }

    /** How many quests are handed out: all of them, or at most the configured size. */
    public int handoutSize() {
        // For example, size 3 with 2 loaded quests hands out 2.
        return all ? quests.size() : Math.min(size, quests.size());
    }
}
