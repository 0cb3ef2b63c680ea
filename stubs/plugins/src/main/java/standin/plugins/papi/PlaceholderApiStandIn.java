// Stand-in for the PlaceholderAPI plug-in: the plug-in named "PlaceholderAPI" whose presence makes
// ShadowQuests register its expansion. The API classes (me.clip.placeholderapi.PlaceholderAPI,
// PlaceholderExpansion and the expansion registry) are part of the Paper stand-in; this adds the plug-in.
package standin.plugins.papi;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/**
 * Registers the built-in {@code player} expansion on enable and drops every expansion on disable,
 * as PlaceholderAPI does. Command: {@code /papi parse <player> <text>}, {@code /papi list}.
 */
public final class PlaceholderApiStandIn extends JavaPlugin {

    private final PlayerExpansion player = new PlayerExpansion();

    @Override
    public void onEnable() {
        player.register();
        StandInCommand.register(this, "papi", "Stand-in PlaceholderAPI: parse text, list expansions",
                new StandInCommand("/papi parse <player> <text> | /papi list", "parse", "list") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 1)) {
                            case "parse" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                sender.sendMessage(PlaceholderAPI.setPlaceholders(online(args[1]), rest(args, 2)));
                            }
                            case "list" -> sender.sendMessage("Expansions: "
                                    + String.join(", ", LocalExpansionManager.get().getIdentifiers()));
                            default -> throw usage();
                        }
                    }
                });
    }

    @Override
    public void onDisable() {
        LocalExpansionManager.get().clear();
    }
}
