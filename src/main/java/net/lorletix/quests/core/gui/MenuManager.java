package net.lorletix.quests.core.gui;

import net.lorletix.quests.core.task.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * The central listener of every {@link Menu}: a view whose top inventory is held by a menu gets
 * its clicks routed to {@link Menu#handleClick}, and item movement the menu does not allow is
 * cancelled. Open menus are found through the viewers' open views, so nothing is kept here.
 */
public class MenuManager implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        int raw = event.getRawSlot();
        boolean inMenu = raw >= 0 && raw < top.getSize();
        if (inMenu) {
            if (!menu.allowsItemMovement(raw)) {
                event.setCancelled(true);
            }
        } else if (!menu.allowsExternalInsert()) {
            // The viewer's own inventory (or a click outside the window) stays locked.
            event.setCancelled(true);
        } else if (event.isShiftClick()) {
            // A shift-click in the bottom inventory would move the stack into the menu.
            event.setCancelled(true);
        }
        // A double click gathers matching stacks from both inventories, menu slots included.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
        }
        if (inMenu) {
            menu.handleClick(event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        int size = top.getSize();
        for (int raw : event.getRawSlots()) {
            boolean allowed = raw < size ? menu.allowsItemMovement(raw) : menu.allowsExternalInsert();
            if (!allowed) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) {
            menu.onClose();
        }
    }

    /**
     * Closes every open menu, each on its viewer's scheduler. Closing fires the close event, so
     * each menu's {@link Menu#onClose()} runs as well.
     */
    public static void closeAll(Scheduler scheduler) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.entity(player, () -> {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                    player.closeInventory();
                }
            });
        }
    }

}
