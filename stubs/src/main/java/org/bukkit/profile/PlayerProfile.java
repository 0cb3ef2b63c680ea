// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.profile;

import java.util.UUID;

/** A player's identity (id and name, either may be null) and textures. */
public interface PlayerProfile {

    UUID getUniqueId();

    String getName();

    /** The live textures of this profile: changes apply to it. */
    PlayerTextures getTextures();

    /** Copies the given textures into this profile; null resets them. */
    void setTextures(PlayerTextures textures);
}
