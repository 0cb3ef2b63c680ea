// Stand-in for Paper's API: org.bukkit.entity.ZombieVillager (added for the objective trackers).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** A zombie villager, which a player can cure. */
public interface ZombieVillager extends Zombie {

    /** The player who started curing it, or null. */
    OfflinePlayer getConversionPlayer();
}
