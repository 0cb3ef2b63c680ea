// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** A registry backed by a map of the public constants declared on the registered type. */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> entries;

    private StandInRegistry(Map<NamespacedKey, T> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /** Collects every {@code public static final} field of {@code type} whose value is a {@code type}. */
    public static <T extends Keyed> StandInRegistry<T> ofConstants(Class<T> type) {
        Map<NamespacedKey, T> map = new LinkedHashMap<>();
        for (Field field : type.getFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || !type.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object value = field.get(null);
                if (type.isInstance(value)) {
                    T entry = type.cast(value);
                    map.put(entry.getKey(), entry);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + field, e);
            }
        }
        return new StandInRegistry<>(map);
    }

    @Override
    public T get(NamespacedKey key) {
        return key == null ? null : entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
