// Stand-in for Paper's API: org.bukkit.entity.Item.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world. */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    /** Paper: the player who dropped it, or null. */
    UUID getThrower();

    void setThrower(UUID thrower);
}
