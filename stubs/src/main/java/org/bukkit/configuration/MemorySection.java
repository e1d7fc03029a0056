// Stand-in for org.bukkit.configuration.MemorySection, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of values kept in insertion order; nested sections are MemorySections. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;
    private final String fullPath;

    /** The root section (a {@link MemoryConfiguration}). */
    protected MemorySection() {
        this.parent = null;
        this.name = "";
        this.fullPath = "";
    }

    protected MemorySection(final MemorySection parent, final String name) {
        this.parent = parent;
        this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private MemoryConfiguration root() {
        MemorySection section = this;
        while (section.parent != null) {
            section = section.parent;
        }
        return section instanceof MemoryConfiguration root ? root : null;
    }

    /** The value the root's defaults hold for a path relative to this section. */
    private Object defaultValue(final String path) {
        final MemoryConfiguration root = root();
        final Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path);
    }

    /** This section's own value at a dotted path, without defaults. */
    private Object own(final String path) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        final String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    @Override
    public Set<String> getKeys(final boolean deep) {
        // Only this section's own keys are listed, even when the root copies defaults. Bukkit then
        // also adds the keys of the matching default section.
        final Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(final String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(final String path, final boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    @Override
    public boolean isSet(final String path) {
        final MemoryConfiguration root = root();
        return own(path) != null || root != null && root.copiesDefaults() && defaultValue(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(final String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(final String path, final Object def) {
        final Object value = own(path);
        return value != null ? value : def;
    }

    @Override
    public void set(final String path, final Object value) {
        // An empty path is not rejected here; it stores a value under the empty key, while
        // Bukkit's set throws IllegalArgumentException. A map value also becomes a nested section
        // here, while Bukkit's set keeps the map as a plain value.
        final int dot = path.lastIndexOf('.');
        final MemorySection section = dot < 0 ? this : sectionFor(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        final String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            final MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    /** The section at a path, created along the way when asked to; null if a value is in the way. */
    private MemorySection sectionFor(final String path, final boolean create) {
        MemorySection section = this;
        for (final String key : path.split("\\.", -1)) {
            final Object next = section.map.get(key);
            if (next instanceof MemorySection child) {
                section = child;
            } else if (create) {
                final MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                section = child;
            } else {
                return null;
            }
        }
        return section;
    }

    @Override
    public ConfigurationSection createSection(final String path) {
        set(path, Map.of());
        return (ConfigurationSection) own(path);
    }

    @Override
    public String getString(final String path) {
        final Object def = defaultValue(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(final String path, final String def) {
        final Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(final String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(final String path) {
        return defaultValue(path) instanceof Number def ? getInt(path, def.intValue()) : getInt(path, 0);
    }

    @Override
    public int getInt(final String path, final int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(final String path) {
        return defaultValue(path) instanceof Number def ? getLong(path, def.longValue()) : getLong(path, 0L);
    }

    @Override
    public long getLong(final String path, final long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(final String path) {
        return defaultValue(path) instanceof Number def ? getDouble(path, def.doubleValue()) : getDouble(path, 0D);
    }

    @Override
    public double getDouble(final String path, final double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(final String path) {
        return defaultValue(path) instanceof Boolean def ? getBoolean(path, def) : getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(final String path, final boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public List<?> getList(final String path) {
        return getList(path, defaultValue(path) instanceof List<?> def ? def : null);
    }

    @Override
    public List<?> getList(final String path, final List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(final String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(final String path) {
        final List<?> list = getList(path);
        final List<String> strings = new ArrayList<>();
        if (list != null) {
            for (final Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        final Object value = own(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The values as plain nested maps, for saving; with {@code defaults} missing defaults are merged in. */
    protected Map<String, Object> toMap(final boolean defaults) {
        final Map<String, Object> out = new LinkedHashMap<>();
        if (defaults && defaultValue("") instanceof MemorySection section) {
            out.putAll(section.toMap(false));
        }
        map.forEach((key, value) -> {
            // A nested section merges the defaults of its own path.
            out.put(key, value instanceof MemorySection section ? section.toMap(defaults) : value);
        });
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
