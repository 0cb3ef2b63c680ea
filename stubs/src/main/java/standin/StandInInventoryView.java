// Part of the stand-in server (not Paper's API): an open inventory view.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A top inventory over the player's own. Raw slots: the top ones first, then the player's storage
 * slots 9-35, then the hotbar 0-8 (as in Bukkit's chest views).
 */
final class StandInInventoryView implements InventoryView {

    private final StandInPlayer player;
    private final Inventory top;
    private final Component title;
    private volatile ItemStack cursor;

    StandInInventoryView(StandInPlayer player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public String getTitle() {
        return Recorder.plain(title);
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        } else if (item != null && !item.getType().isAir()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    @Override
    public ItemStack getCursor() {
        // The cursor belongs to this view alone, not to the player's item on cursor as in Bukkit,
        // and is null when empty where Bukkit gives an air stack.
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public void close() {
        player.closeInventory();
    }
}
