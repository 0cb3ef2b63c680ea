// Stand-in for Paper's API: org.bukkit.plugin.java.JavaPlugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInLifecycleManager;

/** Base class of a plug-in's main class. The server sets it up through {@link JavaPluginLoader}. */
public abstract class JavaPlugin implements Plugin {

    private boolean isEnabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private LifecycleEventManager<Plugin> lifecycle;

    /**
     * Bukkit's constructor throws IllegalStateException unless the class was loaded by its plug-in
     * class loader; this stub builds with any loader and leaves every field null until init runs.
     */
    public JavaPlugin() {
    }

    /** Called once by the server before onLoad. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
            Logger logger) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.lifecycle = new StandInLifecycleManager(this);
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** A resource packed with the plug-in (read fresh, not cached), or null. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Turns the plug-in on (onEnable) or off (onDisable). */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onLoad() {
        // nothing by default
    }

    @Override
    public void onEnable() {
        // nothing by default
    }

    @Override
    public void onDisable() {
        // nothing by default
    }

    @Override
    public String toString() {
        // Before init this stub gives the class name; in Bukkit the constructor always sets the
        // description, so the full name is given.
        return description == null ? getClass().getName() : description.getFullName();
    }
}
