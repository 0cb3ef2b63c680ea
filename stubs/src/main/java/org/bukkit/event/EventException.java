// Stand-in for Paper's API: org.bukkit.event.EventException.
package org.bukkit.event;

/** Thrown when a handler fails while handling an event. */
public class EventException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException() {
        super();
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }

    public EventException(String message) {
        super(message);
    }
}
