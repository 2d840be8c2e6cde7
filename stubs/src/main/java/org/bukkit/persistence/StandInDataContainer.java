/* Stand-in for the Paper API: a persistent data container kept in memory, for items, tile states and entities. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

public class StandInDataContainer implements PersistentDataContainer {
    // Primitive values by "namespace:key".
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value throws NullPointerException in this stub, whereas Paper's container rejects
        // a null value with IllegalArgumentException.
        values.put(key.toString(), Objects.requireNonNull(type.toPrimitive(Objects.requireNonNull(value, "value"))));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    public void remove(NamespacedKey key) { values.remove(key.toString()); }

    public boolean isEmpty() { return values.isEmpty(); }

    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    // Each key maps to {primitive class simple name: value}, so a Byte still reads back as a Byte after YAML.
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, Map.of(v.getClass().getSimpleName(), v)));
        return map;
    }

    public static StandInDataContainer fromMap(Map<?, ?> map) {
        StandInDataContainer container = new StandInDataContainer();
        map.forEach((k, v) -> {
            if (!(v instanceof Map<?, ?> typed) || typed.size() != 1) throw new IllegalArgumentException("Bad persistent value under " + k);
            Map.Entry<?, ?> e = typed.entrySet().iterator().next();
            container.values.put(String.valueOf(k), primitive(String.valueOf(e.getKey()), e.getValue()));
        });
        return container;
    }

    private static Object primitive(String type, Object raw) {
        if (type.equals("String")) return String.valueOf(raw);
        if (!(raw instanceof Number n)) return raw;
        return switch (type) {
            case "Byte" -> n.byteValue();
            case "Short" -> n.shortValue();
            case "Integer" -> n.intValue();
            case "Long" -> n.longValue();
            case "Float" -> n.floatValue();
            case "Double" -> n.doubleValue();
            default -> raw;
        };
    }

    @Override public boolean equals(Object o) { return o instanceof StandInDataContainer c && values.equals(c.values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
