// Stand-in for Paper's API: org.bukkit.entity.AbstractHorse (added for the objective trackers).
package org.bukkit.entity;

/** A horse, donkey, mule, llama or camel. */
public interface AbstractHorse extends Animals, Vehicle {
}
