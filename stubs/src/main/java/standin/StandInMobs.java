// Part of the stand-in server (not Paper's API): the entity kinds with their own interfaces.
package standin;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Boss;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Zombie;
import org.bukkit.entity.ZombieVillager;

/** Entities that {@link StandInWorld#spawnEntity} builds for types with an interface of their own. */
public final class StandInMobs {

    private StandInMobs() {
    }

    /** Builds the entity for a type, or null when the type has no interface of its own here. */
    static StandInEntity create(StandInServer server, EntityType type, Location location) {
        String kind = type.name();
        if (kind.endsWith("_BOAT") || kind.endsWith("_RAFT")) {
            return new BoatEntity(server, type, location);
        }
        if (kind.endsWith("MINECART")) {
            return new MinecartEntity(server, type, location);
        }
        return switch (kind) {
            case "SHEEP" -> new SheepEntity(server, location);
            case "ZOMBIE", "HUSK", "DROWNED" -> new ZombieEntity(server, type, location);
            case "ZOMBIE_VILLAGER" -> new ZombieVillagerEntity(server, location);
            case "HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "CAMEL", "SKELETON_HORSE", "ZOMBIE_HORSE" ->
                new HorseEntity(server, type, location);
            case "ARMOR_STAND" -> new ArmorStandEntity(server, location);
            case "WITHER" -> new WitherEntity(server, location);
            case "ENDER_DRAGON" -> new DragonEntity(server, location);
            default -> null;
        };
    }

    /** A sheep. */
    public static class SheepEntity extends StandInAnimals implements Sheep {
        public SheepEntity(StandInServer server, Location location) {
            super(server, EntityType.SHEEP, location);
        }
    }

    /** A zombie (also husks and drowned). */
    public static class ZombieEntity extends StandInMonster implements Zombie {
        public ZombieEntity(StandInServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    /** A zombie villager; a test sets who started curing it. */
    public static class ZombieVillagerEntity extends ZombieEntity implements ZombieVillager {
        private volatile OfflinePlayer conversionPlayer;

        public ZombieVillagerEntity(StandInServer server, Location location) {
            super(server, EntityType.ZOMBIE_VILLAGER, location);
        }

        @Override
        public OfflinePlayer getConversionPlayer() {
            return conversionPlayer;
        }

        public void setConversionPlayer(OfflinePlayer player) {
            this.conversionPlayer = player;
        }
    }

    /** A horse-like mount. */
    public static class HorseEntity extends StandInAnimals implements AbstractHorse {
        public HorseEntity(StandInServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    /** An armour stand. */
    public static class ArmorStandEntity extends StandInLivingEntity implements ArmorStand {
        public ArmorStandEntity(StandInServer server, Location location) {
            super(server, EntityType.ARMOR_STAND, location);
        }
    }

    /** The wither: a monster and a boss. */
    public static class WitherEntity extends StandInMonster implements Boss {
        public WitherEntity(StandInServer server, Location location) {
            super(server, EntityType.WITHER, location);
        }
    }

    /** The ender dragon: a boss, not a monster. */
    public static class DragonEntity extends StandInLivingEntity implements Boss {
        public DragonEntity(StandInServer server, Location location) {
            super(server, EntityType.ENDER_DRAGON, location);
        }
    }

    /** A boat or raft. */
    public static class BoatEntity extends StandInEntity implements Boat {
        public BoatEntity(StandInServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    /** A minecart of any kind. */
    public static class MinecartEntity extends StandInEntity implements Minecart {
        public MinecartEntity(StandInServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }
}
