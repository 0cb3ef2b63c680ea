// Part of the stand-in server (not Paper's API): a block position in a stand-in world.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

/** A handle on one position; its type and biome live in the world. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    /** The crops' highest growth stage, or -1 for a block that does not grow. */
    private static int maximumAge(Material type) {
        return switch (type.name()) {
            case "WHEAT", "CARROTS", "POTATOES", "MELON_STEM", "PUMPKIN_STEM" -> 7;
            case "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH" -> 3;
            case "PITCHER_CROP" -> 4;
            case "COCOA" -> 2;
            case "TORCHFLOWER_CROP" -> 1;
            default -> -1;
        };
    }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        int maximum = maximumAge(type);
        if (maximum < 0) {
            return new Data(type);
        }
        return new Grown(type, Math.min(world.ageAt(x, y, z), maximum), maximum);
    }

    /** Stand-in: sets the growth stage of the crop here (0 to its maximum age). */
    public void setAge(int age) {
        int maximum = maximumAge(getType());
        if (age < 0 || age > maximum) {
            throw new IllegalArgumentException("Age " + age + " is not within 0.." + maximum + " for " + getType());
        }
        world.setAgeAt(x, y, z, age);
    }

    /** The state of a plain block: its material. */
    private record Data(Material getMaterial) implements BlockData {
    }

    /** The state of a crop: material and growth stage. */
    private record Grown(Material getMaterial, int getAge, int getMaximumAge) implements Ageable {
    }

    @Override
    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public void setBiome(Biome biome) {
        world.setBiome(x, y, z, biome);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock block && block.world == world && block.x == x && block.y == y
                && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
