// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Custom values stored under namespaced keys, each converted to a primitive by its type. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value of this type's primitive kind is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    /**
     * The value, or null when absent.
     *
     * @throws IllegalArgumentException when the stored value has another primitive kind
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    default <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
