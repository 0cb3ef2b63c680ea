// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

/** Player statistics. */
public enum Statistic {
    ANIMALS_BRED,
    AVIATE_ONE_CM,
    BOAT_ONE_CM,
    CLIMB_ONE_CM,
    CROUCH_ONE_CM,
    DAMAGE_DEALT,
    DAMAGE_TAKEN,
    DEATHS,
    DROP_COUNT,
    FALL_ONE_CM,
    FISH_CAUGHT,
    FLY_ONE_CM,
    HORSE_ONE_CM,
    JUMP,
    LEAVE_GAME,
    MINECART_ONE_CM,
    MOB_KILLS,
    PIG_ONE_CM,
    PLAY_ONE_MINUTE,
    PLAYER_KILLS,
    RAID_WIN,
    SLEEP_IN_BED,
    SNEAK_TIME,
    SPRINT_ONE_CM,
    STRIDER_ONE_CM,
    SWIM_ONE_CM,
    TIME_SINCE_DEATH,
    TIME_SINCE_REST,
    TOTAL_WORLD_TIME,
    TRADED_WITH_VILLAGER,
    WALK_ON_WATER_ONE_CM,
    WALK_ONE_CM,
    WALK_UNDER_WATER_ONE_CM
}
