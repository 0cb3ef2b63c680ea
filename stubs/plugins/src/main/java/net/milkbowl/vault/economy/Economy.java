// Stand-in for Vault's Economy API: net.milkbowl.vault.economy.Economy, the service an economy
// plug-in registers. Only the members ShadowQuests's EconomyBridge reflects.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** A server economy: one balance per player. */
public interface Economy {

    /** The amount with the economy's currency sign, e.g. "$1,250.00". */
    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    /** Takes the amount if the player has it. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** Adds the amount (a positive one). */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
