// Stand-in for the ShadowControl API: net.lorletix.control.api.SuiteControl, the service the
// "ShadowControl" plug-in registers. Only the members ShadowQuests's SuiteBridge reflects.
package net.lorletix.control.api;

import java.util.List;

/** What the suite's control knows: which suite plug-ins are installed, their versions and updates. */
public interface SuiteControl {

    boolean installed(String pluginId);

    /** The installed version, or null. */
    String versionOf(String pluginId);

    boolean updateAvailable(String pluginId);

    /** Ids (lower-case names) of the suite plug-ins on the server. */
    List<String> installedIds();
}
