// Stand-in for Paper's API: org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows of, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name; may be null for a player never seen. */
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();

    boolean isOp();

    void setOp(boolean op);
}
