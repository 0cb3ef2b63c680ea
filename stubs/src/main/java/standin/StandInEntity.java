// Part of the stand-in server (not Paper's API): an entity in a stand-in world.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

import standin.item.StandInDataContainer;

/**
 * A plain entity. Tests can extend it (or {@link StandInLivingEntity}) for entity interfaces the
 * stand-in does not build itself, and add the result with {@link StandInWorld#addEntity}.
 */
public class StandInEntity implements Entity {

    protected final StandInServer server;
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer data = new StandInDataContainer();
    private final StandInEntityScheduler scheduler;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile Entity vehicle;
    private volatile Component customName;
    private volatile boolean removed;

    public StandInEntity(StandInServer server, EntityType type, Location location) {
        this(server, UUID.randomUUID(), type, location);
    }

    protected StandInEntity(StandInServer server, UUID id, EntityType type, Location location) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.location = location.clone();
        this.scheduler = new StandInEntityScheduler(server.mainThread());
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean teleport(Location destination) {
        // Unlike Bukkit, which refuses to teleport an entity that carries passengers, this moves
        // it anyway and leaves each passenger's location as it was.
        if (destination == null || destination.getWorld() == null || removed) {
            return false;
        }
        leaveVehicle();
        this.location = destination.clone();
        return true;
    }

    @Override
    public boolean isInWater() {
        Location at = location;
        // Only the type of the one block at the entity's position is checked, so waterlogged
        // blocks and other water the server would count are missed.
        return at.getWorld() != null && at.getWorld().getBlockAt(at).getType() == Material.WATER;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    StandInEntityScheduler scheduler() {
        return scheduler;
    }

    @Override
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        leaveVehicle();
        for (Entity passenger : passengers) {
            passenger.leaveVehicle();
        }
        server.removeEntity(this);
        scheduler.retire();
    }

    /** Removed from the world (for a player: while offline). */
    protected boolean isRemoved() {
        return removed;
    }

    /** A returning player is back in the world. */
    protected void restore() {
        removed = false;
        scheduler.reactivate();
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead();
    }

    @Override
    public String getName() {
        if (customName != null) {
            return Recorder.plain(customName);
        }
        // Built from the type constant, e.g. ZOMBIE_VILLAGER gives Zombie Villager, not from the
        // game's own entity name, which can read otherwise for some types.
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public void sendMessage(String message) {
        // A mob has no chat to show a message in (players override this).
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(permission, isOp(), Map.of());
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.permissions().isSet(permission, isOp(), Map.of());
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change op value of an entity");
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        this.customName = name;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        Entity current = vehicle;
        if (current == null) {
            return false;
        }
        vehicle = null;
        if (current instanceof StandInEntity mount) {
            mount.passengers.remove(this);
        }
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof StandInEntity rider) || passenger == this || passengers.contains(passenger)) {
            return false;
        }
        rider.leaveVehicle();
        rider.vehicle = this;
        rider.location = location.clone();
        passengers.add(passenger);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + id + "}";
    }
}
