// Stand-in for Paper's API: org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: inventory, open view, game mode. */
public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    /** Opens a view of the inventory on top of the player's own; null if an event cancelled it. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; the player's own inventory view when no other is open. */
    InventoryView getOpenInventory();

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isSleeping();
}
