// Stand-in for the server's implementation of Paper's API.
package standin.item;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/** A vanilla enchantment: its key and maximum level. */
public final class StandInEnchantment extends Enchantment {

    private final NamespacedKey key;
    private final int maxLevel;

    private StandInEnchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public static Enchantment of(String key, int maxLevel) {
        return new StandInEnchantment(NamespacedKey.minecraft(key), maxLevel);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
