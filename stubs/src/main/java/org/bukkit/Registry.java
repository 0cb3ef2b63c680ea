// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

import standin.item.StandInRegistry;

/** Look-up of keyed game objects; each registry holds the constants of its type. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = StandInRegistry.ofConstants(Enchantment.class);
    Registry<PotionEffectType> EFFECT = StandInRegistry.ofConstants(PotionEffectType.class);
    Registry<Sound> SOUNDS = StandInRegistry.ofConstants(Sound.class);
    Registry<Biome> BIOME = StandInRegistry.ofConstants(Biome.class);

    /** The entry with this key, or null. */
    T get(NamespacedKey key);
}
