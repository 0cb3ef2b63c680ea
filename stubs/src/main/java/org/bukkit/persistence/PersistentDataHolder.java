// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.persistence;

/** Something that carries custom tagged data. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
