// Stand-in server: a persistent data container; not the real Paper server.
package standin.persistence;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Tagged values in memory, for entities, players, chunks and items. Values are kept as primitives. */
public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Only a StandInDataType passes the cast in of; any other PersistentDataType, such as a
        // plug-in's own, throws ClassCastException, whereas Bukkit accepts any implementation.
        values.put(key, StandInDataType.of(type).toPrimitive().apply(Objects.requireNonNull(value, "value")));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        StandInDataType<P, C> t = StandInDataType.of(type);
        Object value = values.get(key);
        // A value stored under another primitive class gives null here, whereas Bukkit's get
        // throws IllegalArgumentException for such a value.
        return t.primitive().isInstance(value) ? t.fromPrimitive().apply(t.primitive().cast(value)) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return StandInDataType.of(type).primitive().isInstance(values.get(key));
    }

    /** The stored keys, for inspection. */
    public java.util.Set<NamespacedKey> keys() {
        return Map.copyOf(values).keySet();
    }

    /** An independent copy (arrays copied too). */
    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        values.forEach((key, value) -> copy.values.put(key, value instanceof long[] a ? a.clone() : value));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        return values.entrySet().stream().allMatch(e -> Objects.deepEquals(e.getValue(), other.values.get(e.getKey())));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                .append(value instanceof long[] a ? java.util.Arrays.toString(a) : value));
        return text.append('}').toString();
    }
}
