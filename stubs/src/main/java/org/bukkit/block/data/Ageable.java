// Stand-in for Paper's API: org.bukkit.block.data.Ageable (added for the objective trackers).
package org.bukkit.block.data;

/** Block data with a growth stage (crops). */
public interface Ageable extends BlockData {

    int getAge();

    int getMaximumAge();
}
