// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's inventory: slots 0-8 are the hotbar, 0-35 the storage, 36-39 armour (feet to head)
 * and 40 the off hand.
 */
public interface PlayerInventory extends Inventory {

    /** The held stack; an AIR stack when the hand is empty (never null). */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The off-hand stack; an AIR stack when empty (never null). */
    ItemStack getItemInOffHand();

    /** The selected hotbar slot, 0-8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
