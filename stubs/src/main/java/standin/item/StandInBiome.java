// Stand-in for the server's implementation of Paper's API.
package standin.item;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

/** A biome constant identified by its vanilla key. */
public final class StandInBiome implements Biome {

    private final NamespacedKey key;

    private StandInBiome(NamespacedKey key) {
        this.key = key;
    }

    public static Biome of(String key) {
        return new StandInBiome(NamespacedKey.minecraft(key));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
