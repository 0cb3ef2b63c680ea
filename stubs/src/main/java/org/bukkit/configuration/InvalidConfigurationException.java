// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
