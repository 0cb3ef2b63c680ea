// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory.meta;

/** Meta that records how worn an item is (every item meta is one, as in Bukkit). */
public interface Damageable extends ItemMeta {

    boolean hasDamage();

    /** The damage taken, 0 when undamaged. */
    int getDamage();

    void setDamage(int damage);
}
