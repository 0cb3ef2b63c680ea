// Stand-in for the ShadowControl plug-in's control: net.lorletix.control.api.SuiteControl over the
// server's plug-in list, with published versions kept in memory.
package standin.plugins.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.control.api.SuiteControl;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A suite plug-in is a loaded plug-in whose name starts with "Shadow"; its id is the name in lower
 * case. An update is available when a version was published for the id that differs from the
 * installed one.
 */
public final class MemorySuiteControl implements SuiteControl {

    private final Map<String, String> published = new ConcurrentHashMap<>();

    @Override
    public boolean installed(String pluginId) {
        return plugin(pluginId) != null;
    }

    @Override
    public String versionOf(String pluginId) {
        Plugin plugin = plugin(pluginId);
        return plugin == null ? null : plugin.getDescription().getVersion();
    }

    @Override
    public boolean updateAvailable(String pluginId) {
        String latest = pluginId == null ? null : published.get(pluginId.toLowerCase(Locale.ROOT));
        String installed = versionOf(pluginId);
        return latest != null && installed != null && !latest.equals(installed);
    }

    @Override
    public List<String> installedIds() {
        List<String> ids = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().startsWith("Shadow")) {
                ids.add(plugin.getName().toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }

    /** Stand-in: the newest version of a suite plug-in becomes {@code version}. */
    public void publish(String pluginId, String version) {
        published.put(pluginId.toLowerCase(Locale.ROOT), version);
    }

    private static Plugin plugin(String pluginId) {
        if (pluginId == null) {
            return null;
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().startsWith("Shadow") && plugin.getName().equalsIgnoreCase(pluginId)) {
                return plugin;
            }
        }
        return null;
    }
}
