// Stand-in for the ShadowSkyBlock API: net.lorletix.skyblock.api.IslandProvider, the service the
// "ShadowSkyBlock" plug-in registers (the first island provider SkyBlockBridge tries).
package net.lorletix.skyblock.api;

import java.util.UUID;

/** Island levels. */
public interface IslandProvider {

    /** The level of the player's island; 0 without one. */
    long islandLevel(UUID player);
}
