// Stand-in for the ShadowEconomy API: net.lorletix.economy.api.ShadowEconomyAPI, the service the
// "ShadowEconomy" plug-in registers. Only the members ShadowQuests's EconomyBridge reflects.
package net.lorletix.economy.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Balances in several currencies (a null currency is the default one), tokens and net worth.
 * Every change of a balance fires a BalanceChangeEvent with its reason.
 */
public interface ShadowEconomyAPI {

    BigDecimal balance(UUID owner, String currency);

    boolean has(UUID owner, double amount, String currency);

    /** Takes a positive amount if the owner has it; false otherwise. */
    boolean withdraw(UUID owner, double amount, String currency, String reason);

    /** Adds a positive amount; false for zero or less. */
    boolean deposit(UUID owner, double amount, String currency, String reason);

    String format(double amount, String currency);

    String defaultCurrency();

    /** The default-currency balance plus the value of the assets held. */
    BigDecimal netWorth(UUID owner);

    /** The token ids defined. */
    List<String> tokens();

    BigDecimal tokenBalance(UUID owner, String token);

    /** Creates {@code amount} new tokens for the owner (fires TokenMintEvent). */
    void mintTokens(UUID owner, String token, double amount);
}
