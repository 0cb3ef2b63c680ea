// Stand-in for Paper's API: org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicked a slot of an open view. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private final ClickType click;

    /** Stand-in constructor: the view, the raw slot clicked and how. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The inventory the clicked slot belongs to, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : getView().getInventory(rawSlot);
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return rawSlot < 0 ? null : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        if (rawSlot >= 0) {
            getView().setItem(rawSlot, item);
        }
    }

    /** The item on the cursor. */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
