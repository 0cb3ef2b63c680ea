// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest-like inventory. Slots keep the stored stacks themselves: what getItem/getContents hand
 * out is live, and a stack whose amount drops to 0 reads as an empty slot.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** A chest inventory of {@code size} slots. */
    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    /** An inventory of the given kind with its default number of slots. */
    public StandInInventory(InventoryHolder holder, InventoryType type, Component title) {
        this(holder, type, type.getDefaultSize(), title);
    }

    private StandInInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        // Any positive size is accepted for a chest here, whereas Bukkit.createInventory requires
        // a chest size that is a multiple of 9 from 9 to 54 and throws otherwise.
        if (size <= 0) {
            throw new IllegalArgumentException("Inventory size must be positive, got " + size);
        }
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    /** The title shown at the top of the inventory. */
    public Component title() {
        return title;
    }

    /** How many leading slots hold ordinary items (addItem, first, firstEmpty use only these). */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && stack.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (items[i].isEmpty()) {
                continue;
            }
            ItemStack rest = items[i].clone();
            int max = Math.max(1, rest.getMaxStackSize());
            // Top up similar stacks first.
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(rest) || present.getAmount() >= max) {
                    continue;
                }
                int moved = Math.min(max - present.getAmount(), rest.getAmount());
                present.setAmount(present.getAmount() + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            // Then fill empty slots, at most a full stack each.
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                if (getItem(slot) != null) {
                    continue;
                }
                ItemStack placed = rest.clone();
                placed.setAmount(Math.min(max, rest.getAmount()));
                slots[slot] = placed;
                rest.setAmount(rest.getAmount() - placed.getAmount());
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int toRemove = items[i].getAmount();
            for (int slot = 0; slot < slots.length && toRemove > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(items[i])) {
                    continue;
                }
                int taken = Math.min(present.getAmount(), toRemove);
                present.setAmount(present.getAmount() - taken);
                if (present.getAmount() <= 0) {
                    slots[slot] = null;
                }
                toRemove -= taken;
            }
            if (toRemove > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(toRemove);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public int first(Material material) {
        // A null material matches no slot, so first gives -1 and contains gives false, whereas
        // CraftBukkit's inventory rejects a null material with IllegalArgumentException.
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack present = getItem(slot);
            if (present != null && present.getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (getItem(slot) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The live list of viewers: the server adds a player on open and removes them on close. */
    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
