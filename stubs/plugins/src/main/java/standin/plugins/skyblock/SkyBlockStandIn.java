// Stand-in for the ShadowSkyBlock plug-in: the plug-in named "ShadowSkyBlock" registering an
// in-memory net.lorletix.skyblock.api.IslandProvider.
package standin.plugins.skyblock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.api.IslandProvider;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Island levels set by hand. Command: {@code /island level <player> [level]}. */
public final class SkyBlockStandIn extends JavaPlugin implements IslandProvider {

    private final Map<UUID, Long> levels = new ConcurrentHashMap<>();

    @Override
    public long islandLevel(UUID player) {
        return player == null ? 0L : levels.getOrDefault(player, 0L);
    }

    /** Stand-in: sets the level of the player's island. */
    public void setLevel(UUID player, long level) {
        levels.put(player, level);
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(IslandProvider.class, this, this, ServicePriority.Normal);
        StandInCommand.register(this, "island", "Stand-in ShadowSkyBlock: island levels",
                new StandInCommand("/island level <player> [level]", "level") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        if (!action(args, 2).equals("level")) {
                            throw usage();
                        }
                        if (args.length > 2) {
                            setLevel(uuid(args[1]), whole(args[2]));
                        }
                        sender.sendMessage(args[1] + "'s island is level " + islandLevel(uuid(args[1])));
                    }
                });
    }
}
