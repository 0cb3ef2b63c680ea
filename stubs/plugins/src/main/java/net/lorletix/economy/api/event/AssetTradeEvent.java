// Stand-in for the ShadowEconomy API: net.lorletix.economy.api.event.AssetTradeEvent, fired after an
// asset (market) trade. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An asset bought or sold: the value traded, and the profit a sale made over its cost (0 for a buy). */
public class AssetTradeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID owner;
    private final String asset;
    private final String action;
    private final BigDecimal value;
    private final BigDecimal profit;

    public AssetTradeEvent(UUID owner, String asset, String action, BigDecimal value, BigDecimal profit) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.owner = owner;
        this.asset = asset;
        this.action = action;
        this.value = value;
        this.profit = profit;
    }

    public UUID owner() {
        return owner;
    }

    public String asset() {
        return asset;
    }

    /** "BUY" or "SELL". */
    public String action() {
        return action;
    }

    public BigDecimal value() {
        return value;
    }

    public BigDecimal profit() {
        return profit;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
