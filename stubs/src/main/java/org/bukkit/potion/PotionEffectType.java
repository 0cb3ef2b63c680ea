// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.potion;

import org.bukkit.Keyed;

import standin.item.StandInPotionEffectType;

/** A vanilla status effect (1.21 names). Look one up by key with {@code Registry.EFFECT}. */
public abstract class PotionEffectType implements Keyed {

    public static final PotionEffectType SPEED = StandInPotionEffectType.of("speed");
    public static final PotionEffectType SLOWNESS = StandInPotionEffectType.of("slowness");
    public static final PotionEffectType HASTE = StandInPotionEffectType.of("haste");
    public static final PotionEffectType MINING_FATIGUE = StandInPotionEffectType.of("mining_fatigue");
    public static final PotionEffectType STRENGTH = StandInPotionEffectType.of("strength");
    public static final PotionEffectType INSTANT_HEALTH = StandInPotionEffectType.of("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = StandInPotionEffectType.of("instant_damage");
    public static final PotionEffectType JUMP_BOOST = StandInPotionEffectType.of("jump_boost");
    public static final PotionEffectType NAUSEA = StandInPotionEffectType.of("nausea");
    public static final PotionEffectType REGENERATION = StandInPotionEffectType.of("regeneration");
    public static final PotionEffectType RESISTANCE = StandInPotionEffectType.of("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = StandInPotionEffectType.of("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = StandInPotionEffectType.of("water_breathing");
    public static final PotionEffectType INVISIBILITY = StandInPotionEffectType.of("invisibility");
    public static final PotionEffectType BLINDNESS = StandInPotionEffectType.of("blindness");
    public static final PotionEffectType NIGHT_VISION = StandInPotionEffectType.of("night_vision");
    public static final PotionEffectType HUNGER = StandInPotionEffectType.of("hunger");
    public static final PotionEffectType WEAKNESS = StandInPotionEffectType.of("weakness");
    public static final PotionEffectType POISON = StandInPotionEffectType.of("poison");
    public static final PotionEffectType WITHER = StandInPotionEffectType.of("wither");
    public static final PotionEffectType HEALTH_BOOST = StandInPotionEffectType.of("health_boost");
    public static final PotionEffectType ABSORPTION = StandInPotionEffectType.of("absorption");
    public static final PotionEffectType SATURATION = StandInPotionEffectType.of("saturation");
    public static final PotionEffectType GLOWING = StandInPotionEffectType.of("glowing");
    public static final PotionEffectType LEVITATION = StandInPotionEffectType.of("levitation");
    public static final PotionEffectType LUCK = StandInPotionEffectType.of("luck");
    public static final PotionEffectType UNLUCK = StandInPotionEffectType.of("unluck");
    public static final PotionEffectType SLOW_FALLING = StandInPotionEffectType.of("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = StandInPotionEffectType.of("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = StandInPotionEffectType.of("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = StandInPotionEffectType.of("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = StandInPotionEffectType.of("hero_of_the_village");
    public static final PotionEffectType DARKNESS = StandInPotionEffectType.of("darkness");
    public static final PotionEffectType TRIAL_OMEN = StandInPotionEffectType.of("trial_omen");
    public static final PotionEffectType RAID_OMEN = StandInPotionEffectType.of("raid_omen");
    public static final PotionEffectType WIND_CHARGED = StandInPotionEffectType.of("wind_charged");
    public static final PotionEffectType WEAVING = StandInPotionEffectType.of("weaving");
    public static final PotionEffectType OOZING = StandInPotionEffectType.of("oozing");
    public static final PotionEffectType INFESTED = StandInPotionEffectType.of("infested");
}
