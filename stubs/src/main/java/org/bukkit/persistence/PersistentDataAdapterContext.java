// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.persistence;

/** Handed to {@link PersistentDataType} conversions. */
public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
