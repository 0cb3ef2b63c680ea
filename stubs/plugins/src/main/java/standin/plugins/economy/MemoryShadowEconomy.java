// Stand-in for the ShadowEconomy plug-in's economy: net.lorletix.economy.api.ShadowEconomyAPI in memory,
// with a shop, an asset market and tokens that fire the ShadowEconomy events.
package standin.plugins.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.economy.api.event.AssetTradeEvent;
import net.lorletix.economy.api.event.BalanceChangeEvent;
import net.lorletix.economy.api.event.ShopTradeEvent;
import net.lorletix.economy.api.event.TokenMintEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Balances per currency (names are case-insensitive; a null currency is the default, "coins"),
 * tokens, and assets with a price each. Changes happen under one lock; the events fire after it.
 */
public final class MemoryShadowEconomy implements ShadowEconomyAPI {

    public static final String DEFAULT_CURRENCY = "coins";

    private final Map<String, Map<UUID, BigDecimal>> balances = new HashMap<>();
    /** Token id -> holdings; ids kept in definition order. */
    private final List<String> tokenIds = new ArrayList<>();
    private final Map<String, Map<UUID, BigDecimal>> tokens = new HashMap<>();
    private final Map<String, BigDecimal> prices = new HashMap<>();
    /** Owner -> asset -> units held, and what they cost in total. */
    private final Map<UUID, Map<String, BigDecimal>> units = new HashMap<>();
    private final Map<UUID, Map<String, BigDecimal>> costs = new HashMap<>();

    // ------------------------------------------------------------------ ShadowEconomyAPI

    @Override
    public synchronized BigDecimal balance(UUID owner, String currency) {
        return balances.getOrDefault(currency(currency), Map.of()).getOrDefault(owner, BigDecimal.ZERO);
    }

    @Override
    public boolean has(UUID owner, double amount, String currency) {
        return balance(owner, currency).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public boolean withdraw(UUID owner, double amount, String currency, String reason) {
        BigDecimal value = BigDecimal.valueOf(amount);
        synchronized (this) {
            if (owner == null || amount <= 0 || balance(owner, currency).compareTo(value) < 0) {
                return false;
            }
            add(owner, currency(currency), value.negate());
        }
        fire(new BalanceChangeEvent(owner, value.negate(), currency(currency), reason));
        return true;
    }

    @Override
    public boolean deposit(UUID owner, double amount, String currency, String reason) {
        if (owner == null || amount <= 0) {
            return false;
        }
        BigDecimal value = BigDecimal.valueOf(amount);
        synchronized (this) {
            add(owner, currency(currency), value);
        }
        fire(new BalanceChangeEvent(owner, value, currency(currency), reason));
        return true;
    }

    @Override
    public String format(double amount, String currency) {
        return String.format(Locale.ROOT, "%,.2f %s", amount, currency(currency));
    }

    @Override
    public String defaultCurrency() {
        return DEFAULT_CURRENCY;
    }

    @Override
    public synchronized BigDecimal netWorth(UUID owner) {
        BigDecimal total = balance(owner, null);
        for (Map.Entry<String, BigDecimal> held : units.getOrDefault(owner, Map.of()).entrySet()) {
            total = total.add(held.getValue().multiply(price(held.getKey())));
        }
        return total;
    }

    @Override
    public synchronized List<String> tokens() {
        return List.copyOf(tokenIds);
    }

    @Override
    public synchronized BigDecimal tokenBalance(UUID owner, String token) {
        return tokens.getOrDefault(key(token), Map.of()).getOrDefault(owner, BigDecimal.ZERO);
    }

    /** Mints into a token, defining it first if it is new; nothing for an amount of zero or less. */
    @Override
    public void mintTokens(UUID owner, String token, double amount) {
        if (owner == null || token == null || token.isBlank() || amount <= 0) {
            return;
        }
        BigDecimal value = BigDecimal.valueOf(amount);
        synchronized (this) {
            defineToken(token);
            tokens.get(key(token)).merge(owner, value, BigDecimal::add);
        }
        fire(new TokenMintEvent(owner, key(token), value));
    }

    // ------------------------------------------------------------------ stand-in

    /** Stand-in: defines a token id (no-op if it exists). */
    public synchronized void defineToken(String token) {
        if (tokens.putIfAbsent(key(token), new HashMap<>()) == null) {
            tokenIds.add(key(token));
        }
    }

    /** Stand-in: sets a balance directly, without an event. */
    public synchronized void setBalance(UUID owner, String currency, double amount) {
        balances.computeIfAbsent(currency(currency), key -> new HashMap<>()).put(owner, BigDecimal.valueOf(amount));
    }

    /** Stand-in: sets the price of one unit of an asset, in the default currency. */
    public synchronized void setPrice(String asset, double price) {
        prices.put(key(asset), BigDecimal.valueOf(price));
    }

    public synchronized BigDecimal price(String asset) {
        return prices.getOrDefault(key(asset), BigDecimal.ZERO);
    }

    public synchronized BigDecimal assetUnits(UUID owner, String asset) {
        return units.getOrDefault(owner, Map.of()).getOrDefault(key(asset), BigDecimal.ZERO);
    }

    /**
     * Stand-in: buys units of an asset at its price (money leaves with reason "market:buy"); fires
     * AssetTradeEvent BUY with the value paid. False without a price or enough money.
     */
    public boolean buyAsset(UUID owner, String asset, double amount) {
        BigDecimal count = BigDecimal.valueOf(amount);
        BigDecimal value = count.multiply(price(asset));
        if (amount <= 0 || value.signum() <= 0 || !withdraw(owner, value.doubleValue(), null, "market:buy")) {
            return false;
        }
        synchronized (this) {
            units.computeIfAbsent(owner, key -> new HashMap<>()).merge(key(asset), count, BigDecimal::add);
            costs.computeIfAbsent(owner, key -> new HashMap<>()).merge(key(asset), value, BigDecimal::add);
        }
        fire(new AssetTradeEvent(owner, key(asset), "BUY", value, BigDecimal.ZERO));
        return true;
    }

    /**
     * Stand-in: sells units held at the current price (money arrives with reason "market:sell");
     * fires AssetTradeEvent SELL with the value received and the profit over the units' cost.
     */
    public boolean sellAsset(UUID owner, String asset, double amount) {
        BigDecimal count = BigDecimal.valueOf(amount);
        BigDecimal value;
        BigDecimal profit;
        synchronized (this) {
            BigDecimal held = assetUnits(owner, asset);
            if (amount <= 0 || held.compareTo(count) < 0) {
                return false;
            }
            BigDecimal cost = costs.get(owner).get(key(asset));
            BigDecimal soldCost = cost.multiply(count).divide(held, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            value = count.multiply(price(asset));
            profit = value.subtract(soldCost);
            units.get(owner).put(key(asset), held.subtract(count));
            costs.get(owner).put(key(asset), cost.subtract(soldCost));
        }
        if (value.signum() > 0) {
            deposit(owner, value.doubleValue(), null, "market:sell");
        }
        fire(new AssetTradeEvent(owner, key(asset), "SELL", value, profit));
        return true;
    }

    /**
     * Stand-in: the player buys {@code amount} of the item from the shop at {@code unitPrice} each
     * (reason "shop:buy"); the items go to the inventory (what does not fit drops at the feet).
     * Fires ShopTradeEvent BUY. Call on the main thread.
     */
    public boolean shopBuy(Player player, ItemStack item, int amount, double unitPrice) {
        if (amount <= 0 || !withdraw(player.getUniqueId(), unitPrice * amount, null, "shop:buy")) {
            return false;
        }
        ItemStack bought = item.clone();
        bought.setAmount(amount);
        for (ItemStack left : player.getInventory().addItem(bought).values()) {
            player.getWorld().dropItem(player.getLocation(), left);
        }
        fire(new ShopTradeEvent(player, "BUY", item.clone(), amount));
        return true;
    }

    /**
     * Stand-in: the player sells {@code amount} of the item from the inventory at {@code unitPrice}
     * each (reason "shop:sell"). Fires ShopTradeEvent SELL. False if the player has fewer.
     */
    public boolean shopSell(Player player, ItemStack item, int amount, double unitPrice) {
        int held = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.isSimilar(item)) {
                held += stack.getAmount();
            }
        }
        if (amount <= 0 || held < amount) {
            return false;
        }
        ItemStack sold = item.clone();
        sold.setAmount(amount);
        player.getInventory().removeItem(sold);
        deposit(player.getUniqueId(), unitPrice * amount, null, "shop:sell");
        fire(new ShopTradeEvent(player, "SELL", item.clone(), amount));
        return true;
    }

    // ------------------------------------------------------------------ internals

    private void add(UUID owner, String currency, BigDecimal delta) {
        balances.computeIfAbsent(currency, key -> new HashMap<>()).merge(owner, delta, BigDecimal::add);
    }

    private static String currency(String currency) {
        return currency == null || currency.isBlank() ? DEFAULT_CURRENCY : key(currency);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static void fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }
}
