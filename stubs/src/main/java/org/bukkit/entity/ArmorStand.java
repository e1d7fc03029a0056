// Stand-in for org.bukkit.entity.ArmorStand, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

/** An armor stand; it wears equipment like any living entity. */
public interface ArmorStand extends LivingEntity {
}
