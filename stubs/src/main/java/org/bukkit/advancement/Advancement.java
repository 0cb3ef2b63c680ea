// Stand-in for Paper's API: org.bukkit.advancement.Advancement (added for the objective trackers).
package org.bukkit.advancement;

import org.bukkit.Keyed;

/** An advancement (its key, e.g. minecraft:story/mine_stone). */
public interface Advancement extends Keyed {
}
