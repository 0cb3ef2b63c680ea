// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** Something identified by a {@link NamespacedKey}. */
public interface Keyed extends net.kyori.adventure.key.Keyed {

    NamespacedKey getKey();

    @Override
    default Key key() {
        return getKey();
    }
}
