// Stand-in for the ShadowEconomy API: net.lorletix.economy.api.event.TokenMintEvent, fired after new
// tokens were created for someone. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.economy.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Tokens minted: for whom, which token, how many. */
public class TokenMintEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID owner;
    private final String token;
    private final BigDecimal amount;

    public TokenMintEvent(UUID owner, String token, BigDecimal amount) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.owner = owner;
        this.token = token;
        this.amount = amount;
    }

    public UUID owner() {
        return owner;
    }

    public String token() {
        return token;
    }

    public BigDecimal amount() {
        return amount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
