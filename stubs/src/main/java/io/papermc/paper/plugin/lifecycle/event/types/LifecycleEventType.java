// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/**
 * A kind of lifecycle event. {@code C} is Paper's handler-configuration type; the stand-in has
 * no configurations (handlers run in registration order), so it is only carried along.
 */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {

    String name();

    /** An event type whose handlers Paper can order by priority. */
    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, Void> {
    }
}
