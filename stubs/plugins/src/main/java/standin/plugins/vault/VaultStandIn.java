// Stand-in for the Vault plug-in together with an economy plug-in behind it: the plug-in named
// "Vault" registering an in-memory net.milkbowl.vault.economy.Economy service.
package standin.plugins.vault;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command: {@code /vault balance <player>}, {@code /vault set <player> <amount>}. */
public final class VaultStandIn extends JavaPlugin {

    private final MemoryEconomy economy = new MemoryEconomy();

    /** Stand-in: the economy this plug-in registered. */
    public MemoryEconomy economy() {
        return economy;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        StandInCommand.register(this, "vault", "Stand-in Vault economy: balances",
                new StandInCommand("/vault balance <player> | /vault set <player> <amount>", "balance", "set") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 2)) {
                            case "balance" -> sender.sendMessage(args[1] + ": "
                                    + economy.format(economy.balance(uuid(args[1]))));
                            case "set" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                economy.setBalance(uuid(args[1]), decimal(args[2]));
                                sender.sendMessage(args[1] + " now has " + economy.format(decimal(args[2])));
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
