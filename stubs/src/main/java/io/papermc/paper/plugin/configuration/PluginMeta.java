// Stand-in for Paper's API: io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

/** A plug-in's declared identity. */
public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    String getDescription();

    /** "name vversion". */
    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
