// Stand-in for the ShadowGames plug-in: the plug-in named "ShadowGames" keeping game statistics in
// memory and firing GameStatEvent and GameMatchEndEvent.
package standin.plugins.games;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.api.ShadowGamesAPI;
import net.lorletix.games.api.event.GameMatchEndEvent;
import net.lorletix.games.api.event.GameStatEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command: {@code /games stat <player> <game> <stat> <delta>}, {@code /games end <game> <winner>}. */
public final class GamesStandIn extends JavaPlugin implements ShadowGamesAPI {

    /** "player|game|stat" (game and stat lower case) -> total. */
    private final Map<String, Long> stats = new ConcurrentHashMap<>();

    @Override
    public void recordStat(UUID player, String game, String stat, long delta) {
        if (player == null || delta <= 0) {
            return;
        }
        stats.merge(key(player, game, stat), delta, Long::sum);
        new GameStatEvent(player, game, stat, delta).callEvent();
    }

    @Override
    public long stat(UUID player, String game, String stat) {
        return stats.getOrDefault(key(player, game, stat), 0L);
    }

    @Override
    public void endMatch(String game, String winner) {
        new GameMatchEndEvent(game, winner).callEvent();
    }

    private static String key(UUID player, String game, String stat) {
        return player + "|" + game.toLowerCase(Locale.ROOT) + "|" + stat.toLowerCase(Locale.ROOT);
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ShadowGamesAPI.class, this, this, ServicePriority.Normal);
        StandInCommand.register(this, "games", "Stand-in ShadowGames: statistics and matches",
                new StandInCommand("/games stat <player> <game> <stat> <delta> | /games end <game> <winner>", "stat",
                        "end") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 3)) {
                            case "stat" -> {
                                if (args.length < 5) {
                                    throw usage();
                                }
                                recordStat(uuid(args[1]), args[2], args[3], whole(args[4]));
                                sender.sendMessage(args[1] + " " + args[2] + " " + args[3] + ": "
                                        + stat(uuid(args[1]), args[2], args[3]));
                            }
                            case "end" -> {
                                endMatch(args[1], args[2]);
                                sender.sendMessage(args[1] + " won by " + args[2]);
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
