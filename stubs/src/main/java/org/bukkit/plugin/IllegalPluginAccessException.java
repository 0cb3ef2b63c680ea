// Stand-in for Paper's API: org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/** A disabled plug-in tried to register a listener or a task. */
public class IllegalPluginAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException() {
        super();
    }

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
