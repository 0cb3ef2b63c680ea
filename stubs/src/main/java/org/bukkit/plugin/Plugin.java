// Stand-in for Paper's API: org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin extends LifecycleEventOwner {

    String getName();

    File getDataFolder();

    /** The plugin.yml contents. */
    PluginDescriptionFile getDescription();

    /** A resource packed in the plug-in, or null. */
    InputStream getResource(String filename);

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    /** Paper: where lifecycle handlers (such as command registration) are registered. */
    LifecycleEventManager<Plugin> getLifecycleManager();

    void onLoad();

    void onEnable();

    void onDisable();
}
