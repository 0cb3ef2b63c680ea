// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Meta of dyeable leather armour. */
public interface LeatherArmorMeta extends ItemMeta {

    /** The dye colour, or the default leather colour when undyed. */
    Color getColor();

    /** Dyes the item; null restores the default colour. */
    void setColor(Color color);
}
