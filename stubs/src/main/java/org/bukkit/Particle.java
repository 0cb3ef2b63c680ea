// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

/** Particle kinds (1.20.5+ names). */
public enum Particle {
    ANGRY_VILLAGER,
    CLOUD,
    CRIT,
    ENCHANT,
    END_ROD,
    EXPLOSION,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    NOTE,
    PORTAL,
    SMOKE,
    SOUL_FIRE_FLAME,
    TOTEM_OF_UNDYING,
    WITCH
}
