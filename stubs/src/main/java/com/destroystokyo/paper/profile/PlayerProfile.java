// Stand-in for Paper's API: only the members the plug-in uses.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** Paper's player profile. */
public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {

    /** The profile's id, or null. */
    UUID getId();
}
