// Stand-in for org.bukkit.entity.Allay, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

/** An allay; it holds an item in its hand (its equipment). */
public interface Allay extends LivingEntity {
}
