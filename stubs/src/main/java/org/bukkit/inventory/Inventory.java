// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A fixed number of item slots. Empty slots read as null; the stacks handed out are the stored
 * ones, so changing their amount changes the inventory (an amount of 0 empties the slot).
 */
public interface Inventory {

    int getSize();

    InventoryType getType();

    /** The stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the stack; null or air empties the slot. */
    void setItem(int index, ItemStack item);

    /**
     * Adds the stacks, first topping up similar stacks to their max stack size, then filling
     * empty storage slots.
     *
     * @return what did not fit, keyed by the argument's index
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /**
     * Removes as many of each stack (matched with {@link ItemStack#isSimilar}) as there are.
     *
     * @return what could not be removed, keyed by the argument's index
     */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** The slots that hold ordinary items (for a player: the 36 main slots). */
    ItemStack[] getStorageContents();

    boolean contains(Material material);

    /** The first storage slot holding this material, or -1. */
    int first(Material material);

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    boolean isEmpty();

    void clear(int index);

    void clear();

    InventoryHolder getHolder();

    /** The players looking at this inventory. */
    List<HumanEntity> getViewers();
}
