// Stand-in for the ShadowEconomy plug-in: the plug-in named "ShadowEconomy" registering the
// net.lorletix.economy.api.ShadowEconomyAPI service (in memory) whose changes fire its events.
package standin.plugins.economy;

import java.util.Locale;

import net.lorletix.economy.api.ShadowEconomyAPI;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command {@code /eco}: balances, tokens, the shop and the asset market from the console. */
public final class EconomyStandIn extends JavaPlugin {

    private static final String USAGE = "/eco balance <player> [currency] | give|take <player> <amount> [currency]"
            + " | mint <player> <token> <amount> | tokens <player> | price <asset> <price>"
            + " | buyasset|sellasset <player> <asset> <units> | networth <player>"
            + " | shop <player> buy|sell <material> <amount> <unit price>";

    private final MemoryShadowEconomy economy = new MemoryShadowEconomy();

    /** Stand-in: the economy this plug-in registered. */
    public MemoryShadowEconomy economy() {
        return economy;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(ShadowEconomyAPI.class, economy, this, ServicePriority.Normal);
        StandInCommand.register(this, "eco", "Stand-in ShadowEconomy: balances, tokens, shop, market",
                new StandInCommand(USAGE, "balance", "give", "take", "mint", "tokens", "price", "buyasset",
                        "sellasset", "networth", "shop") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        String action = action(args, 2);
                        switch (action) {
                            case "balance" -> {
                                String currency = args.length > 2 ? args[2] : null;
                                sender.sendMessage(args[1] + ": " + economy.format(
                                        economy.balance(uuid(args[1]), currency).doubleValue(), currency));
                            }
                            case "give", "take" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                String currency = args.length > 3 ? args[3] : null;
                                boolean done = action.equals("give")
                                        ? economy.deposit(uuid(args[1]), decimal(args[2]), currency, "admin")
                                        : economy.withdraw(uuid(args[1]), decimal(args[2]), currency, "admin");
                                sender.sendMessage(done ? "Done: " + args[1] + " has " + economy.format(
                                        economy.balance(uuid(args[1]), currency).doubleValue(), currency) : "Refused");
                            }
                            case "mint" -> {
                                if (args.length < 4) {
                                    throw usage();
                                }
                                economy.mintTokens(uuid(args[1]), args[2], decimal(args[3]));
                                sender.sendMessage(args[1] + " has " + economy.tokenBalance(uuid(args[1]), args[2])
                                        .toPlainString() + " " + args[2]);
                            }
                            case "tokens" -> {
                                StringBuilder out = new StringBuilder(args[1] + ":");
                                for (String token : economy.tokens()) {
                                    out.append(' ').append(token).append('=')
                                            .append(economy.tokenBalance(uuid(args[1]), token).toPlainString());
                                }
                                sender.sendMessage(out.toString());
                            }
                            case "price" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                economy.setPrice(args[1], decimal(args[2]));
                                sender.sendMessage(args[1] + " costs " + args[2]);
                            }
                            case "buyasset", "sellasset" -> {
                                if (args.length < 4) {
                                    throw usage();
                                }
                                boolean done = action.equals("buyasset")
                                        ? economy.buyAsset(uuid(args[1]), args[2], decimal(args[3]))
                                        : economy.sellAsset(uuid(args[1]), args[2], decimal(args[3]));
                                sender.sendMessage(done ? "Done: " + args[1] + " holds "
                                        + economy.assetUnits(uuid(args[1]), args[2]).toPlainString() + " " + args[2]
                                        : "Refused");
                            }
                            case "networth" -> sender.sendMessage(args[1] + ": "
                                    + economy.netWorth(uuid(args[1])).toPlainString());
                            case "shop" -> {
                                if (args.length < 6) {
                                    throw usage();
                                }
                                Player player = online(args[1]);
                                Material material = Material.matchMaterial(args[3]);
                                if (material == null) {
                                    throw new IllegalArgumentException("Unknown material: " + args[3]);
                                }
                                ItemStack item = new ItemStack(material);
                                int amount = (int) whole(args[4]);
                                boolean done = switch (args[2].toLowerCase(Locale.ROOT)) {
                                    case "buy" -> economy.shopBuy(player, item, amount, decimal(args[5]));
                                    case "sell" -> economy.shopSell(player, item, amount, decimal(args[5]));
                                    default -> throw usage();
                                };
                                sender.sendMessage(done ? "Done" : "Refused");
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
