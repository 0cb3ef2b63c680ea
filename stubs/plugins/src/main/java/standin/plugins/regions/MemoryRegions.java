// Stand-in for the ShadowRegions plug-in's regions: net.lorletix.regions.api.RegionProvider over named
// boxes kept in memory, and the RegionEnterEvent when a player comes into one.
package standin.plugins.regions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.api.RegionProvider;
import net.lorletix.regions.api.event.RegionEnterEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Regions are boxes (corners included) in one world each, by name; a later define replaces. */
public final class MemoryRegions implements RegionProvider {

    /** One region: a box in a world. */
    public record Box(String name, String world, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {

        public boolean contains(Location at) {
            return at.getWorld() != null && at.getWorld().getName().equals(world)
                    && at.getX() >= minX && at.getX() <= maxX
                    && at.getY() >= minY && at.getY() <= maxY
                    && at.getZ() >= minZ && at.getZ() <= maxZ;
        }
    }

    private final Map<String, Box> regions = new LinkedHashMap<>();
    /** Player -> the regions they were in at the last check. */
    private final Map<UUID, Set<String>> inside = new ConcurrentHashMap<>();

    @Override
    public synchronized List<String> regionsAt(Location location) {
        List<String> names = new ArrayList<>();
        if (location != null) {
            for (Box box : regions.values()) {
                if (box.contains(location)) {
                    names.add(box.name());
                }
            }
        }
        return names;
    }

    /** Stand-in: defines (or redefines) a region from two opposite corners in the named world. */
    public synchronized Box define(String name, String world, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        Box box = new Box(name, world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        regions.put(name, box);
        return box;
    }

    public synchronized boolean remove(String name) {
        return regions.remove(name) != null;
    }

    public synchronized Box region(String name) {
        return regions.get(name);
    }

    public synchronized List<Box> regions() {
        return new ArrayList<>(regions.values());
    }

    /**
     * Stand-in: compares where each online player is with the last check and fires RegionEnterEvent
     * for each region newly entered (the plug-in runs this every tick). Main thread.
     */
    public void checkPlayers() {
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            Set<String> now = new HashSet<>(regionsAt(player.getLocation()));
            Set<String> before = inside.put(player.getUniqueId(), now);
            for (String name : now) {
                if (before == null || !before.contains(name)) {
                    new RegionEnterEvent(player, name).callEvent();
                }
            }
        }
        inside.keySet().retainAll(online);
    }
}
