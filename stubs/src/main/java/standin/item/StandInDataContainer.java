// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A persistent data container over an ordered map of primitive values (String, Byte, Integer, Long, Double). */
public class StandInDataContainer implements PersistentDataContainer {

    private static final PersistentDataAdapterContext CONTEXT = StandInDataContainer::new;

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value cannot be null");
        }
        P primitive = type.toPrimitive(value, CONTEXT);
        // Only String, Byte, Integer, Long and Double primitives are stored here, so a type whose
        // primitive is anything else is rejected with IllegalArgumentException, whereas Paper's
        // container also stores primitives such as Short, Float, primitive arrays and nested
        // containers.
        if (tagOf(primitive) < 0) {
            throw new IllegalArgumentException("Unsupported primitive " + primitive.getClass().getName());
        }
        values.put(key, primitive);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + stored.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), CONTEXT);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** An independent copy (values are immutable). */
    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().asString());
            Object value = entry.getValue();
            int tag = tagOf(value);
            out.writeByte(tag);
            switch (tag) {
                case 0 -> out.writeUTF((String) value);
                case 1 -> out.writeByte((Byte) value);
                case 2 -> out.writeInt((Integer) value);
                case 3 -> out.writeLong((Long) value);
                default -> out.writeDouble((Double) value);
            }
        }
    }

    void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            int tag = in.readByte();
            Object value = switch (tag) {
                case 0 -> in.readUTF();
                case 1 -> in.readByte();
                case 2 -> in.readInt();
                case 3 -> in.readLong();
                case 4 -> in.readDouble();
                default -> throw new IOException("Unknown data tag " + tag);
            };
            if (key == null) {
                throw new IOException("Invalid data key");
            }
            values.put(key, value);
        }
    }

    private static int tagOf(Object value) {
        if (value instanceof String) {
            return 0;
        } else if (value instanceof Byte) {
            return 1;
        } else if (value instanceof Integer) {
            return 2;
        } else if (value instanceof Long) {
            return 3;
        } else if (value instanceof Double) {
            return 4;
        }
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
