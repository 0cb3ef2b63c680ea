// Stand-in for Paper's API: org.bukkit.event.HandlerList. In the stand-in the plugin manager keeps
// the registrations (per handler list); this class is the key each event exposes, and its static
// unregisterAll methods reach the manager.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.StandInPluginManager;

/** The handlers of one event type. */
public class HandlerList {

    public HandlerList() {
    }

    /** Removes this listener from every event it is registered for. */
    public static void unregisterAll(Listener listener) {
        manager().unregister(listener);
    }

    /** Removes every listener the plug-in registered. */
    public static void unregisterAll(Plugin plugin) {
        manager().unregisterAll(plugin);
    }

    private static StandInPluginManager manager() {
        if (!(Bukkit.getPluginManager() instanceof StandInPluginManager manager)) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return manager;
    }
}
