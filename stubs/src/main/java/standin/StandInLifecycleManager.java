// Part of the stand-in server (not Paper's API): a plug-in's lifecycle handlers.
package standin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Keeps each plug-in's lifecycle handlers, by event type, until the server fires that type. */
public final class StandInLifecycleManager implements LifecycleEventManager<Plugin> {

    private final Plugin owner;
    private final Map<LifecycleEventType<?, ?, ?>, List<LifecycleEventHandler<?>>> handlers =
            new ConcurrentHashMap<>();

    public StandInLifecycleManager(Plugin owner) {
        this.owner = owner;
    }

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(
            LifecycleEventType<? super Plugin, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
        if (eventType == null || handler == null) {
            throw new IllegalArgumentException("Event type and handler may not be null");
        }
        handlers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Runs the owner's handlers for this type, in registration order; a failing one is logged. */
    @SuppressWarnings("unchecked")
    <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> eventType, E event) {
        for (LifecycleEventHandler<?> handler : handlers.getOrDefault(eventType, List.of())) {
            try {
                ((LifecycleEventHandler<E>) handler).run(event);
            } catch (Throwable thrown) {
                owner.getLogger().log(Level.SEVERE, "A " + eventType.name() + " lifecycle handler of "
                        + owner.getName() + " failed", thrown);
            }
        }
    }
}
