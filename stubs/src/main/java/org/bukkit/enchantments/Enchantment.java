// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

import standin.item.StandInEnchantment;

/** A vanilla enchantment (1.21 names). Look one up by key with {@code Registry.ENCHANTMENT}. */
public abstract class Enchantment implements Keyed {

    public static final Enchantment PROTECTION = StandInEnchantment.of("protection", 4);
    public static final Enchantment FIRE_PROTECTION = StandInEnchantment.of("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = StandInEnchantment.of("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = StandInEnchantment.of("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = StandInEnchantment.of("projectile_protection", 4);
    public static final Enchantment RESPIRATION = StandInEnchantment.of("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = StandInEnchantment.of("aqua_affinity", 1);
    public static final Enchantment THORNS = StandInEnchantment.of("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = StandInEnchantment.of("depth_strider", 3);
    public static final Enchantment FROST_WALKER = StandInEnchantment.of("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = StandInEnchantment.of("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = StandInEnchantment.of("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = StandInEnchantment.of("swift_sneak", 3);
    public static final Enchantment SHARPNESS = StandInEnchantment.of("sharpness", 5);
    public static final Enchantment SMITE = StandInEnchantment.of("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = StandInEnchantment.of("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = StandInEnchantment.of("knockback", 2);
    public static final Enchantment FIRE_ASPECT = StandInEnchantment.of("fire_aspect", 2);
    public static final Enchantment LOOTING = StandInEnchantment.of("looting", 3);
    public static final Enchantment SWEEPING_EDGE = StandInEnchantment.of("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = StandInEnchantment.of("efficiency", 5);
    public static final Enchantment SILK_TOUCH = StandInEnchantment.of("silk_touch", 1);
    public static final Enchantment UNBREAKING = StandInEnchantment.of("unbreaking", 3);
    public static final Enchantment FORTUNE = StandInEnchantment.of("fortune", 3);
    public static final Enchantment POWER = StandInEnchantment.of("power", 5);
    public static final Enchantment PUNCH = StandInEnchantment.of("punch", 2);
    public static final Enchantment FLAME = StandInEnchantment.of("flame", 1);
    public static final Enchantment INFINITY = StandInEnchantment.of("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = StandInEnchantment.of("luck_of_the_sea", 3);
    public static final Enchantment LURE = StandInEnchantment.of("lure", 3);
    public static final Enchantment LOYALTY = StandInEnchantment.of("loyalty", 3);
    public static final Enchantment IMPALING = StandInEnchantment.of("impaling", 5);
    public static final Enchantment RIPTIDE = StandInEnchantment.of("riptide", 3);
    public static final Enchantment CHANNELING = StandInEnchantment.of("channeling", 1);
    public static final Enchantment MULTISHOT = StandInEnchantment.of("multishot", 1);
    public static final Enchantment QUICK_CHARGE = StandInEnchantment.of("quick_charge", 3);
    public static final Enchantment PIERCING = StandInEnchantment.of("piercing", 4);
    public static final Enchantment DENSITY = StandInEnchantment.of("density", 5);
    public static final Enchantment BREACH = StandInEnchantment.of("breach", 4);
    public static final Enchantment WIND_BURST = StandInEnchantment.of("wind_burst", 3);
    public static final Enchantment MENDING = StandInEnchantment.of("mending", 1);
    public static final Enchantment VANISHING_CURSE = StandInEnchantment.of("vanishing_curse", 1);

    /** The highest level reachable without commands. */
    public abstract int getMaxLevel();

    /** The lowest level (1 for every vanilla enchantment). */
    public int getStartLevel() {
        // Fixed at 1 for every instance in this stub, unlike Paper, where getStartLevel is
        // abstract and the server's enchantment supplies the value.
        return 1;
    }
}
