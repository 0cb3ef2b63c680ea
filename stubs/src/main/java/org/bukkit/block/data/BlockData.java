// Stand-in for Paper's API: org.bukkit.block.data.BlockData (added for the objective trackers).
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of a block beyond its material. */
public interface BlockData {

    Material getMaterial();
}
