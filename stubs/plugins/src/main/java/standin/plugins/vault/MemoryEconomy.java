// Stand-in for a Vault economy provider: the balances behind net.milkbowl.vault.economy.Economy, in memory.
package standin.plugins.vault;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** One balance per player UUID, starting at 0; amounts must be positive. */
public final class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        double now = balance(id);
        if (amount < 0) {
            return new EconomyResponse(0, now, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (now < amount) {
            return new EconomyResponse(0, now, ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(id, now - amount);
        return new EconomyResponse(amount, now - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        double now = balance(id);
        if (amount < 0) {
            return new EconomyResponse(0, now, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(id, now + amount);
        return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, null);
    }

    /** Stand-in: the balance of a player UUID. */
    public double balance(UUID id) {
        return balances.getOrDefault(id, 0d);
    }

    /** Stand-in: sets a balance directly. */
    public void setBalance(UUID id, double amount) {
        balances.put(id, amount);
    }
}
