// Stand-in for the server's implementation of Paper's API.
package standin.item;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;

/** A sound constant identified by its vanilla key. */
public final class StandInSound implements Sound {

    private final NamespacedKey key;

    private StandInSound(NamespacedKey key) {
        this.key = key;
    }

    public static Sound of(String key) {
        return new StandInSound(NamespacedKey.minecraft(key));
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
