// Stand-in for org.bukkit.entity.Projectile, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

/** Something thrown or shot. */
public interface Projectile extends Entity {
    /** Who launched it; Paper returns a ProjectileSource, the stand-in only knows entity shooters. */
    Entity getShooter();
}
