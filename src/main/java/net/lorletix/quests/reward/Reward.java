/*
 * Models one configured reward and builds it from YAML data. Configuration sections and raw maps
 * go through the section parser, while any other value is read as a one-line string whose first
 * word before a colon picks the reward type. Both paths end in the private constructor, which
 * replaces null lists with empty ones. Nested options and their weights and picks come in through
 * recursive list parsing. toYaml writes out only the fields that differ from the parser defaults,
 * in the keys the section parser reads.
 */
package net.lorletix.quests.reward;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.text.NumberUtil;
import net.lorletix.quests.core.text.TimeUtil;
import net.lorletix.quests.core.util.ItemSpec;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A single reward of any {@link RewardType}.
 *
 * <p>Parses from two shapes:
 * <ul>
 *   <li><b>Section</b> - {@code type:} plus the fields that type needs.</li>
 *   <li><b>One-liner</b> - {@code token: alchemy 15}, {@code command: say hi},
 *       {@code money: 250}, {@code item: DIAMOND 3}, or a bare item such as {@code STONE 64}.</li>
 * </ul>
 *
 * <p>Field meaning by type:
 * <ul>
 *   <li>{@code ITEM} -> {@code item}, {@code amount}</li>
 *   <li>{@code MONEY} -> {@code amount}</li>
 *   <li>{@code TOKEN} -> {@code amount}, {@code text} (token name)</li>
 *   <li>{@code BUNDLE} -> {@code text} (bundle id)</li>
 *   <li>{@code COMMAND} -> {@code lines} (console commands)</li>
 *   <li>{@code SCRIPT} -> {@code lines}</li>
 *   <li>{@code MESSAGE} / {@code BROADCAST} / {@code TITLE} -> {@code text}</li>
 *   <li>{@code PERMISSION} -> {@code text} (node), {@code durationMillis}</li>
 *   <li>{@code CRATE_KEY} -> {@code text} (crate id), {@code amount}</li>
 *   <li>{@code SOUND} / {@code FIREWORK} / {@code EFFECT} -> {@code text}</li>
 *   <li>{@code VANILLA_XP} -> {@code amount}, {@code text} ({@code levels}/{@code points})</li>
 *   <li>{@code PASS_XP} / {@code PASS_TIER} -> {@code amount}</li>
 * </ul>
 *
 * <p>{@code conditions} gate the reward. {@code children} (the {@code options} list) together with
 * {@code picks} and each child's {@code weight} describe a choice among several rewards.
 */
public final class Reward {

    private final String id;
    private final RewardType type;
    private final ItemSpec item;
    /**
     * Count or quantity for the type; the section parser defaults it to 1 when the key is absent.
     */
    private final double amount;
    /**
     * Single string argument whose meaning depends on the type, such as a token name, permission
     * node, crate id or message.
     */
    private final String text;
    private final List<String> lines;
    private final long durationMillis;
    /**
     * Relative weight among sibling options; both parsers default it to 1.
     */
    private final double weight;
    /**
     * How many options to choose; the section parser clamps it to at least 1.
     */
    private final int picks;
    private final List<Reward> children;
    private final List<Condition> conditions;
    private final String display;
    private final Material icon;
    private final boolean silent;
    /**
     * Human-readable location label used in warnings, such as a quest path plus list index.
     */
    private final String describe;

    private Reward(String id, RewardType type, ItemSpec item, double amount, String text,
                   List<String> lines, long durationMillis, double weight, int picks,
                   List<Reward> children, List<Condition> conditions, String display,
                   Material icon, boolean silent, String describe) {
        this.id = id;
        this.type = type;
        this.item = item;
        this.amount = amount;
        this.text = text;
        // Null lists become empty immutable lists, so the list getters never return null.
        this.lines = lines == null ? List.of() : lines;
        this.durationMillis = durationMillis;
        this.weight = weight;
        this.picks = picks;
        this.children = children == null ? List.of() : children;
        this.conditions = conditions == null ? List.of() : conditions;
        this.display = display;
        this.icon = icon;
        this.silent = silent;
        this.describe = describe;
    }

    /** Parses one reward from a section, map or string. Null = skip. */
    public static Reward parse(QuestsCore core, Object raw, String describe) {
        if (raw == null) return null;
        if (raw instanceof ConfigurationSection section) {
            return parseSection(core, section, describe);
        }
        if (raw instanceof Map<?, ?> map) {
            // A map found inside a list is not a section, so it is wrapped in a throwaway YAML
            // section under the key "reward". Its keys are turned into strings first, which lets
            // one section parser serve both shapes.
            ConfigurationSection wrap = new YamlConfiguration().createSection("reward", asStringMap(map));
            return parseSection(core, wrap, describe);
        }
        // String one-liner
        return parseLine(core, String.valueOf(raw), describe);
    }

    /** Parses a list of rewards, ignoring entries that fail. */
    public static List<Reward> parseList(QuestsCore core, List<?> raw, String describe) {
        List<Reward> out = new ArrayList<>();
        if (raw == null) return out;
        int index = 0;
        for (Object o : raw) {
            // The index starts at 1, so the second entry of "quest x" is labelled "quest x #2".
            // Null results from failed entries are dropped and do not shift later labels.
            Reward reward = parse(core, o, describe + " #" + (++index));
            if (reward != null) out.add(reward);
        }
        return out;
    }

    private static Map<String, Object> asStringMap(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) out.put(String.valueOf(entry.getKey()), entry.getValue());
        return out;
    }

    private static Reward parseSection(QuestsCore core, ConfigurationSection section, String describe) {
        // A section without a type is treated as ITEM; a type that cannot be resolved makes the
        // whole section be skipped.
        RewardType type = enumOf(core, section.getString("type", "ITEM"), describe);
        if (type == null) return null;
        ItemSpec item = null;
        if (type == RewardType.ITEM) {
            // An item nested under the "item" key is tried first. If that yields nothing, the item
            // fields are read from the reward section itself.
            item = ItemSpec.parseAny(core, section, "item", describe);
            if (item == null) item = ItemSpec.parse(core, section, describe); // item fields inline in the section
        }
        List<Reward> children = new ArrayList<>();
        // "options" takes precedence over "rewards"; each child is labelled with this label plus "
        // > options #n".
        List<?> options = section.getList("options");
        if (options == null) options = section.getList("rewards");
        if (options != null) children.addAll(parseList(core, options, describe + " > options"));
        long duration = 0L;
        String durationText = section.getString("duration");
        // A duration that TimeUtil cannot parse leaves the value at 0, which toYaml treats as no
        // duration.
        if (durationText != null) {
            Duration parsed = TimeUtil.parse(durationText);
            if (parsed != null) duration = parsed.toMillis();
        }
        // Precedence is "commands", then "lines", then a single "command" string, each used only
        // when the earlier ones gave an empty list.
        List<String> lines = section.getStringList("commands");
        if (lines.isEmpty()) lines = section.getStringList("lines");
        if (lines.isEmpty() && section.isString("command")) lines = List.of(section.getString("command"));
        Material icon = null;
        String iconName = section.getString("icon");
        // matchMaterial yields null for an unknown name, and icon() then falls back to the type's
        // default icon.
        if (iconName != null) icon = Material.matchMaterial(iconName.trim());
        // The text is taken from "value", else "text", else "node", so "value" wins when several
        // are present. For example, picks: 0 becomes 1 through Math.max.
        return new Reward(
                section.getString("id", null), type, item,
                section.getDouble("amount", 1D),
                section.getString("value", section.getString("text", section.getString("node"))),
                lines, duration,
                section.getDouble("weight", 1D),
                Math.max(1, section.getInt("picks", 1)),
                children,
                Conditions.parse(core, section.getStringList("conditions"), describe),
                section.getString("display"),
                icon,
                section.getBoolean("silent", false),
                describe);
    }

    /** {@code type: value}, {@code money: 250}, a bare string etc. */
    private static Reward parseLine(QuestsCore core, String raw, String describe) {
        String line = raw.trim();
        // Only the first colon splits the line, so "command: say a:b" keeps "say a:b" as the
        // command. A line without a colon has an empty tail and a head equal to the whole line,
        // and usually falls to the bare-item case.
        int colon = line.indexOf(':');
        String head = colon < 0 ? line : line.substring(0, colon);
        String tail = colon < 0 ? "" : line.substring(colon + 1).trim();
        switch (head.trim().toLowerCase(Locale.ROOT)) {
            case "item", "items" -> {
                return new Reward(null, RewardType.ITEM, ItemSpec.parse(core, tail, describe), 1D, null,
                        List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "money", "eco", "economy" -> {
                // "money: 250 bank" gives amount 250 and text "bank". An empty tail splits into
                // one empty string, which number() turns into 0.
                String[] p = tail.split("\\s+");
                return simple(RewardType.MONEY, number(p.length > 0 ? p[0] : "0"), p.length > 1 ? p[1] : null, describe);
            }
            case "token", "tokens" -> {
                // The name comes first, then the amount: "token: alchemy 15" gives text "alchemy"
                // and amount 15, while "token: alchemy" alone gives amount 1.
                String[] p = tail.split("\\s+");
                return simple(RewardType.TOKEN, p.length > 1 ? number(p[1]) : 1D, p.length > 0 ? p[0] : null, describe);
            }
            case "pass", "pass-xp", "passxp" -> {
                return simple(RewardType.PASS_XP, number(tail), null, describe);
            }
            case "tier", "pass-tier" -> {
                return simple(RewardType.PASS_TIER, number(tail), null, describe);
            }
            case "xp", "exp", "vanilla-xp" -> {
                // "xp: 5 levels" strips "levels" to leave "5" and sets the text to "levels". "xp:
                // 30" keeps "30" and sets the text to "points".
                return simple(RewardType.VANILLA_XP, number(tail.replaceAll("levels?", "").trim()),
                        tail.contains("level") ? "levels" : "points", describe);
            }
            case "command", "cmd", "console" -> {
                return new Reward(null, RewardType.COMMAND, null, 1D, null,
                        List.of(tail), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "script", "scmd" -> {
                return new Reward(null, RewardType.SCRIPT, null, 1D, null,
                        List.of(tail), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "permission", "perm" -> {
                // Splitting an empty tail still returns one empty element, so p[0] is always
                // present. For example, "perm: fly.use 1h" gives node "fly.use" and the duration
                // of "1h" as parsed by TimeUtil.
                String[] p = tail.split("\\s+");
                long millis = 0L;
                if (p.length > 1) {
                    Duration parsed = TimeUtil.parse(p[1]);
                    if (parsed != null) millis = parsed.toMillis();
                }
                return new Reward(null, RewardType.PERMISSION, null, 1D, p[0],
                        List.of(), millis, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "crate", "key", "crate-key" -> {
                String[] p = tail.split("\\s+");
                // "crate: vote 2" gives crate id "vote" and amount 2; without a second word the
                // amount is 1.
                return new Reward(null, RewardType.CRATE_KEY, null, p.length > 1 ? number(p[1]) : 1D, p[0],
                        List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "bundle", "preset", "pack" -> {
                return new Reward(null, RewardType.BUNDLE, null, 1D, tail,
                        List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
            case "message", "msg" -> {
                return text(RewardType.MESSAGE, tail, describe);
            }
            case "broadcast", "announce" -> {
                return text(RewardType.BROADCAST, tail, describe);
            }
            case "title" -> {
                return text(RewardType.TITLE, tail, describe);
            }
            case "sound" -> {
                return text(RewardType.SOUND, tail, describe);
            }
            case "firework" -> {
                return text(RewardType.FIREWORK, tail, describe);
            }
            case "effect", "potion" -> {
                return text(RewardType.EFFECT, tail, describe);
            }
            default -> {
                // bare item one-liner
                ItemSpec itemSpec = ItemSpec.parse(core, line, describe);
                if (itemSpec == null) {
                    core.logger().warning("[reward] " + describe + ": cannot understand '" + line + "'.");
                    return null;
                }
                return new Reward(null, RewardType.ITEM, itemSpec, 1D, null,
                        List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
            }
        }
    }

    /**
     * Shared shortcut for one-liners that carry only an amount and optional text, with every other
     * field at its default.
     */
    private static Reward simple(RewardType type, double amount, String rewardText, String describe) {
        return new Reward(null, type, null, amount, rewardText, List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
    }

    /**
     * Same as simple() but with amount fixed at 1, for types whose whole payload is the text.
     */
    private static Reward text(RewardType type, String rewardText, String describe) {
        return new Reward(null, type, null, 1D, rewardText, List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, describe);
    }

    /**
     * Blank input gives 0. NumberUtil.parseAmount is tried first and its value wins when it
     * returns one. Otherwise a comma counts as a decimal point, so "2,5" becomes 2.5, and anything
     * unparseable becomes 0.
     */
    private static double number(String text) {
        if (text == null || text.isBlank()) return 0D;
        Long amount = NumberUtil.parseAmount(text, null);
        if (amount != null) return amount;
        try {
            return Double.parseDouble(text.trim().replace(",", "."));
        } catch (NumberFormatException ignored) {
            return 0D;
        }
    }

    private static RewardType enumOf(QuestsCore core, String raw, String describe) {
        try {
            // Case and dashes are normalised, so "crate-key" resolves to CRATE_KEY.
            return RewardType.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (Exception ignored) {
            // Any failure, including an unknown name, is logged and turned into null so the caller
            // skips the reward.
            core.logger().warning("[reward] " + describe + ": unknown type '" + raw + "'.");
            return null;
        }
    }

    /** Editor-produced reward. */
    public static Reward of(RewardType type, double amount, String text, ItemSpec item) {
        // Builds a reward with no id, options or conditions, labelled "editor" for log messages.
        return new Reward(null, type, item, amount, text, List.of(), 0L, 1D, 1, List.of(), List.of(), null, null, false, "editor");
    }

    // ------------------------------------------------------------------ getters

    public String id() { return id; }
    public RewardType type() { return type; }
    public ItemSpec item() { return item; }
    public double amount() { return amount; }
    /**
     * Truncates toward zero, so an amount of 2.9 returns 2.
     */
    public long amountLong() { return (long) amount; }
    public String text() { return text; }
    public List<String> lines() { return lines; }
    public long durationMillis() { return durationMillis; }
    public double weight() { return weight; }
    public int picks() { return picks; }
    public List<Reward> children() { return children; }
    public List<Condition> conditions() { return conditions; }
    public String display() { return display; }
    /**
     * A configured icon takes precedence; otherwise the type supplies one.
     */
    public Material icon() { return icon != null ? icon : type.icon(); }
    public boolean silent() { return silent; }
    public String describe() { return describe; }

    /** True when this reward (or any option) needs inventory space at claim time. */
    public boolean needsSpace() {
        // Only ITEM rewards whose type also reports needsInventorySpace count here. Any other type
        // needs space only through an option below it.
        if (type.needsInventorySpace() && type == RewardType.ITEM) return true;
        // Recurses depth-first through options and stops at the first one that needs space.
        for (Reward child : children) if (child.needsSpace()) return true;
        return false;
    }

    /** YAML-serialisable map of this reward, with only the fields that differ from the defaults. */
    public Object toYaml() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (id != null) map.put("id", id);
        if (item != null) map.put("item", item.toYaml());
        // Values equal to the parser defaults (amount 1, weight 1, picks 1, silent false) are
        // omitted to keep the output short.
        if (amount != 1D) map.put("amount", amount);
        // The text is written under "value", the key the section parser checks first.
        if (text != null) map.put("value", text);
        if (!lines.isEmpty()) map.put("commands", lines);
        // Written as whole seconds, so 1500 ms becomes "1s" and the sub-second part is lost.
        if (durationMillis > 0L) map.put("duration", (durationMillis / 1000L) + "s");
        if (weight != 1D) map.put("weight", weight);
        if (picks != 1) map.put("picks", picks);
        if (display != null) map.put("display", display);
        if (icon != null) map.put("icon", icon.name());
        if (silent) map.put("silent", true);
        if (!children.isEmpty()) {
            List<Object> options = new ArrayList<>();
            // Options are written as nested maps under "options", the key the section parser
            // prefers.
            for (Reward child : children) options.add(child.toYaml());
            map.put("options", options);
        }
        if (!conditions.isEmpty()) {
            List<String> rawConditions = new ArrayList<>();
            // Each condition is written back as its raw string, matching the string list that
            // Conditions.parse reads.
            for (Condition condition : conditions) rawConditions.add(condition.raw());
            map.put("conditions", rawConditions);
        }
        return map;
    }
}
