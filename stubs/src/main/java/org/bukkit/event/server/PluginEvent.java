// Stand-in for Paper's API: org.bukkit.event.server.PluginEvent.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** An event about a plug-in. */
public abstract class PluginEvent extends ServerEvent {

    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
