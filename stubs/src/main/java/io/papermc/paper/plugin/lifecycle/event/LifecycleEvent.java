// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.LifecycleEvent.
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the server's life (such as command registration). */
public interface LifecycleEvent {
}
