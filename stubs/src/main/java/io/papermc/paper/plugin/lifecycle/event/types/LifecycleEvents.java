// Stand-in for Paper's API: io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types. */
public final class LifecycleEvents {

    /** Fired after a plug-in is enabled (and on reload) so it can register its commands. */
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>>
            COMMANDS = prioritized("commands");

    private LifecycleEvents() {
    }

    private static <E extends LifecycleEvent> LifecycleEventType.Prioritizable<LifecycleEventOwner, E> prioritized(
            String name) {
        return new LifecycleEventType.Prioritizable<>() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return "LifecycleEventType{" + name + "}";
            }
        };
    }
}
