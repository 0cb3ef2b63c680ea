// Stand-in for the ShadowBattlePass plug-in: the plug-in named "ShadowBattlePass" registering the
// net.lorletix.battlepass.api.ShadowBattlePassAPI service (in memory) and firing QuestCompleteEvent.
package standin.plugins.battlepass;

import net.lorletix.battlepass.api.ShadowBattlePassAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command: {@code /pass info <player>}, {@code /pass complete <player> <questId> [xp]}. */
public final class BattlePassStandIn extends JavaPlugin {

    private final MemoryBattlePass pass = new MemoryBattlePass();

    /** Stand-in: the pass this plug-in registered. */
    public MemoryBattlePass pass() {
        return pass;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ShadowBattlePassAPI.class, pass, this, ServicePriority.Normal);
        StandInCommand.register(this, "pass", "Stand-in ShadowBattlePass: XP, tiers, pass quests",
                new StandInCommand("/pass info <player> | /pass complete <player> <questId> [xp]", "info",
                        "complete") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 2)) {
                            case "info" -> sender.sendMessage(args[1] + ": " + pass.xp(uuid(args[1])) + " XP, tier "
                                    + pass.tier(uuid(args[1])));
                            case "complete" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                long xp = args.length > 3 ? whole(args[3]) : 0;
                                sender.sendMessage(pass.completeQuest(online(args[1]), args[2], xp)
                                        ? "Pass quest " + args[2] + " completed" : "Cancelled");
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
