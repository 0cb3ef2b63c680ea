// Stand-in for Paper's API: org.bukkit.block.DoubleChest (added for the objective trackers).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory: two chest halves side by side. */
public class DoubleChest implements InventoryHolder {

    private final Inventory inventory;
    private final InventoryHolder left;
    private final InventoryHolder right;

    /** Stand-in constructor: the combined inventory and its two halves. */
    public DoubleChest(Inventory inventory, InventoryHolder left, InventoryHolder right) {
        this.inventory = inventory;
        this.left = left;
        this.right = right;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    /** The point between the two halves. */
    public Location getLocation() {
        if (!(left instanceof BlockState a) || !(right instanceof BlockState b)) {
            return left instanceof BlockState only ? only.getLocation() : null;
        }
        Location one = a.getLocation();
        Location two = b.getLocation();
        return new Location(one.getWorld(), (one.getX() + two.getX()) / 2 + 0.5, (one.getY() + two.getY()) / 2 + 0.5,
                (one.getZ() + two.getZ()) / 2 + 0.5);
    }
}
