// Stand-in for Paper's API: org.bukkit.entity.Entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** Anything living or not that exists in a world (a command sender too, as in Bukkit). */
public interface Entity extends CommandSender, PersistentDataHolder {

    UUID getUniqueId();

    EntityType getType();

    /** A copy of the current position. */
    Location getLocation();

    World getWorld();

    @Override
    Server getServer();

    boolean teleport(Location location);

    /** Paper: whether the entity stands in water. */
    boolean isInWater();

    @Override
    PersistentDataContainer getPersistentDataContainer();

    /** Paper: the scheduler that follows this entity. */
    EntityScheduler getScheduler();

    /** Removes the entity from its world. */
    void remove();

    boolean isDead();

    /** True while the entity is alive and still in its world. */
    boolean isValid();

    @Override
    String getName();

    Component customName();

    void customName(Component name);

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);
}
