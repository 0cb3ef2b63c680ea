// Stand-in for Paper's API: org.bukkit.event.Listener.
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
