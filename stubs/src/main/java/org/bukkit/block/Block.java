// Stand-in for Paper's API: org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position in a world. */
public interface Block {

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    Material getType();

    void setType(Material type);

    /** The block's state; crops give an {@link org.bukkit.block.data.Ageable}. */
    BlockData getBlockData();

    Biome getBiome();

    void setBiome(Biome biome);
}
