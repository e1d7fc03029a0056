// Stand-in for org.bukkit.NamespacedKey, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

import java.util.Locale;

/** A "namespace:key" pair; a plug-in's keys use its lower-case name as namespace. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        // Bukkit's string constructor throws on upper-case or other invalid characters; here both
        // parts are lower-cased and nothing is checked.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(final Plugin plugin, final String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(final String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ':' + key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
