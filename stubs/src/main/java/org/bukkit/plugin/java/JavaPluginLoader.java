// Stand-in for Paper's API: the part of org.bukkit.plugin.java.JavaPluginLoader the stand-in server
// needs (setting a plug-in up and switching it on and off).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Gives a freshly built plug-in its server, description, folder, loader and logger. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static void init(JavaPlugin plugin, Server server, PluginDescriptionFile description, File dataFolder,
            ClassLoader classLoader, Logger logger) {
        plugin.init(server, description, dataFolder, classLoader, logger);
    }

    /** Sets the enabled flag, then runs onEnable or onDisable (as Bukkit does). */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
