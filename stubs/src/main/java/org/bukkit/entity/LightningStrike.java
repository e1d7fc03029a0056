// Stand-in for org.bukkit.entity.LightningStrike, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

/** A lightning bolt; an effect-only bolt does no harm. */
public interface LightningStrike extends Entity {
}
