// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

/** Meta of player heads and other skulls. */
public interface SkullMeta extends ItemMeta {

    /** The owner, or null. */
    OfflinePlayer getOwningPlayer();

    /** Sets the owner (null removes it); the profile becomes the player's id and name. */
    boolean setOwningPlayer(OfflinePlayer owner);

    /** A copy of the profile, or null. */
    PlayerProfile getPlayerProfile();

    /** Sets the profile (copied); null removes it. */
    void setPlayerProfile(PlayerProfile profile);
}
