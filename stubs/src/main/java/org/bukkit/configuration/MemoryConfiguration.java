// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration;

/** A configuration kept in memory, with an optional set of default values. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    private MemoryConfiguration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    /** The defaults, or null when none were added. */
    public Configuration getDefaults() {
        return defaults;
    }

    /** Whether the defaults count as the configuration's own values (keys, saving, isSet). */
    protected boolean copiesDefaults() {
        return false;
    }
}
