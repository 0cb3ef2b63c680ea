// Stand-in for Paper's API: org.bukkit.entity.Boat (added for the objective trackers).
package org.bukkit.entity;

/** A boat. */
public interface Boat extends Vehicle {
}
