// Stand-in for the ShadowRegions API: net.lorletix.regions.api.RegionProvider, the service the
// "ShadowRegions" plug-in registers (the first one RegionBridge tries). regionsAt is what it reflects.
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;

/** Named regions of the worlds. */
public interface RegionProvider {

    /** The names of the regions containing the location (none for a null one). */
    List<String> regionsAt(Location location);
}
