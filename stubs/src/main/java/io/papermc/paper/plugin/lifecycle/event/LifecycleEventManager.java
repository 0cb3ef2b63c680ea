// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where an owner registers handlers for lifecycle events. */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {

    /** Registers a handler the server runs each time it fires the event type. */
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> eventHandler);
}
