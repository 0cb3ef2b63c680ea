// Stand-in for Paper's API: org.bukkit.World.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world: its blocks, biomes, entities, time and weather. */
public interface World {

    String getName();

    UUID getUID();

    /** Time of day in ticks, 0..23999 (getFullTime() % 24000). */
    long getTime();

    /** Sets the time of day; the full time only moves forward. */
    void setTime(long time);

    /** Ticks since the world was created (the day number is getFullTime() / 24000). */
    long getFullTime();

    void setFullTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Biome getBiome(int x, int y, int z);

    void setBiome(int x, int y, int z, Biome biome);

    List<Entity> getEntities();

    List<Player> getPlayers();

    <T extends Entity> T spawn(Location location, Class<T> type);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ);
}
