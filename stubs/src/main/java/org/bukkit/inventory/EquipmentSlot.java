// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory;

/** Equipment slots of a living entity. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
