// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration.file;

/** Options of a {@link YamlConfiguration}; the setters chain. */
public class YamlConfigurationOptions {

    private final YamlConfiguration configuration;
    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfiguration configuration() {
        return configuration;
    }

    /** Whether defaults count as the configuration's own values (listed, saved, isSet). */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    /** The text written as comment lines at the top of the file, or null. */
    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
