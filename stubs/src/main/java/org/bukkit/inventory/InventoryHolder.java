// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {

    Inventory getInventory();
}
