// Stand-in for Paper's API: org.bukkit.event.Cancellable.
package org.bukkit.event;

/** An event whose action a handler can stop. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
