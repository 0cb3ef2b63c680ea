// Part of the stand-in server (not Paper's API): a world with sparse blocks and biomes.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A world: blocks that were set (every other block is AIR), biomes that were set (every other
 * position is PLAINS), time of day, weather, and the particles spawned (recorded as text).
 */
public final class StandInWorld implements World {

    /** Hostile mobs, for {@link #spawnEntity}. */
    private static final Set<String> MONSTERS = Set.of("BLAZE", "BOGGED", "BREEZE", "CAVE_SPIDER", "CREAKING",
            "CREEPER", "DROWNED", "ELDER_GUARDIAN", "ENDERMAN", "ENDERMITE", "EVOKER", "GIANT", "GUARDIAN", "HUSK",
            "ILLUSIONER", "PIGLIN", "PIGLIN_BRUTE", "PILLAGER", "RAVAGER", "SILVERFISH", "SKELETON", "SPIDER",
            "STRAY", "VEX", "VINDICATOR", "WARDEN", "WITCH", "WITHER", "WITHER_SKELETON", "ZOGLIN", "ZOMBIE",
            "ZOMBIE_VILLAGER", "ZOMBIFIED_PIGLIN");
    /** Breedable animals, for {@link #spawnEntity}. */
    private static final Set<String> ANIMALS = Set.of("ARMADILLO", "AXOLOTL", "BEE", "CAMEL", "CAT", "CHICKEN",
            "COW", "DONKEY", "FOX", "FROG", "GOAT", "HOGLIN", "HORSE", "LLAMA", "MOOSHROOM", "MULE", "OCELOT",
            "PANDA", "PARROT", "PIG", "POLAR_BEAR", "RABBIT", "SHEEP", "SKELETON_HORSE", "SNIFFER", "STRIDER",
            "TRADER_LLAMA", "TURTLE", "WOLF", "ZOMBIE_HORSE", "HAPPY_GHAST");

    private record Position(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Position, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Position, Biome> biomes = new ConcurrentHashMap<>();
    private final List<String> particles = new ArrayList<>();
    private final Map<Position, Integer> ages = new ConcurrentHashMap<>();
    private volatile long fullTime;
    private volatile boolean storm;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public long getTime() {
        return fullTime % 24000L;
    }

    @Override
    public void setTime(long time) {
        fullTime += Math.floorMod(time - fullTime, 24000L);
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        this.fullTime = time;
    }

    /** Time moves one tick per server tick. */
    void tick() {
        fullTime++;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public Location getSpawnLocation() {
        // This is always the same fixed point, unlike Paper, which returns the spawn point stored
        // for the world.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Position(x, y, z), Material.AIR);
    }

    void setTypeAt(int x, int y, int z, Material type) {
        Position at = new Position(x, y, z);
        ages.remove(at);
        if (type == null || type == Material.AIR) {
            blocks.remove(at);
        } else {
            blocks.put(at, type);
        }
    }

    int ageAt(int x, int y, int z) {
        return ages.getOrDefault(new Position(x, y, z), 0);
    }

    void setAgeAt(int x, int y, int z, int age) {
        ages.put(new Position(x, y, z), age);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        return biomes.getOrDefault(new Position(x, y, z), Biome.PLAINS);
    }

    @Override
    public void setBiome(int x, int y, int z, Biome biome) {
        if (biome == null) {
            biomes.remove(new Position(x, y, z));
        } else {
            biomes.put(new Position(x, y, z), biome);
        }
    }

    /** Entities in this world, players included. */
    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity entity : server.entities()) {
            if (entity.getWorld() == this && entity.isValid()) {
                out.add(entity);
            }
        }
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                out.add(player);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        StandInEntity entity;
        if (type == Firework.class) {
            entity = new StandInFirework(server, location);
        } else if (type == Monster.class) {
            entity = new StandInMonster(server, EntityType.ZOMBIE, location);
        } else if (type == Animals.class) {
            entity = new StandInAnimals(server, EntityType.COW, location);
        } else if (type == LivingEntity.class) {
            entity = new StandInLivingEntity(server, EntityType.ARMOR_STAND, location);
        } else if (type == Entity.class) {
            entity = new StandInEntity(server, EntityType.MARKER, location);
        } else {
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName()
                    + "; build a StandInEntity subclass and add it with addEntity");
        }
        return type.cast(addEntity(entity));
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        String kind = type.name();
        StandInEntity entity;
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Players join; they are not spawned");
        } else if (type == EntityType.FIREWORK_ROCKET) {
            entity = new StandInFirework(server, location);
        } else if (type == EntityType.ITEM) {
            entity = new StandInItem(server, location, new ItemStack(Material.STONE));
        } else if (StandInMobs.create(server, type, location) instanceof StandInEntity special) {
            entity = special;
        } else if (MONSTERS.contains(kind)) {
            entity = new StandInMonster(server, type, location);
        } else if (ANIMALS.contains(kind)) {
            entity = new StandInAnimals(server, type, location);
        } else if (type.isAlive()) {
            entity = new StandInLivingEntity(server, type, location);
        } else {
            entity = new StandInEntity(server, type, location);
        }
        return addEntity(entity);
    }

    /** Puts an entity (built by a test, for instance) into its world. */
    public <T extends StandInEntity> T addEntity(T entity) {
        server.addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        return addEntity(new StandInItem(server, location, item.clone()));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location with no random offset, unlike Paper, which
        // scatters a naturally dropped item around it.
        return dropItem(location, item);
    }

    /** The items lying in this world. */
    public List<Item> items() {
        List<Item> out = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof Item item) {
                out.add(item);
            }
        }
        return out;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
        // The particle is only recorded as text and the offsets are ignored; nothing is sent to
        // players as Paper would do.
        synchronized (particles) {
            particles.add(String.format(Locale.ROOT, "particle %s %d at %.1f %.1f %.1f", particle.name(), count,
                    location.getX(), location.getY(), location.getZ()));
        }
    }

    /** The particles spawned so far, as "particle NAME count at x y z". */
    public List<String> particles() {
        synchronized (particles) {
            return List.copyOf(particles);
        }
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
