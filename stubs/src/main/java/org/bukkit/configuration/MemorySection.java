/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of dotted paths over nested maps; missing values fall back to the defaults section. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    /**
     * Keys come only from this section's own map; Bukkit also adds keys from the defaults when
     * copyDefaults is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) child.getKeys(true).forEach(key -> keys.add(entry.getKey() + "." + key));
        }
        return keys;
    }
    public boolean contains(String path) { return get(path) != null; }
    /**
     * Defaults are never consulted here, while Bukkit's isSet counts a default value when
     * copyDefaults is on.
     */
    public boolean isSet(String path) { return get(path, null) != null; }
    public Object get(String path) { Object value = get(path, null); return value != null || defaults == null ? value : defaults.get(path); }
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) { Object value = map.get(path); return value == null ? def : value; }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1), def) : def;
    }
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection existing ? existing : null;
            if (child == null) { if (value == null) return; child = new MemorySection(); map.put(head, child); }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path); else map.put(path, wrap(value));
    }
    @SuppressWarnings("unchecked")
    protected static Object wrap(Object value) {
        if (!(value instanceof Map<?, ?> raw)) return value;
        MemorySection section = new MemorySection();
        ((Map<Object, Object>) raw).forEach((key, child) -> section.map.put(String.valueOf(key), wrap(child)));
        return section;
    }
    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return result;
    }
    public String getString(String path) { Object value = get(path); return value == null || value instanceof MemorySection ? null : value.toString(); }
    public String getString(String path, String def) { Object value = get(path, null); return value == null || value instanceof MemorySection ? def : value.toString(); }
    public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, null) instanceof Number number ? number.intValue() : def; }
    public long getLong(String path, long def) { return get(path, null) instanceof Number number ? number.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, null) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }
    public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean value ? value : def; }
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Any non-null item other than a map is turned into a string, even a nested list; Bukkit
        // keeps only strings, numbers, booleans and characters.
        if (get(path) instanceof List<?> list) for (Object item : list) if (item != null && !(item instanceof Map<?, ?>)) result.add(item.toString());
        return result;
    }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof MemorySection section ? section : null; }
    public void addDefault(String path, Object value) { if (defaults == null) defaults = new MemorySection(); defaults.set(path, value); }
}
