// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event carrying a registrar; fired at start-up and again on reload. */
public interface ReloadableRegistrarEvent<R extends Registrar> extends LifecycleEvent {

    R registrar();

    Cause cause();

    /** Why the event fired. */
    enum Cause {
        INITIAL,
        RELOAD
    }
}
