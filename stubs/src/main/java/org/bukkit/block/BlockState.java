// Stand-in for Paper's API: org.bukkit.block.BlockState (added for the objective trackers).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A snapshot of a block; container blocks are inventory holders through their state. */
public interface BlockState {

    Block getBlock();

    Material getType();

    Location getLocation();
}
