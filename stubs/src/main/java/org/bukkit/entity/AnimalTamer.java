// Stand-in for Paper's API: org.bukkit.entity.AnimalTamer (added for the objective trackers).
package org.bukkit.entity;

import java.util.UUID;

/** Something that can own a tamed animal (a player). */
public interface AnimalTamer {

    String getName();

    UUID getUniqueId();
}
