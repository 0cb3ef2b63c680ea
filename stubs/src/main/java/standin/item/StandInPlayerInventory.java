// Stand-in for the server's implementation of Paper's API.
package standin.item;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory: 41 slots, of which 0-35 are storage (0-8 the hotbar), 36-39 armour and
 * 40 the off hand.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    /**
     * Keeps the selected hotbar slot in a plain field, so the main hand reads and writes whichever
     * storage slot it names and the off hand is always slot 40.
     */
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, Component.text("Crafting"));
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack held = getItem(OFF_HAND);
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        // Only the index changes here, while the server's inventory also tells the client about
        // the new slot.
        this.heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
