// Stand-in for the ShadowEconomy API: net.lorletix.economy.api.event.ShopTradeEvent, fired after a
// player bought from or sold to the shop. Accessors as ShadowQuests's SuiteEventBridge reads them.
package net.lorletix.economy.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A shop trade: who, "BUY" or "SELL", which item and how many. */
public class ShopTradeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String action;
    private final ItemStack item;
    private final int amount;

    public ShopTradeEvent(Player player, String action, ItemStack item, int amount) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = player;
        this.action = action;
        this.item = item;
        this.amount = amount;
    }

    public Player player() {
        return player;
    }

    public String action() {
        return action;
    }

    public ItemStack item() {
        return item;
    }

    public int amount() {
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
