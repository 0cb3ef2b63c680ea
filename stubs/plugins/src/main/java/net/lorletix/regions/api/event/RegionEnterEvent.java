// Stand-in for the ShadowRegions API: net.lorletix.regions.api.event.RegionEnterEvent, fired when a
// player comes into a region. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.regions.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player entered the named region. */
public class RegionEnterEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String region;

    public RegionEnterEvent(Player player, String region) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = player;
        this.region = region;
    }

    public Player player() {
        return player;
    }

    public String region() {
        return region;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
