// Stand-in for Paper's API: org.bukkit.event.server.ServerEvent.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** An event about the server itself. */
public abstract class ServerEvent extends Event {

    public ServerEvent() {
        super();
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
