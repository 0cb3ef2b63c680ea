// Stand-in for the ShadowCrazyChest plug-in: the plug-in named "ShadowCrazyChest" with virtual crate
// keys in memory, the console command "key give <player> <crate> <amount>" that CrateBridge sends for
// it, and CrateOpenEvent when a key opens a crate.
package standin.plugins.crates;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.shadow.crazychest.api.event.CrateOpenEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/**
 * Keys per player and crate (crate names case-insensitive). Command: {@code /key give <player>
 * <crate> <amount>}, {@code /key open <player> <crate>}, {@code /key count <player> <crate>}.
 */
public final class CratesStandIn extends JavaPlugin {

    private final Map<UUID, Map<String, Integer>> keys = new ConcurrentHashMap<>();

    /** Stand-in: gives keys. */
    public void giveKeys(UUID player, String crate, int amount) {
        if (amount > 0) {
            keys.computeIfAbsent(player, id -> new ConcurrentHashMap<>()).merge(key(crate), amount, Integer::sum);
        }
    }

    public int keys(UUID player, String crate) {
        return keys.getOrDefault(player, Map.of()).getOrDefault(key(crate), 0);
    }

    /**
     * Stand-in: the player opens the crate with one key: CrateOpenEvent fires and, unless cancelled,
     * the key is used. False without a key or when cancelled.
     */
    public boolean open(Player player, String crate) {
        if (keys(player.getUniqueId(), crate) <= 0 || !new CrateOpenEvent(player, crate).callEvent()) {
            return false;
        }
        keys.get(player.getUniqueId()).merge(key(crate), -1, Integer::sum);
        return true;
    }

    private static String key(String crate) {
        return crate.toLowerCase(Locale.ROOT);
    }

    @Override
    public void onEnable() {
        StandInCommand.register(this, "key", "Stand-in ShadowCrazyChest: crate keys",
                new StandInCommand("/key give <player> <crate> <amount> | open <player> <crate>"
                        + " | count <player> <crate>", "give", "open", "count") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 3)) {
                            case "give" -> {
                                int amount = args.length > 3 ? (int) whole(args[3]) : 1;
                                if (amount <= 0) {
                                    throw new IllegalArgumentException("The amount must be positive");
                                }
                                giveKeys(uuid(args[1]), args[2], amount);
                                sender.sendMessage(args[1] + " got " + amount + " " + args[2] + " key(s)");
                            }
                            case "open" -> sender.sendMessage(open(online(args[1]), args[2])
                                    ? args[1] + " opened " + args[2] : "No key, or cancelled");
                            case "count" -> sender.sendMessage(args[1] + " has " + keys(uuid(args[1]), args[2]) + " "
                                    + args[2] + " key(s)");
                            default -> throw usage();
                        }
                    }
                });
    }
}
