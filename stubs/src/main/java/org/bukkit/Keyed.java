// Stand-in for org.bukkit.Keyed, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
