// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Runs when a lifecycle event fires. */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {

    void run(E event);
}
