// Stand-in for the ShadowRegions plug-in: the plug-in named "ShadowRegions" registering an in-memory
// net.lorletix.regions.api.RegionProvider and firing RegionEnterEvent as players move into regions.
package standin.plugins.regions;

import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/**
 * Commands: {@code /region define <name> <world> <x1> <y1> <z1> <x2> <y2> <z2>}, {@code /region remove
 * <name>}, {@code /region list}, {@code /region tp <player> <name>} (to the middle of the region).
 */
public final class RegionsStandIn extends JavaPlugin {

    private final MemoryRegions regions = new MemoryRegions();

    /** Stand-in: the regions this plug-in registered. */
    public MemoryRegions regions() {
        return regions;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(RegionProvider.class, regions, this, ServicePriority.Normal);
        getServer().getGlobalRegionScheduler().runAtFixedRate(this, task -> regions.checkPlayers(), 1L, 1L);
        StandInCommand.register(this, "region", "Stand-in ShadowRegions: named boxes",
                new StandInCommand("/region define <name> <world> <x1> <y1> <z1> <x2> <y2> <z2> | remove <name>"
                        + " | list | tp <player> <name>", "define", "remove", "list", "tp") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 1)) {
                            case "define" -> {
                                if (args.length < 9) {
                                    throw usage();
                                }
                                if (getServer().getWorld(args[2]) == null) {
                                    throw new IllegalArgumentException("No world " + args[2]);
                                }
                                sender.sendMessage("Defined " + regions.define(args[1], args[2], decimal(args[3]),
                                        decimal(args[4]), decimal(args[5]), decimal(args[6]), decimal(args[7]),
                                        decimal(args[8])));
                            }
                            case "remove" -> {
                                if (args.length < 2) {
                                    throw usage();
                                }
                                sender.sendMessage(regions.remove(args[1]) ? "Removed" : "No region " + args[1]);
                            }
                            case "list" -> {
                                StringBuilder out = new StringBuilder("Regions:");
                                for (MemoryRegions.Box box : regions.regions()) {
                                    out.append(' ').append(box);
                                }
                                sender.sendMessage(out.toString());
                            }
                            case "tp" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                Player player = online(args[1]);
                                MemoryRegions.Box box = regions.region(args[2]);
                                World world = box == null ? null : getServer().getWorld(box.world());
                                if (world == null) {
                                    throw new IllegalArgumentException("No region " + args[2]);
                                }
                                player.teleport(new Location(world, (box.minX() + box.maxX()) / 2,
                                        box.minY(), (box.minZ() + box.maxZ()) / 2));
                                sender.sendMessage(args[1] + " is in " + regions.regionsAt(player.getLocation()));
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
