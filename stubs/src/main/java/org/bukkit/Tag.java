// Stand-in for org.bukkit.Tag, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** A named set of keyed things; only the two block tags the plug-in asks about. */
public interface Tag<T extends Keyed> {
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");
    Tag<Material> CROPS = Material.CROPS::contains;

    boolean isTagged(T item);
}
