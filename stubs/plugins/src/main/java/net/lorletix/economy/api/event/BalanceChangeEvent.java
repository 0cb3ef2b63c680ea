// Stand-in for the ShadowEconomy API: net.lorletix.economy.api.event.BalanceChangeEvent, fired after a
// balance changed. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A balance went up (positive delta) or down (negative delta), and why. */
public class BalanceChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID owner;
    private final BigDecimal delta;
    private final String currency;
    private final String reason;

    public BalanceChangeEvent(UUID owner, BigDecimal delta, String currency, String reason) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.owner = owner;
        this.delta = delta;
        this.currency = currency;
        this.reason = reason;
    }

    public UUID owner() {
        return owner;
    }

    public BigDecimal delta() {
        return delta;
    }

    public String currency() {
        return currency;
    }

    /** Who caused it, e.g. "shop:buy" or "shadowquests:quest-id". */
    public String reason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
