// Stand-in for org.bukkit.event.entity.EntityDamageByEntityEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Damage dealt by an entity; fired through EntityDamageEvent's handler list. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(final Entity damager, final Entity damagee, final DamageCause cause,
                                     final DamageSource damageSource, final double damage) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
    }

    /** The entity that hit: the attacker, or the projectile it shot. */
    public Entity getDamager() {
        return damager;
    }
}
