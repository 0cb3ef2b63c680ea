// Stand-in for the ShadowPermissions plug-in: the plug-in named "ShadowPermissions" with the console
// command PermissionBridge sends for it ("sperm user <player> permission set <node> true" and
// "... settemp <node> true <duration>"); grants live in memory and are put on the stand-in players.
package standin.plugins.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.plugins.common.StandInCommand;

/**
 * Command: {@code /sperm user <player> permission set <node> [true|false]},
 * {@code ... settemp <node> <true|false> <duration>} (90s, 5m, 2h, 1d or seconds),
 * {@code ... unset <node>}, {@code ... check <node>}. A grant for an offline player applies when
 * they join; a temporary one is taken back when it runs out.
 */
public final class PermissionsStandIn extends JavaPlugin implements Listener {

    /** One grant: the value, and when it runs out (0 = never). */
    private record Grant(boolean value, long expiresAt) {
        boolean expired() {
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }
    }

    private final Map<UUID, Map<String, Grant>> grants = new ConcurrentHashMap<>();

    /** Stand-in: sets a node for the player, for {@code seconds} (0 or less: permanently). Main thread. */
    public void set(UUID player, String node, boolean value, long seconds) {
        Grant grant = new Grant(value, seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0);
        grants.computeIfAbsent(player, id -> new ConcurrentHashMap<>()).put(key(node), grant);
        apply(Bukkit.getPlayer(player), node, grant);
        if (seconds > 0) {
            getServer().getGlobalRegionScheduler().runDelayed(this, task -> expire(player, node, grant),
                    seconds * 20);
        }
    }

    /** Stand-in: takes back a node set here. */
    public boolean unset(UUID player, String node) {
        Grant removed = grants.getOrDefault(player, Map.of()).remove(key(node));
        if (removed != null && Bukkit.getPlayer(player) instanceof StandInPlayer online) {
            online.removePermission(node);
        }
        return removed != null;
    }

    private void expire(UUID player, String node, Grant grant) {
        // Only the grant this task was made for; a newer set of the node stays. Offline players lose
        // it when they join.
        if (grants.getOrDefault(player, Map.of()).get(key(node)) == grant && Bukkit.getPlayer(player) != null) {
            unset(player, node);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        for (Map.Entry<String, Grant> entry : grants.getOrDefault(player.getUniqueId(), Map.of()).entrySet()) {
            if (entry.getValue().expired()) {
                unset(player.getUniqueId(), entry.getKey());
            } else {
                apply(player, entry.getKey(), entry.getValue());
            }
        }
    }

    private static void apply(Player player, String node, Grant grant) {
        if (player instanceof StandInPlayer online) {
            online.setPermission(node, grant.value());
        }
    }

    private static String key(String node) {
        return node.toLowerCase(Locale.ROOT);
    }

    /** "90s", "5m", "2h", "1d" or a number of seconds. */
    static long seconds(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        long unit = switch (lower.isEmpty() ? ' ' : lower.charAt(lower.length() - 1)) {
            case 's' -> 1;
            case 'm' -> 60;
            case 'h' -> 3600;
            case 'd' -> 86400;
            default -> 0;
        };
        try {
            return unit == 0 ? Long.parseLong(lower) : Long.parseLong(lower.substring(0, lower.length() - 1)) * unit;
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("Not a duration: " + text);
        }
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        StandInCommand.register(this, "sperm", "Stand-in ShadowPermissions: player permissions",
                new StandInCommand("/sperm user <player> permission set <node> [true|false] | settemp <node>"
                        + " <true|false> <duration> | unset <node> | check <node>", "user") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        if (!action(args, 5).equals("user") || !args[2].equalsIgnoreCase("permission")) {
                            throw usage();
                        }
                        UUID player = uuid(args[1]);
                        String node = args[4];
                        switch (args[3].toLowerCase(Locale.ROOT)) {
                            case "set" -> set(player, node, args.length < 6 || Boolean.parseBoolean(args[5]), 0);
                            case "settemp" -> {
                                if (args.length < 7) {
                                    throw usage();
                                }
                                set(player, node, Boolean.parseBoolean(args[5]), Math.max(1, seconds(args[6])));
                            }
                            case "unset" -> unset(player, node);
                            case "check" -> {
                                Player online = Bukkit.getPlayer(player);
                                sender.sendMessage(args[1] + " " + node + ": "
                                        + (online == null ? "offline" : online.hasPermission(node)));
                                return;
                            }
                            default -> throw usage();
                        }
                        sender.sendMessage("Done: " + args[1] + " " + args[3] + " " + node);
                    }
                });
    }
}
