// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration tree. Paths use '.' between keys ("a.b.c"); an empty path is the
 * section itself. Getters without a default fall back to the root's defaults.
 */
public interface ConfigurationSection {

    /** The keys of this section, with nested paths too when {@code deep}. */
    Set<String> getKeys(boolean deep);

    /** Keys and values (sections stay section objects), with nested paths too when {@code deep}. */
    Map<String, Object> getValues(boolean deep);

    /** True when the path has a value here or among the root's defaults. */
    boolean contains(String path);

    /** True when the path has a value; with {@code ignoreDefault} the defaults are not consulted. */
    boolean contains(String path, boolean ignoreDefault);

    /** True when the path has a value of its own (defaults count only while copyDefaults is on). */
    boolean isSet(String path);

    /** The path of this section from the root ("" for the root). */
    String getCurrentPath();

    /** The last key of this section's path ("" for the root). */
    String getName();

    Configuration getRoot();

    /** The parent section, or null for the root. */
    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes the path, a Map becomes a section. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    /** Creates a section filled from the map; nested maps become nested sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    /** The list at the path, or null. */
    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** The scalar entries of the list as strings; never null. */
    List<String> getStringList(String path);

    /** The entries of the list that are (or parse as) integers; never null. */
    List<Integer> getIntegerList(String path);

    /** The entries of the list that are maps; never null. */
    List<Map<?, ?>> getMapList(String path);

    /** The section at the path, or null. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
