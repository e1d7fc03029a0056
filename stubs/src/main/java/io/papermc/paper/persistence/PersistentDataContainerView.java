// Stand-in for io.papermc.paper.persistence.PersistentDataContainerView, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to tagged values. */
public interface PersistentDataContainerView {
    /** The value under the key, or null when absent or stored as another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    boolean has(NamespacedKey key);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
