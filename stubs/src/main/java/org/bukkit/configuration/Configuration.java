// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration;

/** The root of a configuration tree, with default values behind it. */
public interface Configuration extends ConfigurationSection {

    /** Sets the default value of a path, used when the configuration has none. */
    void addDefault(String path, Object value);
}
