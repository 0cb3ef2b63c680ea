// Part of the stand-in server (not Paper's API): an item lying in a world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public final class StandInItem extends StandInEntity implements Item {

    private volatile ItemStack stack;
    private volatile UUID thrower;

    public StandInItem(StandInServer server, Location location, ItemStack stack) {
        super(server, EntityType.ITEM, location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public UUID getThrower() {
        return thrower;
    }

    @Override
    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    @Override
    public String getName() {
        // Gives the material constant, e.g. DIAMOND, not the item's readable or custom name.
        return stack.getType().name();
    }
}
