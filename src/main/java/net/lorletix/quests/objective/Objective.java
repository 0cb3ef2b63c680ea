/*
 * Objective turns one quest requirement into an immutable value and then decides whether a
 * reported action counts toward it. The requirement can come from a config map, a one-line string,
 * or code. Every parser fills a mutable Builder and passes it to the private constructor. The two
 * text parsers also run validate, which only logs warnings and never rejects the objective. Each
 * matchesX method first applies its own filter (material, entity type, name, item meta or
 * distance) and then calls matchesCommon for height, world, biome, region and conditions. toMap
 * writes the objective back with the keys the map parser reads.
 */
package net.lorletix.quests.objective;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.condition.Condition;
import net.lorletix.quests.condition.Conditions;
import net.lorletix.quests.core.text.NumberUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One requirement of a quest.
 *
 * <p>In its long form an objective looks like this:
 *
 * <pre>
 * - type: break
 *   target: [diamond_ore]
 *   amount: 32
 *   silk-touch: false
 *   no-placed-blocks: true
 *   radius: 3
 *   location: world,120,64,-30   # required for "location" objectives
 * </pre>
 *
 * <p>or, compactly: {@code "break diamond_ore 32"}.
 */
public final class Objective {

    /** 0-based position inside the quest's objective list. */
    private final int index;
    /** Never null on a successfully parsed objective. */
    private final ObjectiveType type;
    /**
     * Required count. The map parser, goalOnly and of raise it to at least 1; the one-line parser
     * stores the parsed number.
     */
    private final long goal;
    /** Wanted names, already lower-cased. Empty means "anything of that kind counts". */
    private final Set<String> names;
    /**
     * Lower-cased like names. An empty set means matchesCommon skips that restriction.
     */
    private final Set<String> worlds;
    private final Set<String> biomes;
    /**
     * Compared with the region names returned by core.regions().regionsAt, which are not
     * lower-cased before the lookup.
     */
    private final Set<String> regions;
    /** Optional criteria for item objectives. */
    private final String itemName;
    private final String itemLore;
    /**
     * Null means the custom model data is not checked.
     */
    private final Integer modelData;
    /**
     * Lower-cased enchantment key paths; an item needs any one of them, not all.
     */
    private final Set<String> enchants;
    private final boolean noSpawnerMobs;
    private final boolean noPlacedBlocks;
    private final boolean requireSilkTouch;
    private final boolean requireHostile;
    /**
     * Inclusive Y bounds; the infinite defaults leave the height open.
     */
    private final double minY;
    private final double maxY;
    /**
     * Evaluated last in matchesCommon, after every location check has passed.
     */
    private final List<Condition> conditions;
    private final String description;
    /** Where a {@code location} objective has to happen. */
    private final String targetWorld;
    private final double targetX;
    private final double targetY;
    private final double targetZ;
    /**
     * Zero or negative means the effective radius of 3 used by matchesLocation and targetRadius().
     */
    private final double targetRadius;

    /** A mutable staging box; {@link Objective} itself is immutable once built. */
    private static final class Builder {
        /**
         * The defaults are what an absent key produces: goal 1, empty immutable sets, an open Y
         * range, and a null targetWorld, which means no location.
         */
        int index;
        ObjectiveType type;
        long goal = 1;
        Set<String> names = Set.of();
        Set<String> worlds = Set.of();
        Set<String> biomes = Set.of();
        Set<String> regions = Set.of();
        Set<String> enchants = Set.of();
        String itemName;
        String itemLore;
        Integer modelData;
        boolean noSpawnerMobs;
        boolean noPlacedBlocks;
        boolean requireSilkTouch;
        boolean requireHostile;
        double minY = Double.NEGATIVE_INFINITY;
        double maxY = Double.POSITIVE_INFINITY;
        List<Condition> conditions = List.of();
        String description;
        String targetWorld;
        double targetX;
        double targetY;
        double targetZ;
        double targetRadius;
    }

    /**
     * Assigns each staging field directly, so the sets and lists built during parsing become the
     * objective's own.
     */
    private Objective(Builder b) {
        this.index = b.index;
        this.type = b.type;
        this.goal = b.goal;
        this.names = b.names;
        this.worlds = b.worlds;
        this.biomes = b.biomes;
        this.regions = b.regions;
        this.itemName = b.itemName;
        this.itemLore = b.itemLore;
        this.modelData = b.modelData;
        this.enchants = b.enchants;
        this.noSpawnerMobs = b.noSpawnerMobs;
        this.noPlacedBlocks = b.noPlacedBlocks;
        this.requireSilkTouch = b.requireSilkTouch;
        this.requireHostile = b.requireHostile;
        this.minY = b.minY;
        this.maxY = b.maxY;
        this.conditions = b.conditions;
        this.description = b.description;
        this.targetWorld = b.targetWorld;
        this.targetX = b.targetX;
        this.targetY = b.targetY;
        this.targetZ = b.targetZ;
        this.targetRadius = b.targetRadius;
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parse one objective from its map form. Objectives with an unknown type are logged and dropped.
     */
    public static Objective parse(QuestsCore core, ConfigurationSection c, int index, String context) {
        if (c == null) return null;
        ObjectiveType type = core.objectiveTypes().get(c.getString("type"));
        if (type == null) {
            core.logger().warning("[quest] " + context + ": unknown objective type '"
                    + c.getString("type") + "'. The quest will never count it.");
            return null;
        }
        Builder b = new Builder();
        b.index = index;
        b.type = type;
        // amount: and goal: are the same thing; accept both so that configs can stay readable.
        b.goal = Math.max(1L, c.getLong("amount", c.getLong("goal", 1L)));

        // readList stops at the first key that is present, so target takes precedence over
        // materials or entity.
        b.names = lowerSet(readList(c, "target", "targets", "material", "materials", "entity", "entities",
                "name", "names", "value"));
        b.worlds = lowerSet(readList(c, "world", "worlds"));
        b.biomes = lowerSet(readList(c, "biome", "biomes"));
        b.regions = lowerSet(readList(c, "region", "regions"));
        b.enchants = lowerSet(readList(c, "enchant", "enchants"));
        b.itemName = c.getString("item-name");
        b.itemLore = c.getString("item-lore");
        // The contains check keeps an absent key as null instead of getInt's 0, which would
        // otherwise demand model data 0.
        b.modelData = c.contains("model-data") ? c.getInt("model-data") : null;

        // Per-objective keys override the global anti-farm settings, which serve only as defaults.
        b.noSpawnerMobs = c.getBoolean("no-spawner-mobs", core.settings().antiFarmSpawners());
        b.noPlacedBlocks = c.getBoolean("no-placed-blocks", core.settings().antiFarmPlacedBlocks());
        b.requireSilkTouch = c.getBoolean("silk-touch", false);
        b.requireHostile = c.getBoolean("hostile-only", false);
        b.minY = c.getDouble("min-y", Double.NEGATIVE_INFINITY);
        b.maxY = c.getDouble("max-y", Double.POSITIVE_INFINITY);
        b.conditions = Conditions.parse(core, c.getStringList("conditions"), context);

        b.description = c.getString("description");
        // A fifth location field sets the radius before the radius key is read.
        readLocation(core, b, c.getString("location"), context);
        // The current builder value is the default, so radius only overrides when present. For
        // example, location world,0,64,0,5 with radius: 10 gives 10.
        b.targetRadius = c.getDouble("radius", b.targetRadius);

        // Safe to call because type was checked for null above.
        validate(core, b, context);
        return new Objective(b);
    }

    /**
     * The one-line form: {@code type [target] [amount]}. Examples: "kill ZOMBIE 10", "break DIAMOND_ORE 5",
     * "receive", "custom fish-elder".
     */
    public static Objective parse(QuestsCore core, String line, int index, String context) {
        if (line == null || line.isBlank()) return null;
        // The line is non-blank after trim, so parts[0] always exists.
        String[] parts = line.trim().split("\\s+");
        ObjectiveType type = core.objectiveTypes().get(parts[0]);
        if (type == null) {
            core.logger().warning("[quest] " + context + ": unknown objective type '" + parts[0] + "'.");
            return null;
        }
        Builder b = new Builder();
        b.index = index;
        b.type = type;
        // Tokens after the third are ignored. "break diamond_ore,iron_ore 32" gives names
        // {diamond_ore, iron_ore} and goal 32.
        if (parts.length >= 3) {
            b.names = lowerSet(List.of(parts[1].split(",")));
            // An unparseable amount falls back to 1.
            b.goal = parseLong(parts[2], 1);
        } else if (parts.length == 2) {
            // "type amount" or "type target": a bare number is an amount, anything else is the target.
            Long amount = NumberUtil.parseAmount(parts[1], null);
            // A token counts as an amount only if it has a digit and no letter: "10" gives goal
            // 10, while "zombie" becomes the target. A token containing letters is treated as a
            // target even when parseAmount would accept it.
            if (amount != null && parts[1].chars().anyMatch(Character::isDigit)
                    && parts[1].chars().noneMatch(Character::isLetter)) {
                b.goal = amount;
            } else {
                b.names = lowerSet(List.of(parts[1].split(",")));
                b.goal = 1;
            }
        } else {
            b.goal = 1;
        }
        // The one-line form has no keys, so the anti-farm flags come straight from settings and
        // every other field keeps its Builder default.
        b.noSpawnerMobs = core.settings().antiFarmSpawners();
        b.noPlacedBlocks = core.settings().antiFarmPlacedBlocks();
        validate(core, b, context);
        return new Objective(b);
    }

    /** An objective that only carries a goal, with no type. */
    public static Objective goalOnly(int index, long goal) {
        // type stays null, validate is not run, and the anti-farm flags stay false.
        Builder b = new Builder();
        b.index = index;
        b.goal = Math.max(1L, goal);
        return new Objective(b);
    }

    /** Programmatic objective. */
    public static Objective of(QuestsCore core, ObjectiveType type, int index, long goal, Collection<String> names) {
        // No validate call here, so bad names produce no warnings.
        Builder b = new Builder();
        b.index = index;
        b.type = type;
        b.goal = Math.max(1L, goal);
        b.names = lowerSet(names == null ? List.of() : new ArrayList<>(names));
        b.noSpawnerMobs = core.settings().antiFarmSpawners();
        b.noPlacedBlocks = core.settings().antiFarmPlacedBlocks();
        return new Objective(b);
    }

    /**
     * Expects world,x,y,z with an optional fifth radius field. Fewer than four fields leaves the
     * builder untouched.
     */
    private static void readLocation(QuestsCore core, Builder b, String raw, String context) {
        if (raw == null || raw.isBlank()) return;
        String[] p = raw.split(",");
        if (p.length < 4) {
            core.logger().warning("[quest] " + context + ": 'location' must be written as "
                    + "world,x,y,z (for example world,120,64,-30).");
            return;
        }
        try {
            // Fields are assigned one by one, so with "world,1,x,3" targetX is already 1 when the
            // Y parse throws.
            b.targetWorld = p[0].trim();
            b.targetX = Double.parseDouble(p[1].trim());
            b.targetY = Double.parseDouble(p[2].trim());
            b.targetZ = Double.parseDouble(p[3].trim());
            if (p.length >= 5) b.targetRadius = Double.parseDouble(p[4].trim());
        } catch (NumberFormatException bad) {
            // Clearing the world is what disables the location. Any coordinates already parsed
            // stay in the builder but are never used while targetWorld is null.
            b.targetWorld = null;
            core.logger().warning("[quest] " + context + ": the coordinates of 'location' are not numbers.");
        }
    }

    /**
     * Only warns and never changes the builder, so a misconfigured objective is still built and
     * loaded.
     */
    private static void validate(QuestsCore core, Builder b, String context) {
        // A location counts as a target here, so location objectives with no names do not trigger
        // the warning.
        if (b.type.requiresTarget() && b.names.isEmpty() && b.targetWorld == null) {
            core.logger().warning("[quest] " + context + ": " + b.type.id()
                    + " needs a target and has none: it will never complete.");
        }
        // The per-filter checks below look at names only, so with no names there is nothing left
        // to check.
        if (b.names.isEmpty()) return;
        switch (b.type.filter()) {
            case MATERIAL:
                for (String name : b.names) {
                    // Names containing ':' are let through without a material lookup.
                    if (Material.matchMaterial(name.toUpperCase(Locale.ROOT)) == null && !name.contains(":")) {
                        core.logger().warning("[quest] " + context + ": '" + name
                                + "' is not a material, so " + b.type.id() + " will never count it.");
                    }
                }
                break;
            case ENTITY:
                for (String name : b.names) {
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name, and that is
                        // the signal used here.
                        EntityType.valueOf(name.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException bad) {
                        core.logger().warning("[quest] " + context + ": '" + name
                                + "' is not an entity type, so " + b.type.id() + " will never count it.");
                    }
                }
                break;
            case NONE:
                // Logged once per objective, however many names were written.
                core.logger().warning("[quest] " + context + ": " + b.type.id()
                        + " ignores the target, and one was written anyway.");
                break;
            // NAME filters accept any free text, so they get no check.
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> readList(ConfigurationSection c, String... keys) {
        for (String key : keys) {
            if (c.contains(key)) {
                Object raw = c.get(key);
                if (raw instanceof List<?>) {
                    return ((List<?>) raw).stream().map(String::valueOf).toList();
                }
                if (raw != null) {
                    return List.of(String.valueOf(raw).split(","));
                }
            }
        }
        return List.of();
    }

    /**
     * Trims, lower-cases and drops blanks, and the set collapses duplicates: [" Diamond_Ore",
     * "diamond_ore", ""] becomes {diamond_ore}.
     */
    private static Set<String> lowerSet(List<String> names) {
        Set<String> out = new HashSet<>();
        for (String n : names) {
            String trimmed = n.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    private static long parseLong(String s, long fallback) {
        // Unparseable input gives the fallback instead of an exception.
        Long value = NumberUtil.parseAmount(s, null);
        return value == null ? fallback : value;
    }

    // ---------------------------------------------------------------- matching

    /**
     * Does an action of this objective's type, performed by {@code p} at {@code where}, count? Applies the shared
     * rules: height, worlds, biomes, regions and conditions.
     */
    public boolean matches(QuestsCore core, Player p, Location where) {
        // Target names are not consulted here; only the shared checks apply.
        return matchesCommon(core, p, where);
    }

    public boolean matchesMaterial(QuestsCore core, Player p, Location where, Material material) {
        if (!names.isEmpty()) {
            // Compares against the lower-cased enum name, e.g. DIAMOND_ORE becomes diamond_ore. A
            // null material fails only when names are configured.
            if (material == null || !names.contains(material.name().toLowerCase(Locale.ROOT))) return false;
        }
        return matchesCommon(core, p, where);
    }

    public boolean matchesEntity(QuestsCore core, Player p, Entity target) {
        // A null entity never counts, even when no names are configured.
        if (target == null) return false;
        if (!names.isEmpty() && !names.contains(target.getType().name().toLowerCase(Locale.ROOT))) return false;
        // Hostility means implementing Monster. The location is the entity's, not the player's.
        if (requireHostile && !(target instanceof Monster)) return false;
        return matchesCommon(core, p, target.getLocation());
    }

    public boolean matchesName(QuestsCore core, Player p, Location where, String name) {
        if (!names.isEmpty()) {
            if (name == null) return false;
            String lower = name.toLowerCase(Locale.ROOT);
            // Tries an exact match first, then accepts any configured name found inside the
            // reported one, so a configured "plate" matches "iron_plate".
            boolean ok = names.contains(lower);
            if (!ok) {
                for (String n : names) {
                    if (lower.endsWith(n) || lower.contains(n)) {
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) return false;
        }
        return matchesCommon(core, p, where);
    }

    /**
     * Like {@link #matchesName} but any of several names is enough.
     */
    public boolean matchesAnyName(QuestsCore core, Player p, Location where, Collection<String> candidates) {
        // With no configured names, any candidates, including none, count.
        if (names.isEmpty()) return matchesCommon(core, p, where);
        if (candidates == null || candidates.isEmpty()) return false;
        // All candidates are checked for an exact match before any substring test.
        for (String candidate : candidates) {
            if (candidate != null && names.contains(candidate.toLowerCase(Locale.ROOT))) {
                return matchesCommon(core, p, where);
            }
        }
        // Fall back to the structural suffix rule per candidate, so "plate" still matches "iron_plate".
        for (String candidate : candidates) {
            if (candidate == null) continue;
            String lower = candidate.toLowerCase(Locale.ROOT);
            for (String n : names) {
                if (lower.endsWith(n) || lower.contains(n)) return matchesCommon(core, p, where);
            }
        }
        return false;
    }

    public boolean matchesItem(QuestsCore core, Player p, Location where, ItemStack item) {
        // A missing item passes only when no names are configured, and then the name, lore,
        // model-data and enchant checks are skipped.
        if (item == null) return names.isEmpty() && matchesCommon(core, p, where);
        if (!names.isEmpty() && !names.contains(item.getType().name().toLowerCase(Locale.ROOT))) return false;
        if (itemName != null) {
            // The display name is reduced to plain text and matched as a case-insensitive
            // substring. An item without a display name is treated as "".
            String display = item.getItemMeta() != null && item.getItemMeta().hasDisplayName()
                    ? core.messages().plain(item.getItemMeta().displayName()) : "";
            if (!display.toLowerCase(Locale.ROOT).contains(itemName.toLowerCase(Locale.ROOT))) return false;
        }
        if (itemLore != null) {
            String lore = "";
            if (item.getItemMeta() != null && item.getItemMeta().lore() != null) {
                // Lore lines are joined with newlines, so a criterion matches across lines only if
                // it contains that newline.
                StringBuilder sb = new StringBuilder();
                for (Component line : item.getItemMeta().lore()) {
                    sb.append(core.messages().plain(line)).append('\n');
                }
                lore = sb.toString();
            }
            if (!lore.toLowerCase(Locale.ROOT).contains(itemLore.toLowerCase(Locale.ROOT))) return false;
        }
        if (modelData != null) {
            Integer data = null;
            // If reading model data throws, data stays null and the model-data requirement fails.
            try {
                if (item.getItemMeta() != null && item.getItemMeta().hasCustomModelData()) {
                    data = item.getItemMeta().getCustomModelData();
                }
            } catch (Throwable guardedForOldServers) {
                // Model data is not available on this server.
            }
            if (!modelData.equals(data)) return false;
        }
        if (!enchants.isEmpty()) {
            boolean found = false;
            for (Enchantment entry : item.getEnchantments().keySet()) {
                // Uses only the key path, e.g. sharpness, without its namespace, matching the
                // lower-cased configured names.
                if (enchants.contains(entry.getKey().getKey().toLowerCase(Locale.ROOT))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return matchesCommon(core, p, where);
    }

    public boolean matchesLocation(QuestsCore core, Player p, Location where) {
        // Without a parsed location the objective can never match here.
        if (targetWorld == null || where == null || where.getWorld() == null) return false;
        if (!where.getWorld().getName().equalsIgnoreCase(targetWorld)) return false;
        // The distance is compared squared to avoid a square root. With target (0,64,0), radius 3
        // and position (2,65,2): 4+1+4=9, which is not greater than 9, so it counts.
        double radius = targetRadius <= 0 ? 3 : targetRadius;
        double dx = where.getX() - targetX;
        double dy = where.getY() - targetY;
        double dz = where.getZ() - targetZ;
        if (dx * dx + dy * dy + dz * dz > radius * radius) return false;
        return matchesCommon(core, p, where);
    }

    private boolean matchesCommon(QuestsCore core, Player p, Location where) {
        // Uses the event location if given, otherwise the player's, otherwise none.
        Location at = where != null ? where : (p == null ? null : p.getLocation());
        // Without a location only the conditions can be checked.
        if (at == null) return Conditions.all(core, conditions, p, null);
        // Checks run from cheapest to dearest: height, world, biome, region, then conditions. The
        // first failure returns false.
        if (at.getY() < minY || at.getY() > maxY) return false;
        if (!worlds.isEmpty()) {
            // A null world becomes "", which lowerSet never stores, so it always fails a world
            // restriction.
            String world = at.getWorld() == null ? "" : at.getWorld().getName();
            if (!worlds.contains(world.toLowerCase(Locale.ROOT))) return false;
        }
        if (!biomes.isEmpty()) {
            try {
                // Any failure reading the biome counts as a mismatch, not an error.
                String biome = at.getBlock().getBiome().getKey().getKey();
                if (!biomes.contains(biome.toLowerCase(Locale.ROOT))) return false;
            } catch (Throwable unreadable) {
                return false;
            }
        }
        if (!regions.isEmpty()) {
            boolean inside = false;
            // Being inside any one listed region is enough.
            for (String region : core.regions().regionsAt(at)) {
                if (regions.contains(region)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) return false;
        }
        return Conditions.all(core, conditions, p, at);
    }

    // ---------------------------------------------------------------- access

    public int index() { return index; }
    public ObjectiveType type() { return type; }
    public long goal() { return goal; }
    public Set<String> names() { return names; }
    public String description() { return description; }
    public boolean requireSilkTouch() { return requireSilkTouch; }
    public boolean noSpawnerMobs() { return noSpawnerMobs; }
    public boolean noPlacedBlocks() { return noPlacedBlocks; }
    public String targetWorld() { return targetWorld; }
    public double targetX() { return targetX; }
    public double targetY() { return targetY; }
    public double targetZ() { return targetZ; }
    /**
     * Returns the effective radius, applying the same default of 3 as matchesLocation.
     */
    public double targetRadius() { return targetRadius <= 0 ? 3 : targetRadius; }
    public List<Condition> conditions() { return conditions; }

    /** Text describing what the objective has to act on, for menu lore. Empty when anything counts. */
    public String targetText() {
        // HashSet order is unspecified, so the listed names may come out in any order. Underscores
        // become spaces, e.g. "diamond ore".
        if (names.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(n.replace('_', ' '));
        }
        return sb.toString();
    }

    /**
     * The objective in its map form, written with the keys {@link #parse} reads.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps keys in insertion order, so the written map lists type and amount
        // first.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.id());
        out.put("amount", goal);
        // Each set is copied into a fresh list, so later edits to the map leave the objective
        // untouched.
        if (!names.isEmpty()) out.put("target", new ArrayList<>(names));
        if (!worlds.isEmpty()) out.put("world", new ArrayList<>(worlds));
        if (!biomes.isEmpty()) out.put("biome", new ArrayList<>(biomes));
        if (!regions.isEmpty()) out.put("region", new ArrayList<>(regions));
        if (!enchants.isEmpty()) out.put("enchant", new ArrayList<>(enchants));
        if (itemName != null) out.put("item-name", itemName);
        if (itemLore != null) out.put("item-lore", itemLore);
        if (modelData != null) out.put("model-data", modelData);
        if (requireSilkTouch) out.put("silk-touch", true);
        if (requireHostile) out.put("hostile-only", true);
        // Only finite bounds are written, because the infinite defaults mean unset.
        if (minY != Double.NEGATIVE_INFINITY) out.put("min-y", minY);
        if (maxY != Double.POSITIVE_INFINITY) out.put("max-y", maxY);
        if (description != null) out.put("description", description);
        if (targetWorld != null) {
            // The location string omits the radius. The radius is written separately as its
            // effective value, so an unset radius reads back as 3.
            out.put("location", targetWorld + "," + targetX + "," + targetY + "," + targetZ);
            out.put("radius", targetRadius());
        }
        if (!conditions.isEmpty()) {
            List<String> raw = new ArrayList<>();
            // Conditions are saved in their raw text form, which is the form the map parser reads
            // from the conditions list.
            for (Condition c : conditions) raw.add(c.raw());
            out.put("conditions", raw);
        }
        return out;
    }
}
