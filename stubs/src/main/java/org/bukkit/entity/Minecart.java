// Stand-in for Paper's API: org.bukkit.entity.Minecart (added for the objective trackers).
package org.bukkit.entity;

/** A minecart. */
public interface Minecart extends Vehicle {
}
