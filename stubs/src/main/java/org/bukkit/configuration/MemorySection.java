/* Stand-in for the Paper API: an in-memory configuration section with dotted paths and defaults. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected Configuration defaults;
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() { root = this; fullPath = ""; }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    // The value stored in this tree only, no defaults.
    private Object own(String path) {
        MemorySection section = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return null;
            section = next;
            start = dot + 1;
        }
        return path.isEmpty() ? this : section.map.get(path.substring(start));
    }

    // The root's defaults at the same full path.
    private Object fallback(String path) {
        Configuration d = root.defaults;
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
    }

    public boolean contains(String path) { return get(path) != null; }

    // A Map or another section becomes a new subsection (copied); null removes the entry.
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> || value instanceof ConfigurationSection) {
            Map<?, ?> entries = value instanceof ConfigurationSection s ? s.getValues(false) : new LinkedHashMap<>((Map<?, ?>) value);
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            entries.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        set(path, map == null ? Map.of() : map);
        return (ConfigurationSection) own(path);
    }

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof MemorySection child) child.collect(out, prefix + key + ".", true);
        });
    }

    public String getString(String path) {
        Object def = fallback(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean isString(String path) { return get(path) instanceof String; }

    public int getInt(String path) { return getInt(path, fallback(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }

    public boolean isInt(String path) { return get(path) instanceof Integer; }

    public boolean getBoolean(String path) { return getBoolean(path, fallback(path) instanceof Boolean b && b); }

    public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }

    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    public double getDouble(String path) { return getDouble(path, fallback(path) instanceof Number n ? toDouble(n) : 0); }

    /**
     * Paper converts with doubleValue, so a float 0.1f reads as about 0.10000000149 there but as
     * 0.1 here.
     */
    public double getDouble(String path, double def) { return own(path) instanceof Number n ? toDouble(n) : def; }

    // A float reads back as the decimal it prints as, the same value it has after a save and reload.
    private static double toDouble(Number n) { return n instanceof Float f ? Double.parseDouble(f.toString()) : n.doubleValue(); }

    public long getLong(String path) { return getLong(path, fallback(path) instanceof Number n ? n.longValue() : 0); }

    public long getLong(String path, long def) { return own(path) instanceof Number n ? n.longValue() : def; }

    public List<?> getList(String path) { return getList(path, fallback(path) instanceof List<?> l ? l : null); }

    public List<?> getList(String path, List<?> def) { return own(path) instanceof List<?> l ? l : def; }

    public boolean isList(String path) { return get(path) instanceof List; }

    // Strings, numbers, booleans and characters become text; other elements are skipped.
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    public ItemStack getItemStack(String path) {
        Object value = own(path);
        if (value == null) value = fallback(path);
        return value instanceof ItemStack item ? item : null;
    }

    // A path missing here but a section in the defaults gives the defaults' section.
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        // Paper instead creates an empty section at this path in this tree; here the defaults' own
        // section object is returned, so writing to it changes the defaults.
        if (value == null) value = fallback(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
}
