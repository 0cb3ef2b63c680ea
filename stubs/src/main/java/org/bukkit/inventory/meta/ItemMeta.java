// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * The extra data of an item stack. {@code ItemStack.getItemMeta()} hands out a copy; changes
 * apply once it is passed back with {@code setItemMeta}.
 */
public interface ItemMeta extends PersistentDataHolder {

    boolean hasDisplayName();

    /** The custom name, or null. */
    Component displayName();

    /** Sets the custom name; null removes it. */
    void displayName(Component displayName);

    boolean hasLore();

    /** A copy of the lore lines, or null when there is none. */
    List<Component> lore();

    /** Sets the lore; null or an empty list removes it. */
    void lore(List<? extends Component> lore);

    boolean hasEnchant(Enchantment enchantment);

    /** An unmodifiable copy of the enchantments and their levels. */
    Map<Enchantment, Integer> getEnchants();

    /**
     * Adds an enchantment; outside 1..max level only when {@code ignoreLevelRestriction}.
     *
     * @return true when the meta changed
     */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** @return true when the enchantment was there */
    boolean removeEnchant(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    boolean hasItemFlag(ItemFlag flag);

    Set<ItemFlag> getItemFlags();

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasCustomModelData();

    /** @throws IllegalStateException when there is none; check {@link #hasCustomModelData()} first */
    int getCustomModelData();

    /** Sets the custom model data; null removes it. */
    void setCustomModelData(Integer data);

    boolean hasItemModel();

    /** The item model, or null. */
    NamespacedKey getItemModel();

    /** Sets the item model; null removes it. */
    void setItemModel(NamespacedKey itemModel);

    boolean hasMaxStackSize();

    /** @throws IllegalStateException when there is none; check {@link #hasMaxStackSize()} first */
    int getMaxStackSize();

    /** Overrides the item's max stack size (1-99); null removes the override. */
    void setMaxStackSize(Integer max);
}
