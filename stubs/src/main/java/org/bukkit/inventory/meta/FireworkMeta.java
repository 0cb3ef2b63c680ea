// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

/** Meta of firework rockets. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    /** An unmodifiable copy of the effects. */
    List<FireworkEffect> getEffects();

    /** The flight power, 0-255. */
    int getPower();

    void setPower(int power);
}
