// Stand-in for the server's implementation of Paper's API.
package standin.item;

import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

/** A vanilla status effect identified by its key. */
public final class StandInPotionEffectType extends PotionEffectType {

    private final NamespacedKey key;

    private StandInPotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    public static PotionEffectType of(String key) {
        return new StandInPotionEffectType(NamespacedKey.minecraft(key));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
