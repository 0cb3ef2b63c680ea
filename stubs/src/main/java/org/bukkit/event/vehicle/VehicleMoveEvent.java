// Stand-in for Paper's API: org.bukkit.event.vehicle.VehicleMoveEvent (added for the objective trackers).
package org.bukkit.event.vehicle;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A vehicle moved. */
public class VehicleMoveEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Vehicle vehicle;
    private final Location from;
    private final Location to;

    public VehicleMoveEvent(Vehicle vehicle, Location from, Location to) {
        this.vehicle = vehicle;
        this.from = from;
        this.to = to;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
