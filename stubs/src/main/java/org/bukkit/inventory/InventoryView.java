// Stand-in for Paper's API: org.bukkit.inventory.InventoryView (an interface since 1.21).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees: a top inventory over their own (bottom) one. Raw slots number the top
 * inventory first (0..top size-1), then the player's 27 storage slots, then the 9 hotbar slots.
 */
public interface InventoryView {

    /** The raw slot number for a click outside the window. */
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** Paper: the title. */
    Component title();

    /** The title as plain text. */
    String getTitle();

    int countSlots();

    /** The inventory a raw slot belongs to, or null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The raw slot as a slot index of its own inventory. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);

    void close();
}
