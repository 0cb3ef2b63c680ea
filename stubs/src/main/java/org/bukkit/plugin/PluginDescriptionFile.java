// Stand-in for Paper's API: org.bukkit.plugin.PluginDescriptionFile (the plugin.yml contents).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What plugin.yml declares: name, version, main class, description and load order. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final String apiVersion;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final List<String> authors;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this(Map.of("name", pluginName, "version", pluginVersion, "main", mainClass));
    }

    /**
     * Reads the parsed plugin.yml map. name, version and main are required; the name may hold
     * only letters, digits, '_', '-' and '.'.
     */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.name = required(yaml, "name");
        // Bukkit's name pattern also allows spaces and turns each one into an underscore; this
        // stub rejects a name with a space, and throws IllegalArgumentException where Bukkit
        // throws InvalidDescriptionException.
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        }
        this.version = required(yaml, "version");
        // Unlike Bukkit, which rejects a main class inside the org.bukkit package, this stub
        // accepts any main.
        this.main = required(yaml, "main");
        Object desc = yaml.get("description");
        this.description = desc == null ? null : desc.toString();
        Object api = yaml.get("api-version");
        this.apiVersion = api == null ? null : api.toString();
        this.depend = list(yaml.get("depend"));
        this.softDepend = list(yaml.get("softdepend"));
        this.loadBefore = list(yaml.get("loadbefore"));
        List<String> people = new ArrayList<>(list(yaml.get("authors")));
        if (yaml.get("author") != null) {
            people.add(0, yaml.get("author").toString());
        }
        this.authors = Collections.unmodifiableList(people);
    }

    private static String required(Map<?, ?> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    private static List<String> list(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> items) {
            List<String> out = new ArrayList<>();
            for (Object item : items) {
                out.add(String.valueOf(item));
            }
            return Collections.unmodifiableList(out);
        }
        // Here a lone value becomes a one-item list; Bukkit rejects a non-list depend, softdepend
        // or loadbefore as the wrong type.
        return List.of(value.toString());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public List<String> getAuthors() {
        return authors;
    }

    /** "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
