// Stand-in for Paper's API: org.bukkit.event.Event.
package org.bukkit.event;

/** Base class of every event; each concrete event keeps a static HandlerList. */
public abstract class Event {

    private final boolean async;
    private String name;

    /** A synchronous event. */
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires this event through the plugin manager; false when it ends cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    /** A handler's verdict on an event with more than two outcomes. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
